// HUD-menu controller: movie cache for the menu layouts, deferred state changes posted by the battle menus.
import java.util.Hashtable;

public final class Commands {

    public static Sprite skillIcon5, skillIcon6, skillIcon7, skillIcon8, skillIcon9;
    public static Sprite selectedFrame, frame, markerSprite;
    public static int[] trackIds = new int[0];
    public static int trackCount;
    public static int pendingCommand;
    static int lastCode;
    private static boolean posted;
    /**
     * Cache of movies keyed by Integer id. Entries are never removed here, so each id is built
     * once and then reused.
     */
    private static Hashtable movies = new Hashtable();

    public Commands() {
        selectedFrame = new Sprite(ResourceLoader.loadResource(0x02000601));
        frame = new Sprite(ResourceLoader.loadResource(0x02000602));
        markerSprite = new Sprite(ResourceLoader.loadResource(0x02000603));
    }

    /**
     * Builds and caches a movie on its first request. For one particular layout id it also records
     * the indices of that movie's ActionTrack tracks, in track order, into trackIds and
     * trackCount. applyFrame runs on every call, whether the movie was cached or not.
     */
    public static Movie getMovie(int id) {
        Movie movie = (Movie) movies.get(new Integer(id));
        if (movie == null) {
            movie = new Movie(id);
            movies.put(new Integer(id), movie);
            if (id == 0x030003F7) {
                int n = 0;
                // The array is sized for the worst case and then trimmed. For example, tracks 0..4
                // with ActionTracks at 1 and 3 give trackIds {1, 3} and trackCount 2.
                int[] ids = new int[movie.tracks.length];
                for (int i = 0; i < movie.tracks.length; i++) {
                    if (movie.tracks[i] instanceof ActionTrack) {
                        ids[n++] = i;
                    }
                }
                trackIds = new int[n];
                System.arraycopy(ids, 0, trackIds, 0, n);
                trackCount = n;
            }
        }
        movie.applyFrame();
        return movie;
    }

    public static ActionTrack getTrack(int movieId, int i) {
        return getMovie(movieId).getTrackAt(i);
    }

    /**
     * Only records the state; the change happens at the next tick. This lets a menu post during
     * its own update without the state switching mid-frame.
     */
    public static void post(int state, int movieId) {
        pendingCommand = state;
        posted = true;
    }

    /**
     * Applies a posted state once: the flag is cleared first, then the UI flags are reset, then
     * the state changes.
     */
    public static void tick() {
        if (posted) {
            posted = false;
            GameUi.resetFlags();
            GameController2.changeState(pendingCommand);
        }
    }

    /**
     * Clears pendingCommand only when the state being entered is the one that was posted; any
     * other pending value is left alone.
     */
    public static void dispatch(int newState) {
        if (newState == pendingCommand) {
            pendingCommand = 0;
        }
    }

    public static void setTargetSegment(int movieId, int segment) {
        getMovie(movieId).targetSegment = segment;
    }

    public static void sendCommand(int code, int state) {
        lastCode = code;
    }

    public static void clear() {
        posted = false;
        pendingCommand = 0;
    }

    public static void release() {
        skillIcon5 = skillIcon6 = skillIcon7 = skillIcon8 = skillIcon9 = null;
    }
}

// Movie track type 0: keyframed box used as a parent (byte flags, short n, n x (int ms, short x, short y, short w, short h)).
import java.io.DataInputStream;

public final class TransformTrack extends ActionTrack {

    private int[] times;
    private short[][] keys;

    /**
     * Any read error, including a truncated stream, becomes an unchecked exception, so loading the
     * movie fails.
     */
    public TransformTrack(Movie movie, DataInputStream in) {
        super(movie, in);
        try {
            flags = in.readByte() & 0xFF;
            int n = in.readShort();
            times = new int[n];
            keys = new short[n][4];
            for (int i = 0; i < n; i++) {
                times[i] = in.readInt();
                for (int k = 0; k < 4; k++) {
                    keys[i][k] = in.readShort();
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    // Interpolates the box at this time, then resolves it on the screen like an ActionTrack.
    public void update(int time) {
        if (times.length > 0) {
            findFrame(time, times);
            // With no previous key (-1), both ends are the next key, so the first key's box is
            // held.
            int a = prevFrameIndex == -1 ? nextFrameIndex : prevFrameIndex;
            int b = nextFrameIndex;
            int t = interpolate(time, times[a], times[b]);
            x = Movie.interpolate(keys[a][0], keys[b][0], t);
            y = Movie.interpolate(keys[a][1], keys[b][1], t);
            w = Movie.interpolate(keys[a][2], keys[b][2], t);
            h = Movie.interpolate(keys[a][3], keys[b][3], t);
        }
        super.update(time);
    }
}

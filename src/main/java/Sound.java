// Sound effects and jingles through MMAPI players; every media call is guarded (the host may lack audio).
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Sound {

    public static boolean soundOn;
    public static boolean vibrationOn;
    public static int volume = 70;
    /**
     * Players keyed by Integer resource id, after playSound's index mapping.
     */
    private static Hashtable players = new Hashtable();

    /**
     * Loads through loadResource, so patched ids work; data starting with "MThd" is played as MIDI
     * and anything else as WAV. Any failure, null data included, gives null.
     */
    private static Player create(int id) {
        try {
            byte[] data = ResourceLoader.loadResource(id);
            String mime = "audio/x-wav";
            if (data.length > 3 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd') {
                mime = "audio/midi";
            }
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), mime);
            p.realize();
            p.prefetch();
            return p;
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Preloads only when players are kept between plays; on failure nothing is stored.
     */
    public static void loadSound(int id) {
        if (!GameMidlet.createPlayerEveryTime && players.get(new Integer(id)) == null) {
            Player p = create(id);
            if (p != null) {
                players.put(new Integer(id), p);
            }
        }
    }

    public static void playSound(int id, boolean loop) {
        if (!soundOn || id <= 0) {
            return;
        }
        // Ids below 0x01000000 are indices into the int table 0x251F03FA, e.g. id 2 plays
        // table[2]; an index past its end is ignored.
        if (id < 0x01000000) {
            int[] table = ResourceLoader.getIntArray(0x251F03FA);
            if (id >= table.length) {
                return;
            }
            id = table[id];
        }
        Integer key = new Integer(id);
        Player p = (Player) players.get(key);
        // With createPlayerEveryTime the old player is closed and replaced on every play.
        if (p == null || GameMidlet.createPlayerEveryTime) {
            if (p != null) {
                try { p.close(); } catch (Throwable ex) { }
            }
            p = create(id);
            if (p == null) {
                players.remove(key);
                return;
            }
            players.put(key, p);
        }
        try {
            // Stopping and rewinding first makes a sound that is already playing start again from
            // the beginning.
            p.stop();
            p.setMediaTime(0);
            // A loop count of -1 repeats without end.
            p.setLoopCount(loop && !GameMidlet.noLooping ? -1 : 1);
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
            p.start();
        } catch (Throwable ex) { }
    }

    /**
     * Looks up the id as given, without the table mapping that playSound uses.
     */
    public static void stopSound(int id) {
        Player p = (Player) players.get(new Integer(id));
        if (p != null) {
            try { p.stop(); } catch (Throwable ex) { }
        }
    }

    public static void stopAll() {
        for (Enumeration e = players.elements(); e.hasMoreElements();) {
            try { ((Player) e.nextElement()).stop(); } catch (Throwable ex) { }
        }
    }
}

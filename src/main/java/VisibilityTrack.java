// Movie track type 1: keyframed visibility (short n, n x (int ms, byte visible)).
import java.io.DataInputStream;

public final class VisibilityTrack extends Element {

    private int[] times;
    private boolean[] flags;
    /**
     * Result of the last update, read by other code.
     */
    boolean visible;

    public VisibilityTrack(Movie movie, DataInputStream in) {
        super(movie, in);
        try {
            // The count is read as a signed short.
            int n = in.readShort();
            times = new int[n];
            flags = new boolean[n];
            for (int i = 0; i < n; i++) {
                times[i] = in.readInt();
                flags[i] = in.readByte() != 0;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Takes the flag of the keyframe that findFrame leaves in prevFrameIndex; when that is -1, the
     * track is hidden.
     */
    public void update(int time) {
        super.update(time);
        findFrame(time, times);
        visible = prevFrameIndex != -1 && flags[prevFrameIndex];
    }
}

// Movie track type 8: timed events (short n, n x (int ms, short eventId)); keeps the last crossed event or -1.
import java.io.DataInputStream;

public final class EventTrack extends Element {

    private int[] times;
    private short[] events;
    int event = -1;

    public EventTrack(Movie movie, DataInputStream in) {
        super(movie, in);
        try {
            // A negative count fails the array allocation and is rethrown unchecked like a read
            // error.
            int n = in.readShort();
            times = new int[n];
            events = new short[n];
            for (int i = 0; i < n; i++) {
                times[i] = in.readInt();
                events[i] = in.readShort();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    public void update(int time) {
        super.update(time);
        findFrame(time, times);
        // prevFrameIndex -1 gives -1; otherwise the event id at that index is kept until the next
        // update.
        event = prevFrameIndex == -1 ? -1 : events[prevFrameIndex];
    }
}

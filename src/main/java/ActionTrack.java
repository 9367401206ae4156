// Movie track type 6: a layout rectangle / touch area (byte flags, short x, short y, short w, short h).
import java.io.DataInputStream;

public class ActionTrack extends Element {

    int trackIndex;
    int flags, x, y, w, h;
    private int screenX, screenY, screenW, screenH;

    /**
     * This constructor reads no rectangle, so flags and all geometry stay zero.
     */
    ActionTrack(Movie movie, DataInputStream in) {
        super(movie, in);
    }

    /**
     * Reads the rectangle right after the common element header. Flags are read as an unsigned
     * byte (0..255), then x, y, width and height as signed 16-bit values. Any read error becomes a
     * RuntimeException that carries only the message text.
     */
    public ActionTrack(Movie movie, DataInputStream in, int trackIndex) {
        super(movie, in);
        this.trackIndex = trackIndex;
        try {
            flags = in.readByte() & 0xFF;
            x = in.readShort();
            y = in.readShort();
            w = in.readShort();
            h = in.readShort();
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Width and height are resolved first because the x and y resolvers take them as input. Only
     * tracks with no parent (parentIndex -1) get the layout offset added; nested tracks keep their
     * coordinates as resolved.
     */
    public void update(int time) {
        super.update(time);
        screenW = resolveXWidth(flags, w);
        screenH = resolveYHeight(flags, h);
        screenX = resolveX(flags, x, screenW);
        screenY = resolveY(flags, y, screenH);
        if (parentIndex == -1) {
            screenX += layout.offsetX;
            screenY += layout.offsetY;
        }
    }

    public int getX() {
        return screenX;
    }

    public int getY() {
        return screenY;
    }

    public int getWidth() {
        return screenW;
    }

    public int getHeight() {
        return screenH;
    }
}

/*
 * Wraps one MIDP Image with its width, height and flag bits packed into one int, and draws it
 * after applying anchor offsets itself.
 */
import javax.microedition.lcdui.Image;

public final class Sprite {

    public Image image;
    public Image[] frames;
    public int[] frameIds;

    /**
     * packedSize bit field:
     * <pre>
     * width              bits 0-11
     * height             bits 12-23
     * flag bits          from bit 24
     * </pre>
     */
    int packedSize;

    public final int getWidth() {
        // Width and height get 12 bits each, so neither can exceed 4095.
        return packedSize & 0x0000FFF;
    }

    public final int getHeight() {
        return (packedSize & 0x0FFF000) >>> 12;
    }

    private void setSize(int width, int height) {
        // Clears every flag bit, so setFlagBit must follow.
        packedSize = width | (height << 12);
    }

    private void setFlagBit(int index) {
        packedSize |= (1<<(index + 24));
    }

    public final boolean hasFrames() {
        // True once any flag bit is set, which both load and the region constructor do.
        if (((packedSize &  0xFF000000) != 0))
            return true;
        return false;
    }

    protected Sprite() {
    }


    protected Sprite(byte[] bytes) {
        load(bytes, 0);
    }

    protected Sprite(Sprite source, int srcX, int width, int height) {
        // Copies a width by height block starting at column srcX, row 0 of the source, into a new
        // image with alpha; setSize comes first because getWidth supplies the scan length.
        setSize(width, height);
        setFlagBit(0);
        final int[] pixels = new int[width * height];
        source.image.getRGB(pixels, 0, getWidth(), srcX, 0, width, height);
        this.image = Image.createRGBImage(pixels, width, height, true);
    }


    /**
     * Creates the image from the bytes if none is set yet, then sets the given flag bit.
     */
    public final void load(byte[] data, int flagBit) {
        // Only the first load creates the image; later calls ignore data and only add flag bits.
        if (image == null) {
            this.image = Image.createImage(data, 0, data.length);
            setSize(image.getWidth(), image.getHeight());
        }
        setFlagBit(flagBit);
    }

    public final void draw(int coordX, int coordY) {
        drawAligned(coordX, coordY, 20, 0);
    }

    public final void drawWithFrame(int coordX, int coordY, int transform) {
        drawAligned(coordX, coordY, 20, transform);
    }

    public final void drawWithMode(int coordX, int coordY, int transform) {
        drawAligned(coordX, coordY, 20, transform);
    }

    public final void drawAnchored(int coordX, int coordY, int anchor) {
        drawAligned(coordX, coordY, anchor, 0);
    }

    public final void drawAligned(int x, int y, int anchor, int transform) {
        // Anchor bit 0x20 lifts by the full height and bit 2 by half of it; bit 8 shifts left by
        // the width and bit 1 by half of it; other bits leave top-left. A 40 by 20 sprite at
        // anchor 10 is drawn from (x - 40, y - 10).
        if ((anchor & 0x20) != 0)
            y -= getHeight();
        else if ((anchor & 2) != 0)
            y -= (getHeight() >> 1);
        if ((anchor & 8) != 0)
            x -= getWidth();
        else if ((anchor & 1) != 0)
            x -= (getWidth() >> 1);
        // A non-zero transform draws the whole image through drawRegion.
        if (transform != 0) {
            Painter.drawRegion(this.image, 0, getWidth(), getHeight(), transform, x, y);
            return;
        }
        Painter.drawImage(this.image, x, y, 20);
    }

    public final void drawClipped(int srcX, int width, int height, int x, int y, int anchor) {
        if ((anchor & 0x20) != 0)
            y -= getHeight();
        else if ((anchor & 2) != 0)
            y -= (getHeight() >> 1);
        if ((anchor & 8) != 0)
            x -= getWidth();
        else if ((anchor & 1) != 0)
            x -= (getWidth() >> 1);
        Painter.drawRegion(this.image, srcX, width, height, 0, x, y);
    }

    /**
     * Returns the position of the given frame id, or -1.
     */
    final int indexOf(int index) {
        // Linear search that returns -1 when no ids are set or none match.
        if (frameIds == null)
            return -1;
        int i = 0;
        final int[] list = frameIds;
        for (;i < list.length; i ++) {
            if (list[i] == index)
                return i;
        }
        return -1;
    }

}

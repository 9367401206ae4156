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
        return packedSize & 0x0000FFF;
    }

    public final int getHeight() {
        return (packedSize & 0x0FFF000) >>> 12;
    }

    private void setSize(int width, int height) {
        packedSize = width | (height << 12);
    }

    private void setFlagBit(int index) {
        packedSize |= (1<<(index + 24));
    }

    public final boolean hasFrames() {
        if (((packedSize &  0xFF000000) != 0))
            return true;
        return false;
    }

    protected Sprite() {
    }


    protected Sprite(byte[] bytes) {
        load(bytes, 0);
    }

    protected Sprite(Sprite mainObj, int index, int width, int height) {
        setSize(width, height);
        setFlagBit(0);
        final int[] params = new int[width * height];
        mainObj.image.getRGB(params, 0, getWidth(), index, 0, width, height);
        this.image = Image.createRGBImage(params, width, height, true);
    }


    /**
     * Creates the image from the bytes if none is set yet, then sets the given flag bit.
     */
    public final void load(byte[] data, int index) {
        if (image == null) {
            this.image = Image.createImage(data, 0, data.length);
            setSize(image.getWidth(), image.getHeight());
        }
        setFlagBit(index);
    }

    public final void draw(int coordX, int coordY) {
        drawAligned(coordX, coordY, 20, 0);
    }

    public final void drawWithFrame(int coordX, int coordY, int index) {
        drawAligned(coordX, coordY, 20, index);
    }

    public final void drawWithMode(int coordX, int coordY, int index) {
        drawAligned(coordX, coordY, 20, index);
    }

    public final void drawAnchored(int coordX, int coordY, int anchor) {
        drawAligned(coordX, coordY, anchor, 0);
    }

    public final void drawAligned(int x, int y, int anchor, int index) {
        if ((anchor & 0x20) != 0)
            y -= getHeight();
        else if ((anchor & 2) != 0)
            y -= (getHeight() >> 1);
        if ((anchor & 8) != 0)
            x -= getWidth();
        else if ((anchor & 1) != 0)
            x -= (getWidth() >> 1);
        if (index != 0) {
            Painter.drawRegion(this.image, 0, getWidth(), getHeight(), index, x, y);
            return;
        }
        Painter.drawImage(this.image, x, y, 20);
    }

    public final void drawClipped(int clipX, int indexA, int anchor, int offsetX, int indexB, int indexC) {
        if ((indexC & 0x20) != 0)
            indexB -= getHeight();
        else if ((indexC & 2) != 0)
            indexB -= (getHeight() >> 1);
        if ((indexC & 8) != 0)
            offsetX -= getWidth();
        else if ((indexC & 1) != 0)
            offsetX -= (getWidth() >> 1);
        Painter.drawRegion(this.image, clipX, indexA, anchor, 0, offsetX, indexB);
    }

    /**
     * Returns the position of the given frame id, or -1.
     */
    final int indexOf(int index) {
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

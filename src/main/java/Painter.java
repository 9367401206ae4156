/*
 * Keeps the Graphics that all drawing goes to, set by the canvas on each paint or swapped out
 * through saveGraphics and restoreGraphics. Fills, lines, images and text are forwarded to it.
 * Clip resets and full-screen fills use GameMidlet's screen size. resize creates an off-screen
 * image of the given size, with its own Graphics in backBuffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Static drawing facade over the current Graphics target, plus the optional off-screen buffer.
public final class Painter {
    public static Graphics graphics, backBuffer;
    public static Image frameBuffer;
    private static Graphics saved;

    public static void setGraphics(Graphics g) { graphics = g; }

    /**
     * There is only one slot, so a second save overwrites the first.
     */
    public static void saveGraphics() { saved = graphics; }

    public static void restoreGraphics() { graphics = saved; }

    public static void resize(int w, int h) {
        frameBuffer = Image.createImage(w, h);
        backBuffer = frameBuffer.getGraphics();
    }

    public static void setColor(int rgb) { graphics.setColor(rgb); }

    public static void setClip(int x, int y, int w, int h) { graphics.setClip(x, y, w, h); }

    public static void resetClip() { setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj); }

    public static void fillRect(int x, int y, int w, int h) { graphics.fillRect(x, y, w, h); }

    public static void fillScreen(int rgb) {
        setColor(rgb);
        fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) { graphics.drawLine(x1, y1, x2, y2); }

    public static void drawImage(Image img, int x, int y, int anchor) {
        // Anchor 0 is passed on as TOP|LEFT.
        graphics.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    // Draws the strip column [srcX, srcX+w) of img; transform is passed through as MIDP TRANS_* value.
    public static void drawRegion(Image img, int srcX, int w, int h, int transform, int x, int y) {
        // Width is clamped to what remains right of srcX, and height to the image height, with
        // reading always starting at row 0. If either ends up zero or negative, nothing is drawn.
        w = Math.min(w, img.getWidth() - srcX);
        h = Math.min(h, img.getHeight());
        if (w > 0 && h > 0) graphics.drawRegion(img, srcX, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRgb(int[] argb, int scan, int x, int y, int w, int h) {
        // Alpha is processed, so transparent pixels in argb let what is already drawn show
        // through.
        graphics.drawRGB(argb, 0, scan, x, y, w, h, true);
    }

    public static void drawString(String s, int x, int y, int anchor) { graphics.drawString(s, x, y, anchor); }
}


// Loading overlay showing either a progress bar or an animated text message.
public final class LoadingScreen {

    /**
     * Set by show; while it is false, advanceAnimation, paint and handleResize do nothing.
     */
    public static boolean running = false;

    private static String title;
    private static Font textFont;
    /**
     * Percent of the bar that is filled; with a 200-pixel frame, 45 fills 200 * 45 / 100 = 90
     * pixels.
     */
    public static int barPercent;
    /** Top y of the loading message. */
    private static int textY;
    public static boolean showBackground;

    private static int animFrame;
    private static int animTimer;
    private static final int FRAME_DURATION = 200;

    /**
     * The single dot is drawn animFrame times, which gives 0 to 3 trailing dots.
     */
    private static char[] ellipsisChars = new char[]{'.'};

    private static Sprite barFrame;
    private static Sprite barFill;
    private static Sprite[] spinnerFrames;
    private static Sprite barEnd;
    private static int originX = 0;
    private static int originY = 0;
    private static int frameWidth = 0;
    private static int frameHeight = 0;
    private static int barEndWidth = 0;
    private static int frameIndex = 0;
    private static int spinnerWidth = 0;

    /**
     * Must run before show, which reads the sprite widths; the strip is split into two equal-width
     * spinner frames.
     */
    public static void loadImages() {
        barFrame = new Sprite(ResourceLoader.loadResource(33555722));
        barFill = new Sprite(ResourceLoader.loadResource(33555666));
        Sprite strip = new Sprite(ResourceLoader.loadResource(33555767));
        int cellWidth = strip.getWidth() / 2;
        int h = strip.getHeight();
        Sprite[] frames = new Sprite[2];
        for (int row = 0; row <= 0; row++) {
            for (int col = 0; col < 2; col++) {
                frames[col] = ResourceLoader.createFrame(strip, col, cellWidth, h);
            }
        }
        spinnerFrames = frames;
        barEnd = new Sprite(ResourceLoader.loadResource(33555684));
    }

    public static void show(String text, Font font, int y, boolean withBackground) {
        GameUi.resetFlags();
        running = true;
        title = text;
        textFont = font;
        textY = y;
        showBackground = withBackground;
        animTimer = 0;
        animFrame = 0;
        frameWidth = barFrame.getWidth();
        frameHeight = barFrame.getHeight();
        int w = GameMidlet.screenWidth;
        int h = GameMidlet.screenHeightAdj;
        // Unless landscape is forced, a wide screen is treated as portrait: 320x240 becomes w 240
        // and h 320, so originY = 320 - 40 = 280 and the bar is centred on 120.
        if (!GameController2.forceLandscape && w > h) {
            int tmp = w;
            w = h;
            h = tmp;
        }
        originX = w / 2 - frameWidth / 2;
        originY = h - h / 8;
        barEndWidth = barEnd.getWidth();
        spinnerWidth = spinnerFrames[0].getWidth();
    }

    public static void advanceAnimation(int deltaMs) {
        if (!running) {
            return;
        }
        animTimer += deltaMs;
        // Every 200 ms the dot count advances through 0, 1, 2, 3 and back to 0; the timer resets
        // to zero, so time past 200 ms is dropped.
        if (animTimer >= FRAME_DURATION) {
            animTimer = 0;
            animFrame = (animFrame + 1) % 4;
        }
    }

    public static void paint() {
        if (!running) {
            return;
        }
        Painter.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);
        if (showBackground) {
            Painter.fillScreen(0);
        }
        // States 106 and 107 draw the progress bar; every other state draws the title with
        // animated dots.
        if (GameController.currentState == 106 || GameController.currentState == 107) {
            barFrame.draw(originX, originY);
            int span = frameWidth * barPercent / 100;
            // Clipping the fill to span pixels reveals only the filled part of barFill.
            Painter.setClip(originX, originY, span, frameHeight);
            barFill.draw(originX, originY);
            // The spinner alternates frames on every paint call rather than by time, and is
            // centred on the fill edge.
            frameIndex = ++frameIndex % 2;
            spinnerFrames[frameIndex].draw(originX + span - (spinnerWidth >> 1), originY);
            Painter.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);
            barEnd.drawWithMode(originX - barEndWidth, originY, 2);
            barEnd.draw(originX + frameWidth, originY);
            return;
        }
        int titleWidth = textFont.stringWidth(title);
        int dotWidth = textFont.charsWidth(ellipsisChars);
        // Subtraction binds tighter than >>, so the left edge is (screenWidth - titleWidth) / 2.
        int left = GameMidlet.screenWidth - textFont.stringWidth(title) >> 1;
        textFont.drawString(title, left, textY, 20);
        // Dots start 1 pixel after the title, with 2 pixels between them.
        int dotX = left + titleWidth + 1;
        for (int idx = 0; idx < animFrame; idx++) {
            textFont.drawChars(ellipsisChars, dotX, textY);
            dotX += dotWidth + 2;
        }
    }

    public static void handleResize() {
        if (!running) {
            return;
        }
        if (textY == GameMidlet.screenWidth) {
            GameMidlet.canvas.getHeight();
        } else {
            GameMidlet.canvas.getWidth();
        }
        // Redraws the layout through show with the background forced on, which also restarts the
        // dot animation.
        show(title, textFont, textY, true);
    }
}

// Top-layer widget of the hidden cheat screen (state 44); its content is not known, so it shows nothing.
public final class Overlay {
    public static boolean active;
    private static Font font;

    /**
     * Setting a font marks the overlay active; reset() leaves that flag set.
     */
    public static void setFont(Font f) {
        font = f;
        active = true;
    }

    public static void update() {}

    public static void draw() {}

    public static void reset() {}
}

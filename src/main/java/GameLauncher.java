/**
 * Sets up shared static state for a scrollable labelled list panel. `start` covers the full
 * adjusted screen with no title by calling `init`. `init` clears the UI flags, stores the labels,
 * values and font, insets the panel 10 pixels on each side, works out how many rows fit, and
 * resets scrolling to the top.
 */
public final class GameLauncher {
    public static boolean started;
    public static String[] names;
    public static int[] values;
    public static Font listFont;
    public static String title;
    public static int offsetX, offsetY;
    public static boolean pressedInPanel;
    public static int panelWidth;
    public static int panelHeight;
    public static int visibleRows;
    public static int scrollOffset;
    public static int itemCount;
    public static int dragAnchorY;

    public static void start(String[] labels, int[] values, Font font) {
        init(labels, values, null, font, 0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);
    }

    // Visible rows are what fits below the optional title, one line height plus 5 pixels each.
    public static void init(String[] labels, int[] itemValues, String title, Font font, int offsetX, int offsetY, int width, int height) {
        GameUi.resetFlags();
        started = true;
        names = labels;
        values = itemValues;
        GameLauncher.title = title;
        GameLauncher.listFont = font;
        GameLauncher.offsetX = offsetX + 10;
        GameLauncher.offsetY = offsetY;
        panelWidth = width - 20;
        panelHeight = height;
        itemCount = names.length;
        int rows = panelHeight;
        if (GameLauncher.title != null)
            rows -= GameLauncher.listFont.getLineHeight();
        // Example: height 320 with no title and a line height of 15 gives (320 - 67) / 20 = 12
        // rows. The result is then capped at itemCount, so a 4-item list shows 4 rows. A null
        // `labels` array throws at the `names.length` read above.
        rows -= 67;
        GameLauncher.visibleRows = rows / (GameLauncher.listFont.getLineHeight() + 5);
        GameLauncher.visibleRows = Math.min(GameLauncher.visibleRows, itemCount);
        GameLauncher.scrollOffset = 0;
    }
}

// Menu list widget: lays out, draws and navigates a vertical list of items (keys and taps).
public final class Cursor {
    public static boolean active;
    /**
     * savedIndex keeps the previous selection across show(). detailY, detailWidth and detailHeight
     * describe the free space below the list and are recomputed in update().
     */
    public static int savedIndex, detailY, detailWidth, detailHeight;
    private static String[] items;
    private static char[][] titleLines;
    private static String title;
    private static Font font;
    private static int selection, first, rows, x, y, w, h, rowH, listY;
    private static boolean fullScreen;
    /**
     * nextArea is staged by setArea() and taken by the next show(), which then clears it, so a
     * staged area applies to exactly one list.
     */
    private static ActionTrack area, nextArea;

    public static void init() {
        active = false;
        items = null;
        selection = savedIndex = first = 0;
    }

    public static void setArea(ActionTrack a) { nextArea = a; }

    public static void show(String[] list, Font f) {
        show(list, null, f, 0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);
        // Set after the general show, because that call clears the flag. The layout is then redone
        // with full-screen geometry.
        fullScreen = true;
        update();
    }

    public static void show(String[] list, String t, Font f, int px, int py, int pw, int ph) {
        GameUi.resetFlags();
        items = list;
        title = t;
        font = f;
        x = px;
        y = py;
        w = pw;
        h = ph;
        area = nextArea;
        nextArea = null;
        fullScreen = false;
        // Remembers the previous selection before resetting to the first item.
        savedIndex = selection;
        selection = first = 0;
        active = true;
        update();
    }

    // Lays the list out again for the current screen size, keeping the selection.
    public static void update() {
        if (items == null) return;
        if (area != null) {
            x = area.getX();
            y = area.getY();
            w = area.getWidth();
            h = area.getHeight();
        } else if (fullScreen) {
            x = 0;
            y = Math.max(0, GameController2.panelTop) + 10;
            w = GameMidlet.screenWidth;
            h = (GameMidlet.screenHeightAdj - y) / 2;
        }
        rowH = font.getLineHeight() + 5;
        titleLines = title == null ? null : font.wrapText(title, w - 10);
        int titleH = titleLines == null ? 0 : titleLines[1].length * font.getLineHeight() + 5;
        rows = items.length;
        // When the items don't fit, 70 pixels are kept for the scroll arrows, 35 above the rows
        // and 35 below. Example: h 300, rowH 20, no title and 20 items need 400 > 300, so rows =
        // (300 - 70) / 20 = 11, listH = 290, and listY = y + 5 + 35.
        if (titleH + rows * rowH > h) rows = Math.max(1, (h - titleH - 70) / rowH);
        int listH = titleH + rows * rowH + (rows < items.length ? 70 : 0);
        listY = y + Math.max(0, (h - listH) >> 1) + titleH + (rows < items.length ? 35 : 0);
        detailY = listY + rows * rowH + 35;
        detailWidth = GameMidlet.screenWidth;
        detailHeight = GameMidlet.screenHeightAdj - detailY - KeyInput.softKeyHeight - 20;
        select(selection);
    }

    /**
     * Stores the index even when there is no list. Otherwise it clamps the index to the items and
     * keeps first within [0, items.length - rows]. It then scrolls just far enough that the
     * selection lies in the visible window first..first+rows-1.
     */
    public static void select(int index) {
        selection = index;
        if (items == null) return;
        selection = Math.max(0, Math.min(index, items.length - 1));
        first = Math.max(0, Math.min(first, items.length - rows));
        if (selection < first) first = selection;
        if (selection >= first + rows) first = selection - rows + 1;
    }

    public static int getSelection() { return selection; }

    public static String getSelectedText() { return items[selection]; }

    // Row index under the point, -2 on the up arrow, -3 on the down arrow, else -1.
    public static int rowAt(int px, int py) {
        if (!active || items == null || px < x || px >= x + w) return -1;
        if (py >= listY && py < listY + rows * rowH) return first + (py - listY) / rowH;
        // The arrow bands, 35 pixels above and below the rows, exist only while the list scrolls.
        if (rows < items.length && py >= listY - 35 && py < listY) return -2;
        if (rows < items.length && py >= listY + rows * rowH && py < listY + rows * rowH + 35) return -3;
        return -1;
    }

    // Up/down (and left/right) step through the items; a tap selects a row, a tap on the selected row confirms.
    public static void update(int tick) {
        if (!active || items == null) return;
        int n = items.length;
        if (GameController2.currentState == 50) // map choice: keys step through the unlocked maps only
            for (int j = n = 0; j < items.length; j++) if (GameController2.mapsCleared >= (GameWorld.isEndless ? GameConstants.endlessUnlocks[j] : j)) n = j + 1;
        // These are the mask bits KeyInput produces. UP, key 2, LEFT and key 4 step back; DOWN,
        // key 8, RIGHT and key 6 step forward. Stepping wraps with modulo n, so with n 5,
        // selection 0 steps back to 4.
        if (KeyInput.isPressed(256 | 262144 | 64 | 65536)) select((selection + n - 1) % n);
        else if (KeyInput.isPressed(128 | 4096 | 32 | 16384)) select((selection + 1) % n);
        String[] descriptions = GameWorld.isEndless ? GameController2.endlessMapDescriptions : GameController2.mapDescriptions;
        // This is a reference comparison: the dialog is rebuilt only when the shown text is not
        // the same object as the description for the selection, which happens when the choice
        // changes.
        if (GameController2.currentState == 50 && descriptions != null && DialogBox.text != descriptions[selection]) { // description of the map chosen
            DialogBox.show(descriptions[selection], null, font, DialogBox.left, DialogBox.top, DialogBox.width, DialogBox.height);
            DialogBox.visibleLines = DialogBox.lineCount;
        }
        if (InputHandler.released && GameController2.currentState != 50) {
            int row = rowAt(InputHandler.pointerX, InputHandler.pointerY);
            if (row == -2) select(selection - 1);
            else if (row == -3) select(selection + 1);
            else if (row == selection) KeyInput.pressKey(16);
            else if (row >= 0) select(row);
        }
    }

    // Draws the list (state 50 draws its own selector).
    public static void refresh() {
        if (!active || items == null || Painter.graphics == null || GameController2.currentState == 50) return;
        int cx = x + (w >> 1), yy = listY;
        Painter.resetClip();
        if (titleLines != null) {
            // The title sits above the list, and also above the up-arrow band when the list
            // scrolls.
            int ty = listY - (rows < items.length ? 35 : 0) - titleLines[1].length * font.getLineHeight() - 5;
            for (int i = 0; i < titleLines[1].length; i++, ty += font.getLineHeight())
                font.drawChars(titleLines[0], titleLines[1][i], titleLines[2][i], cx, ty, x, 0, w, GameMidlet.screenHeightAdj, 17);
        }
        if (first > 0) GameUi.scrollUpIcon.drawAligned(cx, yy - 35, 17, 0);
        for (int i = first; i < first + rows; i++, yy += rowH) {
            // Only the selected row gets a filled background, inset 4 pixels on each side.
            if (i == selection) {
                Painter.setColor(0x4A4043);
                Painter.fillRect(x + 4, yy, w - 8, rowH);
            }
            font.drawString(items[i], cx, yy + (rowH >> 1), 3);
        }
        if (first + rows < items.length) GameUi.scrollDownIcon.drawAligned(cx, yy, 17, 0);
    }
}

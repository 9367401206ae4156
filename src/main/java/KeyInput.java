/*
 * Collects key and pointer input into bit masks and gives the game one consistent set per frame.
 * Canvas callbacks pass through map() into holdKey and releaseKey, which fill downKeys and
 * pendingKeys. updateKeys then moves pending presses into pressedKeys and combines them with
 * downKeys into heldKeys, filtering both through clearMask. pressKey queues a press that takes
 * effect at the next updateKeys. The soft-key mode controls which labels drawSoftKeys shows and
 * which screen taps count as soft-key presses.
 */
import javax.microedition.lcdui.Canvas;

// Key state as bit masks, latched once per frame; key-code mapping and the soft-key bar.
public final class KeyInput {
    /**
     * pendingKeys collects presses between frames; pressedKeys and heldKeys hold the current
     * frame's values. clearMask suppresses bits from both.
     */
    public static int pendingKeys, pressedKeys, heldKeys, clearMask, holdTime;
    public static boolean pendingClear;
    private static int downKeys;
    public static int leftKeyCode = -6, rightKeyCode = -7, backKeyCode = 8, leftKeyOffset, rightKeyOffset;
    public static int[] keyTranslation;
    public static boolean releaseAllKeys, softkeysSwapped, touchActive;
    public static char[] softLeftLabel, softRightLabel, softCenterLabel;
    public static Sprite softKeySprite;
    public static int softKeyHeight;
    public static int scrollDelta, commandA, commandB, commandC;
    private static int softKeyMode = -1, activeKey = -1;
    private static ActionTrack leftArea, rightArea;

    public static boolean isPressed(int mask) { return (pressedKeys & mask) != 0; }

    public static boolean isHeld(int mask) { return (heldKeys & mask) != 0; }

    public static boolean isAnyKeyHeld() { return heldKeys != 0; }

    public static boolean isPointerDown() { return InputHandler.dragging; }

    public static void pressKey(int mask) { pendingKeys |= mask; }

    /**
     * Only bits not already down become a new press, so a repeated press event for a held key does
     * not press it again.
     */
    public static void holdKey(int mask) {
        pendingKeys |= mask & ~downKeys;
        downKeys |= mask;
        heldKeys |= mask;
    }

    public static void releaseKey(int mask) {
        downKeys &= ~mask;
        heldKeys &= ~mask;
    }

    // Once a frame, after InputHandler.updatePointer(): new presses become pressedKeys; a tap on a
    // shown soft-key label presses that soft key. A key pressed this frame also counts as held.
    public static void updateKeys() {
        int p = pendingKeys;
        pendingKeys = 0;
        // With swapped soft keys, the label for bit 1 is drawn on the right (see drawSoftKeys). A
        // right-side tap therefore raises the 0x400000 bit in that case.
        if (InputHandler.released && softKeyMode > 0 && GameController2.currentState != 101) {
            boolean l = inArea(leftArea, false), r = inArea(rightArea, true);
            if ((softKeyMode & 1) != 0 && (softkeysSwapped ? r : l)) p |= 0x400000;
            if ((softKeyMode & 2) != 0 && (softkeysSwapped ? l : r)) p |= 0x200000;
        }
        // holdTime is cleared by any new press and whenever nothing is held. It therefore counts
        // only while the same keys stay down with no new press.
        pressedKeys = p & ~clearMask;
        heldKeys = (downKeys | p) & ~clearMask;
        if (pressedKeys != 0 || heldKeys == 0) holdTime = 0;
    }

    // The given soft-key area, or the bottom corner third of the screen.
    private static boolean inArea(ActionTrack a, boolean right) {
        int x = InputHandler.pointerX, y = InputHandler.pointerY, w = GameMidlet.screenWidth;
        // The bottom band is max(softKeyHeight, 20) + 10 pixels tall. On a 240-wide screen, the
        // right zone starts at x 160 and the left zone ends before x 80.
        if (y >= GameMidlet.screenHeightAdj - Math.max(softKeyHeight, 20) - 10 && (right ? x >= w - w / 3 : x < w / 3))
            return true;
        return a != null && x >= a.getX() && x < a.getX() + a.getWidth() && y >= a.getY() && y < a.getY() + a.getHeight();
    }

    public static void reset() {
        pendingKeys = pressedKeys = heldKeys = downKeys = clearMask = holdTime = 0;
        pendingClear = false;
    }

    public static void onKeyPressed(int code, int gameAction) { holdKey(map(code, gameAction)); }

    public static void onKeyReleased(int code, int gameAction) {
        // With releaseAllKeys, any key release clears every bit, since -1 has all bits set.
        releaseKey(releaseAllKeys ? -1 : map(code, gameAction));
    }

    private static int map(int code, int action) {
        // keyTranslation is a flat list of (from, to) code pairs. The first match rewrites the
        // code, and an odd trailing entry is ignored.
        for (int i = 0; keyTranslation != null && i + 1 < keyTranslation.length; i += 2) {
            if (keyTranslation[i] == code) {
                code = keyTranslation[i + 1];
                break;
            }
        }
        if (code == leftKeyCode) return softkeysSwapped ? 0x200000 : 0x400000;
        if (code == rightKeyCode) return softkeysSwapped ? 0x400000 : 0x200000;
        if (code == backKeyCode) return 0x800000;
        int m = 0;
        // Number keys map from high bits to low: 0 to bit 20 (1048576), 2 to 262144, and 9 to bit
        // 11 (2048). Star and pound get 512 and 1024. Direction bits are then added from the game
        // action; for example, key 2 reported as UP gives 262144 | 256.
        if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9) m = 1 << (20 - (code - Canvas.KEY_NUM0));
        else if (code == Canvas.KEY_STAR) m = 512;
        else if (code == Canvas.KEY_POUND) m = 1024;
        switch (action) {
            case Canvas.UP: return m | 256;
            case Canvas.DOWN: return m | 128;
            case Canvas.LEFT: return m | 64;
            case Canvas.RIGHT: return m | 32;
            case Canvas.FIRE: return m != 0 ? m | 16 : 0x1000010; // the centre key also acts as SELECT
        }
        return m;
    }

    public static void setSoftkeyReverse(boolean reverse) { softkeysSwapped = reverse; }

    // Soft-key labels shown (1 left, 2 right, 8 centre; -1 none); input still down is dropped.
    public static void setSoftKeys(int mode) {
        softKeyMode = mode;
        pressedKeys = heldKeys = downKeys = 0;
    }

    public static void setSoftKeyAreas(ActionTrack left, ActionTrack right) {
        leftArea = left;
        rightArea = right;
    }

    public static void setActiveKey(int key) { activeKey = key; }

    /**
     * pendingClear mirrors whether any mask bit is set.
     */
    public static void setKeyMask(int mask) {
        clearMask |= mask;
        pendingClear = clearMask != 0;
    }

    public static void clearKeyMask(int mask) {
        clearMask &= ~mask;
        pendingClear = clearMask != 0;
    }

    // Draws the soft-key labels of the current mode along the bottom edge.
    public static void drawSoftKeys() {
        Font f = GameController2.smallFont;
        if (f == null || softLeftLabel == null || softKeyMode < 0 || GameController2.currentState == 101) return;
        int y = GameMidlet.screenHeightAdj - 2, r = GameMidlet.screenWidth - 2;
        Painter.resetClip();
        // Anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) pin the labels to the bottom corners, and
        // they swap sides with softkeysSwapped. The clip box covers the screen down to y + 2.
        if ((softKeyMode & 1) != 0) f.drawChars(softLeftLabel, 0, softLeftLabel.length, softkeysSwapped ? r : 2, y, 0, 0, r + 2, y + 2, softkeysSwapped ? 40 : 36);
        if ((softKeyMode & 2) != 0) f.drawChars(softRightLabel, 0, softRightLabel.length, softkeysSwapped ? 2 : r, y, 0, 0, r + 2, y + 2, softkeysSwapped ? 36 : 40);
        // r + 2 >> 1 parses as (r + 2) >> 1, which is the screen centre. Anchor 33 is
        // BOTTOM|HCENTER.
        if ((softKeyMode & 8) != 0) f.drawChars(softCenterLabel, 0, softCenterLabel.length, r + 2 >> 1, y, 0, 0, r + 2, y + 2, 33);
    }
}

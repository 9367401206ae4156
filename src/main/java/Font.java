/*
 * Wraps a MIDP system font to measure, draw and wrap text. Drawing always uses white and restores
 * the caller's colour afterwards. It converts the anchor bits itself (HCENTER 1, VCENTER 2, RIGHT
 * 8, BOTTOM 32) into a top-left position. The clipped draw intersects the current clip with a box,
 * draws, then restores the old clip. wrapText produces start and end index arrays that callers
 * pass line by line to the clipped drawChars.
 */
import javax.microedition.lcdui.Graphics;

// The game's text font: the MIDP system font in white (the glyph art is missing); anchors as in Sprite.drawAligned.
public final class Font {
    private final javax.microedition.lcdui.Font font;

    /**
     * One particular descriptor value picks the small size; every other value gets medium.
     */
    public Font(long desc) {
        font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
                javax.microedition.lcdui.Font.STYLE_PLAIN, desc == 144120582605112604L
                ? javax.microedition.lcdui.Font.SIZE_SMALL : javax.microedition.lcdui.Font.SIZE_MEDIUM);
    }

    public int getLineHeight() { return font.getHeight(); }

    public int getHeight() { return font.getHeight(); }

    public int stringWidth(String s) { return font.stringWidth(s); }

    public int charsWidth(char[] c) { return font.charsWidth(c, 0, c.length); }

    public void drawString(String s, int x, int y, int anchor) {
        drawChars(s.toCharArray(), 0, s.length(), x, y, anchor);
    }

    public void drawChars(char[] c, int x, int y) { drawChars(c, 0, c.length, x, y, 20); }

    public void drawChars(char[] c, int start, int end, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor) {
        Graphics g = Painter.graphics;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(clipX, clipY, clipW, clipH);
        drawChars(c, start, end, x, y, anchor);
        g.setClip(cx, cy, cw, ch);
    }

    private void drawChars(char[] c, int start, int end, int x, int y, int anchor) {
        // Anchor 40 (BOTTOM|RIGHT) moves y up one line height and x left by the text width. Anchor
        // 17 (TOP|HCENTER) only shifts x left by half the width.
        if ((anchor & 0x20) != 0) y -= font.getHeight();
        else if ((anchor & 2) != 0) y -= font.getHeight() >> 1;
        if ((anchor & 8) != 0) x -= font.charsWidth(c, start, end - start);
        else if ((anchor & 1) != 0) x -= font.charsWidth(c, start, end - start) >> 1;
        Graphics g = Painter.graphics;
        int colour = g.getColor();
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawChars(c, start, end - start, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(colour);
    }

    // Returns {chars, lineStarts, lineEnds}: lines end at '\n', or at the last space before maxWidth.
    public char[][] wrapText(String s, int maxWidth) {
        char[] c = s.toCharArray();
        StringBuffer starts = new StringBuffer(), ends = new StringBuffer();
        int start = 0, space = -1, w = 0;
        for (int i = 0; ; i++) {
            if (i == c.length || c[i] == '\n') {
                // Offsets are stored as chars, so they stay valid only up to 65535.
                starts.append((char) start);
                ends.append((char) i);
                if (i == c.length) break;
                start = i + 1;
                space = -1;
                w = 0;
                continue;
            }
            if (c[i] == ' ') space = i;
            w += font.charWidth(c[i]);
            // The i > start test keeps at least one character per line, so a glyph wider than
            // maxWidth cannot loop forever; with no space to break at, the overflowing character
            // starts the next line. Example with 6-pixel glyphs and maxWidth 20: in "ab cd", 'c'
            // brings w to 24, so the line ends at the space (0..2) and the next starts at 3,
            // giving starts {0,3} and ends {2,5}.
            if (w > maxWidth && i > start) {
                int end = space > start ? space : i;
                starts.append((char) start);
                ends.append((char) end);
                start = space > start ? space + 1 : i;
                i = start - 1;
                space = -1;
                w = 0;
            }
        }
        return new char[][] {c, starts.toString().toCharArray(), ends.toString().toCharArray()};
    }
}

/**
 * Holds one on-screen text box as static state. A layout call wraps the text into lines and fixes
 * the box rectangle, the text origin and how many lines fit; draw() then paints the frame, title,
 * icons and the window of lines starting at firstLine. GameUi.update moves firstLine on key values
 * 256 and 128, and draw() turns taps on the scroll arrows into pending key bits. setIcon must run
 * before layoutText, because the chosen icon narrows the text area and may enlarge the box. Many
 * branches depend on the state codes of GameController and GameController2.
 */
public final class DialogBox {
    public static boolean active;
    public static String text;
    public static String title;
    public static Font font;
    public static int left;
    public static int top;
    public static int width;
    public static int height;
    /**
     * Vertical offset of the text below top. In state 50 draw derives it from scrollPos; in other
     * states draw zeroes it.
     */
    private static int titleOffset;
    /**
     * titleOffset in tenths of a pixel, so a per-frame velocity can move the text by fractions:
     * 500 means 50 pixels.
     */
    private static int scrollPos;
    /**
     * Text area origin and size, inset from the box by the icon and the left border; draw shifts
     * each line by textY - top.
     */
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;

    /**
     * Number of wrapped lines drawn at once; both layouts cap it at lineCount, so firstLine +
     * visibleLines stays inside the line tables.
     */
    public static int visibleLines;
    public static int firstLine;
    public static int lineCount;

    /**
     * Result of Font.wrapText: [0] is the character buffer, and [1] and [2] hold each line's start
     * and end offsets into it, one entry per line.
     */
    private static char[][] lines;
    /**
     * Frame pieces for drawFrame; the right and bottom edges reuse the left and top pieces with a
     * transform.
     */
    private static Sprite borderTop;
    private static Sprite borderLeft;
    private static Sprite cornerTopLeft;
    private static Sprite cornerBottomLeft;
    private static Sprite fill;
    /**
     * Speaker portrait chosen by setIcon; when set, it moves the text right and puts the title in
     * the small font above the box.
     */
    private static Sprite icon;
    public static Sprite speakerIcon0;
    public static Sprite speakerIcon1;
    public static Sprite speakerIcon2;
    public static Sprite speakerIcon3;
    public static Sprite speakerIcon4;
    private static Sprite speakerIcon5;
    private static Sprite speakerIcon6;
    private static Sprite speakerIcon7;
    private static Sprite speakerIcon8;
    /**
     * Extra downward shift of the drawn lines: half the selector height when an icon is set,
     * otherwise 0.
     */
    private static int titleShift;

    /**
     * drawFrame uses the five frame pieces loaded here, so this must run before any framed draw;
     * portraits 0 to 4 are not loaded here.
     */
    public static void loadImages(){
        borderTop = new Sprite(ResourceLoader.loadResource(33555577));
        borderLeft = new Sprite(ResourceLoader.loadResource(33555628));
        cornerTopLeft = new Sprite(ResourceLoader.loadResource(33555586));
        cornerBottomLeft = new Sprite(ResourceLoader.loadResource(33555549));
        fill = new Sprite(ResourceLoader.loadResource(33555571));
        speakerIcon5 = new Sprite(ResourceLoader.loadResource(33555665));

        speakerIcon6 = new Sprite(ResourceLoader.loadResource(33555622));
        speakerIcon7 = new Sprite(ResourceLoader.loadResource(33555477));
        speakerIcon8 = new Sprite(ResourceLoader.loadResource(33555473));
    }

    public static void show(String text, Font font) {
        // State -1 matches none of the state checks in layoutText.
        layoutText(text, null, font, 0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj, -1);
    }

    public static void show(String text, String title, Font font, int left, int top, int width, int height)
    {
        layoutText(text, title, font, left, top, width, height, -1);
    }
    /**
     * Stores the text and box, then derives the text area and visibleLines; state 124 only raises
     * the minimum height so five lines, the fixed 67-pixel band and half the indicator fit.
     */
    public static void layoutText(String text, String title, Font font, int left, int top, int width, int height, int state){

        active = true;
        // Compares references, not contents: an equal but distinct String still counts as changed,
        // and only a changed text enlarges the box for the icon below.
        boolean changed = DialogBox.text!=text;
        DialogBox.text = text;
        DialogBox.title = title;
        DialogBox.font = font;

        // Example: line height 12 and indicator height 20 give a minimum of 60 + 67 + 10 = 137.
        if(state == 124)
            height = Math.max(height, DialogBox.font.getLineHeight()*5 + 67 + (GameUi.indicator.getHeight() >> 1));

        DialogBox.left = left;
        DialogBox.top = top;
        DialogBox.width = width;
        DialogBox.height = height;

        textX = DialogBox.left;
        textY = DialogBox.top;
        textWidth = DialogBox.width;
        textHeight = DialogBox.height;

        if (icon != null){
            // Reserves the icon width plus 4 pixels on the left, so the icon drawn by draw() does
            // not overlap the text.
            int iconSpace = (4 + icon.getWidth());
            textX = DialogBox.left + iconSpace;
            textWidth = width - iconSpace;
            titleShift = 0;
            titleShift = (GameUi.selector.getHeight() >> 1);
            if (changed) {
                // Grows the box upward by titleShift while keeping its bottom edge, which makes
                // room for the selector drawn at the top.
                DialogBox.top -= titleShift;
                DialogBox.height += titleShift;
                textY = DialogBox.top;
                textHeight = DialogBox.height;
            }
        }
        else titleShift = 0;

        if (borderLeft != null) {
            // The left border width is removed from both sides, so the text stays inside the frame
            // edges.
            textX += borderLeft.getWidth();
            textWidth -= borderLeft.getWidth() << 1;
        }

        // Wrapping uses the narrowed width; lineCount is the number of entries in the line start
        // table.
        lines = font.wrapText(text, textWidth);
        lineCount = lines[1].length;

        // th starts at the full text height, then loses the title line, the 67-pixel band, and the
        // dialog icon with its 20 pixels of spacing, as each applies.
        int th = textHeight;
        if (DialogBox.title != null) {
            int fh = DialogBox.font.getLineHeight();
            if (GameWorld.dialogOpen && icon == null)
                th -= fh;
        }

        if(!GameWorld.dialogOpen)
            th -= 67;

        if(GameWorld.hasIcon && GameWorld.dialogIcon != null)
            th -= GameWorld.dialogIcon.getHeight() + 20;

        // Example: th 200 - 67 = 133 with line height 15 gives 8 lines.
        visibleLines = th / DialogBox.font.getLineHeight();
        visibleLines = Math.min(visibleLines, lineCount);

        // If the text fits once the 67-pixel band is given back, it is all shown: with th 200 and
        // line height 15, ideal is 13, so 10 lines all show instead of 8, while 20 lines keep 8.
        // This is skipped when the line height exceeds 67.
        int ideal = 67 / DialogBox.font.getLineHeight();
        if (ideal > 0) {
            if(!GameWorld.dialogOpen)
                th += 67;
            ideal = th / DialogBox.font.getLineHeight();
            if (ideal >= lineCount) {
                visibleLines = Math.min(ideal, lineCount);
            }
        }

        // Each layout starts at the first line and sets titleOffset to half the box height, with
        // scrollPos holding the same value in tenths, so state 50 scrolls from mid-box.
        firstLine = 0;
        titleOffset = (DialogBox.height >> 1);
        scrollPos = titleOffset * 10;
    }

    /**
     * Lays text out with a fixed side padding and no icon handling, and centers it vertically when
     * the lines fit with room to spare.
     */
    public static void layoutCentered(String text, String title, Font font, int left, int top, int width, int height, int padding) {

        active = true;
        DialogBox.text = text;
        DialogBox.title = title;
        DialogBox.font = font;

        DialogBox.left = left;
        DialogBox.top = top;
        DialogBox.width = width;
        DialogBox.height = height;

        textX = left + padding;
        textY = top;
        textWidth = width - (padding << 1);
        textHeight = height;

        titleShift = 0;

        lines = DialogBox.font.wrapText(text, textWidth);
        lineCount = lines[1].length;
        int availableHeight;

        visibleLines = (availableHeight = textHeight) / DialogBox.font.getLineHeight();

        // Centers the text block when it has strictly fewer lines than fit: height 120, line
        // height 15 and 3 lines give textY = top + (120 - 45) / 2 = top + 37.
        if (DialogBox.textHeight / DialogBox.font.getLineHeight() > lineCount) {
            textY = top + (availableHeight - lineCount * DialogBox.font.getLineHeight()) / 2;
            // With a title, the block is lifted by its own height, to top - 8 in that example; in
            // state 127 with several lines it moves back down by (45 + 15) / 2 = 30, to top + 22.
            if (title != null) {
                textY -= lineCount * DialogBox.font.getLineHeight();
                if (GameController.currentState == 127 && lineCount > 1)
                    textY += (lineCount * DialogBox.font.getLineHeight() + DialogBox.font.getLineHeight()) / 2;
            }
        } else {
            // Otherwise the 67-pixel band is removed and, when the line height is at most 67,
            // restored; visibleLines becomes lineCount only if the full height holds every line.
            availableHeight -= 67;

            int n;
            if ((n = 67 / DialogBox.font.getLineHeight()) > 0) {
                availableHeight += 67;
                if ((n = availableHeight / DialogBox.font.getLineHeight()) >= lineCount) {
                    visibleLines = Math.min(n, lineCount);
                }
            }
        }

        // The cap keeps the draw loop within the line tables.
        visibleLines = Math.min(visibleLines, lineCount);

        firstLine = 0;
        scrollPos = ((titleOffset = (DialogBox.height >> 1)) * 10);

    }

    /**
     * Paints the box for the current state. The title, icon, scroll arrows and lines are placed by
     * advancing y downward in this order, so reordering the blocks moves everything below them.
     */
    public static void draw(){

        if(!active)
            return;

        if(GameController2.currentState == 31){
            return;
        }

        // These states, and state 124, clip to the box and fill it with a solid color before the
        // frame is drawn.
        if(GameController2.currentState == 113 || GameController2.currentState == 114 || GameController2.currentState == 116 || GameController2.currentState == 117 || GameController2.currentState == 118
                || GameController2.currentState == 115 || GameController2.currentState == 123 || GameController2.currentState == 119 || GameController2.currentState == 107) {
            Painter.setClip(left, top, width, height);
            Painter.fillScreen(0xF2B700);
        }
        else if(GameController2.currentState == 124) {
            Painter.setClip(left, top, width, height);
            Painter.fillScreen(0xF2B700);
        }
        else if(GameController2.currentState == 50) {
            //unit selector
            GameUi.selector.drawAligned(GameMidlet.screenWidth >> 1, GameController2.panelTop + GameMidlet.screenHeightAdj / 2 + GameController2.mapInfoOffsetY, 10, 0);
            // Anchor 10 puts the plain selector's right edge at the screen middle and anchor 6
            // puts the transformed copy's left edge there, so the two halves meet in the center.
            GameUi.selector.drawAligned(GameMidlet.screenWidth >> 1, GameController2.panelTop + GameMidlet.screenHeightAdj / 2 + GameController2.mapInfoOffsetY, 6, 2);

        }


        if (GameController2.currentState != 100) {
            // The frame extends 5 pixels past the box on each side and 10 pixels above and below.
            drawFrame(left - 5, top - 10, width + 10, height + 20);
        }

        // Outside state 50 the offset is zeroed every frame, which discards the mid-box start set
        // by layout.
        if(GameController2.currentState != 50){
            titleOffset = 0;
            scrollPos = 0;
        }

        if(GameController.currentState == 124)
            titleOffset = (GameUi.indicator.getHeight() >> 1);


        if (icon != null || GameController.currentState == 122 || GameController2.currentState == 103 || GameController2.currentState == 127) {
            // The clip is widened upward by 10 pixels plus half the selector height, so the
            // selector, vertically centered 10 pixels above top, is not cut off.
            int margin = 10 + GameUi.selector.getHeight()/2;
            Painter.setClip(0, top - margin , GameMidlet.screenWidth, height + margin);
            GameUi.selector.drawAligned(GameMidlet.halfWidth, top - 10, 10, 0);
            GameUi.selector.drawAligned(GameMidlet.halfWidth, top - 10 , 6, 2);
        }

        int y = top + titleOffset;
        int xMid = (width >> 1) + left;
        int lineAdvance = font.getLineHeight();
        if(GameController2.currentState == 29 || GameController2.currentState == 30){
            // States 29 and 30 center the lines vertically, and >> 1 halves the whole difference:
            // height 200, 5 lines of 15 and no dialog icon give (200 - 35 - 32 - 75) >> 1 = 29.
            y = top + titleOffset + (height - 35 - 32 - (visibleLines * font.getLineHeight()) - (GameWorld.hasIcon && GameWorld.dialogIcon != null ? GameWorld.dialogIcon.getHeight() : 0) >> 1);
        }

        if (GameController2.currentState == 103)
            y += lineAdvance / 2;

        // draw title
        if (title != null) {
            if(GameController2.currentState == 29 || GameController2.currentState == 30) {
                Painter.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);
                font.drawString(title, GameMidlet.halfWidth, GameController2.panelTop, 3);
            }
            else {
                // Without an icon or a selector-drawing state, the title sits on a drawn plate;
                // otherwise it is drawn in the small font 10 pixels above the box.
                if (icon == null && GameController.currentState != 122 && GameController2.currentState != 103 && GameController2.currentState != 127) {
                    Painter.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);

                    // title plate: a 130x14 box with pointed ends
                    int boxX = GameMidlet.halfWidth - 65;
                    // The 130 by 14 plate is centered on the screen with its middle 10 pixels
                    // above y, and its tips reach 7 pixels past each end at mid height.
                    int boxY = y - 10 - 7;
                    int leftTipX = boxX - 7;
                    int tipY = boxY + 7;
                    int rightTipX = boxX + 130 + 7;
                    Painter.setColor(4866115);
                    Painter.fillRect(boxX, boxY, 130, 14);
                    GridMap.fillTriangle(boxX, boxY, leftTipX, tipY, boxX, boxY + 14);
                    GridMap.fillTriangle(boxX + 130, boxY, rightTipX, tipY, boxX + 130, boxY + 14);

                    // Two outlines follow, the second one pixel outside the first, tips included.
                    Painter.setColor(3028527);
                    Painter.drawLine(boxX, boxY, boxX + 130, boxY);
                    Painter.drawLine(boxX, boxY + 14, boxX + 130, boxY + 14);
                    Painter.drawLine(boxX, boxY, leftTipX, tipY);
                    Painter.drawLine(boxX, boxY + 14, leftTipX, tipY);
                    Painter.drawLine(boxX + 130, boxY, rightTipX, tipY);
                    Painter.drawLine(boxX + 130, boxY + 14, rightTipX, tipY);

                    Painter.setColor(2958888);
                    Painter.drawLine(boxX, boxY - 1, boxX + 130, boxY - 1);
                    Painter.drawLine(boxX, boxY + 1 + 14, boxX + 130, boxY + 14 + 1);
                    Painter.drawLine(boxX, boxY - 1, leftTipX - 1, tipY);
                    Painter.drawLine(boxX, boxY + 1 + 14, leftTipX - 1, tipY);
                    Painter.drawLine(boxX + 130, boxY - 1, rightTipX + 1, tipY);
                    Painter.drawLine(boxX + 130, boxY + 1 + 14, rightTipX + 1, tipY);

                    font.drawString(title, xMid, y - 10, 3);

                } else
                    GameController2.smallFont.drawString(title, xMid, top - 10, 3);

                if (icon == null) {
                    // Without an icon, the lines start half a line lower to clear the title.
                    y += lineAdvance / 2;
                }
            }
        }



        // icon
        if (icon != null) {
            Painter.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);
            // The icon sits 2 pixels inside the left border; anchor 6 keeps its left edge there
            // and centers it vertically in the box.
            int borderWidth = borderLeft == null ? 2 : borderLeft.getWidth();
            icon.drawAnchored(left + 2 + borderWidth, top + (height >> 1), 6);

        }


        final char[] chars = lines[0];
        final char[] lineStarts = lines[1];
        final char[] lineEnds = lines[2];

        // Lines are centered in the text area, which excludes the icon; state 124 keeps the box
        // center.
        if (GameController2.currentState != 124)
            xMid = (textWidth >> 1) + textX;

        // The up arrow shows only once the text is scrolled. A tap in the 50 by 35 area under y
        // sets bits 0x40100, which include 256, the value GameUi.update tests before moving
        // firstLine back.
        if (firstLine != 0 && !GameWorld.dialogOpen && GameController2.currentState != 50 && GameController2.currentState != 124) {
            GameUi.scrollUpIcon.drawAligned(xMid, y, 17, 0);
            if (InputHandler.pressed && GameUi.containsPoint(InputHandler.pointerX, InputHandler.pointerY, xMid - 25, y, 50, 35)) KeyInput.pendingKeys |= 0x40100;
        }

        // The 35-pixel arrow row is reserved whenever the text overflows, even at firstLine 0, so
        // lines keep their place when the arrow appears.
        if(!GameWorld.dialogOpen && visibleLines < lineCount)
           y += 35;

        // wave reward: gold and block points
        if(GameController.currentState == 122) {
            // State 122 skips one and a half lines, then shows the gold and block rewards on two
            // rows, with the icons ending 2 pixels left of center and the numbers starting 2
            // pixels right of it.
            y += font.getLineHeight() * 3 / 2;
            GameWorld.goldIcon.drawAligned((GameMidlet.screenWidth >> 1) - 2 , y - font.getLineHeight() / 2, 10, 0);
            GameController2.smallFont.drawString("" + GameWorld.reward, (GameMidlet.screenWidth >> 1) + 2, y - font.getLineHeight() / 2, 6);

            GameWorld.blockIcon.drawAligned((GameMidlet.screenWidth >> 1) - 2 ,  y + font.getLineHeight() / 2, 10, 0);
            GameController2.smallFont.drawString("" + GameWorld.blockReward, (GameMidlet.screenWidth >> 1) + 2, y + font.getLineHeight() / 2, 6);
        }

        //draw dialog icon
        if(GameWorld.hasIcon && GameWorld.dialogIcon != null) {
            // The dialog icon gets 10 pixels above and below, matching the 20 pixels layoutText
            // took from the line budget.
            y += 10;
            GameWorld.dialogIcon.drawAnchored(GameMidlet.halfWidth, y, 17);
            y += 10 + GameWorld.dialogIcon.getHeight();
        }

        //draw visible lines
        int lineY = y + titleShift;
        // Each line is also offset by textY - top, which applies layoutCentered's centering, and
        // by titleShift in the icon case.
        for (int j = firstLine; j < firstLine + visibleLines; j++) {
            font.drawChars(chars, lineStarts[j], lineEnds[j], xMid,
                    lineY + (textY - top), left, top, width, height, 17);
            lineY += lineAdvance;
        }

        if(GameController2.currentState == 50){
            // State 50 scrolls automatically: a velocity of 5 lifts the text half a pixel per
            // frame, and the selector and the selected map name are then drawn over the lines.
            titleOffset = (scrollPos -= GameMidlet.vertScrollVelocity) / 10;
            GameUi.selector.drawAligned(GameMidlet.screenWidth >> 1, GameController2.panelTop + GameMidlet.screenHeightAdj / 2 + GameController2.mapInfoOffsetY, 10, 0);
            GameUi.selector.drawAligned(GameMidlet.screenWidth >> 1, GameController2.panelTop + GameMidlet.screenHeightAdj / 2 + GameController2.mapInfoOffsetY, 6, 2);

            Painter.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);


              if(GameWorld.isEndless)
                  GameController2.mainFont.drawString(GameController2.endlessMapNames[Cursor.getSelection()], GameMidlet.screenWidth >> 1, GameController2.panelTop + GameMidlet.screenHeightAdj / 2 + GameController2.mapInfoOffsetY, 3);
            else
               GameController2.mainFont.drawString(GameController2.mapNames[Cursor.getSelection()], GameMidlet.screenWidth >> 1, GameController2.panelTop + GameMidlet.screenHeightAdj / 2 + GameController2.mapInfoOffsetY, 3);


          }

        //final score
        if (GameController2.currentState == 103){
            GameController2.smallFont.drawString("" + GameWorld.finalScore, GameMidlet.screenWidth >> 1, lineY, 17);
            lineY += lineAdvance;
        }

        if (!GameWorld.dialogOpen && visibleLines < lineCount) {
            // The down arrow shows while lines remain below. A tap sets bits 0x1080, which include
            // 128, the value GameUi.update tests before advancing firstLine.
            if (firstLine + visibleLines != lineCount && GameController2.currentState != 50 && GameController2.currentState != 124) {

             if(GameController.currentState == 124){
                    xMid = left + (width >> 1);
                }

                GameUi.scrollDownIcon.drawAligned(xMid, lineY, 17, 0);
                if (InputHandler.pressed && GameUi.containsPoint(InputHandler.pointerX, InputHandler.pointerY, xMid - 25, lineY, 50, 35)) KeyInput.pendingKeys |= 0x1080;
            }
        }

        // Once the last drawn line has scrolled above the box, the text restarts from the bottom
        // edge.
        if(GameController2.currentState == 50 && lineY < top) {
            titleOffset = height;
            scrollPos = titleOffset * 10;
        }

       // Restores the full-screen clip for whatever draws next.
       Painter.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);

    }

    /**
     * Tiles the fill, then the edges, then the corners last so they cover overlapping edge tiles;
     * the clip cuts tiles that run past the rectangle.
     */
    public static void drawFrame(int x, int y, int width, int height) {
        Painter.setClip(x, y, width, height);

        int x2 = fill.getWidth(), y2 = fill.getHeight(), count, rows;
        // Tile counts round up: width 100 with a 16-pixel tile gives 6 + 1 = 7 columns.
        count = width%x2 == 0 ? width/x2 : width/x2 + 1;
        rows = height%y2 == 0 ? height/y2 : height/y2 +1;

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < count; j++) {
                fill.draw(x + j*x2, y + i*y2);
            }
        }

        x2 = borderTop.getWidth();
        y2 = cornerTopLeft.getWidth();
        int y3 = cornerTopLeft.getHeight();
        // Top edge tiles cover the width minus both corner widths, starting just after the
        // top-left corner; here y2 holds a corner width.
        count = (width - (y2 << 1))%x2 == 0 ? (width - (y2 << 1))/x2 : (width - (y2 << 1))/x2 + 1;

        for (int i = 0; i < count; i++) {

            borderTop.draw(x + y2 + i*x2, y);
        }

        y2 = cornerBottomLeft.getWidth();
        count = (width - (y2 << 1))%x2 == 0  ? (width - (y2 << 1))/x2 : (width - (y2 << 1))/x2 + 1;

        for (int i = 0; i < count; i++) {
            // The bottom edge reuses the top piece with transform 3, and anchor 36 puts its bottom
            // at y + height.
            borderTop.drawAligned(x + y2 + i*x2, y + height, 36, 3);
        }

        x2 = borderLeft.getHeight();
        // Side tiles cover the height left between the top and bottom corners, starting below the
        // top-left corner; the right side uses transform 2 and anchor 24, which ends it at x +
        // width.
        count = (height - (cornerTopLeft.getHeight() + cornerBottomLeft.getHeight()))%x2 == 0 ? (height - (cornerTopLeft.getHeight() + cornerBottomLeft.getHeight()))/x2 : (height - (cornerTopLeft.getHeight() + cornerBottomLeft.getHeight()))/x2 + 1;
        for (int i = 0; i < count; i++) {
            borderLeft.draw(x, y + y3 + i*x2);
            borderLeft.drawAligned(x + width, y + y3 + i*x2, 24, 2);
        }

        cornerTopLeft.draw(x, y);
        // The right corners are transformed copies of the left ones, aligned to the right edge by
        // anchors 24 and 40.
        cornerTopLeft.drawAligned(x + width, y, 24, 2);
        cornerBottomLeft.drawAnchored(x, y + height, 36);
        cornerBottomLeft.drawAligned(x + width, y + height, 40, 2);
    }

    /**
     * Speaker -1 clears the icon; values outside -1 to 8 leave it unchanged.
     */
    public static void setIcon(int speaker){
        switch (speaker) {
            case -1:
                icon = null;
                break;
            case 0:
                icon = speakerIcon0;
                break;
            case 1:
                icon = speakerIcon1;
                break;
            case 2:
                icon = speakerIcon2;
                break;
            case 3:
                icon = speakerIcon3;
                break;
            case 4:
                icon = speakerIcon4;
                break;

            case 5:
                icon = speakerIcon5;
                break;

            case 6:
                icon = speakerIcon6;
                break;

            case 7:
                icon = speakerIcon7;
                break;

            case 8:
                icon = speakerIcon8;
                break;
        }
    }

}

/**
 * Static helpers covering four jobs: turning key state into direction codes and button checks,
 * drawing shapes through Painter, quicksorting index lists by keys read from GameWorld, and grid
 * queries. The grid queries are a line-of-sight test over 27-pixel tiles and breadth-first step
 * distances in distanceGrid. distanceGrid must be allocated elsewhere; initDistanceGrid, or
 * resetDistances with the mark methods, then prepares it for floodFill. The frontier arrays and
 * the scanline buffer are reused across calls, so these helpers assume single-threaded use.
 */
public final class GridMap {
    public static  long[] keyStates = new long[4];
    /**
     * Set to 0 by readDirection whenever no direction key is newly pressed.
     */
    public static  int pendingDirection = 0;
    /**
     * Cached one-row pixel span for shadeRows, kept between calls and reallocated only when the
     * width changes.
     */
    private static int[] scanlineBuffer;
    /**
     * Running tally of key comparisons made by quickSort.
     */
    private static int compareCount = 0;
    /**
     * Running tally of swaps made by swapEntries.
     */
    private static int swapCount = 0;
    public static int[][] distanceGrid;
    /**
     * Each flood-fill wave is copied here from nextFrontier. Neither array grows, so a single wave
     * may hold at most 64 cells.
     */
    private static int[] frontier = new int[64];
    private static int[] nextFrontier = new int[64];
    private static int frontierSize;



    /**
     * Checks newly pressed keys in a fixed priority order, and the first match wins. It returns a
     * direction code from 0 to 7, or -1 when none matches.
     */
    public static int readDirection() {
        if (KeyInput.isPressed(64)) {
            return 3;
        }
        if (KeyInput.isPressed(32)) {
            return 1;
        }
        if (KeyInput.isPressed(256)) {
            return 0;
        }
        if (KeyInput.isPressed(128)) {
            return 2;
        }
        if (KeyInput.isPressed(524288)) {
            return 4;
        }
        if (KeyInput.isPressed(131072)) {
            return 5;
        }
        if (KeyInput.isPressed(8192)) {
            return 6;
        }
        if (KeyInput.isPressed(2048)) {
            return 7;
        }
        pendingDirection = 0;
        return -1;
    }

    /**
     * Uses the same key order and codes as readDirection but tests held state, and leaves
     * pendingDirection untouched.
     */
    public static int peekDirection() {
        if (KeyInput.isHeld(64)) {
            return 3;
        }
        if (KeyInput.isHeld(32)) {
            return 1;
        }
        if (KeyInput.isHeld(256)) {
            return 0;
        }
        if (KeyInput.isHeld(128)) {
            return 2;
        }
        if (KeyInput.isHeld(524288)) {
            return 4;
        }
        if (KeyInput.isHeld(131072)) {
            return 5;
        }
        if (KeyInput.isHeld(8192)) {
            return 6;
        }
        if (KeyInput.isHeld(2048)) {
            return 7;
        }
        return -1;
    }

    public static boolean isActionPressed() {
        // When a clear is pending, the masked bits are stripped from both key sets before testing,
        // so those keys read as not held. pendingClear itself is not reset here.
        if (KeyInput.pendingClear) {
            KeyInput.pressedKeys &= ~KeyInput.clearMask;
            KeyInput.heldKeys &= ~KeyInput.clearMask;
        }
        // Either of the two key bits counts as the action.
        if (!KeyInput.isHeld(16) && !KeyInput.isHeld(32768)) {
            return false;
        }
        return true;
    }

    public static boolean isMenuPressed() {
        // Tests the same key bit as isBackPressed.
        return KeyInput.isHeld(512);
    }

    public static boolean isSelectPressed() {
        if (KeyInput.pendingClear) {
            KeyInput.pressedKeys &= ~KeyInput.clearMask;
            KeyInput.heldKeys &= ~KeyInput.clearMask;
        }
        return KeyInput.isHeld(4194304);
    }

    public static boolean isStartPressed() {
        // Tests the newly pressed state, unlike the held checks around it.
        return KeyInput.isPressed(1024);
    }

    public static boolean isBackPressed() {
        return KeyInput.isHeld(512);
    }

    public static boolean isExtraPressed() {
        return KeyInput.isHeld(16777216);
    }

    // Maps a unit type to its sprite group; unlisted types give 0.
    public static int getSpriteGroup(int unitType) {
        // Example: type 10 maps to group 15, while type 3 or types 23 to 29 fall through to 0.
        int group = 0;
        switch (unitType) {
            case 0: group = 0; break;
            case 1: group = 1; break;
            case 2: group = 2; break;
            case 4: group = 4; break;
            case 5: group = 5; break;
            case 6: group = 6; break;
            case 7: group = 7; break;
            case 8: group = 8; break;
            case 9: group = 9; break;
            case 10: group = 15; break;
            case 11: group = 10; break;
            case 12: group = 11; break;
            case 13: group = 12; break;
            case 14: group = 16; break;
            case 15: group = 18; break;
            case 16: group = 17; break;
            case 17: group = 19; break;
            case 18: group = 14; break;
            case 19: group = 21; break;
            case 20: group = 20; break;
            case 21: group = 22; break;
            case 22: group = 23; break;
            case 30: group = 44; break;
            case 31: group = 45; break;
            case 32: group = 46; break;
            case 33: group = 47; break;
        }
        return group;
    }

    // Shades `rows` lines starting at `offset` with a translucent black span.
    public static void shadeRows(int offset, int width, int rows) {
        // `width` must be at least 1, because the next check reads element 0.
        if (scanlineBuffer == null || scanlineBuffer.length != width) {
            scanlineBuffer = new int[width];
        }
        
        // The buffer is only ever filled whole, so checking element 0 is enough to skip refilling.
        // A freshly allocated buffer holds zeros and is always filled.
        if (scanlineBuffer[0] != 1275068416){
        int n = scanlineBuffer.length;
        while (--n >= 0) {
                scanlineBuffer[n] = 1275068416;
            }
        }
        
        // Draws the same single-row buffer once per row at x = 0, moving down from `offset`.
        for (int i = 0; i < rows; i++) {
            Painter.drawRgb(scanlineBuffer, width, 0, offset + i, width, 1);
        }
    }

    public static void drawBox(int x, int y, int size) {
        // Fills a square with side 2 * size centred on (x, y). For example, size 3 at (10, 10)
        // covers x and y from 7 up to 13.
        Painter.fillRect(x - size, y - size, size << 1, size << 1);
    }

    // Circle outline of radius r in the current colour, one line segment per pixel column.
    public static void drawCircle(int cx, int cy, int r) {
        // x runs from -r to r - 1. `y` is the arc height at column x and `ny` the height at x + 1,
        // so each step joins neighbouring columns on the upper and lower arcs. A radius of 0 draws
        // nothing.
        for (int x = -r, y = 0, ny; x < r; x++, y = ny) {
            ny = IntSqrt.sqrt(r * r - (x + 1) * (x + 1));
            Painter.drawLine(cx + x, cy - y, cx + x + 1, cy - ny);
            Painter.drawLine(cx + x, cy + y, cx + x + 1, cy + ny);
        }
    }

    // Fills a triangle with horizontal lines, stepping edges in 10-bit fixed point.
    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int bottomX = 0;
        int bottomY = 0;
        int midX = 0;
        int midY = 0;
        int rowCount = 0;
        int shortSlope = 0;
        int longSlope = 0;
        // Orders the vertices by y. bottom gets the largest y, mid the middle one, and x1/y1 are
        // reused for the top vertex. When y values tie, the later else branches decide the order.
        if (y1 > y2 && y1 > y3) {
            bottomX = x1;
            bottomY = y1;
            if (y2 > y3) {
                midX = x2;
                midY = y2;
                x1 = x3;
                y1 = y3;
            } else {
                midX = x3;
                midY = y3;
                x1 = x2;
                y1 = y2;
            }
        } else if (y2 > y3) {
            bottomX = x2;
            bottomY = y2;
            if (y1 > y3) {
                midX = x1;
                midY = y1;
                x1 = x3;
                y1 = y3;
            } else {
                midX = x3;
                midY = y3;
            }
        } else {
            bottomX = x3;
            bottomY = y3;
            if (y1 > y2) {
                midX = x1;
                midY = y1;
                x1 = x2;
                y1 = y2;
            } else {
                midX = x2;
                midY = y2;
            }
        }
        // A flat triangle draws nothing. This return also prevents a division by zero in
        // longSlope.
        if (bottomY == y1) {
            return;
        }
        // longSlope is the x change per row along the top-to-bottom edge, scaled by 1024. For
        // example, top (0, 0) and bottom (10, 20) give 10240 / 20 = 512, which is half a pixel per
        // row.
        longSlope = (bottomX - x1 << 10) / (bottomY - y1);
        // Lower half: rows from midY down to bottomY, spanning the mid-to-bottom edge and the long
        // edge.
        if ((rowCount = bottomY - midY) != 0) {
            shortSlope = (bottomX - midX << 10) / rowCount;
            for (int i = 0; i < rowCount; i++) {
                int y = midY + i;
                // For rows above the screen, i jumps so that y becomes 0, skipping them in one
                // step. The loop breaks if the whole half lies above the screen.
                if (y < 0) {
                    i = -midY;
                    y = 0;
                    if (i >= rowCount) {
                        break;
                    }
                } else if (y > GameMidlet.screenHeightAdj) {
                    break;
                }
                // The long edge is evaluated from the top vertex using the absolute y, because i
                // counts from midY here.
                Painter.drawLine(midX + (i * shortSlope >> 10), y, x1 + ((y - y1) * longSlope >> 10), y);
            }
        }
        // Upper half: rows from the top vertex down to midY. shortSlope is top minus mid, so x1 -
        // i * shortSlope reaches midX at i = rowCount.
        if ((rowCount = midY - y1) != 0) {
            shortSlope = (x1 - midX << 10) / rowCount;
            for (int i = 0; i < rowCount; i++) {
                int y = y1 + i;
                if (y < 0) {
                    i = -y1;
                    y = 0;
                    if (i >= rowCount) {
                        break;
                    }
                } else if (y > GameMidlet.screenHeightAdj) {
                    break;
                }
                Painter.drawLine(x1 - (i * shortSlope >> 10), y, x1 + (i * longSlope >> 10), y);
            }
        }
    }

    /**
     * Sorts items[0..last] in ascending order, where `last` is an inclusive index rather than a
     * count. byDepth picks a sprite y offset as the key; otherwise the key is a Soldier's
     * distanceToTarget.
     */
    public static final void sortByKey(int[] items, int last, boolean byDepth) {
        quickSort(items, 0, last, true, byDepth);
    }

    /**
     * Partitions around the first element of the range. The loop recurses on the left part and
     * iterates on the right part instead of recursing twice. Equal keys stay to the right of the
     * pivot, and the order of equal keys is not kept.
     */
    private static final void quickSort(int[] items, int low, int high, boolean ascending, boolean byDepth) {
        int i;
        int j;
        int pivotValue;
        while (low < high) {
            j = low;
            i = j;
            if (byDepth) {
                // IDs are split into three ranges (64 + 256 = 320). With 5 animated sprites, id
                // 327 reads meteorLandingY[2], id 322 reads animatedSprites[2].offsetY, and ids
                // below 320 read the entity's animator.
                if (items[j] >= 320 + GameWorld.animatedSprites.length) {
                    pivotValue = GameWorld.meteorLandingY[items[j] - 64 - 256 - GameWorld.animatedSprites.length];
                } else if (items[j] >= 320) {
                    pivotValue = GameWorld.animatedSprites[items[j] - 64 - 256].offsetY;
                } else {
                    pivotValue = GameWorld.entities[items[j]].animator.offsetY;
                }
            } else {
                // Every entity referenced here must be a Soldier, or the cast throws.
                pivotValue = ((Soldier) GameWorld.entities[items[j]]).distanceToTarget;
            }
            for (j = i + 1; j <= high; j++) {
                compareCount++;
                int value;
                if (byDepth) {
                    if (items[j] >= 320 + GameWorld.animatedSprites.length) {
                        value = GameWorld.meteorLandingY[items[j] - 64 - 256 - GameWorld.animatedSprites.length];
                    } else if (items[j] >= 320) {
                        value = GameWorld.animatedSprites[items[j] - 64 - 256].offsetY;
                    } else {
                        value = GameWorld.entities[items[j]].animator.offsetY;
                    }
                } else {
                    value = ((Soldier) GameWorld.entities[items[j]]).distanceToTarget;
                }
                // sortByKey always passes ascending. The other branch gathers larger keys in front
                // instead.
                if (ascending) {
                    if (value < pivotValue) {
                        i++;
                        swapEntries(items, i, j);
                    }
                } else if (value > pivotValue) {
                    i++;
                    swapEntries(items, i, j);
                }
            }
            // Moves the pivot to position i, the last slot holding a smaller key, which is its
            // final sorted place.
            swapEntries(items, low, i);
            j = i;
            quickSort(items, low, j - 1, ascending, byDepth);
            low = j + 1;
        }
    }

    private static final void swapEntries(int[] items, int i, int j) {
        int tmp = items[i];
        items[i] = items[j];
        items[j] = tmp;
        swapCount++;
    }

    public static boolean isInsideCircle(int x, int y, int cx, int cy, int radius) {
        // The test is strict, so a point exactly on the edge is outside. For example, an offset of
        // (3, 4) with radius 5 gives 25 < 25, which is false.
        if ((x - cx) * (x - cx) + (y - cy) * (y - cy) < radius * radius) {
            return true;
        }
        return false;
    }

    // Walks the segment across 27-pixel tile borders; tile flag 4 always blocks, flag 3 only when strict.
    public static boolean hasClearLine(int sx, int sy, int ex, int ey, boolean strict) {
        int slope = 0;
        int rowSteps = 0;
        int stepCount = 0;
        int intercept = 0;
        int xCoord = 0;
        int yCoord = 0;
        int yTile = 0;
        int xTile = 0;
        int mapIndex = 0;
        // Vertical tile borders are only crossed when x changes. The line is y = slope * x +
        // intercept, both scaled by 1024, with intercept taken from the two-point form.
        if (ex != sx) {
            slope = (ey - sy << 10) / (ex - sx);
            intercept = (sx * ey - sy * ex << 10) / (sx - ex);
            // The count is the number of vertical borders crossed, and its sign gives the
            // direction. For example, sx 10 and ex 60 give 2 - 0 = 2 borders, at x 27 and 54.
            stepCount = ex / 27 - sx / 27;
            int step = 0;
            while (step != stepCount) {
                // Moving right, borders start one tile past sx. Moving left, they start at sx's
                // own tile edge; for example, sx 60 and ex 10 give borders at 54 and then 27.
                xCoord = (sx / 27 + (stepCount > 0 ? 1 : 0) + step) * 27;
                yCoord = slope * xCoord + intercept >> 10;
                if (stepCount > 0) {
                    step++;
                } else if (stepCount < 0) {
                    step--;
                }
                xTile = xCoord / 27;
                yTile = yCoord / 27;
                // Border points outside the map are skipped rather than counted as blocked.
                if (xTile >= GameWorld.mapWidth || yTile >= GameWorld.mapHeight || xTile < 0 || yTile < 0) {
                    continue;
                }
                // Tests the tiles on both sides of the vertical border: the tile at mapIndex and
                // the one just before it in the array.
                if (GameWorld.tileFlags[mapIndex = yTile * GameWorld.mapWidth + xTile] != 4 && (mapIndex <= 0 || GameWorld.tileFlags[mapIndex - 1] != 4)) {
                    if (strict && (GameWorld.tileFlags[mapIndex] == 3 || mapIndex > 0 && GameWorld.tileFlags[mapIndex - 1] == 3)) {
                        return false;
                    }
                    continue;
                }
                return false;
            }
        }
        if (ey != sy) {
            // Same walk over horizontal borders, testing the tile below each border and the one a
            // full row above it.
            rowSteps = ey / 27 - sy / 27;
            int step = 0;
            while (step != rowSteps) {
                yCoord = (sy / 27 + (rowSteps > 0 ? 1 : 0) + step) * 27;
                if (rowSteps > 0) {
                    step++;
                } else if (rowSteps < 0) {
                    step--;
                }
                if (ex == sx) {
                    xCoord = sx;
                } else {
                    // Solves the line equation for x at this border.
                    xCoord = ((yCoord << 10) - intercept) / slope;
                }
                yTile = yCoord / 27;
                xTile = xCoord / 27;
                if (xTile >= GameWorld.mapWidth || yTile >= GameWorld.mapHeight || xTile < 0 || yTile < 0) {
                    continue;
                }
                if (GameWorld.tileFlags[(mapIndex = yTile * GameWorld.mapWidth + xTile)] != 4 && (mapIndex - GameWorld.mapWidth < 0 || GameWorld.tileFlags[mapIndex - GameWorld.mapWidth] != 4)) {
                    if (strict && (GameWorld.tileFlags[mapIndex] == 3 || mapIndex - GameWorld.mapWidth >= 0 && GameWorld.tileFlags[mapIndex - GameWorld.mapWidth] == 3)) {
                        return false;
                    }
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    public static void resetDistances() {
        // Returns every cell except blocked ones (-1) to 999, so floodFill can run again over the
        // same obstacles. 999 must be larger than any reachable distance, because floodFill only
        // lowers cells whose value is above the current wave.
        for (int i = 0; i < distanceGrid.length; i++) {
            for (int j = 0; j < distanceGrid[i].length; j++) {
                if (distanceGrid[i][j] != -1) {
                    distanceGrid[i][j] = 999;
                }
            }
        }
    }

    public static void initDistanceGrid() {
        for (int i = 0; i < distanceGrid.length; i++) {
            for (int j = 0; j < distanceGrid[i].length; j++) {
                // The outer ring of cells is marked blocked and all inner cells are marked
                // unreached.
                if (i == 0 || i == distanceGrid.length - 1 || j == 0 || j == distanceGrid[i].length - 1) {
                    distanceGrid[i][j] = -1;
                } else {
                    distanceGrid[i][j] = 999;
                }
            }
        }
    }

    public static void markOpen(int row, int col) {
        distanceGrid[row][col] = 999;
    }

    public static void markBlocked(int row, int col) {
        distanceGrid[row][col] = -1;
    }

    public static void restoreCell(int row, int col) {
        // Has the same effect as markOpen.
        distanceGrid[row][col] = 999;
    }

    // Breadth-first step distances from startIdx; blocked cells (-1) are never entered.
    public static void floodFill(int startIdx) {
        // Cell indices are row * columns + col, using the length of row 0, so all rows must have
        // equal length. For example, index 7 in a 5-column grid is row 1, column 2.
        int startRow = startIdx / distanceGrid[0].length;
        int startCol = startIdx % distanceGrid[0].length;
        // The start cell is set to 0 even if it was blocked.
        distanceGrid[startRow][startCol] = 0;
        int nextCount = 1;
        nextFrontier[0] = startIdx;
        int dist = 0;
        // Each pass expands one wave. dist is the value given to newly reached neighbours, and the
        // loop stops when a wave adds no cells.
        do {
            frontierSize = nextCount;
            nextCount = 0;
            dist++;
            System.arraycopy(nextFrontier, 0, frontier, 0, frontierSize);
            for (int i = 0; i < frontierSize; i++) {
                int r = frontier[i] / distanceGrid[0].length;
                int c = frontier[i] % distanceGrid[0].length;
                int idx = frontier[i];

                // The `> dist` test skips blocked cells (-1) and already reached cells. Because a
                // cell is written before it is queued, no cell is queued twice in one wave.
                if (r - 1 >= 0 && distanceGrid[r - 1][c] > dist) {
                    distanceGrid[r - 1][c] = dist;
                    // Subtracting a row length gives the flat index of the cell above.
                    nextFrontier[nextCount++] = idx - distanceGrid[r - 1].length;
                }
                if (r + 1 < distanceGrid.length && distanceGrid[r + 1][c] > dist) {
                    distanceGrid[r + 1][c] = dist;
                    nextFrontier[nextCount++] = idx + distanceGrid[r + 1].length;
                }
                if (c - 1 >= 0 && distanceGrid[r][c - 1] > dist) {
                    distanceGrid[r][c - 1] = dist;
                    nextFrontier[nextCount++] = idx - 1;
                }
                if (c + 1 < distanceGrid[r].length && distanceGrid[r][c + 1] > dist) {
                    distanceGrid[r][c + 1] = dist;
                    nextFrontier[nextCount++] = idx + 1;
                }
            }
        } while (nextCount != 0);
    }
}

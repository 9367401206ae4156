public final class GridMap {
    public static  long[] keyStates = new long[4];
    public static  int pendingDirection = 0;
    private static int[] scanlineBuffer;
    private static int compareCount = 0;
    private static int swapCount = 0;
    public static int[][] distanceGrid;
    private static int[] frontierA = new int[64];
    private static int[] frontierB = new int[64];
    private static int frontierSize;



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
        if (KeyInput.pendingClear) {
            KeyInput.pressedKeys &= ~KeyInput.clearMask;
            KeyInput.heldKeys &= ~KeyInput.clearMask;
        }
        if (!KeyInput.isHeld(16) && !KeyInput.isHeld(32768)) {
            return false;
        }
        return true;
    }

    public static boolean isMenuPressed() {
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
        return KeyInput.isPressed(1024);
    }

    public static boolean isBackPressed() {
        return KeyInput.isHeld(512);
    }

    public static boolean isExtraPressed() {
        return KeyInput.isHeld(16777216);
    }

    // Maps a key index to its code; unlisted indices give 0.
    public static int translateKeyCode(int code) {
        int KV = 0;
        switch (code) {
            case 0: KV = 0; break;
            case 1: KV = 1; break;
            case 2: KV = 2; break;
            case 4: KV = 4; break;
            case 5: KV = 5; break;
            case 6: KV = 6; break;
            case 7: KV = 7; break;
            case 8: KV = 8; break;
            case 9: KV = 9; break;
            case 10: KV = 15; break;
            case 11: KV = 10; break;
            case 12: KV = 11; break;
            case 13: KV = 12; break;
            case 14: KV = 16; break;
            case 15: KV = 18; break;
            case 16: KV = 17; break;
            case 17: KV = 19; break;
            case 18: KV = 14; break;
            case 19: KV = 21; break;
            case 20: KV = 20; break;
            case 21: KV = 22; break;
            case 22: KV = 23; break;
            case 30: KV = 44; break;
            case 31: KV = 45; break;
            case 32: KV = 46; break;
            case 33: KV = 47; break;
        }
        return KV;
    }

    // Shades `rows` lines starting at `offset` with a translucent black span.
    public static void drawSprites(int offset, int width, int rows) {
        if (scanlineBuffer == null || scanlineBuffer.length != width) {
            scanlineBuffer = new int[width];
        }
        
        if (scanlineBuffer[0] != 1275068416){
        int n = scanlineBuffer.length;
        while (--n >= 0) {
                scanlineBuffer[n] = 1275068416;
            }
        }
        
        for (int i = 0; i < rows; i++) {
            Painter.drawRgb(scanlineBuffer, width, 0, offset + i, width, 1);
        }
    }

    public static void drawBox(int x, int y, int size) {
        Painter.fillRect(x - size, y - size, size << 1, size << 1);
    }

    // Circle outline of radius r in the current colour, one line segment per pixel column.
    public static void drawCircle(int cx, int cy, int r) {
        for (int x = -r, y = 0, ny; x < r; x++, y = ny) {
            ny = IntSqrt.sqrt(r * r - (x + 1) * (x + 1));
            Painter.drawLine(cx + x, cy - y, cx + x + 1, cy - ny);
            Painter.drawLine(cx + x, cy + y, cx + x + 1, cy + ny);
        }
    }

    // Fills a triangle with horizontal lines, stepping edges in 10-bit fixed point.
    public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int byW = 0;
        int byH = 0;
        int lsX = 0;
        int lsY = 0;
        int x = 0;
        int l = 0;
        int r = 0;
        if (y1 > y2 && y1 > y3) {
            byW = x1;
            byH = y1;
            if (y2 > y3) {
                lsX = x2;
                lsY = y2;
                x1 = x3;
                y1 = y3;
            } else {
                lsX = x3;
                lsY = y3;
                x1 = x2;
                y1 = y2;
            }
        } else if (y2 > y3) {
            byW = x2;
            byH = y2;
            if (y1 > y3) {
                lsX = x1;
                lsY = y1;
                x1 = x3;
                y1 = y3;
            } else {
                lsX = x3;
                lsY = y3;
            }
        } else {
            byW = x3;
            byH = y3;
            if (y1 > y2) {
                lsX = x1;
                lsY = y1;
                x1 = x2;
                y1 = y2;
            } else {
                lsX = x2;
                lsY = y2;
            }
        }
        if (byH == y1) {
            return;
        }
        r = (byW - x1 << 10) / (byH - y1);
        if ((x = byH - lsY) != 0) {
            l = (byW - lsX << 10) / x;
            for (int i = 0; i < x; i++) {
                int y = lsY + i;
                if (y < 0) {
                    i = -lsY;
                    y = 0;
                    if (i >= x) {
                        break;
                    }
                } else if (y > GameMidlet.screenHeightAdj) {
                    break;
                }
                Painter.drawLine(lsX + (i * l >> 10), y, x1 + ((y - y1) * r >> 10), y);
            }
        }
        if ((x = lsY - y1) != 0) {
            l = (x1 - lsX << 10) / x;
            for (int i = 0; i < x; i++) {
                int y = y1 + i;
                if (y < 0) {
                    i = -y1;
                    y = 0;
                    if (i >= x) {
                        break;
                    }
                } else if (y > GameMidlet.screenHeightAdj) {
                    break;
                }
                Painter.drawLine(x1 - (i * l >> 10), y, x1 + (i * r >> 10), y);
            }
        }
    }

    public static final void sortByKey(int[] items, int maxDepth, boolean flag) {
        quickSort(items, 0, maxDepth, true, flag);
    }

    private static final void quickSort(int[] items, int pivot, int maxDepth, boolean flipDirection, boolean decorator) {
        int i;
        int j;
        int pivotValue;
        while (pivot < maxDepth) {
            j = pivot;
            i = j;
            if (decorator) {
                if (items[j] >= 320 + GameWorld.otherSprites.length) {
                    pivotValue = GameWorld.waveLimit[items[j] - 64 - 256 - GameWorld.otherSprites.length];
                } else if (items[j] >= 320) {
                    pivotValue = GameWorld.otherSprites[items[j] - 64 - 256].offsetY;
                } else {
                    pivotValue = GameWorld.entities[items[j]].animator.offsetY;
                }
            } else {
                pivotValue = ((Soldier) GameWorld.entities[items[j]]).distanceToTarget;
            }
            for (j = i + 1; j <= maxDepth; j++) {
                compareCount++;
                int value;
                if (decorator) {
                    if (items[j] >= 320 + GameWorld.otherSprites.length) {
                        value = GameWorld.waveLimit[items[j] - 64 - 256 - GameWorld.otherSprites.length];
                    } else if (items[j] >= 320) {
                        value = GameWorld.otherSprites[items[j] - 64 - 256].offsetY;
                    } else {
                        value = GameWorld.entities[items[j]].animator.offsetY;
                    }
                } else {
                    value = ((Soldier) GameWorld.entities[items[j]]).distanceToTarget;
                }
                if (flipDirection) {
                    if (value < pivotValue) {
                        i++;
                        swapEntries(items, i, j);
                    }
                } else if (value > pivotValue) {
                    i++;
                    swapEntries(items, i, j);
                }
            }
            swapEntries(items, pivot, i);
            j = i;
            quickSort(items, pivot, j - 1, flipDirection, decorator);
            pivot = j + 1;
        }
    }

    private static final void swapEntries(int[] items, int i, int j) {
        int i1 = items[i];
        items[i] = items[j];
        items[j] = i1;
        swapCount++;
    }

    public static boolean isInsideCircle(int x, int y, int cx, int cy, int radius) {
        if ((x - cx) * (x - cx) + (y - cy) * (y - cy) < radius * radius) {
            return true;
        }
        return false;
    }

    // Walks the segment across 27-pixel tile borders; tile flag 4 always blocks, flag 3 only when strict.
    public static boolean hasClearLine(int sx, int sy, int ex, int ey, boolean strict) {
        int slope = 0;
        int height = 0;
        int stepCount = 0;
        int intercept = 0;
        int xCoord = 0;
        int yCoord = 0;
        int yTile = 0;
        int xTile = 0;
        int mapIndex = 0;
        if (ex != sx) {
            slope = (ey - sy << 10) / (ex - sx);
            intercept = (sx * ey - sy * ex << 10) / (sx - ex);
            stepCount = ex / 27 - sx / 27;
            int step = 0;
            while (step != stepCount) {
                xCoord = (sx / 27 + (stepCount > 0 ? 1 : 0) + step) * 27;
                yCoord = slope * xCoord + intercept >> 10;
                if (stepCount > 0) {
                    step++;
                } else if (stepCount < 0) {
                    step--;
                }
                xTile = xCoord / 27;
                yTile = yCoord / 27;
                if (xTile >= GameWorld.mapWidth || yTile >= GameWorld.mapHeight || xTile < 0 || yTile < 0) {
                    continue;
                }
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
            height = ey / 27 - sy / 27;
            int step = 0;
            while (step != height) {
                yCoord = (sy / 27 + (height > 0 ? 1 : 0) + step) * 27;
                if (height > 0) {
                    step++;
                } else if (height < 0) {
                    step--;
                }
                if (ex == sx) {
                    xCoord = sx;
                } else {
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
        distanceGrid[row][col] = 999;
    }

    // Breadth-first step distances from startIdx; blocked cells (-1) are never entered.
    public static void floodFill(int startIdx) {
        int startRow = startIdx / distanceGrid[0].length;
        int startCol = startIdx % distanceGrid[0].length;
        distanceGrid[startRow][startCol] = 0;
        int nextCount = 1;
        frontierB[0] = startIdx;
        int dist = 0;
        do {
            frontierSize = nextCount;
            nextCount = 0;
            dist++;
            System.arraycopy(frontierB, 0, frontierA, 0, frontierSize);
            for (int i = 0; i < frontierSize; i++) {
                int r = frontierA[i] / distanceGrid[0].length;
                int c = frontierA[i] % distanceGrid[0].length;
                int idx = frontierA[i];

                if (r - 1 >= 0 && distanceGrid[r - 1][c] > dist) {
                    distanceGrid[r - 1][c] = dist;
                    frontierB[nextCount++] = idx - distanceGrid[r - 1].length;
                }
                if (r + 1 < distanceGrid.length && distanceGrid[r + 1][c] > dist) {
                    distanceGrid[r + 1][c] = dist;
                    frontierB[nextCount++] = idx + distanceGrid[r + 1].length;
                }
                if (c - 1 >= 0 && distanceGrid[r][c - 1] > dist) {
                    distanceGrid[r][c - 1] = dist;
                    frontierB[nextCount++] = idx - 1;
                }
                if (c + 1 < distanceGrid[r].length && distanceGrid[r][c + 1] > dist) {
                    distanceGrid[r][c + 1] = dist;
                    frontierB[nextCount++] = idx + 1;
                }
            }
        } while (nextCount != 0);
    }
}

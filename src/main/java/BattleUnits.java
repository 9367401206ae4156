// Battle-time runtime container that coordinates towers and buildings.
public final class BattleUnits implements GameConstants {

    SpriteAnimator panelOne;
    SpriteAnimator panelTwo;
    SpriteAnimator panelFour;
    SpriteAnimator panelThree;

    private static Unit[] units = null;
    private static int unitCount = 0;
    private static int capacity = 0;

    private static int[] slotIndex;

    // Bookkeeping for the special unit types 5..9.
    public static boolean[] slotUsed;
    public static boolean[] slotFlag;
    public static int[] slotTypes;
    public static int slotTypeCount;

    private static BattleUnits instance = null;

    private BattleUnits() {
        units = new Unit[256];
        slotUsed = new boolean[5];
        slotFlag = new boolean[5];
        slotTypes = new int[5];
        slotTypeCount = 0;

        Heap.load(24, 0);
        panelOne = new SpriteAnimator(24, 0);
        panelOne.playSequence(0, true);
        panelOne.measure();

        Heap.load(25, 0);
        panelTwo = new SpriteAnimator(25, 0);
        panelTwo.playSequence(0, true);

        Heap.load(26, 0);
        panelThree = new SpriteAnimator(26, 0);
        panelThree.playSequence(0, true);

        Heap.load(27, 0);
        panelFour = new SpriteAnimator(27, 0);
        panelFour.playSequence(0, true);
    }

    public static BattleUnits getInstance() {
        if (instance == null) {
            instance = new BattleUnits();
        }
        return instance;
    }

    public static void resetStatics() {
        units = new Unit[256];
        slotUsed = new boolean[5];
        slotFlag = new boolean[5];
        slotTypes = new int[5];
        slotTypeCount = 0;
        unitCount = 0;
    }

    public final void dispose() {
        slotIndex = null;
        slotUsed = null;
        slotFlag = null;
        slotTypes = null;
        slotTypeCount = 0;

        Heap.release(panelOne.group, panelOne.cell);
        panelOne = null;
        Heap.release(panelTwo.group, panelTwo.cell);
        panelTwo = null;
        Heap.release(panelFour.group, panelFour.cell);
        panelFour = null;
        Heap.release(panelThree.group, panelThree.cell);
        panelThree = null;

        if (units != null) {
            for (int i = 0; i < unitCount; i++) {
                if (units[i] != null) {
                    if (units[i].unitType == 31) {
                        ((Panel) units[i]).release();
                    } else {
                        units[i].release();
                    }
                }
            }
        }
        units = null;
        instance = null;
    }

    public static void setCapacity(int maxCells) {
        capacity = maxCells;
        slotIndex = new int[capacity];
        for (int i = 0; i < slotIndex.length; i++) {
            slotIndex[i] = -1;
        }
    }

    public static int getCapacity() {
        return capacity;
    }

    public static int toPixelX(int tileIndex) {
        return (tileIndex % GameWorld.mapWidth) * 27 + 13;
    }

    public static int toPixelY(int tileIndex) {
        return (tileIndex / GameWorld.mapWidth) * 27 + 13;
    }

    public static int getX(int slot) {
        return units[slotIndex[slot]].posX >> 10;
    }

    public static int getY(int slot) {
        return (units[slotIndex[slot]].posY >> 10) + units[slotIndex[slot]].anchorOffsetY;
    }

    public static int getUnitSlot(int slot) {
        return slotIndex[slot];
    }

    public static int getType(int slot) {
        return units[slotIndex[slot]].unitType;
    }

    public static int getPathIndex(int slot) {
        return units[slotIndex[slot]].hitX;
    }

    public static int getPathLength(int slot) {
        return units[slotIndex[slot]].hitY;
    }

    public static int getNextWaypoint(int slot) {
        if (units[slotIndex[slot]].hitX + 1 >= units[slotIndex[slot]].hitY) {
            return -1;
        }
        return units[slotIndex[slot]].bufferG[units[slotIndex[slot]].hitX + 1];
    }

    public static int getCumulativeCost(int slot) {
        int targetLevel = units[slotIndex[slot]].hitX;
        int total = 0;
        for (int i = 0; i <= targetLevel; i++) {
            total += units[slotIndex[slot]].bufferG[i];
        }
        return (total * 75) / 100;
    }

    public static int getTotalCost() {
        int total = 0;
        for (int i = 0; i < unitCount; i++) {
            if (units[i].unitType == 30 || units[i].unitType == 31 || units[i].unitType == 32 || units[i].unitType == 33) continue;
            int targetLevel = units[i].hitX;
            for (int j = 0; j <= targetLevel; j++) {
                total += units[i].bufferG[j];
            }
        }
        return total;
    }

    public static int getCurrentValue(int slot) {
        return units[slotIndex[slot]].bufferD[units[slotIndex[slot]].hitX];
    }

    public static int getNextValue(int slot) {
        return units[slotIndex[slot]].bufferD[units[slotIndex[slot]].hitX + 1];
    }

    public static void addUnit(int unitType, int startIdx, int pathLevel, int extra) {
        if (unitType < 5) {
            units[unitCount] = new UnitController(unitType, startIdx, toPixelX(startIdx) << 10, toPixelY(startIdx) << 10);
        } else {
            units[unitCount] = new UnitBehavior(unitType, unitType - 5, startIdx, toPixelX(startIdx) << 10, toPixelY(startIdx) << 10);
            units[unitCount].actionTimer = extra;
            slotUsed[unitType - 5] = true;
            slotTypes[slotTypeCount] = unitType;
            slotTypeCount++;
        }
        units[unitCount].hitX = pathLevel;
        if (pathLevel > 0) {
            units[unitCount].animator.setCell(pathLevel);
        }
        GameWorld.addProjectile(units[unitCount]);
        slotIndex[startIdx] = unitCount;
        unitCount++;
        GameWorld.unitCount++;
    }

    public static void addBuilding(int buildingType, int startIdx) {
        buildingType += 30;
        units[unitCount] = new Panel(buildingType, startIdx, toPixelX(startIdx) << 10, toPixelY(startIdx) << 10);
        if (buildingType == 31) {
            units[unitCount].animator.playSequence(1, true);
        } else if (buildingType == 32) {
            units[unitCount].animator.offsetX += 13;
            units[unitCount].animator.offsetY += 13;
        }
        GameWorld.addProjectile(units[unitCount]);
        slotIndex[startIdx] = unitCount;
        unitCount++;
        GameWorld.buildingCount++;
    }

    public static void removeUnit(int startIdx) {
        int idx = slotIndex[startIdx];
        if (units[idx].unitType == 5 || units[idx].unitType == 6 || units[idx].unitType == 7 || units[idx].unitType == 8 || units[idx].unitType == 9) {
            slotUsed[units[idx].unitType - 5] = false;
            int removeIdx = 0;
            while (removeIdx < slotTypeCount) {
                if (slotTypes[removeIdx] == units[idx].unitType) {
                    while (removeIdx < slotTypeCount - 1) {
                        slotTypes[removeIdx] = slotTypes[removeIdx + 1];
                        removeIdx++;
                    }
                    break;
                }
                removeIdx++;
            }
            slotTypeCount--;
        }

        for (int i = idx; i < unitCount - 1; i++) {
            units[i] = units[i + 1];
        }
        units[unitCount - 1] = null;

        for (int i = 0; i < slotIndex.length; i++) {
            if (slotIndex[i] > idx) {
                slotIndex[i]--;
            }
        }
        slotIndex[startIdx] = -1;
        GameWorld.removeProjectile(idx);
        unitCount--;
    }

    public static void resetProgress() {
        for (int i = 0; i < unitCount; i++) {
            if (units[i].unitType == 30 || units[i].unitType == 31 || units[i].unitType == 32 || units[i].unitType == 33) continue;
            units[i].hitX = 4;
            units[i].animator.setCell(units[i].hitX);
        }
    }

    public static void updateUnits(int deltaMs) {
        int i = 0;
        while (i < unitCount) {
            // Resolve the subtype-specific update path for each active battle entity.
            if (units[i].unitType == 32 || (GameController2.currentState == 101 && !GameWorld.paused)) {
                units[i].animator.advance(deltaMs);
                if (GameWorld.bossActive && units[i].unitType == 9) {
                    units[i].animator.collectHitBounds(2);
                    if (SpriteAnimator.hitBounds[0] != Integer.MAX_VALUE) {
                        GameWorld.freezeActive = true;
                    }
                }
            }

            update:
            if (!GameWorld.paused && !GameWorld.waveActive && !GameWorld.bossActive) {
                if (units[i].unitType == 30 || units[i].unitType == 31 || units[i].unitType == 32 || units[i].unitType == 33) {
                    Panel panel = (Panel) units[i];
                    UnitPool unitPool = UnitPool.getInstance();
                    if (panel.unitType == 31) {
                        int bodyLeftX = (panel.posX >> 10) - 40;
                        int bodyTopY = (panel.posY >> 10) - 13;
                        int bottomLeftX = (panel.posX >> 10) - 13;
                        int capLeftY = (panel.posY >> 10) - 40;
                        for (int p = 0; p < GameWorld.enemyCount; p++) {
                            int enemyIndex = GameWorld.sortKeys[p];
                            if (GameController2.currentState != 101) {
                                break update;
                            }
                            if (enemyIndex >= GameWorld.enemyCount) continue;
                            int enemyX = unitPool.getX(enemyIndex) >> 10;
                            int enemyY = unitPool.getY(enemyIndex) >> 10;
                            unitPool.setFlag(enemyIndex, false);
                            if (unitPool.isHidden(enemyIndex) || !unitPool.isActive(enemyIndex)) continue;
                            if ((enemyX <= bodyLeftX || enemyX >= bodyLeftX + 81 || enemyY <= bodyTopY || enemyY >= bodyTopY + 27) && (enemyX <= bottomLeftX || enemyX >= bottomLeftX + 27 || enemyY <= capLeftY || enemyY >= capLeftY + 81)) continue;
                            unitPool.setFlag(enemyIndex, true);
                            unitPool.heal(enemyIndex, -4, 600);
                            if (panel.slots[0].active) continue;
                            panel.slots[0].playSequence(2, false);
                            panel.slots[1].restartSequence(2, false, 2);
                            panel.slots[2].playSequence(3, false);
                            panel.slots[3].playSequence(4, false);
                            panel.slots[0].active = true;
                            panel.slots[1].active = true;
                            panel.slots[2].active = true;
                            panel.slots[3].active = true;
                        }
                        for (int k = 0; k < panel.slots.length; k++) {
                            if (!panel.slots[k].active) continue;
                            panel.slots[k].advance(deltaMs);
                            if (panel.slots[k].isFinished()) {
                                panel.slots[k].active = false;
                            }
                        }
                    } else if (panel.unitType == 32) {
                        if (panel.animator.sequence == 1) {
                            if (!panel.animator.isFinished()) {
                                panel.animator.collectHitBounds(2);
                                if (!panel.ready && SpriteAnimator.hitBounds[2] < Integer.MAX_VALUE) {
                                    panel.ready = true;
                                    int leftareaX = (panel.posX >> 10) - 13;
                                    int topareaY = (panel.posY >> 10) - 13;
                                    for (int p = 0; p < GameWorld.enemyCount; p++) {
                                        int enemyIndex = GameWorld.sortKeys[p];
                                        int enemyX = unitPool.getX(enemyIndex) >> 10;
                                        int enemyY = unitPool.getY(enemyIndex) >> 10;
                                        if (enemyIndex >= GameWorld.enemyCount) continue;
                                        if (!unitPool.isActive(enemyIndex) || enemyX <= leftareaX - 13 || enemyX >= leftareaX + 81 || enemyY <= topareaY - 13 || enemyY >= topareaY + 81) continue;
                                        if (unitPool.getTypeId(enemyIndex) == 19 || unitPool.getTypeId(enemyIndex) == 20 || unitPool.getTypeId(enemyIndex) == 22) {
                                            unitPool.damage(enemyIndex, -unitPool.getMaxHealth(enemyIndex) / 8, 0);
                                            continue;
                                        }
                                        unitPool.damage(enemyIndex, -unitPool.getMaxHealth(enemyIndex) / 3, 0);
                                    }
                                }
                            }
                        } else if (GameController2.currentState == 101 && !GameWorld.paused) {
                            panel.animator.playSequence(1, false);
                            panel.ready = false;
                        }
                    } else if (panel.unitType == 33) {
                        if (panel.animator.sequence == 0) {
                            if (panel.animator.isFinished()) {
                                panel.animator.playSequence(1, false);
                            }
                        } else if (panel.animator.sequence == 1) {
                            if (panel.animator.isFinished()) {
                                panel.animator.playSequence(0, false);
                            }
                            int leftareaX = (panel.posX >> 10) - 13 - 27;
                            int topareaY = (panel.posY >> 10) - 13 - 27;
                            for (int p = 0; p < GameWorld.enemyCount && GameController2.currentState == 101; p++) {
                                int enemyIndex = GameWorld.sortKeys[p];
                                if (enemyIndex >= GameWorld.enemyCount) continue;
                                int enemyX = unitPool.getX(enemyIndex) >> 10;
                                int enemyY = unitPool.getY(enemyIndex) >> 10;
                                if (unitPool.isActive(enemyIndex) && enemyX > leftareaX && enemyX < leftareaX + 81 && enemyY > topareaY && enemyY < topareaY + 81) {
                                    unitPool.setGrounded(enemyIndex, true);
                                }
                            }
                        }
                    }
                } else if (units[i].unitType == 5 || units[i].unitType == 6 || units[i].unitType == 7 || units[i].unitType == 8 || units[i].unitType == 9) {
                    // Special unit types 5..9 handle their own targeting and movement.
                    ((UnitBehavior) units[i]).updateCombat();
                    ((UnitBehavior) units[i]).moveAndAttack(deltaMs);
                    units[i].moveStep += deltaMs;
                } else {
                    Unit unit = (UnitController) units[i];
                    UnitPool unitPool = UnitPool.getInstance();
                    if (unit.unitType == 0 || unit.unitType == 4) {
                        if (unit.targetX >= 0 && unitPool.isActive(unit.targetX) && GridMap.isInsideCircle(unitPool.getX(unit.targetX) >> 10, unitPool.getY(unit.targetX) >> 10, toPixelX(unit.tileIndex), toPixelY(unit.tileIndex), unit.bufferD[unit.hitX])) {
                            // Keep the current target while it remains in range.
                        } else {
                            unit.targetX = -1;
                            for (int p = 0; p < GameWorld.enemyCount; p++) {
                                int targetX;
                                if ((targetX = GameWorld.sortKeys[p]) >= GameWorld.enemyCount) continue;
                                if (unitPool.isHidden(targetX) || !unitPool.isActive(targetX) || !GridMap.isInsideCircle(unitPool.getX(targetX) >> 10, unitPool.getY(targetX) >> 10, toPixelX(unit.tileIndex), toPixelY(unit.tileIndex), unit.bufferD[unit.hitX]) || !GridMap.hasClearLine(unitPool.getX(targetX) >> 10, unitPool.getY(targetX) >> 10, unit.posX >> 10, unit.posY >> 10, true)) continue;
                                unit.targetX = targetX;
                                unit.blocked = false;
                                break;
                            }
                            if (unit.targetX == -1) {
                                unit.findNextTile();
                            }
                        }
                    } else if (unit.unitType == 1 || unit.unitType == 3 || unit.unitType == 2) {
                        if (unit.targetX >= 0 && unitPool.isActive(unit.targetX) && GridMap.isInsideCircle(unitPool.getX(unit.targetX) >> 10, unitPool.getY(unit.targetX) >> 10, toPixelX(unit.tileIndex), toPixelY(unit.tileIndex), unit.bufferD[unit.hitX]) && GridMap.hasClearLine(unitPool.getX(unit.targetX) >> 10, unitPool.getY(unit.targetX) >> 10, toPixelX(unit.tileIndex), toPixelY(unit.tileIndex), false)) {
                            // Keep the current target while it remains in range and in sight.
                        } else {
                            unit.targetX = -1;
                            for (int p = 0; p < GameWorld.enemyCount; p++) {
                                int targetX;
                                if ((targetX = GameWorld.sortKeys[p]) >= GameWorld.enemyCount || !unitPool.isActive(targetX) || !GridMap.isInsideCircle(unitPool.getX(targetX) >> 10, unitPool.getY(targetX) >> 10, toPixelX(unit.tileIndex), toPixelY(unit.tileIndex), unit.bufferD[unit.hitX]) || !GridMap.hasClearLine(unitPool.getX(targetX) >> 10, unitPool.getY(targetX) >> 10, toPixelX(unit.tileIndex), toPixelY(unit.tileIndex), false)) continue;
                                unit.targetX = targetX;
                                break;
                            }
                        }
                    }
                    ((UnitController) units[i]).update(deltaMs);
                    units[i].hitWidth += deltaMs;
                }
            }

            if (units[i].unitType == 32 && units[i].animator.isFinished() && units[i].animator.sequence == 1) {
                BattleUnits.getInstance().removeUnit(((Unit) units[i]).tileIndex);
                continue;
            }
            i++;
        }
    }

    public static void clearFrameState() {
        for (int i = 0; i < unitCount; i++) {
            units[i].hitWidth = 0;
            units[i].targetX = -1;
        }
    }

    public static boolean allAtHome() {
        for (int i = 0; i < unitCount; i++) {
            if (units[i].posX != toPixelX(((Unit) units[i]).tileIndex) << 10 || units[i].posY != toPixelY(((Unit) units[i]).tileIndex) << 10) {
                return false;
            }
            if (units[i].unitType <= 9 && units[i].animator.sequence != 0 && units[i].animator.sequence != 1) {
                return false;
            }
        }
        return true;
    }

    public static boolean isFinished(int startIdx) {
        if (getPathIndex(startIdx) + 1 < getPathLength(startIdx)) {
            return false;
        }
        return true;
    }

    public static void advanceUnit(int startIdx) {
        units[slotIndex[startIdx]].hitX++;
        units[slotIndex[startIdx]].animator.setCell(units[slotIndex[startIdx]].hitX);
        units[slotIndex[startIdx]].selected = true;
        GameWorld.upgradeDirty = true;
        GameWorld.bombSprite.playSequence(0, false);
    }
}

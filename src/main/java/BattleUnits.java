// Battle-time runtime container that coordinates towers and buildings.
public final class BattleUnits implements GameConstants {

    SpriteAnimator freeTileMarker;
    SpriteAnimator slotCursor;
    SpriteAnimator pathCursor;
    SpriteAnimator invalidCursor;

    /**
     * Packed list of placed units and buildings: entries 0 to unitCount-1 are live, and removeUnit
     * shifts later entries down, so a unit's index can change whenever an earlier one is removed.
     */
    private static Unit[] units = null;
    private static int unitCount = 0;
    /**
     * Number of map cells, set by setCapacity; it sizes slotIndex.
     */
    private static int capacity = 0;

    /**
     * Maps a tile index to the position of the unit standing on it in units, or -1 when the tile
     * is empty; removeUnit lowers every entry above the removed position to keep this mapping in
     * step with the shifted list.
     */
    private static int[] slotIndex;

    // Bookkeeping for the special unit types 5..9.
    public static boolean[] heroPlaced;
    /**
     * heroPlaced and skillTriggered hold one flag per special type, indexed by unitType - 5, so
     * type 7 uses index 2; addUnit sets heroPlaced and removeUnit clears it.
     */
    public static boolean[] skillTriggered;
    /**
     * Special types in the order they were placed, with slotTypeCount valid leading entries;
     * removeUnit closes the gap so the order of the remaining types is kept.
     */
    public static int[] slotTypes;
    public static int slotTypeCount;

    /**
     * Created lazily by getInstance and cleared by dispose, so the next getInstance loads the four
     * cursor sprites again.
     */
    private static BattleUnits instance = null;

    /**
     * The constructor resets the unit list and the special-type bookkeeping but leaves unitCount
     * and slotIndex alone; setCapacity must run before addUnit or addBuilding, because both write
     * slotIndex[tile].
     */
    private BattleUnits() {
        units = new Unit[256];
        heroPlaced = new boolean[5];
        skillTriggered = new boolean[5];
        slotTypes = new int[5];
        slotTypeCount = 0;

        // Each animator is built right after Heap.load for the same group and cell, and dispose
        // releases those same pairs; only freeTileMarker is measured.
        Heap.load(24, 0);
        freeTileMarker = new SpriteAnimator(24, 0);
        freeTileMarker.playSequence(0, true);
        freeTileMarker.measure();

        Heap.load(25, 0);
        slotCursor = new SpriteAnimator(25, 0);
        slotCursor.playSequence(0, true);

        Heap.load(26, 0);
        invalidCursor = new SpriteAnimator(26, 0);
        invalidCursor.playSequence(0, true);

        Heap.load(27, 0);
        pathCursor = new SpriteAnimator(27, 0);
        pathCursor.playSequence(0, true);
    }

    public static BattleUnits getInstance() {
        if (instance == null) {
            instance = new BattleUnits();
        }
        return instance;
    }

    /**
     * Clears the unit list and counters without releasing any sprite and without touching
     * instance, capacity or slotIndex.
     */
    public static void resetStatics() {
        units = new Unit[256];
        heroPlaced = new boolean[5];
        skillTriggered = new boolean[5];
        slotTypes = new int[5];
        slotTypeCount = 0;
        unitCount = 0;
    }

    /**
     * Frees the bookkeeping, then the heap groups of the four cursor animators, then every live
     * unit; afterwards units is null, so the static accessors fail until the constructor or
     * resetStatics allocates it again.
     */
    public final void dispose() {
        slotIndex = null;
        heroPlaced = null;
        skillTriggered = null;
        slotTypes = null;
        slotTypeCount = 0;

        Heap.release(freeTileMarker.group, freeTileMarker.cell);
        freeTileMarker = null;
        Heap.release(slotCursor.group, slotCursor.cell);
        slotCursor = null;
        Heap.release(pathCursor.group, pathCursor.cell);
        pathCursor = null;
        Heap.release(invalidCursor.group, invalidCursor.cell);
        invalidCursor = null;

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

    /**
     * Every tile starts as -1, which means empty; call this with the map's cell count before
     * placing anything.
     */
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

    /**
     * Returns the pixel centre of a tile on a 27-pixel grid: column * 27 + 13. With mapWidth 10,
     * tile 23 is column 3, so x = 94; toPixelY gives row 2, so y = 67.
     */
    public static int toPixelX(int tileIndex) {
        return (tileIndex % GameWorld.mapWidth) * 27 + 13;
    }

    public static int toPixelY(int tileIndex) {
        return (tileIndex / GameWorld.mapWidth) * 27 + 13;
    }

    /**
     * Positions are fixed point with 10 fractional bits, so >> 10 gives pixels; the argument is a
     * tile index, and an empty tile (-1) makes the array access throw.
     */
    public static int getX(int slot) {
        return units[slotIndex[slot]].posX >> 10;
    }

    public static int getY(int slot) {
        // Adds the unit's anchorOffsetY to the pixel y, so the result can differ from the tile
        // centre.
        return (units[slotIndex[slot]].posY >> 10) + units[slotIndex[slot]].anchorOffsetY;
    }

    public static int getUnitSlot(int slot) {
        return slotIndex[slot];
    }

    public static int getType(int slot) {
        return units[slotIndex[slot]].unitType;
    }

    public static int getLevel(int slot) {
        return units[slotIndex[slot]].level;
    }

    public static int getLevelCount(int slot) {
        return units[slotIndex[slot]].levelCount;
    }

    /**
     * Returns -1 at the top level. With levelCount 3, level 2 gives 3 >= 3 and so -1, while level
     * 1 returns prices[2].
     */
    public static int getUpgradeCost(int slot) {
        if (units[slotIndex[slot]].level + 1 >= units[slotIndex[slot]].levelCount) {
            return -1;
        }
        return units[slotIndex[slot]].prices[units[slotIndex[slot]].level + 1];
    }

    /**
     * Returns 75% of everything paid, prices[0] through prices[level], rounded down; prices {100,
     * 150} at level 1 give 250 * 75 / 100 = 187.
     */
    public static int getSellPrice(int slot) {
        int targetLevel = units[slotIndex[slot]].level;
        int total = 0;
        for (int i = 0; i <= targetLevel; i++) {
            total += units[slotIndex[slot]].prices[i];
        }
        return (total * 75) / 100;
    }

    /**
     * Sums the full invested price of every non-building unit, with no 75% reduction; building
     * types 30 to 33 are skipped.
     */
    public static int getTotalCost() {
        int total = 0;
        for (int i = 0; i < unitCount; i++) {
            if (units[i].unitType == 30 || units[i].unitType == 31 || units[i].unitType == 32 || units[i].unitType == 33) continue;
            int targetLevel = units[i].level;
            for (int j = 0; j <= targetLevel; j++) {
                total += units[i].prices[j];
            }
        }
        return total;
    }

    public static int getRange(int slot) {
        return units[slotIndex[slot]].ranges[units[slotIndex[slot]].level];
    }

    /**
     * Reads ranges[level + 1], so callers should check isMaxLevel first.
     */
    public static int getNextRange(int slot) {
        return units[slotIndex[slot]].ranges[units[slotIndex[slot]].level + 1];
    }

    /**
     * Types below 5 become UnitController, and the rest become UnitBehavior with subtype unitType
     * - 5, which also records them in heroPlaced and appends them to slotTypes; the position is
     * the tile centre shifted into fixed point.
     */
    public static void addUnit(int unitType, int tile, int level, int actionTimer) {
        if (unitType < 5) {
            units[unitCount] = new UnitController(unitType, tile, toPixelX(tile) << 10, toPixelY(tile) << 10);
        } else {
            units[unitCount] = new UnitBehavior(unitType, unitType - 5, tile, toPixelX(tile) << 10, toPixelY(tile) << 10);
            // Only special units take the given actionTimer.
            units[unitCount].actionTimer = actionTimer;
            heroPlaced[unitType - 5] = true;
            slotTypes[slotTypeCount] = unitType;
            slotTypeCount++;
        }
        units[unitCount].level = level;
        // A level above 0 selects the matching animator cell so the sprite shows that level.
        if (level > 0) {
            units[unitCount].animator.setCell(level);
        }
        GameWorld.addPlacedUnit(units[unitCount]);
        slotIndex[tile] = unitCount;
        unitCount++;
        // Units raise GameWorld.unitCount, whereas buildings raise buildingCount, and removeUnit
        // changes neither.
        GameWorld.unitCount++;
    }

    /**
     * Building ids are offset by 30, so input 1 becomes type 31, which loops animation sequence 1,
     * and input 2 becomes type 32, whose sprite is shifted 13 pixels (half a tile) right and down.
     */
    public static void addBuilding(int buildingType, int tile) {
        buildingType += 30;
        units[unitCount] = new Panel(buildingType, tile, toPixelX(tile) << 10, toPixelY(tile) << 10);
        if (buildingType == 31) {
            units[unitCount].animator.playSequence(1, true);
        } else if (buildingType == 32) {
            units[unitCount].animator.offsetX += 13;
            units[unitCount].animator.offsetY += 13;
        }
        GameWorld.addPlacedUnit(units[unitCount]);
        slotIndex[tile] = unitCount;
        unitCount++;
        GameWorld.buildingCount++;
    }

    /**
     * The tile must be occupied. For a special type, its flag is cleared and its entry is removed
     * from slotTypes by shifting: {5, 7, 9} with 7 removed leaves {5, 9} and a count of 2.
     */
    public static void removeUnit(int tile) {
        int idx = slotIndex[tile];
        if (units[idx].unitType == 5 || units[idx].unitType == 6 || units[idx].unitType == 7 || units[idx].unitType == 8 || units[idx].unitType == 9) {
            heroPlaced[units[idx].unitType - 5] = false;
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

        // Closes the gap in units; slotIndex is corrected afterwards by lowering every entry above
        // idx, so if idx is 2, a tile that pointed at 4 now points at 3.
        for (int i = idx; i < unitCount - 1; i++) {
            units[i] = units[i + 1];
        }
        units[unitCount - 1] = null;

        for (int i = 0; i < slotIndex.length; i++) {
            if (slotIndex[i] > idx) {
                slotIndex[i]--;
            }
        }
        // The removed tile's own entry equals idx, so the loop above left it unchanged and it is
        // cleared here.
        slotIndex[tile] = -1;
        // GameWorld receives the position the unit had before the shift.
        GameWorld.removePlacedUnit(idx);
        unitCount--;
    }

    /**
     * Forces every non-building unit to level 4 and the matching sprite cell, whatever its
     * levelCount is.
     */
    public static void upgradeAll() {
        for (int i = 0; i < unitCount; i++) {
            if (units[i].unitType == 30 || units[i].unitType == 31 || units[i].unitType == 32 || units[i].unitType == 33) continue;
            units[i].level = 4;
            units[i].animator.setCell(units[i].level);
        }
    }

    /**
     * Uses a manual index because a finished type-32 unit is removed mid-loop; the next unit then
     * slides into position i, and continue skips the increment so that unit is not missed.
     */
    public static void updateUnits(int deltaMs) {
        int i = 0;
        while (i < unitCount) {
            // Resolve the subtype-specific update path for each active battle entity.
            if (units[i].unitType == 32 || (GameController2.currentState == 101 && !GameWorld.paused)) {
                units[i].animator.advance(deltaMs);
                if (GameWorld.freezeCasting && units[i].unitType == 9) {
                    units[i].animator.collectHitBounds(2);
                    if (SpriteAnimator.hitBounds[0] != Integer.MAX_VALUE) {
                        GameWorld.freezeActive = true;
                    }
                }
            }

            // The label lets the type-31 enemy scan abandon this unit's update as soon as the
            // state leaves 101; the type-32 removal check below still runs.
            update:
            if (!GameWorld.paused && !GameWorld.meteorActive && !GameWorld.freezeCasting) {
                if (units[i].unitType == 30 || units[i].unitType == 31 || units[i].unitType == 32 || units[i].unitType == 33) {
                    Panel panel = (Panel) units[i];
                    UnitPool unitPool = UnitPool.getInstance();
                    if (panel.unitType == 31) {
                        // Type 31 covers a cross made of a 3-by-1 tile row and a 1-by-3 tile
                        // column, both with strict edges. For a centre at (94, 67), the row covers
                        // x in 54 to 135 and y in 54 to 81, and the column covers x in 81 to 108
                        // and y in 27 to 108.
                        int rowLeft = (panel.posX >> 10) - 40;
                        int rowTop = (panel.posY >> 10) - 13;
                        int columnLeft = (panel.posX >> 10) - 13;
                        int columnTop = (panel.posY >> 10) - 40;
                        for (int p = 0; p < GameWorld.enemyCount; p++) {
                            int enemyIndex = GameWorld.sortKeys[p];
                            if (GameController2.currentState != 101) {
                                break update;
                            }
                            if (enemyIndex >= GameWorld.enemyCount) continue;
                            int enemyX = unitPool.getX(enemyIndex) >> 10;
                            int enemyY = unitPool.getY(enemyIndex) >> 10;
                            // Each scanned enemy is un-slowed first and slowed again only if it is
                            // an active ground enemy inside the cross, so the slow lasts only
                            // while it stays in the area; area damage is applied every frame it is
                            // inside.
                            unitPool.setSlowed(enemyIndex, false);
                            if (unitPool.isFlying(enemyIndex) || !unitPool.isActive(enemyIndex)) continue;
                            if ((enemyX <= rowLeft || enemyX >= rowLeft + 81 || enemyY <= rowTop || enemyY >= rowTop + 27) && (enemyX <= columnLeft || enemyX >= columnLeft + 27 || enemyY <= columnTop || enemyY >= columnTop + 81)) continue;
                            unitPool.setSlowed(enemyIndex, true);
                            unitPool.areaDamage(enemyIndex, -4, 600);
                            // The four slot effects start together only when slot 0 is idle, so
                            // enemies entering during the effect do not restart it.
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
                        // Active slot effects advance and turn idle when they finish, which lets
                        // the next enemy start them again.
                        for (int k = 0; k < panel.slots.length; k++) {
                            if (!panel.slots[k].active) continue;
                            panel.slots[k].advance(deltaMs);
                            if (panel.slots[k].isFinished()) {
                                panel.slots[k].active = false;
                            }
                        }
                    } else if (panel.unitType == 32) {
                        // Type 32 fires once: in sequence 1, the first frame with hit bounds at
                        // index 2 damages enemies strictly within x from centre - 26 to centre +
                        // 68 (the same range for y), and hasHit keeps it from firing again.
                        if (panel.animator.sequence == 1) {
                            if (!panel.animator.isFinished()) {
                                panel.animator.collectHitBounds(2);
                                if (!panel.hasHit && SpriteAnimator.hitBounds[2] < Integer.MAX_VALUE) {
                                    panel.hasHit = true;
                                    int leftareaX = (panel.posX >> 10) - 13;
                                    int topareaY = (panel.posY >> 10) - 13;
                                    for (int p = 0; p < GameWorld.enemyCount; p++) {
                                        int enemyIndex = GameWorld.sortKeys[p];
                                        int enemyX = unitPool.getX(enemyIndex) >> 10;
                                        int enemyY = unitPool.getY(enemyIndex) >> 10;
                                        if (enemyIndex >= GameWorld.enemyCount) continue;
                                        if (!unitPool.isActive(enemyIndex) || enemyX <= leftareaX - 13 || enemyX >= leftareaX + 81 || enemyY <= topareaY - 13 || enemyY >= topareaY + 81) continue;
                                        // Enemy types 19, 20 and 22 lose an eighth of their
                                        // maximum health and the others a third; with a maximum of
                                        // 240 that is 30 or 80, passed in as a negative amount.
                                        if (unitPool.getTypeId(enemyIndex) == 19 || unitPool.getTypeId(enemyIndex) == 20 || unitPool.getTypeId(enemyIndex) == 22) {
                                            unitPool.damage(enemyIndex, -unitPool.getMaxHealth(enemyIndex) / 8, 0);
                                            continue;
                                        }
                                        unitPool.damage(enemyIndex, -unitPool.getMaxHealth(enemyIndex) / 3, 0);
                                    }
                                }
                            }
                        } else if (GameController2.currentState == 101 && !GameWorld.paused) {
                            // While the game is running, a type-32 unit that is not yet in
                            // sequence 1 starts it once with hasHit cleared; the check at the
                            // bottom of the loop removes it when that sequence ends.
                            panel.animator.playSequence(1, false);
                            panel.hasHit = false;
                        }
                    } else if (panel.unitType == 33) {
                        // Type 33 alternates one-shot sequences 0 and 1, and only during sequence
                        // 1 grounds active enemies strictly inside an 81-pixel square from centre
                        // - 40 to centre + 41; the scan stops as soon as the state leaves 101.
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
                    // Special units accumulate elapsed time in moveStep, just as regular units
                    // accumulate attackTimer.
                    units[i].moveStep += deltaMs;
                } else {
                    Unit unit = units[i];
                    UnitPool unitPool = UnitPool.getInstance();
                    // Types 0 and 4 keep a target that is still active and in range. When they
                    // need a new one, they skip flying enemies and require a clear line from their
                    // current position, take the first match in sortKeys order, and call
                    // findNextTile if none qualifies.
                    if (unit.unitType == 0 || unit.unitType == 4) {
                        if (unit.targetEnemy >= 0 && unitPool.isActive(unit.targetEnemy) && GridMap.isInsideCircle(unitPool.getX(unit.targetEnemy) >> 10, unitPool.getY(unit.targetEnemy) >> 10, toPixelX(unit.tileIndex), toPixelY(unit.tileIndex), unit.ranges[unit.level])) {
                            // Keep the current target while it remains in range.
                        } else {
                            unit.targetEnemy = -1;
                            for (int p = 0; p < GameWorld.enemyCount; p++) {
                                int enemyIndex;
                                if ((enemyIndex = GameWorld.sortKeys[p]) >= GameWorld.enemyCount) continue;
                                if (unitPool.isFlying(enemyIndex) || !unitPool.isActive(enemyIndex) || !GridMap.isInsideCircle(unitPool.getX(enemyIndex) >> 10, unitPool.getY(enemyIndex) >> 10, toPixelX(unit.tileIndex), toPixelY(unit.tileIndex), unit.ranges[unit.level]) || !GridMap.hasClearLine(unitPool.getX(enemyIndex) >> 10, unitPool.getY(enemyIndex) >> 10, unit.posX >> 10, unit.posY >> 10, true)) continue;
                                unit.targetEnemy = enemyIndex;
                                unit.blocked = false;
                                break;
                            }
                            if (unit.targetEnemy == -1) {
                                unit.findNextTile();
                            }
                        }
                    } else if (unit.unitType == 1 || unit.unitType == 3 || unit.unitType == 2) {
                        // Types 1 to 3 may target flying enemies but need both range and a clear
                        // line from the tile centre, whether keeping the current target or
                        // choosing a new one.
                        if (unit.targetEnemy >= 0 && unitPool.isActive(unit.targetEnemy) && GridMap.isInsideCircle(unitPool.getX(unit.targetEnemy) >> 10, unitPool.getY(unit.targetEnemy) >> 10, toPixelX(unit.tileIndex), toPixelY(unit.tileIndex), unit.ranges[unit.level]) && GridMap.hasClearLine(unitPool.getX(unit.targetEnemy) >> 10, unitPool.getY(unit.targetEnemy) >> 10, toPixelX(unit.tileIndex), toPixelY(unit.tileIndex), false)) {
                            // Keep the current target while it remains in range and in sight.
                        } else {
                            unit.targetEnemy = -1;
                            for (int p = 0; p < GameWorld.enemyCount; p++) {
                                int enemyIndex;
                                if ((enemyIndex = GameWorld.sortKeys[p]) >= GameWorld.enemyCount || !unitPool.isActive(enemyIndex) || !GridMap.isInsideCircle(unitPool.getX(enemyIndex) >> 10, unitPool.getY(enemyIndex) >> 10, toPixelX(unit.tileIndex), toPixelY(unit.tileIndex), unit.ranges[unit.level]) || !GridMap.hasClearLine(unitPool.getX(enemyIndex) >> 10, unitPool.getY(enemyIndex) >> 10, toPixelX(unit.tileIndex), toPixelY(unit.tileIndex), false)) continue;
                                unit.targetEnemy = enemyIndex;
                                break;
                            }
                        }
                    }
                    ((UnitController) units[i]).update(deltaMs);
                    units[i].attackTimer += deltaMs;
                }
            }

            // Runs even when the update above was skipped, so a type-32 unit whose sequence 1 has
            // finished is removed from its tile on that frame.
            if (units[i].unitType == 32 && units[i].animator.isFinished() && units[i].animator.sequence == 1) {
                BattleUnits.getInstance().removeUnit(units[i].tileIndex);
                continue;
            }
            i++;
        }
    }

    /**
     * Resets the attack timer and target of every live unit, so the next scan starts from scratch.
     */
    public static void clearFrameState() {
        for (int i = 0; i < unitCount; i++) {
            units[i].attackTimer = 0;
            units[i].targetEnemy = -1;
        }
    }

    /**
     * Returns true only when every unit sits exactly on its tile centre in fixed point and every
     * unit of type 9 or below is in sequence 0 or 1; buildings are checked for position only, and
     * an empty list returns true.
     */
    public static boolean allAtHome() {
        for (int i = 0; i < unitCount; i++) {
            if (units[i].posX != toPixelX(units[i].tileIndex) << 10 || units[i].posY != toPixelY(units[i].tileIndex) << 10) {
                return false;
            }
            if (units[i].unitType <= 9 && units[i].animator.sequence != 0 && units[i].animator.sequence != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes a tile index, and is true once level + 1 reaches levelCount.
     */
    public static boolean isMaxLevel(int tile) {
        if (getLevel(tile) + 1 < getLevelCount(tile)) {
            return false;
        }
        return true;
    }

    /**
     * Raises the level without a bound check, so callers should check isMaxLevel first; it also
     * flags the upgrade flash for the unit and GameWorld.
     */
    public static void upgradeUnit(int tile) {
        units[slotIndex[tile]].level++;
        units[slotIndex[tile]].animator.setCell(units[slotIndex[tile]].level);
        units[slotIndex[tile]].showUpgradeFlash = true;
        GameWorld.upgradeDirty = true;
        GameWorld.upgradeFlash.playSequence(0, false);
    }
}

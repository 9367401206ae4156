/**
 * Holds the soldiers of the current wave in one shared pool of 64 slots and runs the wave.
 * nextTurn builds a wave from the MapData arrays and places each soldier at its lane's spawn
 * point. tick advances the wave clock, releases waiting soldiers, moves the moving ones and
 * applies damage over time. Once finished is set and nothing else is pending, tick pays the wave
 * reward and changes to state 122. The damage methods change hit points, apply type-group
 * multipliers and pay bounty on a kill, while the getters report positions in 22.10 fixed point,
 * indexed from 0 to MapData.waveEnemyCount - 1.
 */
public final class UnitPool implements GameConstants {
    /**
     * Slot i holds wave entry i; null after clear until nextTurn allocates a new array.
     */
    private Soldier[] units = null;

    /**
     * Lanes at or above this count get no arrow from tick.
     */
    public int spawnCount;

    /**
     * Lane spawn points in whole pixels, passed straight to setPosition.
     */
    public int[] spawnX = new int[4];

    public int[] spawnY = new int[4];

    /**
     * Set once a soldier's spawn time passes, and cleared when a soldier of that lane is on
     * screen.
     */
    public boolean[] laneArrowShown = new boolean[4];

    /**
     * Lets each lane's arrow appear once per wave; nextTurn sets every entry again.
     */
    private boolean[] laneArrowPending = new boolean[4];

    public boolean[] laneHasFlying = new boolean[4];

    public int goalCount;

    public int[] goalX = new int[4];

    public int[] goalY = new int[4];

    /**
     * Wave clock, reset by nextTurn and held while a meteor or freeze is active.
     */
    public int timeTicks;

    /**
     * resetTurn sets -1 so the next nextTurn starts at wave 0.
     */
    public int turnIndex;

    public boolean finished;

    private static UnitPool instance = null;
    
    private UnitPool() {
        units = new Soldier[64];
    }
   
    public static UnitPool getInstance() {
        if (instance == null) {
            instance = new UnitPool();
        }
        
        return instance;
    }
    
    public final void resetTurn() {
        turnIndex = -1;
    }
    
    /**
     * Dropping the singleton makes the next getInstance build a fresh 64-slot pool.
     */
    public final void release() {
        clear();
        
        instance  = null;
    }

    public final void clear() {
        if (units != null) {
            for (int i = 0; i < units.length; ++i) {
                if (units[i] != null) {
                    units[i].release();
                }
            }

            units = null;
        }

        GameWorld.shieldSprite = null;
        Heap.release(29, 0);
    }

    /**
     * Appends one soldier with the stats of wave entry 0, and does nothing once all 64 slots are
     * used. sx and sy are 22.10 fixed point, unlike nextTurn's pixel spawn points.
     * GameWorld.shieldSprite must exist, since its animation starts here.
     */
    public final void spawn(int sx, int sy, boolean catchUp) {
        if (MapData.waveEnemyCount >= units.length) {
            return;
        }

        int type = MapData.enemyTypes[0];

        units[MapData.waveEnemyCount] = new Soldier(type, MapData.enemyHitPoints[0], MapData.enemyBounties[0], MapData.enemySpeeds[0], MapData.enemyCoreDamages[0]);

        GameWorld.addEntity(units[MapData.waveEnemyCount]);

        setPosition(MapData.waveEnemyCount, sx >> 10, sy >> 10);

        units[MapData.waveEnemyCount].updatePath();

        units[MapData.waveEnemyCount].moving = true;

        // Replays the spawn interval in 50-tick steps, so 1000 runs 20 updates, and stops early if
        // the soldier dies.
        if (catchUp) {
            for (int i = 0; i < MapData.spawnInterval / 50; ++i) {
                units[MapData.waveEnemyCount].update(50);

                if (units[MapData.waveEnemyCount].hitPoints <= 0) {
                   break; 
                }
            }
        }

        units[MapData.waveEnemyCount].appearing = true;
        units[MapData.waveEnemyCount].animator.active = false;
        GameWorld.shieldSprite.active = true;
        GameWorld.shieldSprite.playSequence(0, false);
        // Raising the count last is what brings the new soldier into the loops of tick and
        // checkAllDead.
        ++MapData.waveEnemyCount;
    }

    // Snaps the position to the centre of a 27-pixel cell, stored in 22.10 fixed point.
    private void setPosition(int soldierIndex, int x, int y) {
        // The shift applies after the addition: x 60 gives 2 cells, 54 + 13 = 67 pixels, stored as
        // 68608.
        units[soldierIndex].posX = x / 27 * 27 + 13 << 10;
        units[soldierIndex].posY = y / 27 * 27 + 13 << 10;

        if (x < 0) {
            units[soldierIndex].posX = -units[soldierIndex].posX;
        }

        if (y < 0) {
            units[soldierIndex].posY = -units[soldierIndex].posY;
        }
    }

    /**
     * The jitter is in whole pixels and is shifted into 22.10 before it is added.
     */
    public final int getX(int soldierIndex) {
        return units[soldierIndex].posX + (units[soldierIndex].jitterX << 10);
    }

    public final int getY(int soldierIndex) {
        return units[soldierIndex].posY + (units[soldierIndex].jitterY << 10);
    }

    public final int getNextTile(int soldierIndex) {
        return units[soldierIndex].nextTile;
    }

    public final int getCenterX(int soldierIndex) {
        return getX(soldierIndex) + (units[soldierIndex].centerX << 10);
    }

    public final int getCenterY(int soldierIndex) {
        return getY(soldierIndex) + (units[soldierIndex].centerY << 10);
    }

    public final int getBoxX(int soldierIndex) {
        return getX(soldierIndex) + (units[soldierIndex].clipX << 10);
    }

    public final int getBoxY(int soldierIndex) {
        return getY(soldierIndex) + (units[soldierIndex].clipY << 10);
    }

    /**
     * Returned in 22.10 fixed point like the position getters, not in pixels.
     */
    public final int getWidthPx(int soldierIndex) {
        return units[soldierIndex].clipWidth << 10;
    }

    public final int getHeightPx(int soldierIndex) {
        return units[soldierIndex].clipHeight << 10;
    }

    public final boolean isActive(int soldierIndex) {
        if (units[soldierIndex].moving && units[soldierIndex].hitPoints > 0) {
            return true;
        }
        return false;
    }

    public final int getTypeId(int soldierIndex) {
        return units[soldierIndex].unitType;
    }

    public final boolean isFlying(int soldierIndex) {
        return units[soldierIndex].flying;
    }

    /**
     * Sequence 2 is the marker that damage and areaDamage check, so each kill is counted once.
     */
    private void killSoldier(int soldierIndex) {
        if (units[soldierIndex].animator.sequence != 2) {
            units[soldierIndex].animator.playSequence(2, false);
            GameWorld.killCount++;
        }
    }

    public final void setSlowed(int soldierIndex, boolean isSlowed) {
        units[soldierIndex].slowed = isSlowed;
    }

    public final void setGrounded(int soldierIndex, boolean isGrounded) {
        units[soldierIndex].weakened = isGrounded;
    }

    public final void markHit(int soldierIndex) {
        units[soldierIndex].showHitIcon = true;
        units[soldierIndex].hitIconIndex = MathUtil.randomInt(0, GameWorld.hitIcons.length);
        units[soldierIndex].hitIconFrame = 0;
    }

    public final void applyLevelSlow(int soldierIndex, int level) {
        units[soldierIndex].showFire = true;
        units[soldierIndex].fireFrame = 0;

        applySlow(soldierIndex, GameConstants.slowDurations[level], GameConstants.slowPercents[level]);
    }

    public final void applySlow(int soldierIndex, int duration, int percent) {
        units[soldierIndex].slowTicks = duration;
        units[soldierIndex].slowPercent = percent;
    }

    /**
     * An empty wave counts as all dead; the flag is only set here, and nextTurn clears it.
     */
    public final void checkAllDead() {
        boolean dead = true;

        for (int i = 0; i < MapData.waveEnemyCount; ++i) {
            if (units[i].hitPoints > 0) {
                dead = false;
                break;
            }
        }

        if (dead) {
            finished = true;
        }
    }

    /**
     * Outside endless mode, after resetTurn with waveCount 3 it plays waves 0, 1 and 2, and later
     * calls only clear transient entities.
     */
    public final void nextTurn() {
        GameWorld.clearTransientEntities();

        if (!GameWorld.isEndless && turnIndex + 1 >= MapData.waveCount) {
            return;
        }

        ++turnIndex;
        timeTicks = 0;

        for (int i = 0; i < 4; ++i) {
            laneArrowShown[i] = false;
            laneHasFlying[i] = false;
        }

        for (int i = 0; i < laneArrowPending.length; ++i) {
            laneArrowPending[i] = true;
        }

        // MapData.waveEnemyCount must not exceed these 64 slots, since the loop below fills one
        // slot per entry.
        units = new Soldier[64];

        for (int i = 0; i < MapData.waveEnemyCount; ++i) {
            int type = MapData.enemyTypes[i];

            units[i] = new Soldier(type, MapData.enemyHitPoints[i], MapData.enemyBounties[i], MapData.enemySpeeds[i], MapData.enemyCoreDamages[i]);
            units[i].spawnTime = MapData.enemySpawnTimes[i];

            GameWorld.addEntity(units[i]);

            units[i].laneIndex = units[i].goalIndex = MapData.enemyLanes[i];

            if (units[i].flying) {
                laneHasFlying[units[i].laneIndex] = true;
            }

            setPosition(i, spawnX[MapData.enemyLanes[i]], spawnY[MapData.enemyLanes[i]]);
        }

        finished = false;

        BattleUnits.getInstance();
        BattleUnits.clearFrameState();
    }

    public final void updateAll() {
        for (int i = 0; i < MapData.waveEnemyCount; ++i) {
            units[i].updatePath();
        }
    }

    /**
     * Type 1 takes 140% on group 5 and 60% on groups 0 and 4; type 2 takes 140% on group 3 and 60%
     * on groups 0 and 2. energyLevel then scales the result as a percentage. A quarter becomes the
     * per-tick rate in thousandths, so -100 of type 1 on group 5 at energy 100 gives -140 and a
     * rate of -35.
     */
    public final void applyDamageOverTime(int soldierIndex, int amount, int damageType, int duration) {
        int terrain = GameWorld.getTypeGroup(units[soldierIndex].unitType);

        if (damageType == 1) {
            switch (terrain) {
                case 5:
                    amount = amount * 140 / 100;
                    break;

                default:
                    break;

                case 0:
                case 4:
                    amount = amount * 60 / 100;
                    break;
            }
        } else if (damageType == 2) {
            switch (terrain) {
                case 3:
                    amount = amount * 140 / 100;
                    break;

                default:
                    break;

                case 0:
                case 2:
                    amount = amount * 60 / 100;
                    break;
            }
        }

        int delta = amount * GameController.energyLevel / 100;

        units[soldierIndex].dotTimer = duration;
        units[soldierIndex].dotRate = delta >> 2;
        units[soldierIndex].dotCarry = 0;
        units[soldierIndex].dotFrame = 0;
    }

    public final void damage(int targetIndex, int delta, int damageType) {
        // Only a negative total is skipped, so a soldier at exactly 0 is still processed.
        if (units[targetIndex].hitPoints < 0) {
            return;
        }

        // A negative delta is damage: it gets the multipliers and energyLevel and adds to
        // damageDealt. A positive delta heals and is capped at maxHitPoints.
        if (delta < 0) {
            int terrain = GameWorld.getTypeGroup(units[targetIndex].unitType);

            if (damageType == 1) {
                switch (terrain) {
                    case 5:
                        delta = delta * 140 / 100;
                        break;

                    default:
                        break;

                    case 0:
                    case 4:
                        delta = delta * 60 / 100;
                        break;
                }
            } else if (damageType == 2) {
                switch (terrain) {
                    case 3:
                        delta = delta * 140 / 100;
                        break;

                    default:
                        break;

                    case 0:
                    case 2:
                        delta = delta * 60 / 100;
                        break;
                }
            }

            delta = delta * GameController.energyLevel / 100;
            GameWorld.damageDealt -= delta;
        }

        units[targetIndex].hitPoints += delta;

        if (units[targetIndex].hitPoints > units[targetIndex].maxHitPoints) {
            units[targetIndex].hitPoints = units[targetIndex].maxHitPoints;
        }

        if (getHealth(targetIndex) <= 0 && units[targetIndex].animator.sequence != 2) {
            // Takes back the overkill: a soldier with 10 hit points taking 25 adds 25, then -15,
            // for a net 10.
            GameWorld.damageDealt += getHealth(targetIndex);

            killSoldier(targetIndex);

            GameWorld.addGold(units[targetIndex].bounty);
        }

        if (delta < 0) {
            units[targetIndex].hitFlashTimer = 400;

            // Damage over time arrives as type 10 and flashes without shaking.
            if (damageType != 10) {
                units[targetIndex].shakeFrames = 3;
            }
        }
    }

    /**
     * Adds amount with no multipliers and no damageDealt, then shields the soldier from area hits
     * until tick counts interval down.
     */
    public final void areaDamage(int soldierIndex, int amount, int interval) {
        if (units[soldierIndex].hitPoints < 0 || units[soldierIndex].cooldownTicks > 0) {
            return;
        }

        units[soldierIndex].hitPoints += amount;

        if (getHealth(soldierIndex) <= 0 && units[soldierIndex].animator.sequence != 2) {
            killSoldier(soldierIndex);
            GameWorld.addGold(units[soldierIndex].bounty);
        }

        units[soldierIndex].hitFlashTimer = 400;
        units[soldierIndex].shakeFrames = 3;
        units[soldierIndex].cooldownTicks = interval;
    }

    /**
     * Flying soldiers are hit only when hidden is true.
     */
    public final void hitAll(int amount, boolean hidden) {
        for (int i = 0; i < MapData.waveEnemyCount; ++i) {
            if (units[i].moving) {
                if (hidden || !units[i].flying) {
                    damage(i, amount, 2);
                }
            }
        }
    }

    /**
     * Heals through damage with a positive amount: 25% of 200 adds 50, capped at the maximum.
     */
    public final void healAll(int percent) {
        for (int i = 0; i < MapData.waveEnemyCount; ++i) {
            if (units[i].moving) {
                damage(i, units[i].maxHitPoints * percent / 100, 0);
            }
        }
    }

    public final int getHealth(int soldierIndex) {
        return units[soldierIndex].hitPoints;
    }

    public final int getMaxHealth(int soldierIndex) {
        return units[soldierIndex].maxHitPoints;
    }

    /**
     * Scans all 64 slots, skips empty ones, and returns the first soldier of that type, or null.
     */
    public final SpriteAnimator getAnimator(int type) {
        for (int i = 0; i < units.length; ++i) {
            if (units[i] != null && units[i].unitType == type) {
                return units[i].animator;
            }
        }

        return null;
    }

    public final void tick(int delta) {
        if (GameController.running) {
            return;
        }

        if (finished && GameWorld.gameOver) {
            return;
        }

        if (finished) {
            BattleUnits.getInstance();

            boolean waveDone = true;

            // The wave ends only with no meteor, freeze or input wait and every BattleUnits unit
            // home; the state check keeps the reward from being paid twice.
            if (GameWorld.meteorActive || GameWorld.freezeCasting || GameWorld.waitingInput) {
                waveDone = false;
            }

            if (!BattleUnits.allAtHome()) {
                waveDone = false;
            }

            if (waveDone && GameController2.currentState != 122) {
                if (!GameWorld.isTutorial && GameWorld.coreHealth == 15) {
                    ++GameWorld.flawlessWaves;
                }

                // Base plus interest on gold, then scaled by fuelLevel: base 50 with gold 200 at
                // 10% gives 70, and fuel 100 keeps 70.
                GameWorld.reward = GameWorld.baseReward + GameWorld.gold * GameWorld.interestPercent / 100;
                GameWorld.reward = GameWorld.reward * GameController.fuelLevel / 100;
                GameWorld.addGold(GameWorld.reward);
                GameWorld.addBlockPoints(GameWorld.blockReward * GameController.armorLevel / 100);
                GameController2.changeState(122);
            }

           return;
        }

        if (!GameWorld.meteorActive && !GameWorld.freezeCasting) {
            timeTicks += delta;
        }

        for (int i = 0; i < MapData.waveEnemyCount; ++i) {
            if (units[i].moving) {
                Soldier unit = units[i];

                if (!GameWorld.meteorActive && !GameWorld.freezeCasting) {
                    unit.update(delta);

                    if (unit.hitFlashTimer > 0) {
                        unit.hitFlashTimer -= delta;
                    }

                    if (unit.cooldownTicks > 0) {
                        unit.cooldownTicks -= delta;
                    }

                    if (unit.shakeFrames > 0) {
                        --unit.shakeFrames;
                    }
                }

                // The sprite follows the position even during a meteor or freeze, and its
                // animation speed is scaled by speedPercent.
                unit.animator.setOffset(unit.posX >> 10, unit.posY >> 10);
                unit.animator.advance(delta * unit.speedPercent / 100);

                if (units[i].dotTimer > 0 && !GameWorld.meteorActive && !GameWorld.freezeCasting) {
                    int num;

                    // Damage accumulates in thousandths; whole points are applied once it drops to -1000 or below.
                    if ((num = units[i].dotRate * delta + units[i].dotCarry) > -1000) {
                        units[i].dotCarry = num;
                    } else {
                        // A rate of -35 over 50 ticks gives -1750, so 1 point is applied and -750
                        // carried; the next step gives -2500, applies 2 and carries -500.
                        units[i].dotCarry = num - num / 1000 * 1000;

                        // As type 10, damage skips the type multipliers and shake but still scales
                        // by energyLevel.
                        damage(i, num / 1000, 10);
                    }

                    units[i].dotTimer -= delta;
                }

                if (laneArrowShown[units[i].laneIndex] && units[i].isOnScreen()) {
                    laneArrowShown[units[i].laneIndex] = false;
                }
            } else if (units[i].hitPoints > 0) {
                // Spawn time 3000 shows the lane arrow after 3000 and starts the soldier moving
                // after 5000.
                if (timeTicks - 2000 > units[i].spawnTime) {
                    units[i].moving = true;
                }

                if (timeTicks > units[i].spawnTime) {
                    for (int j = 0; j < spawnCount; ++j) {
                        if (units[i].laneIndex == j && laneArrowPending[j]) {
                            laneArrowPending[j] = false;
                            laneArrowShown[j] = true;
                        }
                    }
                }
            }
        }
    }
}

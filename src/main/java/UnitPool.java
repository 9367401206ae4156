public final class UnitPool implements GameConstants {
    private Soldier[] units = null;

    public int unitCount;

    public int[] baseX = new int[4];

    public int[] baseY = new int[4];

    public boolean[] spawnedFlags = new boolean[4];

    private boolean[] usedFlags = new boolean[4];

    public boolean[] hasFlags = new boolean[4];

    public int unitTick;

    public int[] mapCells = new int[4];

    public int[] mapCellsY = new int[4];

    public int timeTicks;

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

    public final void spawn(int sx, int sy, boolean flag) {
        if (MapData.entryCount >= units.length) {
            return;
        }

        int type = MapData.entryFieldH[0];

        units[MapData.entryCount] = new Soldier(type, MapData.entryFieldI[0], MapData.entryFieldM[0], MapData.entryFieldL[0], MapData.entryFieldK[0]);

        GameWorld.addEntity(units[MapData.entryCount]);

        setPosition(MapData.entryCount, sx >> 10, sy >> 10);

        units[MapData.entryCount].updatePath();

        units[MapData.entryCount].moving = true;

        if (flag) {
            for (int i = 0; i < MapData.unitSize / 50; ++i) {
                units[MapData.entryCount].update(50);

                if (((Unit) units[MapData.entryCount]).hitPoints <= 0) {
                   break; 
                }
            }
        }

        units[MapData.entryCount].returning = true;
        units[MapData.entryCount].animator.active = false;
        GameWorld.shieldSprite.active = true;
        GameWorld.shieldSprite.playSequence(0, false);
        ++MapData.entryCount;
    }

    // Snaps the position to the centre of a 27-pixel cell, stored in 22.10 fixed point.
    private void setPosition(int soldierIndex, int x, int y) {
        units[soldierIndex].posX = x / 27 * 27 + 13 << 10;
        units[soldierIndex].posY = y / 27 * 27 + 13 << 10;

        if (x < 0) {
            units[soldierIndex].posX = -units[soldierIndex].posX;
        }

        if (y < 0) {
            units[soldierIndex].posY = -units[soldierIndex].posY;
        }
    }

    public final int getX(int soldierIndex) {
        return units[soldierIndex].posX + (units[soldierIndex].jitterX << 10);
    }

    public final int getY(int soldierIndex) {
        return units[soldierIndex].posY + (units[soldierIndex].jitterY << 10);
    }

    public final int getState(int soldierIndex) {
        return units[soldierIndex].nextTile;
    }

    public final int getEndX(int soldierIndex) {
        return getX(soldierIndex) + (units[soldierIndex].centerX << 10);
    }

    public final int getEndY(int soldierIndex) {
        return getY(soldierIndex) + (units[soldierIndex].centerY << 10);
    }

    public final int getRightX(int soldierIndex) {
        return getX(soldierIndex) + (units[soldierIndex].clipX << 10);
    }

    public final int getBottomY(int soldierIndex) {
        return getY(soldierIndex) + (units[soldierIndex].clipY << 10);
    }

    public final int getWidthPx(int soldierIndex) {
        return units[soldierIndex].clipWidth << 10;
    }

    public final int getHeightPx(int soldierIndex) {
        return units[soldierIndex].clipHeight << 10;
    }

    public final boolean isActive(int soldierIndex) {
        if (units[soldierIndex].moving && ((Unit) units[soldierIndex]).hitPoints > 0) {
            return true;
        }
        return false;
    }

    public final int getTypeId(int soldierIndex) {
        return units[soldierIndex].unitType;
    }

    public final boolean isHidden(int soldierIndex) {
        return units[soldierIndex].ranged;
    }

    private void checkDeadSoldier(int soldierIndex) {
        if (units[soldierIndex].animator.sequence != 2) {
            units[soldierIndex].animator.playSequence(2, false);
            GameWorld.killCount++;
        }
    }

    public final void setFlag(int soldierIndex, boolean isSlowed) {
        units[soldierIndex].slowed = isSlowed;
    }

    public final void setGrounded(int soldierIndex, boolean isGrounded) {
        units[soldierIndex].weakened = isGrounded;
    }

    public final void markSpawned(int soldierIndex) {
        units[soldierIndex].attacking = true;
        units[soldierIndex].facing = MathUtil.randomInt(0, GameWorld.unitIcons.length);
        units[soldierIndex].lastDirection = 0;
    }

    public final void setPath(int soldierIndex, int value) {
        units[soldierIndex].dead = true;
        units[soldierIndex].pathStep = 0;

        setSize(soldierIndex, GameConstants.costs[value], GameConstants.thresholds[value]);
    }

    public final void setSize(int soldierIndex, int finalMoveTicks, int durationTicks) {
        units[soldierIndex].slowTicks = finalMoveTicks;
        units[soldierIndex].slowPercent = durationTicks;
    }

    public final void checkAllDead() {
        boolean dead = true;

        for (int i = 0; i < MapData.entryCount; ++i) {
            if (((Unit) units[i]).hitPoints > 0) {
                dead = false;
                break;
            }
        }

        if (dead) {
            finished = true;
        }
    }

    public final void nextTurn() {
        GameWorld.clearTransientEntities();

        if (!GameWorld.isEndless && turnIndex + 1 >= MapData.multiplier) {
            return;
        }

        ++turnIndex;
        timeTicks = 0;

        for (int i = 0; i < 4; ++i) {
            spawnedFlags[i] = false;
            hasFlags[i] = false;
        }

        for (int i = 0; i < usedFlags.length; ++i) {
            usedFlags[i] = true;
        }

        units = new Soldier[64];

        for (int i = 0; i < MapData.entryCount; ++i) {
            int startX = MapData.entryFieldH[i];

            units[i] = new Soldier(startX, MapData.entryFieldI[i], MapData.entryFieldM[i], MapData.entryFieldL[i], MapData.entryFieldK[i]);
            units[i].priority = MapData.entryPosN[i];

            GameWorld.addEntity(units[i]);

            units[i].laneIndex = units[i].targetIndex = MapData.entryFieldJ[i];

            if (units[i].ranged) {
                hasFlags[units[i].laneIndex] = true;
            }

            setPosition(i, baseX[MapData.entryFieldJ[i]], baseY[MapData.entryFieldJ[i]]);
        }

        finished = false;

        BattleUnits.getInstance();
        BattleUnits.clearFrameState();
    }

    public final void updateAll() {
        for (int i = 0; i < MapData.entryCount; ++i) {
            units[i].updatePath();
        }
    }

    public final void applyDamageType(int soldierIndex, int amount, int damageType, int attackDuration) {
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

        units[soldierIndex].attackRate = attackDuration;
        units[soldierIndex].rangeBonus = delta >> 2;
        units[soldierIndex].bonusDamage = 0;
        units[soldierIndex].attackDamage = 0;
    }

    public final void damage(int targetIndex, int delta, int damageType) {
        if (((Unit) units[targetIndex]).hitPoints < 0) {
            return;
        }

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
            GameWorld.resources -= delta;
        }

        ((Unit) units[targetIndex]).hitPoints += delta;

        if (((Unit) units[targetIndex]).hitPoints > units[targetIndex].maxHitPoints) {
            ((Unit) units[targetIndex]).hitPoints = units[targetIndex].maxHitPoints;
        }

        if (getHealth(targetIndex) <= 0 && units[targetIndex].animator.sequence != 2) {
            GameWorld.resources += getHealth(targetIndex);

            checkDeadSoldier(targetIndex);

            GameWorld.addGold(((Unit) units[targetIndex]).speed);
        }

        if (delta < 0) {
            units[targetIndex].hitChance = 400;

            if (damageType != 10) {
                units[targetIndex].armor = 3;
            }
        }
    }

    public final void heal(int soldierIndex, int health, int duration) {
        if (((Unit) units[soldierIndex]).hitPoints < 0 || units[soldierIndex].cooldownTicks > 0) {
            return;
        }

        ((Unit) units[soldierIndex]).hitPoints += health;

        if (getHealth(soldierIndex) <= 0 && units[soldierIndex].animator.sequence != 2) {
            checkDeadSoldier(soldierIndex);
            GameWorld.addGold(((Unit) units[soldierIndex]).speed);
        }

        units[soldierIndex].hitChance = 400;
        units[soldierIndex].armor = 3;
        units[soldierIndex].cooldownTicks = duration;
    }

    public final void hitAll(int amount, boolean hidden) {
        for (int i = 0; i < MapData.entryCount; ++i) {
            if (units[i].moving) {
                if (hidden || !units[i].ranged) {
                    damage(i, amount, 2);
                }
            }
        }
    }

    public final void healAll(int percent) {
        for (int i = 0; i < MapData.entryCount; ++i) {
            if (units[i].moving) {
                damage(i, units[i].maxHitPoints * percent / 100, 0);
            }
        }
    }

    public final int getHealth(int soldierIndex) {
        return ((Unit) units[soldierIndex]).hitPoints;
    }

    public final int getMaxHealth(int soldierIndex) {
        return units[soldierIndex].maxHitPoints;
    }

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

            boolean isWaveSpawned = true;

            if (GameWorld.waveActive || GameWorld.bossActive || GameWorld.waitingInput) {
                isWaveSpawned = false;
            }

            if (!BattleUnits.allAtHome()) {
                isWaveSpawned = false;
            }

            if (isWaveSpawned && GameController2.currentState != 122) {
                if (!GameWorld.isTutorial && GameWorld.coreHealth == 15) {
                    ++GameWorld.comboCount;
                }

                GameWorld.reward = GameWorld.baseReward + GameWorld.gold * GameWorld.scoreMultiplier / 100;
                GameWorld.reward = GameWorld.reward * GameController.fuelLevel / 100;
                GameWorld.addGold(GameWorld.reward);
                GameWorld.addBlockPoints(GameWorld.coinBase * GameController.armorLevel / 100);
                GameController2.changeState(122);
            }

           return;
        }

        if (!GameWorld.waveActive && !GameWorld.bossActive) {
            timeTicks += delta;
        }

        for (int i = 0; i < MapData.entryCount; ++i) {
            if (units[i].moving) {
                Soldier unit = units[i];

                if (!GameWorld.waveActive && !GameWorld.bossActive) {
                    unit.update(delta);

                    if (unit.hitChance > 0) {
                        unit.hitChance -= delta;
                    }

                    if (unit.cooldownTicks > 0) {
                        unit.cooldownTicks -= delta;
                    }

                    if (unit.armor > 0) {
                        --unit.armor;
                    }
                }

                unit.animator.setOffset(unit.posX >> 10, unit.posY >> 10);
                unit.animator.advance(delta * unit.speedPercent / 100);

                if (units[i].attackRate > 0 && !GameWorld.waveActive && !GameWorld.bossActive) {
                    int num;

                    // Damage accumulates in thousandths; whole points are applied once it drops to -1000 or below.
                    if ((num = units[i].rangeBonus * delta + units[i].bonusDamage) > -1000) {
                        units[i].bonusDamage = num;
                    } else {
                        units[i].bonusDamage = num - num / 1000 * 1000;

                        damage(i, num / 1000, 10);
                    }

                    units[i].attackRate -= delta;
                }

                if (spawnedFlags[units[i].laneIndex] && units[i].isOnScreen()) {
                    spawnedFlags[units[i].laneIndex] = false;
                }
            } else if (((Unit) units[i]).hitPoints > 0) {
                if (timeTicks - 2000 > units[i].priority) {
                    units[i].moving = true;
                }

                if (timeTicks > units[i].priority) {
                    for (int j = 0; j < unitCount; ++j) {
                        if (units[i].laneIndex == j && usedFlags[j]) {
                            usedFlags[j] = false;
                            spawnedFlags[j] = true;
                        }
                    }
                }
            }
        }
    }
}

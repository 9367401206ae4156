/**
 * Drives one placed hero unit: the constructor copies that hero's per-level stats out of the
 * MapData tables, and two per-frame methods then choose targets, play directional animations and
 * apply damage. updateCombat keeps or replaces targetEnemy; for unit types 5 and 9 it also starts
 * attacks and skills and launches shots into GameWorld's three-slot bolt and missile arrays.
 * moveAndAttack advances actionTimer toward the skill cooldown and, for types 6, 7 and 8, chases
 * the target or walks back to the home tile, damaging enemies through UnitPool. Both methods share
 * targetEnemy, moveStep, actionTimer, pendingOrders and the BattleUnits.skillTriggered flags, and
 * each reads the static SpriteAnimator.hitBounds straight after a collectHitBounds call. Transform
 * flag 0 or 2 mirrors a sequence, and firstSequence/firstTransform record the first directional
 * sequence so a matching idle can be restored later.
 */
public final class UnitBehavior extends Unit {
    /**
     * Set once the current attack animation of a type 5 or 9 unit has launched its shot, so each
     * swing launches exactly one bolt or missile; cleared again when the animation finishes.
     */
    private boolean attackOrdered;
    int barWidth;
    int barHeight;
    int barX;
    int barY;
    /**
     * Queued forced attacks: while above zero, types 6 and 8 use their skill sequences even when
     * the cooldown is not ready. Each such start decrements it, and updateCombat zeroes it
     * whenever no target is held. Because a cooldown-driven skill start decrements it too, it can
     * drop below zero, which the "> 0" tests treat the same as zero.
     */
    int pendingOrders;

    /**
     * The level arrays are sized by MapData.heroLevelCount and indexed by level, starting at 0.
     * All of them are filled from the heroIndex row of the matching MapData table, so heroIndex
     * must be a valid row for every one of those tables.
     */
    public UnitBehavior(int unitType, int heroIndex, int tileIndex, int x, int y) {
        super(unitType, 0, x, y, 0, tileIndex);
        levelCount = MapData.heroLevelCount;
        level = 0;
        damages = new int[levelCount];
        ranges = new int[levelCount];
        skillPowers = new int[levelCount];
        skillParams = new int[levelCount];
        prices = new int[levelCount];
        attackIntervals = new int[levelCount];
        cooldowns = new int[levelCount];
        for (int i = 0; i < levelCount; i++) {
            damages[i] = MapData.heroDamages[heroIndex][i];
            // Range is scaled by the morale percentage with integer division, so it is truncated:
            // a table range of 80 with moraleLevel 125 gives 100, and with moraleLevel 90 gives
            // 72.
            ranges[i] = MapData.heroRanges[heroIndex][i] * GameController.moraleLevel / 100;
            skillPowers[i] = MapData.heroSkillPowers[heroIndex][i];
            skillParams[i] = MapData.heroSkillParams[heroIndex][i];
            prices[i] = MapData.heroCosts[heroIndex][i];
            attackIntervals[i] = MapData.heroAttackIntervals[heroIndex][i];
            cooldowns[i] = MapData.heroSkillCooldowns[heroIndex][i];
        }
        damageType = MapData.heroDamageTypes[heroIndex];
        // hitBounds is one static array that every collectHitBounds call overwrites, so box 4 is
        // read immediately. The anchor offset is kept relative to the unit's pixel position (posX
        // >> 10), so the box follows the unit as it moves.
        animator.collectHitBounds(4);
        anchorOffsetX = SpriteAnimator.hitBounds[0] - (posX >> 10);
        anchorOffsetY = SpriteAnimator.hitBounds[1] - (posY >> 10);
        // Type 5 and type 9 publish their level-0 values into GameWorld statics here; updateCombat
        // overwrites them on every call with the values for the current level.
        if (unitType == 5) {
            GameWorld.boltDamage = damages[0];
            GameWorld.meteorDamage = skillPowers[0];
            GameWorld.meteorCount = skillParams[0];
        } else {
            if (unitType == 9) {
                GameWorld.missileDamage = damages[0];
                // The freeze damage is 85 percent of the missile damage, truncated: 40 gives 34
                // and 7 gives 5.
                GameWorld.freezeDamage = (damages[0] * 85) / 100;
            } else {
                if (unitType == 7) {
                    // For type 7, box 3 becomes the clip rectangle relative to the unit's pixel
                    // position. moveAndAttack offsets it by the current position and uses it as
                    // the area that skill damage covers.
                    animator.collectHitBounds(3);
                    clipX = SpriteAnimator.hitBounds[0] - (posX >> 10);
                    clipY = SpriteAnimator.hitBounds[1] - (posY >> 10);
                    clipWidth = SpriteAnimator.hitBounds[2];
                    clipHeight = SpriteAnimator.hitBounds[3];
                }
            }
        }
        // -1 means no directional sequence has been recorded yet. The first attack or walk
        // sequence is stored later and then used to choose idle 0 or idle 1 when the unit has
        // nothing to do.
        firstSequence = -1;
        firstTransform = -1;
    }

    /**
     * Per-frame targeting and, for types 5 and 9, attack control. Those two types fire from where
     * they stand and measure range from their current position. Types 6, 7 and 8 only get
     * targetEnemy updated here and measure range from the home tile. Any other type only has
     * pendingOrders cleared at the end.
     */
    final void updateCombat() {
        if (unitType == 5) {
            // Republished on every call so that a level change reaches the bolt and meteor code
            // without further steps.
            GameWorld.boltDamage = damages[level];
            GameWorld.meteorDamage = skillPowers[level];
            GameWorld.meteorCount = skillParams[level];
            // The skill starts only when the pool is not finished, the cooldown has fully charged,
            // this unit's trigger flag is set and the unit is idle (sequence 0 or 1).
            // skillTriggered is indexed by unitType - 5, so types 5 to 9 use entries 0 to 4.
            if (!UnitPool.getInstance().finished && actionTimer >= cooldowns[level]
                    && BattleUnits.skillTriggered[unitType - 5] && (animator.sequence == 0 || animator.sequence == 1)) {
                animator.playSequence(7, false);
                GameWorld.meteorActive = true;
                GameWorld.meteorsDropped = 0;
                GameWorld.meteorColumn = -1;
                GameWorld.meteorRow = -1;
                // Meteor state is reset before the five dropMeteor calls so that each new cast
                // starts from zero dropped and no chosen cell.
                for (int i = 0; i < 5; i++) {
                    GameWorld.dropMeteor(i);
                }
                BattleUnits.skillTriggered[unitType - 5] = false;
                actionTimer = 0;
            } else if (moveStep > attackIntervals[level]
                    && (animator.sequence == 0 || animator.sequence == 1)) {
                // A normal attack starts once moveStep has passed the attack interval for the
                // current level, and only from idle, so an attack or skill that is already playing
                // is never cut short.
                UnitPool pool = UnitPool.getInstance();
                // The current target is kept if it is still active, lies within range of the
                // unit's position, and has a clear line to the home tile's pixel position.
                // Otherwise a full rescan follows.
                if (targetEnemy >= 0 && pool.isActive(targetEnemy)
                        && GridMap.isInsideCircle(pool.getX(targetEnemy) >> 10, pool.getY(targetEnemy) >> 10,
                                posX >> 10, posY >> 10, ranges[level])
                        && GridMap.hasClearLine(pool.getX(targetEnemy) >> 10, pool.getY(targetEnemy) >> 10,
                                BattleUnits.toPixelX(tileIndex), BattleUnits.toPixelY(tileIndex),
                                false)) {
                    // The facing follows the target's side. Targets level with or below the unit
                    // use sequence 5, flagged 2 when to the right. Targets above use sequence 4,
                    // flagged 2 when to the left, so the mirror flag means opposite sides for the
                    // two sequences.
                    if (pool.getY(targetEnemy) >= posY) {
                        if (pool.getX(targetEnemy) >= posX) {
                            animator.restartSequence(5, false, 2);
                        } else {
                            animator.restartSequence(5, false, 0);
                        }
                    } else if (pool.getX(targetEnemy) >= posX) {
                        animator.restartSequence(4, false, 0);
                    } else {
                        animator.restartSequence(4, false, 2);
                    }
                    // The target goes into the current bolt slot now. The shot launched later at
                    // the hit frame uses the same boltSlot before advancing it, so the target and
                    // the launch end up in the same slot.
                    GameWorld.boltTargets[GameWorld.boltSlot] = targetEnemy;
                    // Only the first attack is recorded. Its sequence (4 or 5) and flag decide
                    // which idle pose is restored when targets run out.
                    if (firstSequence < 0) {
                        firstSequence = animator.sequence;
                        firstTransform = animator.transformFlags;
                    }
                } else {
                    // The rescan walks GameWorld.sortKeys in order and stops at the first enemy
                    // that qualifies, so the order of sortKeys sets the priority. The facing and
                    // slot logic is the same as for a kept target.
                    targetEnemy = -1;
                    for (int i = 0; i < GameWorld.enemyCount; i++) {
                        int slot = GameWorld.sortKeys[i];
                        // Entries of sortKeys at or above enemyCount are skipped, so only indices
                        // below the live enemy count reach the pool.
                        if (slot < GameWorld.enemyCount && pool.isActive(slot)
                                && GridMap.isInsideCircle(pool.getX(slot) >> 10, pool.getY(slot) >> 10,
                                        posX >> 10, posY >> 10, ranges[level])
                                && GridMap.hasClearLine(pool.getX(slot) >> 10, pool.getY(slot) >> 10,
                                        BattleUnits.toPixelX(tileIndex), BattleUnits.toPixelY(tileIndex),
                                        false)) {
                            if (pool.getY(slot) >= posY) {
                                if (pool.getX(slot) >= posX) {
                                    animator.restartSequence(5, false, 2);
                                } else {
                                    animator.restartSequence(5, false, 0);
                                }
                            } else if (pool.getX(slot) >= posX) {
                                animator.restartSequence(4, false, 0);
                            } else {
                                animator.restartSequence(4, false, 2);
                            }
                            GameWorld.boltTargets[GameWorld.boltSlot] = slot;
                            targetEnemy = slot;
                            break;
                        }
                    }
                    // With nothing in reach, the unit returns to the idle pose that matches its
                    // first attack: 4 gives idle 0 and 5 gives idle 1, keeping the recorded mirror
                    // flag.
                    if (targetEnemy < 0) {
                        if (firstSequence == 4) {
                            animator.restartSequence(0, true, firstTransform);
                        } else if (firstSequence == 5) {
                            animator.restartSequence(1, true, firstTransform);
                        }
                    }
                }
            }
            // When a non-skill animation ends, attack sequences drop back to their idle (4 to 0, 5
            // to 1) with the same flag. moveStep restarts from zero, so the next attack interval
            // counts from the end of the swing, not from its start.
            if (animator.sequence != 7 && animator.isFinished()) {
                if (animator.sequence == 4) {
                    if (animator.transformFlags == 0) {
                        animator.restartSequence(0, true, 0);
                    } else if (animator.transformFlags == 2) {
                        animator.restartSequence(0, true, 2);
                    }
                } else if (animator.sequence == 5) {
                    if (animator.transformFlags == 0) {
                        animator.restartSequence(1, true, 0);
                    } else if (animator.transformFlags == 2) {
                        animator.restartSequence(1, true, 2);
                    }
                }
                moveStep = 0;
                attackOrdered = false;
            } else if (!GameWorld.meteorActive && animator.sequence == 7) {
                animator.playSequence(1, true);
            } else if (animator.sequence == 4 || animator.sequence == 5) {
                // Box 2 marks the launch frame. The code treats Integer.MAX_VALUE in hitBounds[0]
                // as "no box on this frame", and attackOrdered keeps later frames of the same
                // swing from launching again.
                animator.collectHitBounds(2);
                if (SpriteAnimator.hitBounds[0] != Integer.MAX_VALUE && !attackOrdered) {
                    attackOrdered = true;
                    GameWorld.boltStates[GameWorld.boltSlot] = 1;
                    for (int i = 0; i < 7; i++) {
                        // All 7 trail points start at the launch point in fixed point, so the
                        // trail begins collapsed at the hand.
                        GameWorld.boltTrailX[GameWorld.boltSlot][i] = SpriteAnimator.hitBounds[0] << 10;
                    }
                    // When mirrored, every trail point moves right by one seventh of the bolt
                    // sprite's width. For a width of 70 that is 10 pixels, or 10240 in fixed
                    // point.
                    if (animator.transformFlags == 2) {
                        for (int i = 0; i < 7; i++) {
                            GameWorld.boltTrailX[GameWorld.boltSlot][i] += (GameWorld.boltSprite.getWidth() / 7) << 10;
                        }
                    }
                    for (int i = 0; i < 7; i++) {
                        GameWorld.boltTrailY[GameWorld.boltSlot][i] = SpriteAnimator.hitBounds[1] << 10;
                    }
                    GameWorld.boltTimers[GameWorld.boltSlot] = 0;
                    // The slots form a ring of three (0, 1, 2, 0), so a fourth shot reuses the
                    // oldest slot.
                    GameWorld.boltSlot++;
                    if (GameWorld.boltSlot >= 3) {
                        GameWorld.boltSlot = 0;
                    }
                }
            }
        } else if (unitType == 9) {
            // Same flow as type 5, but these values feed the missile and the freeze skill. The
            // slow percent and slow time come from the skill power and skill parameter for the
            // current level.
            GameWorld.missileDamage = damages[level];
            GameWorld.freezeDamage = (damages[level] * 85) / 100;
            GameWorld.slowPercent = skillPowers[level];
            GameWorld.slowTime = skillParams[level];
            // The skill gate matches type 5. Here the cast plays sequence 6 and starts
            // freezeSprite, and freezeCasting holds the unit in sequence 6 until GameWorld clears
            // it.
            if (!UnitPool.getInstance().finished && actionTimer >= cooldowns[level]
                    && BattleUnits.skillTriggered[unitType - 5] && (animator.sequence == 0 || animator.sequence == 1)) {
                animator.playSequence(6, false);
                GameWorld.freezeCasting = true;
                GameWorld.freezeSprite.playSequence(0, false);
                BattleUnits.skillTriggered[unitType - 5] = false;
                actionTimer = 0;
            } else if (moveStep > attackIntervals[level]
                    && (animator.sequence == 0 || animator.sequence == 1)) {
                // Target keeping, rescan and facing follow the type 5 rules exactly; only the slot
                // arrays differ.
                UnitPool pool = UnitPool.getInstance();
                if (targetEnemy >= 0 && pool.isActive(targetEnemy)
                        && GridMap.isInsideCircle(pool.getX(targetEnemy) >> 10, pool.getY(targetEnemy) >> 10,
                                posX >> 10, posY >> 10, ranges[level])
                        && GridMap.hasClearLine(pool.getX(targetEnemy) >> 10, pool.getY(targetEnemy) >> 10,
                                BattleUnits.toPixelX(tileIndex), BattleUnits.toPixelY(tileIndex),
                                false)) {
                    if (pool.getY(targetEnemy) >= posY) {
                        if (pool.getX(targetEnemy) >= posX) {
                            animator.restartSequence(5, false, 2);
                        } else {
                            animator.restartSequence(5, false, 0);
                        }
                    } else if (pool.getX(targetEnemy) >= posX) {
                        animator.restartSequence(4, false, 0);
                    } else {
                        animator.restartSequence(4, false, 2);
                    }
                    // The missile target is stored in the current missile slot, which the launch
                    // at the hit frame also uses before advancing.
                    GameWorld.missileTargets[GameWorld.missileSlot] = targetEnemy;
                    if (firstSequence < 0) {
                        firstSequence = animator.sequence;
                        firstTransform = animator.transformFlags;
                    }
                } else {
                    targetEnemy = -1;
                    for (int i = 0; i < GameWorld.enemyCount; i++) {
                        int slot = GameWorld.sortKeys[i];
                        if (slot < GameWorld.enemyCount && pool.isActive(slot)
                                && GridMap.isInsideCircle(pool.getX(slot) >> 10, pool.getY(slot) >> 10,
                                        posX >> 10, posY >> 10, ranges[level])
                                && GridMap.hasClearLine(pool.getX(slot) >> 10, pool.getY(slot) >> 10,
                                        BattleUnits.toPixelX(tileIndex), BattleUnits.toPixelY(tileIndex),
                                        false)) {
                            if (pool.getY(slot) >= posY) {
                                if (pool.getX(slot) >= posX) {
                                    animator.restartSequence(5, false, 2);
                                } else {
                                    animator.restartSequence(5, false, 0);
                                }
                            } else if (pool.getX(slot) >= posX) {
                                animator.restartSequence(4, false, 0);
                            } else {
                                animator.restartSequence(4, false, 2);
                            }
                            GameWorld.missileTargets[GameWorld.missileSlot] = slot;
                            targetEnemy = slot;
                            break;
                        }
                    }
                    if (targetEnemy < 0) {
                        if (firstSequence == 4) {
                            animator.restartSequence(0, true, firstTransform);
                        } else if (firstSequence == 5) {
                            animator.restartSequence(1, true, firstTransform);
                        }
                    }
                }
            }
            // Any finished sequence other than the skill's 6 returns attack poses to idle and
            // restarts the attack interval, as for type 5.
            if (animator.sequence != 6 && animator.isFinished()) {
                if (animator.sequence == 4) {
                    if (animator.transformFlags == 0) {
                        animator.restartSequence(0, true, 0);
                    } else if (animator.transformFlags == 2) {
                        animator.restartSequence(0, true, 2);
                    }
                } else if (animator.sequence == 5) {
                    if (animator.transformFlags == 0) {
                        animator.restartSequence(1, true, 0);
                    } else if (animator.transformFlags == 2) {
                        animator.restartSequence(1, true, 2);
                    }
                }
                moveStep = 0;
                attackOrdered = false;
            } else if (!GameWorld.freezeCasting && animator.sequence == 6) {
                animator.playSequence(1, true);
            } else if (animator.sequence == 4 || animator.sequence == 5) {
                animator.collectHitBounds(2);
                // One missile per swing: the launch point is taken from box 2 on its first visible
                // frame.
                if (SpriteAnimator.hitBounds[0] != Integer.MAX_VALUE && !attackOrdered) {
                    attackOrdered = true;
                    GameWorld.missileStates[GameWorld.missileSlot] = 1;
                    GameWorld.missileX[GameWorld.missileSlot] = SpriteAnimator.hitBounds[0] << 10;
                    if (animator.transformFlags == 2) {
                        // The mirrored launch point moves right by a seventh of the missile
                        // sprite's width, converted to fixed point.
                        GameWorld.missileX[GameWorld.missileSlot] += (GameWorld.missileSprite.getWidth() / 7) << 10;
                    }
                    GameWorld.missileY[GameWorld.missileSlot] = SpriteAnimator.hitBounds[1] << 10;
                    GameWorld.missileTimers[GameWorld.missileSlot] = 0;
                    // The same three-slot ring as the bolts.
                    GameWorld.missileSlot++;
                    if (GameWorld.missileSlot >= 3) {
                        GameWorld.missileSlot = 0;
                    }
                }
            }
        } else if (unitType != 6 && unitType != 7) {
            // Type 8 gets only target selection here; its attacks are run in moveAndAttack. Range
            // is measured from the home tile's pixel position rather than from posX and posY.
            if (unitType == 8) {
                UnitPool pool = UnitPool.getInstance();
                // The current target is kept while it is active, within range of the home tile,
                // and has a clear line to that tile. The empty branch exists only to skip the
                // rescan.
                if (targetEnemy >= 0 && pool.isActive(targetEnemy)
                        && GridMap.isInsideCircle(pool.getX(targetEnemy) >> 10, pool.getY(targetEnemy) >> 10,
                                BattleUnits.toPixelX(tileIndex), BattleUnits.toPixelY(tileIndex),
                                ranges[level])
                        && GridMap.hasClearLine(pool.getX(targetEnemy) >> 10, pool.getY(targetEnemy) >> 10,
                                BattleUnits.toPixelX(tileIndex), BattleUnits.toPixelY(tileIndex),
                                false)) {
                    // have target
                } else {
                    // The rescan takes the first active enemy in sortKeys order that passes the
                    // same range and line tests. Flying enemies are not excluded for this type.
                    targetEnemy = -1;
                    for (int i = 0; i < GameWorld.enemyCount; i++) {
                        int slot = GameWorld.sortKeys[i];
                        if (slot < GameWorld.enemyCount && pool.isActive(slot)
                                && GridMap.isInsideCircle(pool.getX(slot) >> 10, pool.getY(slot) >> 10,
                                        BattleUnits.toPixelX(tileIndex), BattleUnits.toPixelY(tileIndex),
                                        ranges[level])
                                && GridMap.hasClearLine(pool.getX(slot) >> 10, pool.getY(slot) >> 10,
                                        BattleUnits.toPixelX(tileIndex), BattleUnits.toPixelY(tileIndex),
                                        false)) {
                            targetEnemy = slot;
                            break;
                        }
                    }
                }
            }
        } else {
            // Types 6 and 7 are melee units that leave their post. A target is kept as long as it
            // is active and within range of the home tile, with no line test, so chasing around
            // obstacles does not drop it.
            UnitPool pool = UnitPool.getInstance();
            if (targetEnemy >= 0 && pool.isActive(targetEnemy)
                    && GridMap.isInsideCircle(pool.getX(targetEnemy) >> 10, pool.getY(targetEnemy) >> 10,
                            BattleUnits.toPixelX(tileIndex), BattleUnits.toPixelY(tileIndex),
                            ranges[level])) {
                // existing target still valid
            } else {
                targetEnemy = -1;
                for (int i = 0; i < GameWorld.enemyCount; i++) {
                    int slot = GameWorld.sortKeys[i];
                    // New targets must be on the ground and within range of the home tile. The
                    // clear-line test, run with the true flag, goes from the enemy to the unit's
                    // current position, not to the home tile.
                    if (slot < GameWorld.enemyCount && !pool.isFlying(slot) && pool.isActive(slot)
                            && GridMap.isInsideCircle(pool.getX(slot) >> 10, pool.getY(slot) >> 10,
                                    BattleUnits.toPixelX(tileIndex), BattleUnits.toPixelY(tileIndex),
                                    ranges[level])
                            && GridMap.hasClearLine(pool.getX(slot) >> 10, pool.getY(slot) >> 10,
                                    posX >> 10, posY >> 10, true)) {
                        targetEnemy = slot;
                        // A fresh target clears blocked, so the chase starts by heading for the
                        // near edge of the target's box rather than straight at its centre.
                        blocked = false;
                        break;
                    }
                }
                // findNextTile is called whenever the scan finds no enemy, before moveAndAttack's
                // walk home reads nextTile and tileDistance.
                if (targetEnemy == -1) {
                    findNextTile();
                }
            }
        }
        // Queued orders are dropped whenever the unit ends the call without a target, so they
        // cannot fire on a later target.
        if (targetEnemy < 0) {
            pendingOrders = 0;
        }
    }

    // positions are fixed-point values with 10 fractional bits
    final void moveAndAttack(int deltaTime) {
        // The cooldown charges in proportion to elapsed time, scaled by 100 / supplyLevel. With
        // deltaTime 40 and supplyLevel 80 it gains 50 per call; with supplyLevel 200 it gains 20.
        actionTimer += (deltaTime * 100) / GameController.supplyLevel;
        // The clamp keeps actionTimer at most the cooldown, so "ready" is the test actionTimer >=
        // cooldown and a long pause does not build up extra charge.
        if (actionTimer > cooldowns[level]) {
            actionTimer = cooldowns[level];
        }
        UnitPool pool = UnitPool.getInstance();
        int tw;
        // Type 6 is a melee unit. Sequences 2 and 3 are walking, 4 and 5 skill strikes, 6 and 7
        // normal strikes, and 0 and 1 idle, each mirrored by flag 0 or 2.
        if (unitType == 6) {
            int goalX;
            int goalY;
            int len;
            // A finished non-looping strike returns to idle: sequences 6 and 4 go to idle 0, and
            // anything else goes to idle 1.
            if (animator.isFinished()) {
                if (animator.sequence == 6 || animator.sequence == 4) {
                    animator.playSequence(0, true);
                } else {
                    animator.playSequence(1, true);
                }
            }
            // Damage is dealt at the strike's hit frame, which is the first frame whose box 2 has
            // a width below Integer.MAX_VALUE. Clearing hitTarget afterwards makes each swing hit
            // once. The amount is passed negated.
            if (animator.sequence == 6 || animator.sequence == 7) {
                if (hitTarget >= 0) {
                    animator.collectHitBounds(2);
                    if (SpriteAnimator.hitBounds[2] < Integer.MAX_VALUE) {
                        pool.damage(hitTarget, -damages[level], damageType);
                        pool.markHit(hitTarget);
                        hitTarget = -1;
                    }
                }
            }
            // A skill strike deals skillPowers once, then adds a damage-over-time effect of the
            // same negated power, with skillParams as its extra argument.
            if (animator.sequence == 4 || animator.sequence == 5) {
                if (hitTarget >= 0) {
                    animator.collectHitBounds(2);
                    if (SpriteAnimator.hitBounds[2] < Integer.MAX_VALUE) {
                        pool.damage(hitTarget, -skillPowers[level], damageType);
                        pool.markHit(hitTarget);
                        pool.applyDamageOverTime(hitTarget, -skillPowers[level], damageType, skillParams[level]);
                        hitTarget = -1;
                    }
                } else {
                    animator.collectHitBounds(2);
                }
            }
            // Chasing a target: the goal starts at the corner of the target's box at (tx, ty).
            if (targetEnemy >= 0) {
                int tx = pool.getBoxX(targetEnemy);
                int ty = pool.getBoxY(targetEnemy);
                tw = pool.getWidthPx(targetEnemy);
                int th = pool.getHeightPx(targetEnemy);
                goalX = tx;
                goalY = ty;
                // The goal moves to the far x edge when the target lies to the left of the unit,
                // and to the far y edge when the target lies above. The unit therefore heads for
                // the nearer side of the box instead of its centre.
                if (pool.getX(targetEnemy) < posX) {
                    goalX += tw;
                }
                if (pool.getY(targetEnemy) < posY) {
                    goalY += th;
                }
                // Once blocked is set by the tile check below, the unit aims straight at the
                // target's position instead of at a box edge.
                if (blocked) {
                    goalX = pool.getX(targetEnemy);
                    goalY = pool.getY(targetEnemy);
                }
                // Being anywhere inside the target's box counts as arrival even before the exact
                // goal is reached.
                boolean inside = false;
                if (posX >= tx && posX <= tx + tw && posY >= ty && posY <= ty + th) {
                    inside = true;
                }
                // Subtraction binds tighter than >>, so this is (goalX - posX) >> 10: the whole
                // difference is converted to pixels.
                int dx = goalX - posX >> 10;
                int dy = goalY - posY >> 10;
                len = IntSqrt.sqrt((dx * dx) + (dy * dy));
                // The unit does not walk while it is inside the box, when the distance is zero
                // (which also avoids dividing by len), or while any strike sequence from 4 to 7
                // plays.
                if (!(inside || len <= 0 || animator.sequence == 6
                        || animator.sequence == 7 || animator.sequence == 4 || animator.sequence == 5)) {
                    // Each axis moves by its share of the direction at 110592/1000, about 110.6
                    // fixed-point units, roughly 0.108 pixels, per unit of deltaTime. For dx 30,
                    // dy 40 (len 50) and deltaTime 50 the steps are 3317 and 4423, about 3.2 and
                    // 4.3 pixels.
                    int moveStepX = ((dx * 110592) / 1000) * deltaTime / len;
                    int moveStepY = ((dy * 110592) / 1000) * deltaTime / len;
                    // If a step would pass the goal on either axis, the unit is placed exactly on
                    // the goal. The later exact-equality arrival test then succeeds.
                    if ((posX > goalX && posX + moveStepX < goalX)
                            || (posX < goalX && posX + moveStepX > goalX)
                            || (posY > goalY && posY + moveStepY < goalY)
                            || (posY < goalY && posY + moveStepY > goalY)) {
                        posX = goalX;
                        posY = goalY;
                    } else {
                        posX += moveStepX;
                        posY += moveStepY;
                    }
                    // Cells are 27 pixels square, so pixel 100 is in cell 3. Leaving the map or
                    // entering a cell with tile flag 3 or 4 teleports the unit onto the target and
                    // sets blocked.
                    int gx = (posX >> 10) / 27;
                    int gy = (posY >> 10) / 27;
                    if (gx >= GameWorld.mapWidth || gy >= GameWorld.mapHeight || gx < 0 || gy < 0) {
                        posX = pool.getX(targetEnemy);
                        posY = pool.getY(targetEnemy);
                        blocked = true;
                    } else {
                        int idx = gy * GameWorld.mapWidth + gx;
                        if (GameWorld.tileFlags[idx] == 3 || GameWorld.tileFlags[idx] == 4) {
                            posX = pool.getX(targetEnemy);
                            posY = pool.getY(targetEnemy);
                            blocked = true;
                        }
                    }
                    animator.setOffset(posX >> 10, posY >> 10);
                    // The walk sequence depends on the sign of the step: sequence 3 when moving
                    // down (including horizontal moves), sequence 2 when moving up, each mirrored
                    // by direction. It is restarted only when the sequence or flag changes, so the
                    // walk loop is not reset on every frame.
                    if (moveStepY >= 0) {
                        if (moveStepX >= 0) {
                            if (animator.sequence != 3 || animator.transformFlags != 2) {
                                animator.restartSequence(3, true, 2);
                            }
                        } else if (animator.sequence != 3 || animator.transformFlags != 0) {
                            animator.restartSequence(3, true, 0);
                        }
                    } else if (moveStepX >= 0) {
                        if (animator.sequence != 2 || animator.transformFlags != 0) {
                            animator.restartSequence(2, true, 0);
                        }
                    } else if (animator.sequence != 2 || animator.transformFlags != 2) {
                        animator.restartSequence(2, true, 2);
                    }
                    // For this type the recorded sequence is a walk sequence (2 or 3), which the
                    // walk home later maps to idle 0 or 1.
                    if (firstSequence < 0) {
                        firstSequence = animator.sequence;
                        firstTransform = animator.transformFlags;
                    }
                }
                // At the goal, a ready and triggered skill or a pending order starts a skill
                // strike.
                if ((posX == goalX && posY == goalY || inside)
                        && ((actionTimer >= cooldowns[level] && BattleUnits.skillTriggered[unitType - 5])
                                || pendingOrders > 0)) {
                    // len is reused to hold the sequence number.
                    len = animator.sequence;
                    if (len != 4 && len != 5 && len != 6 && len != 7) {
                        dx = pool.getX(targetEnemy) - posX >> 10;
                        dy = pool.getY(targetEnemy) - posY >> 10;
                        if (dy >= 0) {
                            if (dx >= 0) {
                                animator.restartSequence(5, false, 2);
                            } else {
                                animator.restartSequence(5, false, 0);
                            }
                        } else if (dx >= 0) {
                            animator.restartSequence(4, false, 0);
                        } else {
                            animator.restartSequence(4, false, 2);
                        }
                        hitTarget = targetEnemy;
                        actionTimer = 0;
                        BattleUnits.skillTriggered[unitType - 5] = false;
                        // A skill strike records hitTarget for the hit frame, empties the
                        // cooldown, clears the trigger and uses up one pending order.
                        pendingOrders--;
                    } else if (moveStep > attackIntervals[level]) {
                        len = animator.sequence;
                        if (len != 6 && len != 7 && len != 4 && len != 5) {
                            dx = pool.getX(targetEnemy) - posX >> 10;
                            dy = pool.getY(targetEnemy) - posY >> 10;
                            if (dy >= 0) {
                                if (dx >= 0) {
                                    animator.restartSequence(7, false, 2);
                                } else {
                                    animator.restartSequence(7, false, 0);
                                }
                            } else if (dx >= 0) {
                                animator.restartSequence(6, false, 0);
                            } else {
                                animator.restartSequence(6, false, 2);
                            }
                            hitTarget = targetEnemy;
                            moveStep = 0;
                        }
                    }
                }
                // The normal strike is checked after the skill block. A skill started in this same
                // call has already set sequence 4 or 5, so the normal strike cannot replace it.
                if (posX == goalX && posY == goalY || inside) {
                    if (moveStep > attackIntervals[level] && (len = animator.sequence) != 6
                            && len != 7 && len != 4 && len != 5) {
                        // Facing for normal strikes: sequence 7 when the target is level or below,
                        // sequence 6 when above, with the mirror flags chosen as for the skill.
                        dx = pool.getX(targetEnemy) - posX >> 10;
                        dy = pool.getY(targetEnemy) - posY >> 10;
                        if (dy >= 0) {
                            if (dx >= 0) {
                                animator.restartSequence(7, false, 2);
                            } else {
                                animator.restartSequence(7, false, 0);
                            }
                        } else if (dx >= 0) {
                            animator.restartSequence(6, false, 0);
                        } else {
                            animator.restartSequence(6, false, 2);
                        }
                        hitTarget = targetEnemy;
                        moveStep = 0;
                    }
                }
            } else {
                // With no target, a ready skill still plays sequence 5. hitTarget is -1, so the
                // animation plays without dealing damage.
                if (actionTimer >= cooldowns[level] && BattleUnits.skillTriggered[unitType - 5]) {
                    animator.playSequence(5, false);
                    hitTarget = -1;
                    actionTimer = 0;
                    BattleUnits.skillTriggered[unitType - 5] = false;
                } else {
                    // With no target and no strike playing, the unit walks back to its home tile.
                    len = animator.sequence;
                    if (len != 6 && len != 7 && len != 4 && len != 5) {
                        int dx;
                        int dy;
                        // If the line from the unit to the home tile is clear, it walks straight
                        // there at the same speed as the chase.
                        if (GridMap.hasClearLine(posX >> 10, posY >> 10,
                                BattleUnits.toPixelX(tileIndex), BattleUnits.toPixelY(tileIndex), true)) {
                            dx = BattleUnits.toPixelX(tileIndex) - (posX >> 10);
                            dy = BattleUnits.toPixelY(tileIndex) - (posY >> 10);
                            len = IntSqrt.sqrt((dx * dx) + (dy * dy));
                            if (len > 0) {
                                int moveStepX = ((dx * 110592) / 1000) * deltaTime / len;
                                int moveStepY = ((dy * 110592) / 1000) * deltaTime / len;
                                posX += moveStepX;
                                posY += moveStepY;
                                animator.setOffset(posX >> 10, posY >> 10);
                                dx = BattleUnits.toPixelX(tileIndex) - (posX >> 10);
                                dy = BattleUnits.toPixelY(tileIndex) - (posY >> 10);
                                // Within 6 pixels of home it snaps onto the tile's exact pixel
                                // position and takes the idle matching its first walk: 2 gives
                                // idle 0 and 3 gives idle 1.
                                if (IntSqrt.sqrt((dx * dx) + (dy * dy)) <= 6) {
                                    posX = BattleUnits.toPixelX(tileIndex) << 10;
                                    posY = BattleUnits.toPixelY(tileIndex) << 10;
                                    animator.setOffset(posX >> 10, posY >> 10);
                                    if (firstSequence == 2) {
                                        animator.restartSequence(0, true, firstTransform);
                                    } else if (firstSequence == 3) {
                                        animator.restartSequence(1, true, firstTransform);
                                    }
                                } else if (moveStepY > 0) {
                                    // Here only moveStepY > 0 chooses the downward walk, so a
                                    // purely horizontal move uses sequence 2. While chasing, >= 0
                                    // is used instead.
                                    if (moveStepX >= 0) {
                                        if (animator.sequence != 3 || animator.transformFlags != 2) {
                                            animator.restartSequence(3, true, 2);
                                        }
                                    } else if (animator.sequence != 3 || animator.transformFlags != 0) {
                                        animator.restartSequence(3, true, 0);
                                    }
                                } else if (moveStepX >= 0) {
                                    if (animator.sequence != 2 || animator.transformFlags != 0) {
                                        animator.restartSequence(2, true, 0);
                                    }
                                } else if (animator.sequence != 2 || animator.transformFlags != 2) {
                                    animator.restartSequence(2, true, 2);
                                }
                            } else if (posX != BattleUnits.toPixelX(tileIndex) << 10
                                    && posY != BattleUnits.toPixelY(tileIndex) << 10) {
                                // A zero distance in pixels can still leave a sub-pixel offset, so
                                // when both coordinates differ from the home tile the unit is
                                // snapped onto it.
                                posX = BattleUnits.toPixelX(tileIndex) << 10;
                                posY = BattleUnits.toPixelY(tileIndex) << 10;
                                animator.setOffset(posX >> 10, posY >> 10);
                                if (firstSequence == 2) {
                                    animator.restartSequence(0, true, firstTransform);
                                } else if (firstSequence == 3) {
                                    animator.restartSequence(1, true, firstTransform);
                                }
                            }
                        } else {
                            // Without a clear line, the unit heads for the pathing tile nextTile,
                            // which is split into column and row by the width of distanceGrid.
                            // With nextTile 23 and width 10 (column 3, row 2) the goal is pixel
                            // (68, 41).
                            goalX = (nextTile % GridMap.distanceGrid[0].length * 27 - 13) << 10;
                            goalY = (nextTile / GridMap.distanceGrid[0].length * 27 - 13) << 10;
                            dx = goalX - posX >> 10;
                            dy = goalY - posY >> 10;
                            len = IntSqrt.sqrt((dx * dx) + (dy * dy));
                            int moveStepX = ((dx * 110592) / 1000) * deltaTime / len;
                            int moveStepY = ((dy * 110592) / 1000) * deltaTime / len;
                            posX += moveStepX;
                            posY += moveStepY;
                            animator.setOffset(posX >> 10, posY >> 10);
                            dx = goalX - posX >> 10;
                            dy = goalY - posY >> 10;
                            if (IntSqrt.sqrt((dx * dx) + (dy * dy)) <= 6) {
                                // Within 6 pixels of the step, the next path tile is taken while
                                // tileDistance is non-zero. At distance zero the unit snaps home
                                // and goes idle.
                                if (tileDistance != 0) {
                                    findNextTile();
                                } else {
                                    posX = BattleUnits.toPixelX(tileIndex) << 10;
                                    posY = BattleUnits.toPixelY(tileIndex) << 10;
                                    animator.setOffset(posX >> 10, posY >> 10);
                                    if (firstSequence == 2) {
                                        animator.restartSequence(0, true, firstTransform);
                                    } else if (firstSequence == 3) {
                                        animator.restartSequence(1, true, firstTransform);
                                    }
                                }
                            } else if (moveStepY > 0) {
                                if (moveStepX >= 0) {
                                    if (animator.sequence != 3 || animator.transformFlags != 2) {
                                        animator.restartSequence(3, true, 2);
                                    }
                                } else if (animator.sequence != 3 || animator.transformFlags != 0) {
                                    animator.restartSequence(3, true, 0);
                                }
                            } else if (moveStepX >= 0) {
                                if (animator.sequence != 2 || animator.transformFlags != 0) {
                                    animator.restartSequence(2, true, 0);
                                }
                            } else if (animator.sequence != 2 || animator.transformFlags != 2) {
                                animator.restartSequence(2, true, 2);
                            }
                        }
                    }
                }
            }
        } else if (unitType == 7) {
            // Type 7 keeps a skill timer that counts down by elapsed time. Its skill is a looping
            // sequence 7 that lasts until the timer runs out.
            if (skillTimer > 0) {
                skillTimer -= deltaTime;
            }
            // The expiry check comes before the area damage below, so the frame on which the timer
            // reaches zero deals no area damage.
            if (animator.sequence == 7) {
                if (skillTimer <= 0) {
                    animator.playSequence(1, true);
                    skillTimer = 0;
                }
                // Without a target, the remaining skill time is capped at the level-0 skill
                // parameter.
                if (targetEnemy < 0 && skillTimer > skillParams[0]) {
                    skillTimer = skillParams[0];
                }
                // actionTimer is zeroed on every skill frame, so the cooldown begins charging only
                // once the skill has ended.
                actionTimer = 0;
            }
            // During the skill, the area is the constructor's clip rectangle moved to the current
            // pixel position. With pixel x 200, clipX -20 and clipWidth 40 it spans x from 180 to
            // 220, both ends excluded.
            if (skillTimer > 0) {
                int hx1 = (posX >> 10) + clipX;
                int hy1 = (posY >> 10) + clipY;
                int hx2 = hx1 + clipWidth;
                int hy2 = hy1 + clipHeight;
                for (int i = 0; i < GameWorld.enemyCount; i++) {
                    int idx = GameWorld.sortKeys[i];
                    if (idx < GameWorld.enemyCount) {
                        int ex = pool.getX(idx) >> 10;
                        int ey = pool.getY(idx) >> 10;
                        if (!pool.isFlying(idx) && pool.isActive(idx)
                                && ex > hx1 && ex < hx2 && ey > hy1 && ey < hy2) {
                            // Every active ground enemy whose position lies strictly inside the
                            // area takes negated skill power, with 300 as the extra argument. This
                            // repeats on every call while the timer runs.
                            pool.areaDamage(idx, -skillPowers[level], 300);
                        }
                    }
                }
            } else {
                // Outside the skill, finished strikes return to idle: sequence 4 goes to idle 0,
                // and anything else goes to idle 1.
                if (animator.isFinished()) {
                    if (animator.sequence == 4) {
                        animator.playSequence(0, true);
                    } else {
                        animator.playSequence(1, true);
                    }
                }
                // Normal strikes are sequences 4 and 5 for this type. Damage lands once, at the
                // first frame whose box 2 is present.
                if ((animator.sequence == 4 || animator.sequence == 5) && hitTarget >= 0) {
                    animator.collectHitBounds(2);
                    if (SpriteAnimator.hitBounds[2] < Integer.MAX_VALUE) {
                        pool.damage(hitTarget, -damages[level], damageType);
                        pool.markHit(hitTarget);
                        hitTarget = -1;
                    }
                }
                if (targetEnemy >= 0) {
                    int tx = pool.getBoxX(targetEnemy);
                    int ty = pool.getBoxY(targetEnemy);
                    tw = pool.getWidthPx(targetEnemy);
                    int th = pool.getHeightPx(targetEnemy);
                    int goalX = tx;
                    int goalY = ty;
                    boolean inside = false;
                    // When the skill is ready, the unit aims at the target's position, and arrival
                    // means the middle half of the box. For tw 40 that is from tx + 10 to tx + 30.
                    if (actionTimer >= cooldowns[level] && BattleUnits.skillTriggered[unitType - 5]) {
                        goalX = pool.getX(targetEnemy);
                        goalY = pool.getY(targetEnemy);
                        if (posX >= tx + (tw / 4) && posX <= tx + ((tw * 3) / 4)
                                && posY >= ty + (th / 4) && posY <= ty + ((th * 3) / 4)) {
                            inside = true;
                        }
                    } else {
                        // Otherwise the goal follows the type 6 rule: the near box edge, or the
                        // target's position once blocked. Arrival is anywhere inside the full box.
                        if (blocked) {
                            goalX = pool.getX(targetEnemy);
                            goalY = pool.getY(targetEnemy);
                        } else {
                            if (pool.getX(targetEnemy) < posX) {
                                goalX += tw;
                            }
                            if (pool.getY(targetEnemy) < posY) {
                                goalY += th;
                            }
                        }
                        if (posX >= tx && posX <= tx + tw && posY >= ty && posY <= ty + th) {
                            inside = true;
                        }
                    }
                    int dx = goalX - posX >> 10;
                    int dy = goalY - posY >> 10;
                    int len = IntSqrt.sqrt((dx * dx) + (dy * dy));
                    // Movement, clamping, the tile check and the walk facing match type 6. Only
                    // strike sequences 4 and 5 stop the walk here.
                    if (!(inside || len <= 0
                            || animator.sequence == 4 || animator.sequence == 5)) {
                        int stepX = ((dx * 110592) / 1000) * deltaTime / len;
                        int stepY = ((dy * 110592) / 1000) * deltaTime / len;
                        if ((posX > goalX && posX + stepX < goalX)
                                || (posX < goalX && posX + stepX > goalX)
                                || (posY > goalY && posY + stepY < goalY)
                                || (posY < goalY && posY + stepY > goalY)) {
                            posX = goalX;
                            posY = goalY;
                        } else {
                            posX += stepX;
                            posY += stepY;
                        }
                        int gx = (posX >> 10) / 27;
                        int gy = (posY >> 10) / 27;
                        if (gx >= GameWorld.mapWidth || gy >= GameWorld.mapHeight || gx < 0 || gy < 0) {
                            posX = pool.getX(targetEnemy);
                            posY = pool.getY(targetEnemy);
                            blocked = true;
                        } else {
                            int idx = gy * GameWorld.mapWidth + gx;
                            if (GameWorld.tileFlags[idx] == 3 || GameWorld.tileFlags[idx] == 4) {
                                posX = pool.getX(targetEnemy);
                                posY = pool.getY(targetEnemy);
                                blocked = true;
                            }
                        }
                        animator.setOffset(posX >> 10, posY >> 10);
                        if (stepY >= 0) {
                            if (stepX >= 0) {
                                if (animator.sequence != 3 || animator.transformFlags != 2) {
                                    animator.restartSequence(3, true, 2);
                                }
                            } else if (animator.sequence != 3 || animator.transformFlags != 0) {
                                animator.restartSequence(3, true, 0);
                            }
                        } else if (stepX >= 0) {
                            if (animator.sequence != 2 || animator.transformFlags != 0) {
                                animator.restartSequence(2, true, 0);
                            }
                        } else if (animator.sequence != 2 || animator.transformFlags != 2) {
                            animator.restartSequence(2, true, 2);
                        }
                        if (firstSequence < 0) {
                            firstSequence = animator.sequence;
                            firstTransform = animator.transformFlags;
                        }
                    }
                    // Nothing new starts while a strike (4 or 5) or the skill (7) is playing.
                    if ((posX == goalX && posY == goalY || inside)
                            && (animator.sequence != 4 && animator.sequence != 5
                                    && animator.sequence != 7)) {
                        int toTargetX = pool.getX(targetEnemy) - posX >> 10;
                        int toTargetY = pool.getY(targetEnemy) - posY >> 10;
                        // The skill loops sequence 7 with flag 2 for the current level's duration
                        // and resets moveStep, the trigger and the cooldown. The return ends this
                        // call at once.
                        if (actionTimer >= cooldowns[level] && BattleUnits.skillTriggered[unitType - 5]) {
                            animator.restartSequence(7, true, 2);
                            skillTimer = skillParams[level];
                            moveStep = 0;
                            BattleUnits.skillTriggered[unitType - 5] = false;
                            actionTimer = 0;
                            return;
                        } else if (moveStep > attackIntervals[level]) {
                            // A normal strike faces the target: sequence 5 when level or below,
                            // sequence 4 when above, mirrored by side. It records hitTarget for
                            // the hit frame.
                            if (toTargetY >= 0) {
                                if (toTargetX >= 0) {
                                    animator.restartSequence(5, false, 2);
                                } else {
                                    animator.restartSequence(5, false, 0);
                                }
                            } else if (toTargetX >= 0) {
                                animator.restartSequence(4, false, 0);
                            } else {
                                animator.restartSequence(4, false, 2);
                            }
                            hitTarget = targetEnemy;
                            moveStep = 0;
                        }
                    }
                } else {
                    // With no target, a ready skill is still cast on the spot. Here the duration
                    // is the level-0 skill parameter, not the value for the current level.
                    if (actionTimer >= cooldowns[level] && BattleUnits.skillTriggered[unitType - 5]) {
                        animator.playSequence(7, true);
                        hitTarget = -1;
                        actionTimer = 0;
                        BattleUnits.skillTriggered[unitType - 5] = false;
                        skillTimer = skillParams[0];
                        moveStep = 0;
                    } else {
                        // With no target, the walk home follows the type 6 rules, but only strike
                        // sequences 4 and 5 block it.
                        int len = animator.sequence;
                        if (len != 4 && len != 5) {
                            int dx;
                            int dy;
                            if (GridMap.hasClearLine(posX >> 10, posY >> 10,
                                    BattleUnits.toPixelX(tileIndex), BattleUnits.toPixelY(tileIndex), true)) {
                                dx = BattleUnits.toPixelX(tileIndex) - (posX >> 10);
                                dy = BattleUnits.toPixelY(tileIndex) - (posY >> 10);
                                len = IntSqrt.sqrt((dx * dx) + (dy * dy));
                                if (len > 0) {
                                    int moveStepX = ((dx * 110592) / 1000) * deltaTime / len;
                                    int moveStepY = ((dy * 110592) / 1000) * deltaTime / len;
                                    posX += moveStepX;
                                    posY += moveStepY;
                                    animator.setOffset(posX >> 10, posY >> 10);
                                    dx = BattleUnits.toPixelX(tileIndex) - (posX >> 10);
                                    dy = BattleUnits.toPixelY(tileIndex) - (posY >> 10);
                                    if (IntSqrt.sqrt((dx * dx) + (dy * dy)) <= 6) {
                                        posX = BattleUnits.toPixelX(tileIndex) << 10;
                                        posY = BattleUnits.toPixelY(tileIndex) << 10;
                                        animator.setOffset(posX >> 10, posY >> 10);
                                        if (firstSequence == 2) {
                                            animator.restartSequence(0, true, firstTransform);
                                        } else if (firstSequence == 3) {
                                            animator.restartSequence(1, true, firstTransform);
                                        }
                                    } else if (moveStepY > 0) {
                                        if (moveStepX >= 0) {
                                            if (animator.sequence != 3 || animator.transformFlags != 2) {
                                                animator.restartSequence(3, true, 2);
                                            }
                                        } else if (animator.sequence != 3 || animator.transformFlags != 0) {
                                            animator.restartSequence(3, true, 0);
                                        }
                                    } else if (moveStepX >= 0) {
                                        if (animator.sequence != 2 || animator.transformFlags != 0) {
                                            animator.restartSequence(2, true, 0);
                                        }
                                    } else if (animator.sequence != 2 || animator.transformFlags != 2) {
                                        animator.restartSequence(2, true, 2);
                                    }
                                } else if (posX != BattleUnits.toPixelX(tileIndex) << 10
                                        && posY != BattleUnits.toPixelY(tileIndex) << 10) {
                                    posX = BattleUnits.toPixelX(tileIndex) << 10;
                                    posY = BattleUnits.toPixelY(tileIndex) << 10;
                                    animator.setOffset(posX >> 10, posY >> 10);
                                    if (firstSequence == 2) {
                                        animator.restartSequence(0, true, firstTransform);
                                    } else if (firstSequence == 3) {
                                        animator.restartSequence(1, true, firstTransform);
                                    }
                                }
                            } else {
                                // Pathing goal as for type 6: the column and row of nextTile give
                                // a pixel point 27 per cell, less 13.
                                int goalX = (nextTile % GridMap.distanceGrid[0].length * 27 - 13) << 10;
                                int goalY = (nextTile / GridMap.distanceGrid[0].length * 27 - 13) << 10;
                                dx = goalX - posX >> 10;
                                dy = goalY - posY >> 10;
                                len = IntSqrt.sqrt((dx * dx) + (dy * dy));
                                int moveStepX = ((dx * 110592) / 1000) * deltaTime / len;
                                int moveStepY = ((dy * 110592) / 1000) * deltaTime / len;
                                posX += moveStepX;
                                posY += moveStepY;
                                animator.setOffset(posX >> 10, posY >> 10);
                                dx = goalX - posX >> 10;
                                dy = goalY - posY >> 10;
                                if (IntSqrt.sqrt((dx * dx) + (dy * dy)) <= 6) {
                                    if (tileDistance != 0) {
                                        findNextTile();
                                    } else {
                                        posX = BattleUnits.toPixelX(tileIndex) << 10;
                                        posY = BattleUnits.toPixelY(tileIndex) << 10;
                                        animator.setOffset(posX >> 10, posY >> 10);
                                        if (firstSequence == 2) {
                                            animator.restartSequence(0, true, firstTransform);
                                        } else if (firstSequence == 3) {
                                            animator.restartSequence(1, true, firstTransform);
                                        }
                                    }
                                } else if (moveStepY > 0) {
                                    if (moveStepX >= 0) {
                                        if (animator.sequence != 3 || animator.transformFlags != 2) {
                                            animator.restartSequence(3, true, 2);
                                        }
                                    } else if (animator.sequence != 3 || animator.transformFlags != 0) {
                                        animator.restartSequence(3, true, 0);
                                    }
                                } else if (moveStepX >= 0) {
                                    if (animator.sequence != 2 || animator.transformFlags != 0) {
                                        animator.restartSequence(2, true, 0);
                                    }
                                } else if (animator.sequence != 2 || animator.transformFlags != 2) {
                                    animator.restartSequence(2, true, 2);
                                }
                            }
                        }
                    }
                }
            }
        } else if (unitType == 8) {
            // Type 8 does not move. Its damage is applied when an attack animation finishes, not
            // at a hit frame, and a follow-up sequence is chained after it.
            if (animator.isFinished()) {
                if (targetEnemy >= 0
                        && (animator.sequence == 2 || animator.sequence == 3 || animator.sequence == 4
                                || animator.sequence == 5 || animator.sequence == 6 || animator.sequence == 7
                                || animator.sequence == 8 || animator.sequence == 9)) {
                    // Sequences 6 to 9 are skill attacks and deal skillPowers; sequences 2 to 5
                    // deal damages. Either way the amount is negated.
                    if (animator.sequence == 6 || animator.sequence == 7 || animator.sequence == 8
                            || animator.sequence == 9) {
                        pool.damage(targetEnemy, -skillPowers[level], damageType);
                    } else {
                        pool.damage(targetEnemy, -damages[level], damageType);
                    }
                    pool.markHit(targetEnemy);
                    if (animator.sequence == 6 || animator.sequence == 7 || animator.sequence == 8
                            || animator.sequence == 9) {
                        // A skill attack also splashes every other active enemy whose position
                        // lies within 81 pixels of the main target's position.
                        for (int i = 0; i < GameWorld.enemyCount; i++) {
                            int secondary = GameWorld.sortKeys[i];
                            if (targetEnemy == secondary || secondary >= GameWorld.enemyCount || !pool.isActive(secondary)) {
                                continue;
                            }
                            if (GridMap.isInsideCircle(pool.getX(secondary) >> 10, pool.getY(secondary) >> 10,
                                    pool.getX(targetEnemy) >> 10, pool.getY(targetEnemy) >> 10, 81)) {
                                pool.damage(secondary, -skillPowers[level], damageType);
                                pool.markHit(secondary);
                            }
                        }
                        // The cooldown is reset again when the skill lands, so it starts charging
                        // from the impact, not from the cast.
                        actionTimer = 0;
                    }
                }
                // Recovery chain: 2 or 6 goes to 10, 3 or 7 to 11, 4 or 8 to 12, and 5 or 9 to 13.
                // Sequences 10 and 11 then go to idle 0, and 12 and 13 to idle 1.
                if (animator.sequence != 10 && animator.sequence != 11) {
                    if (animator.sequence == 12 || animator.sequence == 13) {
                        animator.playSequence(1, true);
                    } else if (animator.sequence == 2 || animator.sequence == 6) {
                        animator.playSequence(10, false);
                    } else if (animator.sequence == 3 || animator.sequence == 7) {
                        animator.playSequence(11, false);
                    } else if (animator.sequence == 4 || animator.sequence == 8) {
                        animator.playSequence(12, false);
                    } else if (animator.sequence == 5 || animator.sequence == 9) {
                        animator.playSequence(13, false);
                    }
                } else {
                    animator.playSequence(0, true);
                }
            }
            if (targetEnemy >= 0) {
                int dx = ((pool.getX(targetEnemy) - posX) >> 10);
                // Adding 3072 (3 pixels in fixed point) moves the vertical split point. A target 2
                // pixels above gives dy = 1 and counts as below; one 4 pixels above gives dy = -1.
                int dy = ((pool.getY(targetEnemy) - posY + 3072) >> 10);
                // A ready and triggered skill or a pending order starts a skill attack, but only
                // from idle.
                if ((actionTimer >= cooldowns[level] && BattleUnits.skillTriggered[unitType - 5] || pendingOrders > 0)
                        && (animator.sequence == 0 || animator.sequence == 1)) {
                    // Eight facings: the even sequence is used when the horizontal distance is
                    // larger, the odd one when the vertical is, and the flag mirrors left and
                    // right. For dx 10 and dy -4 the skill uses 6 with flag 0; for dx -3 and dy 5
                    // it uses 9 with flag 0.
                    if (dy >= 0) {
                        if (dx >= 0) {
                            if (dx > dy) {
                                animator.restartSequence(8, false, 2);
                            } else {
                                animator.restartSequence(9, false, 2);
                            }
                        } else if (-dx > dy) {
                            animator.restartSequence(8, false, 0);
                        } else {
                            animator.restartSequence(9, false, 0);
                        }
                    } else if (dx >= 0) {
                        if (dx > -dy) {
                            animator.restartSequence(6, false, 0);
                        } else {
                            animator.restartSequence(7, false, 0);
                        }
                    } else if (dx < dy) {
                        animator.restartSequence(6, false, 2);
                    } else {
                        animator.restartSequence(7, false, 2);
                    }
                    BattleUnits.skillTriggered[unitType - 5] = false;
                    actionTimer = 0;
                    // Uses up one queued order, or drops the count below zero when the skill was
                    // started by the cooldown alone.
                    pendingOrders--;
                } else if (moveStep > attackIntervals[level]
                        && (animator.sequence == 0 || animator.sequence == 1)) {
                    // Normal attacks use the same eight-way choice, with 2 and 3 in place of 6 and
                    // 7 and 4 and 5 in place of 8 and 9.
                    if (dy >= 0) {
                        if (dx >= 0) {
                            if (dx > dy) {
                                animator.restartSequence(4, false, 2);
                            } else {
                                animator.restartSequence(5, false, 2);
                            }
                        } else if (-dx > dy) {
                            animator.restartSequence(4, false, 0);
                        } else {
                            animator.restartSequence(5, false, 0);
                        }
                    } else if (dx >= 0) {
                        if (dx > -dy) {
                            animator.restartSequence(2, false, 0);
                        } else {
                            animator.restartSequence(3, false, 0);
                        }
                    } else if (dx < dy) {
                        animator.restartSequence(2, false, 2);
                    } else {
                        animator.restartSequence(3, false, 2);
                    }
                    moveStep = 0;
                    // The first normal attack sequence is recorded so that the idle pose can match
                    // it: 2 gives idle 0 and 4 gives idle 1.
                    if (firstSequence < 0) {
                        firstSequence = animator.sequence;
                        firstTransform = animator.transformFlags;
                    }
                }
            } else if (actionTimer >= cooldowns[level] && BattleUnits.skillTriggered[unitType - 5]) {
                // With no target, a ready skill plays sequence 8 anyway. Because targetEnemy is
                // negative when it finishes, no damage is dealt, and the chain continues through
                // 12 to idle 1.
                animator.playSequence(8, false);
                actionTimer = 0;
                BattleUnits.skillTriggered[unitType - 5] = false;
            } else {
                if (firstSequence == 2) {
                    animator.restartSequence(0, true, firstTransform);
                } else if (firstSequence == 4) {
                    animator.restartSequence(1, true, firstTransform);
                }
            }
        }
    }
}

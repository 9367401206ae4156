/**
 * Unit that walks toward a target from the unit pool and attacks it, or follows
 * its path when it has no target. Positions are fixed-point with 10 fractional bits.
 */
public final class UnitController extends Unit {
    /**
     * Copies each level's stats for this tower type out of the MapData tables into per-instance
     * arrays, with one slot per level. Each range is scaled by the morale percentage using integer
     * division. For example, a range of 90 at morale 120 becomes 90 * 120 / 100 = 108, and at
     * morale 95 it becomes 85 because the division truncates.
     */
    public UnitController(int type, int idx, int px, int py) {
        super(type, 0, px, py, 0, idx);
        levelCount = MapData.towerLevelCount;
        level = 0;
        damages = new int[levelCount];
        ranges = new int[levelCount];
        prices = new int[levelCount];
        attackIntervals = new int[levelCount];
        // hitBounds is a static buffer that is shared across animators, so indexes 0 and 1 must be
        // read right after this collect call, before any other animator overwrites them.
        animator.collectHitBounds(4);
        // The anchor offset is the hit-bounds corner minus the unit's whole-pixel position. The
        // shift by 10 drops the fractional bits, so 5120 becomes 5 pixels.
        anchorOffsetX = SpriteAnimator.hitBounds[0] - (posX >> 10);
        anchorOffsetY = SpriteAnimator.hitBounds[1] - (posY >> 10);
        for (int i = 0; i < levelCount; ++i) {
            damages[i] = MapData.towerDamages[type][i];
            ranges[i] = MapData.towerRanges[type][i] * GameController.moraleLevel / 100;
            prices[i] = MapData.towerCosts[type][i];
            attackIntervals[i] = MapData.towerAttackIntervals[type][i];
        }
        damageType = MapData.towerDamageTypes[type];
        // A value of -1 means no walking or attack pose has been recorded yet. The first movement
        // or attack stores one, and it later decides which idle loop and mirror to restore.
        firstSequence = -1;
        firstTransform = -1;
    }

    /**
     * Advances one unit by one tick, branching on unitType. Types 0 and 4 walk to their target and
     * strike it, types 1 and 2 turn in place and attack, and any other type does nothing here.
     * Every step is delta * 108 / 1000 pixels in 10-bit fixed point.
     */
    final void update(int delta) {
        UnitPool pool = UnitPool.getInstance();

        if (unitType == 0) {
            // A non-looping clip that has ended falls back to a looping idle. After sequence 4
            // that idle is 0, and after anything else it is 1.
            if (animator.isFinished()) {
                if (animator.sequence == 4) animator.playSequence(0, true);
                else animator.playSequence(1, true);
            }
            // Damage is deferred from the start of the swing to the first frame whose hit box
            // exists. hitTarget is set when the attack begins and is cleared here, so each swing
            // deals damage only once.
            if ((animator.sequence == 4 || animator.sequence == 5) && hitTarget >= 0) {
                animator.collectHitBounds(2);
                // When collectHitBounds finds no hit box on the current frame, index 2 holds
                // Integer.MAX_VALUE, and the check waits for a later frame.
                if (SpriteAnimator.hitBounds[2] < Integer.MAX_VALUE) {
                    pool.damage(hitTarget, -damages[level], damageType);
                    pool.markHit(hitTarget);
                    hitTarget = -1;
                }
            }
            // Chase mode. The unit walks to the edge of the target's box that faces it, or to the
            // target's own position once blocked, and attacks on arrival.
            if (targetEnemy >= 0) {
                int x1 = pool.getBoxX(targetEnemy);
                int y1 = pool.getBoxY(targetEnemy);
                int w = pool.getWidthPx(targetEnemy);
                int h = pool.getHeightPx(targetEnemy);
                // Picks the near edge of the box. A target left of the unit gives the right edge
                // x1 + w, otherwise the left edge x1; the y axis works the same way.
                int goalX = pool.getX(targetEnemy) < posX ? x1 + w : x1;
                int goalY = pool.getY(targetEnemy) < posY ? y1 + h : y1;
                // blocked is never cleared in this method. After the unit hits the map border or a
                // tile flagged 3 or 4, it heads straight for the target position on every later
                // tick.
                if (blocked) { goalX = pool.getX(targetEnemy); goalY = pool.getY(targetEnemy); }
                // Already standing inside the box counts as arrived, so no movement happens and an
                // attack may start at once.
                boolean inside = (posX >= x1 && posX <= x1 + w && posY >= y1 && posY <= y1 + h);
                // Shift binds looser than subtraction, so this is (goalX - posX) >> 10, the offset
                // in whole pixels.
                int relX = goalX - posX >> 10;
                int relY = goalY - posY >> 10;
                int dist = IntSqrt.sqrt(relX * relX + relY * relY);
                // A zero distance is excluded because it is the divisor below. Movement also
                // pauses while attack sequence 4 or 5 plays.
                if (!inside && dist > 0 && animator.sequence != 4 && animator.sequence != 5) {
                    // relX / dist is the direction, and 108 * 1024 / 1000 = 110 is the speed in
                    // fixed point per unit of delta. Example: relX 30, relY 40, dist 50 and delta
                    // 100 give stepX 6634 and stepY 8846, about 10.8 pixels in total, with
                    // left-to-right integer truncation at each step.
                    int stepX = relX * 108 * 1024 / 1000 * delta / dist;
                    int stepY = relY * 108 * 1024 / 1000 * delta / dist;
                    // snap to the destination instead of overshooting it
                    if (posX > goalX && posX + stepX < goalX || posX < goalX && posX + stepX > goalX || posY > goalY && posY + stepY < goalY || posY < goalY && posY + stepY > goalY) {
                        // Overshooting on either axis snaps both coordinates, so the unit lands
                        // exactly on the goal and the exact-equality attack test below can pass.
                        posX = goalX;
                        posY = goalY;
                    } else {
                        posX += stepX;
                        posY += stepY;
                    }
                    // Map cells are 27 pixels square. A pixel position of 300 falls in cell 11.
                    int cx = (posX >> 10) / 27;
                    int cy = (posY >> 10) / 27;
                    // Leaving the map puts the unit at the target's position and marks it blocked.
                    if (cx >= GameWorld.mapWidth || cy >= GameWorld.mapHeight || cx < 0 || cy < 0) {
                        posX = pool.getX(targetEnemy);
                        posY = pool.getY(targetEnemy);
                        blocked = true;
                    } else {
                        int cell = cy * GameWorld.mapWidth + cx;
                        // Tiles flagged 3 or 4 cannot be entered, so the unit is moved onto the
                        // target the same way as at the map border.
                        if (GameWorld.tileFlags[cell] == 3 || GameWorld.tileFlags[cell] == 4) {
                            posX = pool.getX(targetEnemy);
                            posY = pool.getY(targetEnemy);
                            blocked = true;
                        }
                    }
                    animator.setOffset(posX >> 10, posY >> 10);
                    // Walking pose. Sequence 3 plays when stepY is zero or more, and sequence 2
                    // when it is negative; the transform flag mirrors by the sign of stepX. The
                    // clip restarts only when the pose changes, so the loop is not reset every
                    // tick.
                    if (stepY >= 0) {
                        if (stepX >= 0) {
                            if (animator.sequence != 3 || animator.transformFlags != 2) animator.restartSequence(3, true, 2);
                        } else if (animator.sequence != 3 || animator.transformFlags != 0) animator.restartSequence(3, true, 0);
                    } else if (stepX >= 0) {
                        if (animator.sequence != 2 || animator.transformFlags != 0) animator.restartSequence(2, true, 0);
                    } else if (animator.sequence != 2 || animator.transformFlags != 2) animator.restartSequence(2, true, 2);
                    // Records the first walking pose only once, so that the return-home code can
                    // pick the matching idle loop later.
                    if (firstSequence < 0) {
                        firstSequence = animator.sequence;
                        firstTransform = animator.transformFlags;
                    }
                }
                // The attack starts when the unit is exactly on the goal or inside the box, the
                // timer is strictly above this level's interval, and no attack clip is already
                // playing.
                if ((posX == goalX && posY == goalY || inside) && attackTimer > attackIntervals[level] && animator.sequence != 4 && animator.sequence != 5) {
                    int relX2 = pool.getX(targetEnemy) - posX >> 10;
                    int relY2 = pool.getY(targetEnemy) - posY >> 10;
                    // A target at or below the unit gets sequence 5, a target above gets sequence
                    // 4, and the mirror flag follows relX2.
                    if (relY2 >= 0) {
                        if (relX2 >= 0) animator.restartSequence(5, false, 2);
                        else animator.restartSequence(5, false, 0);
                    } else if (relX2 >= 0) animator.restartSequence(4, false, 0);
                    else animator.restartSequence(4, false, 2);
                    // Only marks the target for the hit-frame check. The timer restarts from zero
                    // here.
                    hitTarget = targetEnemy;
                    attackTimer = 0;
                }
            } else if (animator.sequence != 4 && animator.sequence != 5) {
                // If the straight line home is clear, it walks directly there; otherwise it steps
                // along the grid path through nextTile.
                if (GridMap.hasClearLine(posX >> 10, posY >> 10, BattleUnits.toPixelX(tileIndex), BattleUnits.toPixelY(tileIndex), true)) {
                    int relX = BattleUnits.toPixelX(tileIndex) - (posX >> 10);
                    int relY = BattleUnits.toPixelY(tileIndex) - (posY >> 10);
                    int dist;
                    // The assignment sits inside the condition. A distance of zero means the unit
                    // is on the home pixel, and it falls through to the sub-pixel snap below.
                    if ((dist = IntSqrt.sqrt(relX * relX + relY * relY)) > 0) {
                        int stepX = relX * 108 * 1024 / 1000 * delta / dist;
                        int stepY = relY * 108 * 1024 / 1000 * delta / dist;
                        posX += stepX;
                        posY += stepY;
                        animator.setOffset(posX >> 10, posY >> 10);
                        relX = BattleUnits.toPixelX(tileIndex) - (posX >> 10);
                        relY = BattleUnits.toPixelY(tileIndex) - (posY >> 10);
                        // Within 6 pixels of home it snaps to the exact fixed-point position. The
                        // idle loop comes from the first recorded pose, 0 after walk pose 2 and 1
                        // after walk pose 3. With no pose recorded (-1), the animation is left as
                        // it is.
                        if (IntSqrt.sqrt(relX * relX + relY * relY) <= 6) {
                            posX = BattleUnits.toPixelX(tileIndex) << 10;
                            posY = BattleUnits.toPixelY(tileIndex) << 10;
                            animator.setOffset(posX >> 10, posY >> 10);
                            if (firstSequence == 2) animator.restartSequence(0, true, firstTransform);
                            else if (firstSequence == 3) animator.restartSequence(1, true, firstTransform);
                        } else if (stepY > 0) {
                            // This uses stepY > 0 rather than the >= of chase mode, so a purely
                            // horizontal step picks sequence 2 here.
                            if (stepX >= 0) {
                                if (animator.sequence != 3 || animator.transformFlags != 2) animator.restartSequence(3, true, 2);
                            } else {
                                if (animator.sequence != 3 || animator.transformFlags != 0) animator.restartSequence(3, true, 0);
                            }
                        } else if (stepX >= 0) {
                            if (animator.sequence != 2 || animator.transformFlags != 0) animator.restartSequence(2, true, 0);
                        } else {
                            if (animator.sequence != 2 || animator.transformFlags != 2) animator.restartSequence(2, true, 2);
                        }
                    } else if (posX != BattleUnits.toPixelX(tileIndex) << 10 && posY != BattleUnits.toPixelY(tileIndex) << 10) {
                        posX = BattleUnits.toPixelX(tileIndex) << 10;
                        posY = BattleUnits.toPixelY(tileIndex) << 10;
                        animator.setOffset(posX >> 10, posY >> 10);
                        if (firstSequence == 2) animator.restartSequence(0, true, firstTransform);
                        else if (firstSequence == 3) animator.restartSequence(1, true, firstTransform);
                    }
                } else {
                    // Operator precedence gives ((nextTile % width) * 27 - 13) << 10. With a grid
                    // width of 20 and nextTile 45, the goal is x = 5 * 27 - 13 = 122 and y = 2 *
                    // 27 - 13 = 41 pixels.
                    int goalX = nextTile % GridMap.distanceGrid[0].length * 27 - 13 << 10;
                    int goalY = nextTile / GridMap.distanceGrid[0].length * 27 - 13 << 10;
                    int relX = goalX - posX >> 10;
                    int relY = goalY - posY >> 10;
                    // The distance is clamped to at least 1 so the division is always defined. A
                    // zero offset then yields zero steps.
                    int dist = Math.max(1, IntSqrt.sqrt(relX * relX + relY * relY));
                    int stepX = relX * 108 * 1024 / 1000 * delta / dist;
                    int stepY = relY * 108 * 1024 / 1000 * delta / dist;
                    posX += stepX;
                    posY += stepY;
                    animator.setOffset(posX >> 10, posY >> 10);
                    relX = goalX - posX >> 10;
                    relY = goalY - posY >> 10;
                    if (IntSqrt.sqrt(relX * relX + relY * relY) <= 6) {
                        // Reaching a waypoint while tileDistance is nonzero calls findNextTile. At
                        // zero, the unit snaps to home and restores its idle loop instead.
                        if (tileDistance != 0) findNextTile();
                        else {
                            posX = BattleUnits.toPixelX(tileIndex) << 10;
                            posY = BattleUnits.toPixelY(tileIndex) << 10;
                            animator.setOffset(posX >> 10, posY >> 10);
                            if (firstSequence == 2) animator.restartSequence(0, true, firstTransform);
                            else if (firstSequence == 3) animator.restartSequence(1, true, firstTransform);
                        }
                    } else if (stepY > 0) {
                        if (stepX >= 0) {
                            if (animator.sequence != 3 || animator.transformFlags != 2) animator.restartSequence(3, true, 2);
                        } else {
                            if (animator.sequence != 3 || animator.transformFlags != 0) animator.restartSequence(3, true, 0);
                        }
                    } else if (stepX >= 0) {
                        if (animator.sequence != 2 || animator.transformFlags != 0) animator.restartSequence(2, true, 0);
                    } else {
                        if (animator.sequence != 2 || animator.transformFlags != 2) animator.restartSequence(2, true, 2);
                    }
                }
            }
        } else if (unitType == 1) {
            // Type 1 deals its damage when the attack clip ends rather than on a hit frame. Each
            // finished attack then chains into a follow-up clip: 2 to 6, 3 to 7, 4 to 8 and 5 to
            // 9.
            if (animator.isFinished()) {
                // Damage is applied only if a target still exists when one of the attack clips 2
                // through 5 finishes.
                if (targetEnemy >= 0 && (animator.sequence == 2 || animator.sequence == 3 || animator.sequence == 4 || animator.sequence == 5)) {
                    pool.damage(targetEnemy, -damages[level], damageType);
                    pool.markHit(targetEnemy);
                }
                // Follow-ups 6 and 7 return to idle loop 0, and follow-ups 8 and 9 return to idle
                // loop 1. A finished clip outside 2 through 9 starts nothing.
                if (animator.sequence != 6 && animator.sequence != 7) {
                    if (animator.sequence != 8 && animator.sequence != 9) {
                        if (animator.sequence == 2) animator.playSequence(6, false);
                        else if (animator.sequence == 3) animator.playSequence(7, false);
                        else if (animator.sequence == 4) animator.playSequence(8, false);
                        else if (animator.sequence == 5) animator.playSequence(9, false);
                    } else animator.playSequence(1, true);
                } else animator.playSequence(0, true);
            }
            // When there is no target, the unit restores the idle loop matching its first attack
            // pose, 0 after 2 and 1 after 4. This call runs on every tick that has no target.
            if (targetEnemy >= 0) {
                int relX = pool.getX(targetEnemy) - posX >> 10;
                // Adding 3072 (3 pixels in fixed point) before the shift biases the vertical
                // offset, so a target up to 3 pixels above still counts as level or below.
                int relY = pool.getY(targetEnemy) - posY + 3072 >> 10;
                if (attackTimer > attackIntervals[level] && animator.sequence != 2 && animator.sequence != 4) {
                    if (relY >= 0) {
                        // The clip is chosen by which axis dominates. With relY at or above zero,
                        // a larger |relX| gives 4 and otherwise 5; with relY negative the choice
                        // is 2 or 3. Example: relX 10 and relY 4 give sequence 4 mirrored (2);
                        // relX -2 and relY -8 give sequence 3 with transform 2.
                        if (relX >= 0) if (relX > relY) animator.restartSequence(4, false, 2);
                        else animator.restartSequence(5, false, 2);
                        else if (-relX > relY) animator.restartSequence(4, false, 0);
                        else animator.restartSequence(5, false, 0);
                    } else if (relX >= 0) if (relX > -relY) animator.restartSequence(2, false, 0);
                    else animator.restartSequence(3, false, 0);
                    else if (relX < relY) animator.restartSequence(2, false, 2);
                    else animator.restartSequence(3, false, 2);
                    attackTimer = 0;
                    // The first attack pose is stored once, and it selects the idle loop used
                    // after the target is gone.
                    if (firstSequence < 0) {
                        firstSequence = animator.sequence;
                        firstTransform = animator.transformFlags;
                    }
                }
            } else if (firstSequence == 2) animator.restartSequence(0, true, firstTransform);
            else if (firstSequence == 4) animator.restartSequence(1, true, firstTransform);
        } else if (unitType == 2) {
            // Type 2 attacks in place, like the type 0 strike but without moving, and deals its
            // damage on the hit frame of clip 4 or 5.
            if (animator.isFinished()) {
                if (animator.sequence == 4) animator.playSequence(0, true);
                else animator.playSequence(1, true);
            }
            if ((animator.sequence == 4 || animator.sequence == 5) && hitTarget >= 0) {
                animator.collectHitBounds(2);
                if (SpriteAnimator.hitBounds[2] < Integer.MAX_VALUE) {
                    pool.damage(hitTarget, -damages[level], damageType);
                    pool.markHit(hitTarget);
                    hitTarget = -1;
                }
            }
            // With no target, the unit falls back to idle 0 after first pose 4 or idle 1 after
            // first pose 5.
            if (targetEnemy >= 0) {
                int relX = pool.getX(targetEnemy) - posX >> 10;
                // The same 3-pixel downward bias as type 1. A target at or below the biased line
                // gets clip 5, otherwise clip 4, mirrored by relX.
                int relY = pool.getY(targetEnemy) - posY + 3072 >> 10;
                if (attackTimer > attackIntervals[level] && animator.sequence != 4 && animator.sequence != 5) {
                    if (relY >= 0) {
                        if (relX >= 0) animator.restartSequence(5, false, 2);
                        else animator.restartSequence(5, false, 0);
                    } else if (relX >= 0) animator.restartSequence(4, false, 0);
                    else animator.restartSequence(4, false, 2);
                    attackTimer = 0;
                    // Sets up the hit-frame damage that is checked at the top of this branch on
                    // later ticks.
                    hitTarget = targetEnemy;
                    if (firstSequence < 0) {
                        firstSequence = animator.sequence;
                        firstTransform = animator.transformFlags;
                    }
                }
            } else if (firstSequence == 4) animator.restartSequence(0, true, firstTransform);
            else if (firstSequence == 5) animator.restartSequence(1, true, firstTransform);
        } else if (unitType == 4) {
            // Type 4 repeats type 0's chase, strike and return logic. The only difference is that
            // each hit passes the unit's level to applyLevelSlow instead of calling markHit.
            if (animator.isFinished()) {
                if (animator.sequence == 4) animator.playSequence(0, true);
                else animator.playSequence(1, true);
            }
            if ((animator.sequence == 4 || animator.sequence == 5) && hitTarget >= 0) {
                animator.collectHitBounds(2);
                if (SpriteAnimator.hitBounds[2] < Integer.MAX_VALUE) {
                    pool.damage(hitTarget, -damages[level], damageType);
                    // The current level index is handed to the pool along with the damage already
                    // applied.
                    pool.applyLevelSlow(hitTarget, level);
                    hitTarget = -1;
                }
            }
            if (targetEnemy >= 0) {
                int x1 = pool.getBoxX(targetEnemy);
                int y1 = pool.getBoxY(targetEnemy);
                int w = pool.getWidthPx(targetEnemy);
                int h = pool.getHeightPx(targetEnemy);
                // The goal starts at the box's top-left corner and each axis moves to the far edge
                // independently, which gives the same result as type 0's ternaries.
                int goalX = x1;
                int goalY = y1;
                if (pool.getX(targetEnemy) < posX) goalX = x1 + w;
                if (pool.getY(targetEnemy) < posY) goalY = y1 + h;
                if (blocked) {
                    goalX = pool.getX(targetEnemy);
                    goalY = pool.getY(targetEnemy);
                }
                boolean inside = posX >= x1 && posX <= x1 + w && posY >= y1 && posY <= y1 + h;
                int relX = goalX - posX >> 10;
                int relY = goalY - posY >> 10;
                int dist = IntSqrt.sqrt(relX * relX + relY * relY);
                // Movement is skipped when the unit is inside the box, already at the goal, or
                // mid-swing, which keeps the division by dist safe.
                if (!inside && dist > 0 && animator.sequence != 4 && animator.sequence != 5) {
                    int stepX = relX * 108 * 1024 / 1000 * delta / dist;
                    int stepY = relY * 108 * 1024 / 1000 * delta / dist;
                    // snap to the destination instead of overshooting it
                    if (posX > goalX && posX + stepX < goalX || posX < goalX && posX + stepX > goalX || posY > goalY && posY + stepY < goalY || posY < goalY && posY + stepY > goalY) {
                        posX = goalX;
                        posY = goalY;
                    } else {
                        posX += stepX;
                        posY += stepY;
                    }
                    // The same 27-pixel cell lookup as type 0. Leaving the map or stepping on tile
                    // flag 3 or 4 moves the unit onto the target and sets blocked.
                    int cx = (posX >> 10) / 27;
                    int cy = (posY >> 10) / 27;
                    if (cx >= GameWorld.mapWidth || cy >= GameWorld.mapHeight || cx < 0 || cy < 0) {
                        posX = pool.getX(targetEnemy);
                        posY = pool.getY(targetEnemy);
                        blocked = true;
                    } else {
                        int cell = cy * GameWorld.mapWidth + cx;
                        if (GameWorld.tileFlags[cell] == 3 || GameWorld.tileFlags[cell] == 4) {
                            posX = pool.getX(targetEnemy);
                            posY = pool.getY(targetEnemy);
                            blocked = true;
                        }
                    }
                    animator.setOffset(posX >> 10, posY >> 10);
                    if (stepY >= 0) {
                        if (stepX >= 0) {
                            if (animator.sequence != 3 || animator.transformFlags != 2) animator.restartSequence(3, true, 2);
                        } else if (animator.sequence != 3 || animator.transformFlags != 0) animator.restartSequence(3, true, 0);
                    } else if (stepX >= 0) {
                        if (animator.sequence != 2 || animator.transformFlags != 0) animator.restartSequence(2, true, 0);
                    } else if (animator.sequence != 2 || animator.transformFlags != 2) animator.restartSequence(2, true, 2);
                    // The first walking pose is kept for the return-home idle choice.
                    if (firstSequence < 0) {
                        firstSequence = animator.sequence;
                        firstTransform = animator.transformFlags;
                    }
                }
                // The attack starts only when the unit is on the goal or inside the box, the timer
                // has passed this level's interval, and no attack clip is playing.
                if ((posX == goalX && posY == goalY || inside) && attackTimer > attackIntervals[level] && animator.sequence != 4 && animator.sequence != 5) {
                    int relX2 = pool.getX(targetEnemy) - posX >> 10;
                    int relY2 = pool.getY(targetEnemy) - posY >> 10;
                    if (relY2 >= 0) {
                        if (relX2 >= 0) {
                            animator.restartSequence(5, false, 2);
                        } else {
                            animator.restartSequence(5, false, 0);
                        }
                    } else if (relX2 >= 0) {
                        animator.restartSequence(4, false, 0);
                    } else {
                        animator.restartSequence(4, false, 2);
                    }
                    hitTarget = targetEnemy;
                    attackTimer = 0;
                }
            } else if (animator.sequence != 4 && animator.sequence != 5) {
                // On the way home, the unit walks straight when the line is clear and otherwise
                // follows grid waypoints, as in type 0.
                if (GridMap.hasClearLine(posX >> 10, posY >> 10, BattleUnits.toPixelX(tileIndex), BattleUnits.toPixelY(tileIndex), true)) {
                    int relX = BattleUnits.toPixelX(tileIndex) - (posX >> 10);
                    int relY = BattleUnits.toPixelY(tileIndex) - (posY >> 10);
                    int dist;
                    if ((dist = IntSqrt.sqrt(relX * relX + relY * relY)) > 0) {
                        int stepX = relX * 108 * 1024 / 1000 * delta / dist;
                        int stepY = relY * 108 * 1024 / 1000 * delta / dist;
                        posX += stepX;
                        posY += stepY;
                        animator.setOffset(posX >> 10, posY >> 10);
                        relX = BattleUnits.toPixelX(tileIndex) - (posX >> 10);
                        relY = BattleUnits.toPixelY(tileIndex) - (posY >> 10);
                        if (IntSqrt.sqrt(relX * relX + relY * relY) <= 6) {
                            posX = BattleUnits.toPixelX(tileIndex) << 10;
                            posY = BattleUnits.toPixelY(tileIndex) << 10;
                            animator.setOffset(posX >> 10, posY >> 10);
                            if (firstSequence == 2) animator.restartSequence(0, true, firstTransform);
                            else if (firstSequence == 3) animator.restartSequence(1, true, firstTransform);
                        } else if (stepY > 0) {
                            if (stepX >= 0) {
                                if (animator.sequence != 3 || animator.transformFlags != 2) animator.restartSequence(3, true, 2);
                            } else {
                                if (animator.sequence != 3 || animator.transformFlags != 0) animator.restartSequence(3, true, 0);
                            }
                        } else if (stepX >= 0) {
                            if (animator.sequence != 2 || animator.transformFlags != 0) animator.restartSequence(2, true, 0);
                        } else {
                            if (animator.sequence != 2 || animator.transformFlags != 2) animator.restartSequence(2, true, 2);
                        }
                    } else if (posX != BattleUnits.toPixelX(tileIndex) << 10 && posY != BattleUnits.toPixelY(tileIndex) << 10) {
                        // Clears leftover fractional bits once the whole pixel matches home, then
                        // restores the idle loop from the first pose.
                        posX = BattleUnits.toPixelX(tileIndex) << 10;
                        posY = BattleUnits.toPixelY(tileIndex) << 10;
                        animator.setOffset(posX >> 10, posY >> 10);
                        if (firstSequence == 2) animator.restartSequence(0, true, firstTransform);
                        else if (firstSequence == 3) animator.restartSequence(1, true, firstTransform);
                    }
                } else {
                    // The waypoint pixel is derived from the grid index as in type 0: column =
                    // nextTile % width and row = nextTile / width, each times 27 minus 13.
                    int goalX = nextTile % GridMap.distanceGrid[0].length * 27 - 13 << 10;
                    int goalY = nextTile / GridMap.distanceGrid[0].length * 27 - 13 << 10;
                    int relX = goalX - posX >> 10;
                    int relY = goalY - posY >> 10;
                    // Clamping the distance to at least 1 avoids division by zero when the unit
                    // already sits on the waypoint pixel.
                    int dist = Math.max(1, IntSqrt.sqrt(relX * relX + relY * relY));
                    int stepX = relX * 108 * 1024 / 1000 * delta / dist;
                    int stepY = relY * 108 * 1024 / 1000 * delta / dist;
                    posX += stepX;
                    posY += stepY;
                    animator.setOffset(posX >> 10, posY >> 10);
                    relX = goalX - posX >> 10;
                    relY = goalY - posY >> 10;
                    if (IntSqrt.sqrt(relX * relX + relY * relY) <= 6) {
                        // A nonzero tileDistance advances the path through findNextTile. Otherwise
                        // the unit parks exactly on its home tile.
                        if (tileDistance != 0) findNextTile();
                        else {
                            posX = BattleUnits.toPixelX(tileIndex) << 10;
                            posY = BattleUnits.toPixelY(tileIndex) << 10;
                            animator.setOffset(posX >> 10, posY >> 10);
                            if (firstSequence == 2) animator.restartSequence(0, true, firstTransform);
                            else if (firstSequence == 3) animator.restartSequence(1, true, firstTransform);
                        }
                    } else if (stepY > 0) {
                        if (stepX >= 0) {
                            if (animator.sequence != 3 || animator.transformFlags != 2) animator.restartSequence(3, true, 2);
                        } else {
                            if (animator.sequence != 3 || animator.transformFlags != 0) animator.restartSequence(3, true, 0);
                        }
                    } else if (stepX >= 0) {
                        if (animator.sequence != 2 || animator.transformFlags != 0) animator.restartSequence(2, true, 0);
                    } else {
                        if (animator.sequence != 2 || animator.transformFlags != 2) animator.restartSequence(2, true, 2);
                    }
                }
            }
        }
    }
}

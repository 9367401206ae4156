/**
 * Enemy unit that walks toward a goal across the tile grid. The constructor copies its centre,
 * clip and anchor rectangles from the animator's hit bounds, and scales its bounty and speed by
 * world percentages. Types 14, 15, 16 and 21 are marked as flying. updatePath sends flying units
 * straight at the goal tile, while ground units step to the neighbour with the lowest value on the
 * shared GridMap.distanceGrid; the animation is then chosen from the velocity. Each update runs
 * the boss abilities for types 19, 22 and 20, handles sequence 2 and the appearing state, applies
 * slow factors, and moves the unit in 10-bit fixed point. When the unit arrives it damages the
 * core, and when it passes a tile centre it calls updatePath again.
 */
public final class Soldier extends Unit {
  
  private long velocityX;
  private long velocityY;
  int coreDamage;
  int laneIndex;
  private int abilityTimer;
  int distanceToTarget;
  int hitFlashTimer;
  int shakeFrames;
  int centerX;
  int centerY;
  int cooldownTicks;
  private int summonX;
  private int summonY;
  int dotFrame;
  int dotTimer;
  int dotRate;
  int dotCarry;
  int slowTicks;
  int slowPercent;
  int speedPercent;
  boolean slowed;
  boolean weakened;
  int jitterX;
  int jitterY;
  boolean flying;
  int goalIndex;
  int spawnTime;
  boolean appearing;

  public Soldier(int unitType, int hp, int bounty, int moveStep, int coreDamage) {
    // Bounty is scaled by a percentage; 20 with a bountyScale of 150 gives 30.
    super(unitType, hp, 0, 0, bounty * GameWorld.bountyScale / 100, -1);
    // collectHitBounds fills the shared static hitBounds array as x, y, width and height, so each
    // set is copied out before the next call.
    animator.collectHitBounds(2);
    this.centerX = SpriteAnimator.hitBounds[0] + SpriteAnimator.hitBounds[2] / 2;
    this.centerY = SpriteAnimator.hitBounds[1] + SpriteAnimator.hitBounds[3] / 2;
    animator.collectHitBounds(3);
    clipX = SpriteAnimator.hitBounds[0];
    clipY = SpriteAnimator.hitBounds[1];
    clipWidth = SpriteAnimator.hitBounds[2];
    clipHeight = SpriteAnimator.hitBounds[3];
    animator.collectHitBounds(4);
    // The anchor is stored relative to the unit's pixel position, which is posX shifted right by
    // 10 bits.
    anchorOffsetX = SpriteAnimator.hitBounds[0] - (posX >> 10);
    anchorOffsetY = SpriteAnimator.hitBounds[1] - (posY >> 10);
    anchorWidth = SpriteAnimator.hitBounds[2];
    anchorHeight = SpriteAnimator.hitBounds[3];
    super.moveStep = moveStep * GameWorld.enemySpeedScale / 100;
    this.coreDamage = coreDamage;
    speedPercent = 100;
    summonX = -1;
    summonY = -1;
    // A random offset between -13 and 13 pixels per axis, within half of a 27-pixel tile.
    jitterX = MathUtil.randomInt(-13, 13);
    jitterY = MathUtil.randomInt(-13, 13);
    if (super.unitType == 14 || super.unitType == 15 || super.unitType == 16 || super.unitType == 21) {
      flying = true;
    }
  }

  public final void updatePath() {
    if (flying) {
      // Head straight for the target's tile
      currentTile = getTileIndex();
      UnitPool pool = UnitPool.getInstance();
      // The grid has a one-cell border, so pixel p maps to index p / 27 + 1; goalX 60 gives col 3,
      // and col * 27 - 13 = 68 is that tile's centre in map pixels.
      int row = (pool.goalY[goalIndex] + 27) / 27;
      int col = (pool.goalX[goalIndex] + 27) / 27;
      nextTile = row * GridMap.distanceGrid[0].length + col;
      int dx = col * 27 - 13 - (posX >> 10);
      int dy = row * 27 - 13 - (posY >> 10);
      int dist = IntSqrt.sqrt(dx * dx + dy * dy);
      // moveStep is split along the direction; with dx 30, dy 40 and dist 50, a moveStep of 1000
      // gives velocities of 600 and 800.
      velocityX = moveStep * dx / dist;
      velocityY = moveStep * dy / dist;
    } else {
      // Step to the neighbouring tile with the lowest distance on the shared grid
      currentTile = getTileIndex();
      nextTile = -1;
      // 999 marks an unreached cell and negative values mark cells that cannot be entered.
      // Neighbours are tried in the order up, down, left, right, and each must beat the best so
      // far. A tie, or a 999 going up, is taken only when the lane's spawn point lies off the map
      // on the opposite side, so units entering from off-map keep moving inward.
      int best = 999;
      velocityX = 0L;
      velocityY = 0L;
      UnitPool pool = UnitPool.getInstance();
      // The unit is not on the top row, so an upward neighbour exists.
      if (currentTile >= GridMap.distanceGrid[0].length) {
        int candidate = currentTile - GridMap.distanceGrid[0].length;
        int dist;
        if ((dist = GridMap.distanceGrid[candidate / GridMap.distanceGrid[0].length][candidate % GridMap.distanceGrid[0].length]) >= 0 && (dist < 999 || pool.spawnY[laneIndex] > GameWorld.mapHeight * 27 && dist == 999)) {
          nextTile = candidate;
          best = dist;
          velocityX = 0L;
          velocityY = -super.moveStep;
        }
      }
      if (currentTile / GridMap.distanceGrid[0].length != GridMap.distanceGrid.length - 1) {
        int candidate = currentTile + GridMap.distanceGrid[0].length;
        int dist;
        if ((dist = GridMap.distanceGrid[candidate / GridMap.distanceGrid[0].length][candidate % GridMap.distanceGrid[0].length]) >= 0 && (dist < best || pool.spawnY[laneIndex] < 0 && dist == best)) {
          nextTile = candidate;
          best = dist;
          velocityX = 0L;
          velocityY = super.moveStep;
        }
      }
      if (currentTile % GridMap.distanceGrid[0].length != 0) {
        int candidate = currentTile - 1;
        int dist;
        if ((dist = GridMap.distanceGrid[candidate / GridMap.distanceGrid[0].length][candidate % GridMap.distanceGrid[0].length]) >= 0 && (dist < best || pool.spawnX[laneIndex] > GameWorld.mapWidth * 27 && dist == best)) {
          nextTile = candidate;
          best = dist;
          velocityX = -super.moveStep;
          velocityY = 0L;
        }
      }
      if (currentTile % GridMap.distanceGrid[0].length != GridMap.distanceGrid[0].length - 1) {
        int candidate = currentTile + 1;
        int dist;
        if ((dist = GridMap.distanceGrid[candidate / GridMap.distanceGrid[0].length][candidate % GridMap.distanceGrid[0].length]) >= 0 && (dist < best || pool.spawnX[laneIndex] < 0 && dist == best)) {
          nextTile = candidate;
          best = dist;
          velocityX = super.moveStep;
          velocityY = 0L;
        }
      }
      // If no neighbour qualifies, nextTile stays -1 and tileDistance stays 999.
      tileDistance = best;
    }
    updateAnimation();
  }

  /**
   * Picks the sequence and flip flag from the velocity: sequence 1 when moving down or not
   * vertically, and sequence 0 when moving up. The flag is 0 or 2 depending on horizontal
   * direction, and flying types 14 to 16 use the opposite flag from ground units. Type 21 loops
   * sequence 3 while its ability runs, and types 19, 20 and 22 keep an unfinished sequence 5
   * going, changing only its facing. Each branch restarts only when the sequence or flag differs,
   * so a running loop is not reset every tick.
   */
  private void updateAnimation() {
    if (super.unitType == 21 && abilityTimer > 0) {
      if (velocityX >= 0L) {
        if (animator.transformFlags != 0) {
          animator.setSequence(3, true, 0);
          return;
        }
      } else if (animator.transformFlags != 2) {
        animator.setSequence(3, true, 2);
        return;
      }
    } else if ((super.unitType == 19 || super.unitType == 22 || super.unitType == 20) && !animator.isFinished() && animator.sequence == 5) {
      if (velocityX >= 0L) {
        if (animator.transformFlags != 0) {
          animator.setSequence(5, false, 0);
          return;
        }
      } else if (animator.transformFlags != 2) {
        animator.setSequence(5, false, 2);
        return;
      }
    } else if (super.unitType == 14 || super.unitType == 15 || super.unitType == 16) {
      if (velocityY >= 0L) {
        if (velocityX >= 0L) {
          if (animator.sequence != 1 || animator.transformFlags != 2) {
            animator.restartSequence(1, true, 2);
            return;
          }
        } else if (animator.sequence != 1 || animator.transformFlags != 0) {
          animator.restartSequence(1, true, 0);
          return;
        }
      } else if (velocityX >= 0L) {
        if (animator.sequence != 0 || animator.transformFlags != 2) {
          animator.restartSequence(0, true, 2);
          return;
        }
      } else if (animator.sequence != 0 || animator.transformFlags != 0) {
        animator.restartSequence(0, true, 0);
        return;
      }
    } else if (velocityY >= 0L) {
      if (velocityX >= 0L) {
        if (animator.sequence != 1 || animator.transformFlags != 0) {
          animator.restartSequence(1, true, 0);
          return;
        }
      } else if (animator.sequence != 1 || animator.transformFlags != 2) {
        animator.restartSequence(1, true, 2);
        return;
      }
    } else if (velocityX >= 0L) {
      if (animator.sequence != 0 || animator.transformFlags != 2) {
        animator.restartSequence(0, true, 2);
        return;
      }
    } else if (animator.sequence != 0 || animator.transformFlags != 0) {
      animator.restartSequence(0, true, 0);
    }
  }

  public final boolean isOnScreen() {
    // The comparisons are strict, so a unit exactly on the view's edge counts as off-screen.
    if (posX >> 10 > GameWorld.scrollX && posY >> 10 > GameWorld.scrollY && posX >> 10 < GameWorld.scrollX + GameWorld.viewWidth && posY >> 10 < GameWorld.scrollY + GameWorld.viewHeight) {
      return true;
    }
    return false;
  }

  public final void update(int delta) {
    if ((unitType == 19 || unitType == 20 || unitType == 22) && isOnScreen()) { GameWorld.bossInView = true; }
    UnitPool pool = UnitPool.getInstance();
    actionTimer += delta;
    // The speed percentage is rebuilt each tick: a boss ability may raise it to 150, and slow
    // effects then scale it down.
    speedPercent = 100;
    if (unitType == 19) {
      if (animator.sequence == 5) {
        if (animator.isFinished()) {
          // When type 19's ability animation ends, it gains a timer scaled by abilityScale and
          // moves at 150% while the timer is positive.
          abilityTimer = MapData.bossAbilityTime * GameWorld.abilityScale / 100;
          updateAnimation();
          actionTimer = 0;
        }
      } else if (super.hitPoints > 0 && actionTimer >= MapData.bossAbilityPeriod) {
        animator.playSequence(5, false);
      }
      if (abilityTimer > 0) {
        speedPercent = 150;
        abilityTimer -= delta;
      }
    } else if (unitType == 22) {
      if (animator.sequence == 5) {
        if (animator.isFinished()) {
          abilityTimer = MapData.bossAbilityTime * GameWorld.abilityScale / 100;
          updateAnimation();
          // Type 22 heals the whole pool, passing the ability timer as the amount.
          pool.healAll(abilityTimer);
          actionTimer = 0;
        }
      } else if (super.hitPoints > 0 && actionTimer >= MapData.bossAbilityPeriod) {
        animator.playSequence(5, false);
      }
    } else if (unitType == 20) {
      if (animator.sequence == 5) {
        if (animator.isFinished()) {
          // When type 20's animation ends, it spawns at the first living enemy in sortKeys order
          // and at the summon point chosen earlier, then clears that point.
          int found = -1;
          for (int k = 0; k < GameWorld.enemyCount; k++) {
            if (pool.getHealth(GameWorld.sortKeys[k]) > 0) {
              found = GameWorld.sortKeys[k];
              break;
            }
          }
          
          if (found >= 0 && found < GameWorld.enemyCount) { pool.spawn(pool.getX(found), pool.getY(found), true); }
         
          pool.spawn(summonX, summonY, false);
          summonX = -1;
          summonY = -1;
          updateAnimation();
          actionTimer = 0;
        }
      } else if (super.hitPoints > 0) {
        if (actionTimer >= MapData.bossAbilityPeriod) {
          animator.playSequence(5, false);
        } else if (summonX < 0 && actionTimer + MapData.spawnInterval >= MapData.bossAbilityPeriod) {
          int target = 0;
          for (int k = GameWorld.enemyCount - 1; k >= 0; k--) {
            if (pool.getHealth(GameWorld.sortKeys[k]) > 0) {
              target = GameWorld.sortKeys[k];
              break;
            }
          }
          summonX = pool.getX(target);
          summonY = pool.getY(target);
        }
      }
    }
    // While sequence 2 plays the unit does not move; when it finishes the unit is stopped and the
    // pool checks whether all enemies are dead.
    if (animator.sequence == 2) {
      if (animator.isFinished()) {
        stopMoving();
        pool.checkAllDead();
      }
      return;
    }
    // An appearing unit waits until the shield sprite is inactive, and only then shows its
    // animator and picks an animation.
    if (appearing) {
      if (!GameWorld.shieldSprite.active) {
        appearing = false;
        animator.active = true;
        updateAnimation();
      }
      return;
    }
    if (slowTicks > 0) {
      speedPercent = speedPercent * slowPercent / 100;
      slowTicks -= delta;
    }
    // The factors multiply: slowPercent 50 gives 50, slowed makes it 45, and weakened makes it 27.
    if (slowed) { speedPercent = speedPercent * 90 / 100; }
    if (this.weakened) { speedPercent = speedPercent * 60 / 100; }
    // Velocity is applied per 1000 units of delta, and the division happens before the percentage,
    // so small steps truncate; velocity 2048 with delta 50 moves 102 fixed-point units at full
    // speed.
    int dx = ((int)velocityX * delta / 1000) * this.speedPercent / 100;
    int dy = ((int)velocityY * delta / 1000) * this.speedPercent / 100;
    posX += dx;
    posY += dy;
    // The centre of nextTile, shifted into the same 10-bit fixed point as posX and posY.
    int targetPx = (nextTile % GridMap.distanceGrid[0].length * 27 - 13) << 10;
    int targetPy = (nextTile / GridMap.distanceGrid[0].length * 27 - 13) << 10;
    int ddx = targetPx - posX >> 10;
    int ddy = targetPy - posY >> 10;
    // Remaining path length: the tiles left times 27, plus the straight-line pixel distance to the
    // next tile's centre.
    distanceToTarget = tileDistance * 27 + IntSqrt.sqrt(ddx * ddx + ddy * ddy);
    if (flying) {
      // A flying unit arrives once it is within 13 pixels, half a tile, of its target.
      if (distanceToTarget < 13) {
        stopMoving();
        GameWorld.damageCore(coreDamage);
        return;
      }
    } else if (ddx * velocityX < 0L || ddy * velocityY < 0L) {
      // Passed the next tile's centre: reached the goal or snap and pick the next step
      if (this.tileDistance == 0) {
        stopMoving();
        GameWorld.damageCore(coreDamage);
      } else {
        // Snapping to the centre keeps overshoot from building up before the next direction is
        // picked.
        posX = targetPx;
        posY = targetPy;
      }
      updatePath();
    }
  }

  /**
   * Zeroes the hit points and deactivates the animator, so the unit no longer moves or draws.
   */
  private void stopMoving() {
    moving = false;
    animator.active = false;
    super.hitPoints = 0;
  }
  
}

/**
 * Unit that walks toward a target from the unit pool and attacks it, or follows
 * its path when it has no target. Positions are fixed-point with 10 fractional bits.
 */
public final class UnitController extends Unit {
    public UnitController(int type, int idx, int px, int py) {
        super(type, 0, px, py, 0, idx);
        hitY = MapData.groupSize;
        hitX = 0;
        bufferA = new int[hitY];
        bufferD = new int[hitY];
        bufferG = new int[hitY];
        bufferE = new int[hitY];
        animator.collectHitBounds(4);
        anchorOffsetX = SpriteAnimator.hitBounds[0] - (posX >> 10);
        anchorOffsetY = SpriteAnimator.hitBounds[1] - (posY >> 10);
        for (int slot = 0; slot < hitY; ++slot) {
            bufferA[slot] = MapData.groupC[type][slot];
            bufferD[slot] = MapData.groupMaxB[type][slot] * GameController.moraleLevel / 100;
            bufferG[slot] = MapData.groupMinA[type][slot];
            bufferE[slot] = MapData.groupD[type][slot];
        }
        pathIndex = MapData.groupIds[type];
        pathLength = -1;
        pathCost = -1;
    }

    final void update(int delta) {
        UnitPool pool = UnitPool.getInstance();

        if (unitType == 0) {
            if (animator.isFinished()) {
                if (animator.sequence == 4) animator.playSequence(0, true);
                else animator.playSequence(1, true);
            }
            if ((animator.sequence == 4 || animator.sequence == 5) && targetY >= 0) {
                animator.collectHitBounds(2);
                if (SpriteAnimator.hitBounds[2] < Integer.MAX_VALUE) {
                    pool.damage(targetY, -bufferA[hitX], pathIndex);
                    pool.markSpawned(targetY);
                    targetY = -1;
                }
            }
            if (targetX >= 0) {
                int x1 = pool.getRightX(targetX);
                int y1 = pool.getBottomY(targetX);
                int w = pool.getWidthPx(targetX);
                int h = pool.getHeightPx(targetX);
                int dx = pool.getX(targetX) < posX ? x1 + w : x1;
                int dy = pool.getY(targetX) < posY ? y1 + h : y1;
                if (blocked) { dx = pool.getX(targetX); dy = pool.getY(targetX); }
                boolean inside = (posX >= x1 && posX <= x1 + w && posY >= y1 && posY <= y1 + h);
                int relX = dx - posX >> 10;
                int relY = dy - posY >> 10;
                int dist = IntSqrt.sqrt(relX * relX + relY * relY);
                if (!inside && dist > 0 && animator.sequence != 4 && animator.sequence != 5) {
                    int stepX = relX * 108 * 1024 / 1000 * delta / dist;
                    int stepY = relY * 108 * 1024 / 1000 * delta / dist;
                    // snap to the destination instead of overshooting it
                    if (posX > dx && posX + stepX < dx || posX < dx && posX + stepX > dx || posY > dy && posY + stepY < dy || posY < dy && posY + stepY > dy) {
                        posX = dx;
                        posY = dy;
                    } else {
                        posX += stepX;
                        posY += stepY;
                    }
                    int cx = (posX >> 10) / 27;
                    int cy = (posY >> 10) / 27;
                    if (cx >= GameWorld.mapWidth || cy >= GameWorld.mapHeight || cx < 0 || cy < 0) {
                        posX = pool.getX(targetX);
                        posY = pool.getY(targetX);
                        blocked = true;
                    } else {
                        int cell = cy * GameWorld.mapWidth + cx;
                        if (GameWorld.tileFlags[cell] == 3 || GameWorld.tileFlags[cell] == 4) {
                            posX = pool.getX(targetX);
                            posY = pool.getY(targetX);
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
                    if (pathLength < 0) {
                        pathLength = animator.sequence;
                        pathCost = animator.transformFlags;
                    }
                }
                if ((posX == dx && posY == dy || inside) && hitWidth > bufferE[hitX] && animator.sequence != 4 && animator.sequence != 5) {
                    int relX2 = pool.getX(targetX) - posX >> 10;
                    int relY2 = pool.getY(targetX) - posY >> 10;
                    if (relY2 >= 0) {
                        if (relX2 >= 0) animator.restartSequence(5, false, 2);
                        else animator.restartSequence(5, false, 0);
                    } else if (relX2 >= 0) animator.restartSequence(4, false, 0);
                    else animator.restartSequence(4, false, 2);
                    targetY = targetX;
                    hitWidth = 0;
                }
            } else if (animator.sequence != 4 && animator.sequence != 5) {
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
                            if (pathLength == 2) animator.restartSequence(0, true, pathCost);
                            else if (pathLength == 3) animator.restartSequence(1, true, pathCost);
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
                        posX = BattleUnits.toPixelX(tileIndex) << 10;
                        posY = BattleUnits.toPixelY(tileIndex) << 10;
                        animator.setOffset(posX >> 10, posY >> 10);
                        if (pathLength == 2) animator.restartSequence(0, true, pathCost);
                        else if (pathLength == 3) animator.restartSequence(1, true, pathCost);
                    }
                } else {
                    int fuckA = nextTile % GridMap.distanceGrid[0].length * 27 - 13 << 10;
                    int fuckB = nextTile / GridMap.distanceGrid[0].length * 27 - 13 << 10;
                    int relX = fuckA - posX >> 10;
                    int relY = fuckB - posY >> 10;
                    int dist = Math.max(1, IntSqrt.sqrt(relX * relX + relY * relY));
                    int stepX = relX * 108 * 1024 / 1000 * delta / dist;
                    int stepY = relY * 108 * 1024 / 1000 * delta / dist;
                    posX += stepX;
                    posY += stepY;
                    animator.setOffset(posX >> 10, posY >> 10);
                    relX = fuckA - posX >> 10;
                    relY = fuckB - posY >> 10;
                    if (IntSqrt.sqrt(relX * relX + relY * relY) <= 6) {
                        if (tileDistance != 0) findNextTile();
                        else {
                            posX = BattleUnits.toPixelX(tileIndex) << 10;
                            posY = BattleUnits.toPixelY(tileIndex) << 10;
                            animator.setOffset(posX >> 10, posY >> 10);
                            if (pathLength == 2) animator.restartSequence(0, true, pathCost);
                            else if (pathLength == 3) animator.restartSequence(1, true, pathCost);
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
            if (animator.isFinished()) {
                if (targetX >= 0 && (animator.sequence == 2 || animator.sequence == 3 || animator.sequence == 4 || animator.sequence == 5)) {
                    pool.damage(targetX, -bufferA[hitX], pathIndex);
                    pool.markSpawned(targetX);
                }
                if (animator.sequence != 6 && animator.sequence != 7) {
                    if (animator.sequence != 8 && animator.sequence != 9) {
                        if (animator.sequence == 2) animator.playSequence(6, false);
                        else if (animator.sequence == 3) animator.playSequence(7, false);
                        else if (animator.sequence == 4) animator.playSequence(8, false);
                        else if (animator.sequence == 5) animator.playSequence(9, false);
                    } else animator.playSequence(1, true);
                } else animator.playSequence(0, true);
            }
            if (targetX >= 0) {
                int relX = pool.getX(targetX) - posX >> 10;
                int relY = pool.getY(targetX) - posY + 3072 >> 10;
                if (hitWidth > bufferE[hitX] && animator.sequence != 2 && animator.sequence != 4) {
                    if (relY >= 0) {
                        if (relX >= 0) if (relX > relY) animator.restartSequence(4, false, 2);
                        else animator.restartSequence(5, false, 2);
                        else if (-relX > relY) animator.restartSequence(4, false, 0);
                        else animator.restartSequence(5, false, 0);
                    } else if (relX >= 0) if (relX > -relY) animator.restartSequence(2, false, 0);
                    else animator.restartSequence(3, false, 0);
                    else if (relX < relY) animator.restartSequence(2, false, 2);
                    else animator.restartSequence(3, false, 2);
                    hitWidth = 0;
                    if (pathLength < 0) {
                        pathLength = animator.sequence;
                        pathCost = animator.transformFlags;
                    }
                }
            } else if (pathLength == 2) animator.restartSequence(0, true, pathCost);
            else if (pathLength == 4) animator.restartSequence(1, true, pathCost);
        } else if (unitType == 2) {
            if (animator.isFinished()) {
                if (animator.sequence == 4) animator.playSequence(0, true);
                else animator.playSequence(1, true);
            }
            if ((animator.sequence == 4 || animator.sequence == 5) && targetY >= 0) {
                animator.collectHitBounds(2);
                if (SpriteAnimator.hitBounds[2] < Integer.MAX_VALUE) {
                    pool.damage(targetY, -bufferA[hitX], pathIndex);
                    pool.markSpawned(targetY);
                    targetY = -1;
                }
            }
            if (targetX >= 0) {
                int relX = pool.getX(targetX) - posX >> 10;
                int relY = pool.getY(targetX) - posY + 3072 >> 10;
                if (hitWidth > bufferE[hitX] && animator.sequence != 4 && animator.sequence != 5) {
                    if (relY >= 0) {
                        if (relX >= 0) animator.restartSequence(5, false, 2);
                        else animator.restartSequence(5, false, 0);
                    } else if (relX >= 0) animator.restartSequence(4, false, 0);
                    else animator.restartSequence(4, false, 2);
                    hitWidth = 0;
                    targetY = targetX;
                    if (pathLength < 0) {
                        pathLength = animator.sequence;
                        pathCost = animator.transformFlags;
                    }
                }
            } else if (pathLength == 4) animator.restartSequence(0, true, pathCost);
            else if (pathLength == 5) animator.restartSequence(1, true, pathCost);
        } else if (unitType == 4) {
            if (animator.isFinished()) {
                if (animator.sequence == 4) animator.playSequence(0, true);
                else animator.playSequence(1, true);
            }
            if ((animator.sequence == 4 || animator.sequence == 5) && targetY >= 0) {
                animator.collectHitBounds(2);
                if (SpriteAnimator.hitBounds[2] < Integer.MAX_VALUE) {
                    pool.damage(targetY, -bufferA[hitX], pathIndex);
                    pool.setPath(targetY, hitX);
                    targetY = -1;
                }
            }
            if (targetX >= 0) {
                int x1 = pool.getRightX(targetX);
                int y1 = pool.getBottomY(targetX);
                int w = pool.getWidthPx(targetX);
                int h = pool.getHeightPx(targetX);
                int fuckA = x1;
                int fuckB = y1;
                if (pool.getX(targetX) < posX) fuckA = x1 + w;
                if (pool.getY(targetX) < posY) fuckB = y1 + h;
                if (blocked) {
                    fuckA = pool.getX(targetX);
                    fuckB = pool.getY(targetX);
                }
                boolean fuckC = posX >= x1 && posX <= x1 + w && posY >= y1 && posY <= y1 + h;
                int relX = fuckA - posX >> 10;
                int relY = fuckB - posY >> 10;
                int dist = IntSqrt.sqrt(relX * relX + relY * relY);
                if (!fuckC && dist > 0 && animator.sequence != 4 && animator.sequence != 5) {
                    int stepX = relX * 108 * 1024 / 1000 * delta / dist;
                    int stepY = relY * 108 * 1024 / 1000 * delta / dist;
                    // snap to the destination instead of overshooting it
                    if (posX > fuckA && posX + stepX < fuckA || posX < fuckA && posX + stepX > fuckA || posY > fuckB && posY + stepY < fuckB || posY < fuckB && posY + stepY > fuckB) {
                        posX = fuckA;
                        posY = fuckB;
                    } else {
                        posX += stepX;
                        posY += stepY;
                    }
                    int fuckD = (posX >> 10) / 27;
                    int fuckE = (posY >> 10) / 27;
                    if (fuckD >= GameWorld.mapWidth || fuckE >= GameWorld.mapHeight || fuckD < 0 || fuckE < 0) {
                        posX = pool.getX(targetX);
                        posY = pool.getY(targetX);
                        blocked = true;
                    } else {
                        int fuckF = fuckE * GameWorld.mapWidth + fuckD;
                        if (GameWorld.tileFlags[fuckF] == 3 || GameWorld.tileFlags[fuckF] == 4) {
                            posX = pool.getX(targetX);
                            posY = pool.getY(targetX);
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
                    if (pathLength < 0) {
                        pathLength = animator.sequence;
                        pathCost = animator.transformFlags;
                    }
                }
                if ((posX == fuckA && posY == fuckB || fuckC) && hitWidth > bufferE[hitX] && animator.sequence != 4 && animator.sequence != 5) {
                    int relX2 = pool.getX(targetX) - posX >> 10;
                    int relY2 = pool.getY(targetX) - posY >> 10;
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
                    targetY = targetX;
                    hitWidth = 0;
                }
            } else if (animator.sequence != 4 && animator.sequence != 5) {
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
                            if (pathLength == 2) animator.restartSequence(0, true, pathCost);
                            else if (pathLength == 3) animator.restartSequence(1, true, pathCost);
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
                        posX = BattleUnits.toPixelX(tileIndex) << 10;
                        posY = BattleUnits.toPixelY(tileIndex) << 10;
                        animator.setOffset(posX >> 10, posY >> 10);
                        if (pathLength == 2) animator.restartSequence(0, true, pathCost);
                        else if (pathLength == 3) animator.restartSequence(1, true, pathCost);
                    }
                } else {
                    int fuckA = nextTile % GridMap.distanceGrid[0].length * 27 - 13 << 10;
                    int fuckB = nextTile / GridMap.distanceGrid[0].length * 27 - 13 << 10;
                    int relX = fuckA - posX >> 10;
                    int relY = fuckB - posY >> 10;
                    int dist = Math.max(1, IntSqrt.sqrt(relX * relX + relY * relY));
                    int stepX = relX * 108 * 1024 / 1000 * delta / dist;
                    int stepY = relY * 108 * 1024 / 1000 * delta / dist;
                    posX += stepX;
                    posY += stepY;
                    animator.setOffset(posX >> 10, posY >> 10);
                    relX = fuckA - posX >> 10;
                    relY = fuckB - posY >> 10;
                    if (IntSqrt.sqrt(relX * relX + relY * relY) <= 6) {
                        if (tileDistance != 0) findNextTile();
                        else {
                            posX = BattleUnits.toPixelX(tileIndex) << 10;
                            posY = BattleUnits.toPixelY(tileIndex) << 10;
                            animator.setOffset(posX >> 10, posY >> 10);
                            if (pathLength == 2) animator.restartSequence(0, true, pathCost);
                            else if (pathLength == 3) animator.restartSequence(1, true, pathCost);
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

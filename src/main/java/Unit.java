/**
 * Shared state and setup for units on the tile map. The constructor sets hit points by type group
 * and scales them by hpPercent outside endless mode. It then creates the sprite animator, picking
 * a random starting frame for some types, and plays the starting sequence. Types 0, 4, 6 and 7
 * also build their own breadth-first distance field outward from their tile. findNextTile steps
 * over that field the way Soldier steps over the shared grid, but without the spawn-side tie
 * rules. release drops the stat arrays and frees every heap cell of the animator's sprite group.
 */
public abstract class Unit implements GameConstants {
  
  int hitPoints = 0;
  int maxHitPoints = 0;
  int posX = 0;
  int posY = 0;
  int targetEnemy = -1;
  int hitTarget = -1;
  int tileIndex = -1;
  int bounty = 0;
  int moveStep = 0;
  SpriteAnimator animator = null;
  int level;
  int levelCount;
  int attackTimer;
  int actionTimer;
  int[] damages;
  int[] skillPowers;
  int[] skillParams;
  int[] ranges;
  int[] attackIntervals;
  int[] cooldowns;
  int[] prices;
  int skillTimer;
  int anchorOffsetX;
  int anchorOffsetY;
  int anchorWidth;
  int anchorHeight;
  int clipX;
  int clipY;
  int clipWidth;
  int clipHeight;
  boolean moving;
  boolean showHitIcon;
  int hitIconIndex;
  int hitIconFrame;
  boolean showFire;
  int fireFrame;
  int firstSequence;
  int firstTransform;
  int damageType;
  int unitType;
  boolean showUpgradeFlash;
  int currentTile;
  int nextTile;
  int tileDistance;
  boolean blocked;
  private int[][] tileDistances;

  public Unit() {}

  public Unit(int unitType, int hp, int posX, int posY, int bounty, int tileIndex) {
    // Bosses 19, 20 and 22 get bossHpBonus, flying types 14 to 16 get flyingHpBonus, other types
    // from 10 to 18 get groundHpBonus, and types below 10 or above 18 get no bonus.
    if (unitType == 19 || unitType == 20 || unitType == 22) {
      this.hitPoints = this.maxHitPoints = hp + GameWorld.bossHpBonus;
    } else if (unitType == 14 || unitType == 15 || unitType == 16) {
      this.hitPoints = this.maxHitPoints = hp + GameWorld.flyingHpBonus;
    } else if (unitType < 10 || unitType > 18) {
      this.maxHitPoints = hp;
      this.hitPoints = hp;
    } else {
      this.hitPoints = this.maxHitPoints = hp + GameWorld.groundHpBonus;
    }
    if (!GameWorld.isEndless) {
      // Outside endless mode both current and maximum hit points are scaled; 200 at an hpPercent
      // of 80 gives 160.
      this.hitPoints = (this.maxHitPoints = this.hitPoints * GameMidlet.hpPercent / 100);
    }
    this.posX = posX;
    this.posY = posY;
    this.bounty = bounty;
    this.unitType = unitType;
    this.tileIndex = tileIndex;
    int group = GridMap.getSpriteGroup(unitType);
    if (unitType == 10 || unitType == 11 || unitType == 12 || unitType == 13 || unitType == 16 || unitType == 15 || unitType == 14) {
      // Types 10 to 16 start on a random frame bounded by the cell count of their sprite group.
      int frame = MathUtil.randomInt(0, Heap.cellCounts[group]);
      animator = new SpriteAnimator(group, frame);
    } else if (unitType == 30) {
      animator = new SpriteAnimator(group, GameWorld.blockVariant);
    } else {
      animator = new SpriteAnimator(group, 0);
    }
    if (unitType == 33) {
      animator.playSequence(0, false);
    } else if (unitType == 30 || unitType == 31 || unitType == 32) {
      animator.playSequence(0, true);
    } else {
      animator.playSequence(1, true);
    }
    animator.setOffset(posX >> 10, posY >> 10);
    if (unitType == 0 || unitType == 4 || unitType == 6 || unitType == 7) {
      // Breadth-first distance field from the unit's tile over walkable cells, with a -1 border
      int rows = GameWorld.mapHeight + 2;
      int cols = GameWorld.mapWidth + 2;
      tileDistances = new int[rows][cols];
      for (int row = 0; row < rows; row++) {
        for (int col = 0; col < cols; col++) {
          // Border cells and cells whose tile flag is 3 or 4 get -1; since -1 is never greater
          // than a distance, the search never enters them.
          if (row == 0 || row == rows - 1 || col == 0 || col == cols - 1) {
            tileDistances[row][col] = -1;
          } else if (GameWorld.tileFlags[(row - 1) * GameWorld.mapWidth + col - 1] != 3 && GameWorld.tileFlags[(row - 1) * GameWorld.mapWidth + col - 1] != 4) {
            tileDistances[row][col] = 999;
          } else {
            tileDistances[row][col] = -1;
          }
        }
      }
      int idx;
      // Converts a map index into an index on the bordered grid; with a mapWidth of 10 (12
      // columns), tileIndex 23 gives row 3, col 4 and index 40.
      int startRow = (idx = (tileIndex / GameWorld.mapWidth + 1) * cols + tileIndex % GameWorld.mapWidth + 1) / cols;
      int startCol = idx % cols;
      tileDistances[startRow][startCol] = 0;
      // queue holds the current frontier and next collects the following one. dist grows by one
      // per pass, and the greater-than test gives each cell its shortest distance only once.
      int[] queue = new int[64];
      int[] next = new int[64];
      int count = 1;
      next[0] = idx;
      int dist = 0;
      do {
        int size = count;
        count = 0;
        dist++;
        for (int k = 0; k < size; k++) { queue[k] = next[k]; }
        for (int k = 0; k < size; k++) {
          int row = queue[k] / tileDistances[0].length;
          int col = queue[k] % tileDistances[0].length;
          int cell = queue[k];
          if (row - 1 >= 0 && tileDistances[row - 1][col] > dist) {
            next[count++] = cell - tileDistances[row - 1].length;
            tileDistances[row - 1][col] = dist;
          }
          if (row + 1 < tileDistances.length && tileDistances[row + 1][col] > dist) {
            next[count++] = cell + tileDistances[row + 1].length;
            tileDistances[row + 1][col] = dist;
          }
          if (col - 1 >= 0 && tileDistances[row][col - 1] > dist) {
            next[count++] = cell - 1;
            tileDistances[row][col - 1] = dist;
          }
          if (col + 1 < tileDistances[row].length && tileDistances[row][col + 1] > dist) {
            next[count++] = cell + 1;
            tileDistances[row][col + 1] = dist;
          }
        }
      } while (count != 0);
    }
  }

  public final boolean isAtHome() {
    // True only when the fixed-point position exactly equals the home tile's pixel position
    // shifted left by 10 bits.
    if (posX == BattleUnits.toPixelX(tileIndex) << 10 && posY == BattleUnits.toPixelY(tileIndex) << 10) { return true; }
    return false;
  }

  public final int getTileIndex() {
    // Tiles are 27 pixels and the grid has a one-cell border; a unit at pixel (60, 30) is in row
    // 2, column 3.
    return ((posY >> 10) / 27 + 1) * GridMap.distanceGrid[0].length + ((posX >> 10) / 27 + 1);
  }

  /**
   * Up is accepted only below 999, and the other directions only when strictly lower, so a tie
   * keeps the earlier direction in the order up, down, left, right. With no candidate, nextTile is
   * -1 and tileDistance is 999.
   */
  public final void findNextTile() {
    currentTile = getTileIndex();
    nextTile = -1;
    int best = 999;
    if (currentTile >= tileDistances[0].length) {
      int candidate = currentTile - tileDistances[0].length;
      int dist;
      if ((dist = tileDistances[candidate / tileDistances[0].length][candidate % tileDistances[0].length]) >= 0 && dist < 999) {
        nextTile = candidate;
        best = dist;
      }
    }
    if (currentTile / tileDistances[0].length != tileDistances.length - 1) {
      int candidate = currentTile + tileDistances[0].length;
      int dist;
      if ((dist = tileDistances[candidate / tileDistances[0].length][candidate % tileDistances[0].length]) >= 0 && dist < best) {
        nextTile = candidate;
        best = dist;
      }
    }
    if (currentTile % tileDistances[0].length != 0) {
      int candidate = currentTile - 1;
      int dist;
      if ((dist = tileDistances[candidate / tileDistances[0].length][candidate % tileDistances[0].length]) >= 0 && dist < best) {
        nextTile = candidate;
        best = dist;
      }
    }
    if (currentTile % tileDistances[0].length != tileDistances[0].length - 1) {
      int candidate = currentTile + 1;
      int dist;
      if ((dist = tileDistances[candidate / tileDistances[0].length][candidate % tileDistances[0].length]) >= 0 && dist < best) {
        nextTile = candidate;
        best = dist;
      }
    }
    tileDistance = best;
  }

  public void release() {
    damages = null;
    skillPowers = null;
    skillParams = null;
    ranges = null;
    attackIntervals = null;
    cooldowns = null;
    prices = null;
    // Frees each cell of the animator's sprite group by index.
    for (int i = 0; i < Heap.cellCounts[animator.group]; i++) {
      Heap.release(animator.group, i);
    }
  }
  
}

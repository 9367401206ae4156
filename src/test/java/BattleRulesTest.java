/*
 * Both tests start from BattleHudTest.toBattle. The first places a block on one lane, copies
 * GridMap.distanceGrid and checks that each spawn is still reachable. It then tries a block on the
 * other lane and expects a refusal (state 117) with the grid unchanged. The second hires a hero,
 * sells it, checks the refund and the freed count, then opens the placement preview for a hero
 * again.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Rules under building, blocks and the tower menu: the BFS road field always keeps a way open; a sold hero refunds 75 % and frees its place. */
public class BattleRulesTest {
    /**
     * Copies each row, so later changes to the grid leave the snapshot as it was.
     */
    static int[][] field() {
        int[][] g = new int[GridMap.distanceGrid.length][];
        for (int i = 0; i < g.length; i++) g[i] = (int[]) GridMap.distanceGrid[i].clone();
        return g;
    }

    @Test
    public void roadCutIsRefusedAndTheFieldStaysAsBefore() {
        BattleHudTest.toBattle();
        UnitPool p = UnitPool.getInstance();
        BattleHudTest.moveTo(2, 1);
        for (int i = 0; i < 3; i++) Phone.press(Phone.FIRE);
        int[][] before = field();
        for (int j = 0; j < p.spawnCount; j++) {
            // Spawn pixel coordinates map to the grid cell one past their tile, e.g. spawnX 54
            // gives column 3. A finite distance lies in 0 to 999, exclusive.
            int d = before[(p.spawnY[j] + 27) / 27][(p.spawnX[j] + 27) / 27];
            assertTrue("spawn " + j + " cut off", d > 0 && d < 999);
        }
        BattleHudTest.moveTo(3, 1);
        for (int i = 0; i < 3; i++) Phone.press(Phone.FIRE);
        assertEquals(117, GameController2.currentState);
        int[][] after = field();
        for (int i = 0; i < before.length; i++) assertArrayEquals(before[i], after[i]);
        // Only the first block was paid for: 60 wood goes to 50.
        assertEquals(50, GameWorld.blockPoints);
    }

    @Test
    public void soldHeroRefundsThreeQuartersAndCanBeHiredAgain() {
        BattleHudTest.toBattle();
        Phone.press(Phone.FIRE);
        Phone.choose(570361099);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);                      // wizard on (1,1)
        assertEquals(1, BattleUnits.slotTypeCount);
        Phone.press(Phone.FIRE);
        Phone.choose(570361093);
        Phone.press(Phone.FIRE);
        int price = MapData.heroCosts[0][0];
        // Integer arithmetic; with a price of 40, 100 - 40 + 30 leaves 90.
        assertEquals(100 - price + price * 75 / 100, GameWorld.gold);
        assertEquals(0, BattleUnits.slotTypeCount);
        Phone.press(Phone.FIRE);
        Phone.choose(570361099);
        Phone.press(Phone.FIRE);
        // Reaching the preview again shows that the hero can be hired a second time.
        assertEquals(121, GameController2.currentState);
    }
}

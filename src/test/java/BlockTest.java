import static org.junit.Assert.*;
import org.junit.Test;

/** Blocks on the road: wood cost, the road must stay open, remove a block, not enough wood. */
public class BlockTest {
    @Test
    public void placesBlockRefusesRoadCutRemovesAndChecksWood() {
        BattleHudTest.toBattle();
        BattleHudTest.moveTo(2, 0);                   // a big wall (2x2) over both lanes would cut the road
        Phone.press(Phone.FIRE);
        Cursor.select(2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // Refused before any wood is spent.
        assertEquals(117, GameController2.currentState);
        assertEquals(60, GameWorld.blockPoints);
        // Cell [2][4] is tile (3,1), which stays reachable.
        assertTrue(GridMap.distanceGrid[2][4] > 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(101, GameController2.currentState);

        BattleHudTest.moveTo(2, 1);                  // left lane of the two-lane road
        Phone.press(Phone.FIRE);
        assertEquals(109, GameController2.currentState);
        assertEquals(4, Phone.menu().size());
        assertEquals(MapData.getLabel(30), Phone.menu().get(0));
        Phone.press(Phone.FIRE);                      // stone block
        assertEquals(121, GameController2.currentState);
        Phone.press(Phone.FIRE);
        assertEquals(101, GameController2.currentState);
        // The 50 asserted later implies a stone block costs 10.
        assertEquals(60 - GameConstants.blockCosts[0], GameWorld.blockPoints);
        // Tile index 14 = row 1 * 12 + column 2.
        assertEquals(30, BattleUnits.getType(14));
        // A block makes its cell -1, so it is no longer part of the road.
        assertEquals(-1, GridMap.distanceGrid[2][3]);

        BattleHudTest.moveTo(3, 1);                   // the other lane: it would cut the road
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(117, GameController2.currentState);
        assertEquals(50, GameWorld.blockPoints);
        // Slot for tile (3,1) stays empty after the refusal.
        assertTrue(BattleUnits.getUnitSlot(15) < 0);
        assertTrue(GridMap.distanceGrid[2][4] > 0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(101, GameController2.currentState);

        BattleHudTest.moveTo(2, 1);                   // remove the block
        Phone.press(Phone.FIRE);
        // 110 is the menu for an existing block. Removal refunds no wood, since 50 - 30 later
        // leaves 20.
        assertEquals(110, GameController2.currentState);
        Phone.press(Phone.FIRE);
        assertEquals(101, GameController2.currentState);
        assertTrue(BattleUnits.getUnitSlot(14) < 0);
        assertTrue(GridMap.distanceGrid[2][3] > 0);

        Phone.press(Phone.FIRE);                      // a spike trap (30 wood) leaves 20, too few for a second
        Cursor.select(1);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(20, GameWorld.blockPoints);
        BattleHudTest.moveTo(2, 2);
        Phone.press(Phone.FIRE);
        Cursor.select(1);
        Phone.press(Phone.FIRE);
        // 115 is the not-enough-wood notice; SOFT_RIGHT returns to the block menu (109).
        assertEquals(115, GameController2.currentState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(109, GameController2.currentState);
        assertEquals(20, GameWorld.blockPoints);
        // Tile (2,2) = 2 * 12 + 2 stays empty.
        assertTrue(BattleUnits.getUnitSlot(26) < 0);
    }
}

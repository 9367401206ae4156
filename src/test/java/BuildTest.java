/*
 * One test follows the build flow from the battle map through the asserted GameController2 states:
 * the category menu, the tower list and its long-press description, the placement preview with a
 * refused grass spot, and then a paid tower. It goes on to a hero on a second slot and a refused
 * repeat hire of it on a third. It ends with a catapult refused for lack of gold. Gold is checked
 * against MapData costs at each step, and units are found by tile index, which is y * 12 + x here.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Build a tower or place a hero: categories, description, preview, bad spot, cost, not enough gold. */
public class BuildTest {
    @Test
    public void buildsTowerAndHeroOnSlotsWithPreviewBadSpotAndGoldChecks() {
        BattleHudTest.toBattle();
        Phone.press(Phone.FIRE);                      // tower slot (1,1)
        assertEquals(126, GameController2.currentState);
        assertTrue(Phone.menuHas(570361097) && Phone.menuHas(570361099));
        Phone.press(Phone.FIRE);                      // Towers
        assertEquals(108, GameController2.currentState);
        assertEquals(5, Phone.menu().size());
        assertEquals(MapData.getLabel(0), Phone.menu().get(0));
        // Key code 512 acts as the long press that opens the description (state 111).
        Phone.press(512);                             // long press: description
        assertEquals(111, GameController2.currentState);
        assertEquals(MapData.getDescription(0), DialogBox.text);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(108, GameController2.currentState);

        Phone.press(Phone.FIRE);                      // Archer tower: placement preview
        assertEquals(121, GameController2.currentState);
        // The tile left of the slot is grass, so FIRE gives state 116 and SOFT_RIGHT goes back to
        // the preview.
        Phone.press(Phone.LEFT);                      // grass: bad spot
        Phone.press(Phone.FIRE);
        assertEquals(116, GameController2.currentState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(121, GameController2.currentState);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(101, GameController2.currentState);
        assertEquals(100 - MapData.towerCosts[0][0], GameWorld.gold);
        // Tile (1,1) has index 1 + 1 * 12 = 13.
        assertEquals(0, BattleUnits.getType(13));

        BattleHudTest.moveTo(1, 3);                   // next slot: a hero, once only
        Phone.press(Phone.FIRE);
        Phone.choose(570361099);
        assertEquals(108, GameController2.currentState);
        assertEquals(MapData.getLabel(5), Phone.menu().get(0));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(101, GameController2.currentState);
        assertEquals(100 - MapData.towerCosts[0][0] - MapData.heroCosts[0][0], GameWorld.gold);
        // Tile (1,3) has index 1 + 3 * 12 = 37.
        assertEquals(5, BattleUnits.getType(37));
        assertEquals(1, BattleUnits.slotTypeCount);

        BattleHudTest.moveTo(7, 2);                   // third slot: the wizard is hired already
        Phone.press(Phone.FIRE);
        Phone.choose(570361099);
        Phone.press(Phone.FIRE);
        assertEquals(108, GameController2.currentState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(101, GameController2.currentState);
        // With 20 gold left and a catapult costing 40, the choice ends in state 114 and no gold is
        // taken.
        Phone.press(Phone.FIRE);                      // 20 gold left, the catapult costs 40
        Phone.press(Phone.FIRE);
        Cursor.select(1);
        Phone.press(Phone.FIRE);
        assertEquals(114, GameController2.currentState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(108, GameController2.currentState);
        assertEquals(20, GameWorld.gold);
        // Tile (7,2) has index 7 + 2 * 12 = 31; it stays empty.
        assertTrue(BattleUnits.getUnitSlot(31) < 0);
    }
}

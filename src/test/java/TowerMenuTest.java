/*
 * Drives one archer tower through the tower menu of the first battle. It builds the tower,
 * upgrades it until gold runs out, raises gold to reach the last level, opens the info page, then
 * backs out of a sale and confirms one. Gold and level are checked after each step against the
 * archer costs 30, 20, 30, 40 and 50.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Tower menu: upgrade (cost, not enough gold, max level), info, sell (confirm, refund). */
public class TowerMenuTest {
    @Test
    public void upgradesToMaxLevelShowsInfoAndSellsWithConfirm() {
        BattleHudTest.toBattle();
        Phone.press(Phone.FIRE);                      // archer tower on slot (1,1): 30 gold
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        // The build takes 30 of the 100 starting gold, leaving 70.
        assertEquals(70, GameWorld.gold);

        // Fire on a tile that already holds a tower opens the tower menu (112) instead of the
        // build list.
        Phone.press(Phone.FIRE);
        assertEquals(112, GameController2.currentState);
        assertTrue(Phone.menuHas(570361149) && Phone.menuHas(570361053) && Phone.menuHas(570361093));
        Phone.choose(570361149);                      // upgrade 1: 20 gold
        assertEquals(101, GameController2.currentState);
        assertEquals(50, GameWorld.gold);
        assertEquals(1, BattleUnits.getLevel(13));
        // Each upgrade returns to the map view (101), so Fire has to reopen the menu before the
        // next choice.
        Phone.press(Phone.FIRE);
        Phone.choose(570361149);                      // upgrade 2: 30
        Phone.press(Phone.FIRE);
        Phone.choose(570361149);                      // upgrade 3: 40 > 20
        // After two upgrades 20 gold is left, which is less than the 40 the third upgrade costs.
        // The not-enough-gold state (114) opens and nothing is spent.
        assertEquals(114, GameController2.currentState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(112, GameController2.currentState);
        assertEquals(20, GameWorld.gold);
        assertEquals(2, BattleUnits.getLevel(13));

        GameWorld.gold = 200;
        Phone.choose(570361149);                      // 40
        Phone.press(Phone.FIRE);
        Phone.choose(570361149);                      // 50: level 4, the last
        // 200 - 40 - 50 = 110.
        assertEquals(110, GameWorld.gold);
        assertEquals(4, BattleUnits.getLevel(13));
        Phone.press(Phone.FIRE);
        assertFalse(Phone.menuHas(570361149));
        Phone.choose(570361053);                      // info
        assertEquals(111, GameController2.currentState);
        assertEquals(MapData.getDescription(0), DialogBox.text);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(112, GameController2.currentState);

        Phone.choose(570361093);                      // sell: confirm, back keeps the tower
        assertEquals(113, GameController2.currentState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(112, GameController2.currentState);
        Phone.choose(570361093);
        Phone.press(Phone.FIRE);
        assertEquals(101, GameController2.currentState);
        // A sale refunds 75 percent of all gold spent on the tower, rounded down by integer
        // division: 170 * 75 / 100 = 127, so 110 + 127 = 237.
        assertEquals(110 + (30 + 20 + 30 + 40 + 50) * 75 / 100, GameWorld.gold);
        assertTrue(BattleUnits.getUnitSlot(13) < 0);
    }
}

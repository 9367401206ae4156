/*
 * Plays into a battle and goes through every pause-menu entry: the six labels in order, resume,
 * restart the wave from the autosave made when wave 1 is cleared, restart the level, options and
 * help with Back, then main menu. Each restart and the main menu pass through a confirm (state 35)
 * whose first text slot holds the question.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Pause menu — resume, restart wave (confirm), restart level (confirm), options, help, main menu (confirm). */
public class PauseMenuTest {
    static void pause(int item) {
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(34, GameController2.currentState);
        Phone.choose(item);
    }

    /**
     * Checks the question in textSlots[0] before answering Yes, so a confirm with the wrong
     * question fails here instead of being accepted.
     */
    static void confirm(int text) {
        assertEquals(35, GameController2.currentState);
        assertEquals(ResourceLoader.getString(text), GameController2.textSlots[0]);
        Phone.choose(570361120);
    }

    @Test
    public void pauseMenuItemsActWithTheirConfirms() {
        BattleHudTest.toBattle();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(34, GameController2.currentState);
        int[] items = {570361066, 570361088, 570361040, 570361027, 570360994, 570360946};
        assertEquals(items.length, Phone.menu().size());
        for (int i = 0; i < items.length; i++) assertEquals(ResourceLoader.getString(items[i]), Phone.menu().get(i));
        Phone.choose(570361066);
        assertEquals(101, GameController2.currentState);

        assertEquals(122, Waves.runWave());                    // wave 1 cleared and saved
        Waves.toBuildPhase();
        int gold = GameWorld.gold;
        // A tower is bought after the autosave so that the wave restart below can show the
        // purchase undone, with gold back to its saved value.
        Waves.build(1, 1, 0, 0);
        assertEquals(gold - MapData.towerCosts[0][0], GameWorld.gold);

        pause(570361088);                                      // restart wave: back to the autosave
        confirm(570361122);
        Waves.toBuildPhase();
        assertEquals(1, UnitPool.getInstance().turnIndex);
        assertEquals(gold, GameWorld.gold);
        assertTrue(BattleUnits.getUnitSlot(13) < 0);

        pause(570361040);                                      // restart level: wave 1, starting gold
        confirm(570361037);
        Waves.toBuildPhase();
        assertEquals(0, UnitPool.getInstance().turnIndex);
        assertEquals(MapData.startGold, GameWorld.gold);

        // Back from options and from help returns to the pause menu (34), not to the main menu.
        pause(570361027);                                      // options and back
        assertEquals(27, GameController2.currentState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(34, GameController2.currentState);
        Phone.choose(570360994);                               // help and back
        assertEquals(29, GameController2.currentState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(34, GameController2.currentState);

        Phone.choose(570360946);                               // main menu
        confirm(570361077);
        Phone.skipTo(21, 10000);
        assertTrue(Phone.menuHas(570360923));
    }
}

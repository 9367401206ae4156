import static org.junit.Assert.*;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Cheat menu with Glu-Cheats-Enable (key combo or corner tap in the main menu; its items act in battle). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {
    /** The combo of the code: keys 0 8 7 4 2 8 (KeyInput bits of the number keys). */
    static final int[] COMBO = {0x100000, 0x1000, 0x2000, 0x10000, 0x40000, 0x1000};
    /**
     * Same bit as the first combo key.
     */
    static final int CHEAT_KEY = 0x100000;

    static void enter(int[] keys) {
        for (int i = 0; i < keys.length; i++) Phone.press(keys[i]);
    }

    /** Play from the main menu: the first-run intro and tutorial offer (No), a map, past the new-enemy screens. */
    static void toBattle() {
        Phone.choose(570360923);
        if (GameController2.currentState == 53) Phone.press(Phone.FIRE);
        if (GameController2.currentState == 56) Phone.choose(570361052);
        Phone.until(50, 2000);
        Phone.press(Phone.FIRE);
        Phone.until(124, 30000);
        toBuildPhase();
        assertEquals(101, GameController2.currentState);
        assertTrue(GameWorld.paused);
    }

    /** Past the wave-cleared and new-enemy screens to the build phase of the next wave. */
    static void toBuildPhase() {
        // At most 40 SELECT presses, until state 101 in the paused build phase.
        for (int i = 0; i < 40 && !(GameController2.currentState == 101 && GameWorld.paused); i++) Phone.press(Phone.SELECT);
    }

    /** Rule: runs first, while nothing is unlocked in this VM. Without the property neither the combo nor the
     *  corner tap unlocks anything, nor does the cheat key open the menu; with it, a wrong combo does nothing. */
    @Test
    public void a_noPropertyOrWrongComboUnlocksNothing() {
        // Test order is fixed: this must run before b_, whose unlock stays in statics for the rest
        // of the VM.
        Phone.toMainMenu();
        enter(COMBO);
        Phone.tap(2, 2);
        assertFalse(GameController.debugMode);
        assertEquals(0, GameController2.mapsCleared);
        toBattle();
        Phone.press(CHEAT_KEY);
        // Without the property the cheat key opens no menu.
        assertEquals(101, GameController2.currentState);

        Phone.toMainMenu("Glu-Cheats-Enable=true");
        // The combo must match exactly; one extra key unlocks nothing.
        enter(new int[] {0x100000, 0x1000, 0x2000, 0x10000, 0x800, 0x40000, 0x1000}); // a 9 slipped in
        assertFalse(GameController.debugMode);
        assertEquals(0, GameController2.mapsCleared);
    }

    /** The combo unlocks all maps; in battle the cheat key opens the menu and its items act. */
    @Test
    public void b_comboOpensCheatMenuWhoseItemsAct() {
        Phone.toMainMenu("Glu-Cheats-Enable=true");
        enter(COMBO);
        assertTrue(GameController.debugMode);
        // The combo sets mapsCleared to 12, unlocking every map.
        assertEquals(12, GameController2.mapsCleared);
        toBattle();
        int gold = GameWorld.gold, wood = GameWorld.blockPoints, hp = GameWorld.coreHealth;
        Phone.press(CHEAT_KEY);
        assertEquals(125, GameController2.currentState);
        assertEquals(" add  100  golds", Phone.menu().get(0));
        assertEquals(18, Phone.menu().size());
        // The first three items add 100 gold, 10 wood and 1 core health.
        for (int i = 0; i < 3; i++) {
            Cursor.select(i);
            Phone.press(Phone.FIRE);
        }
        assertEquals(gold + 100, GameWorld.gold);
        assertEquals(wood + 10, GameWorld.blockPoints);
        assertEquals(hp + 1, GameWorld.coreHealth);
        int wave = UnitPool.getInstance().turnIndex;
        Cursor.select(14); // win next wave
        Phone.press(Phone.FIRE);
        assertEquals(wave + 1, UnitPool.getInstance().turnIndex);
        // 122 is the wave-cleared screen.
        assertEquals(122, GameController2.currentState); // wave cleared
        toBuildPhase();
        Phone.tap(2, 2); // the corner tap opens it too
        assertEquals(125, GameController2.currentState);
        Cursor.select(13); // WIN
        Phone.press(Phone.FIRE);
        // Item 13 ends the battle as won (103).
        assertEquals(103, GameController2.currentState);
    }
}

import static org.junit.Assert.*;
import org.junit.Test;

/** The core falls (defeat), Yes retries from the wave's autosave, No goes back to the main menu. */
public class LoseTest {
    @Test
    public void defeatOffersRetryFromAutosaveOrMainMenu() {
        BattleHudTest.toBattle();
        Waves.lose();                                           // no defence: the core falls in wave 2
        assertEquals(0, GameWorld.coreHealth);
        assertEquals(1, UnitPool.getInstance().turnIndex);
        assertTrue(Phone.menuHas(570361120) && Phone.menuHas(570361052));
        // The saved record is read before the retry so the restored values can be compared with
        // it.
        byte[] save = SaveStore.read(1, 2);
        Phone.choose(570361120);                                // Yes: retry wave 2 as saved
        Waves.toBuildPhase();
        assertEquals(1, UnitPool.getInstance().turnIndex);
        // Byte 6 of the record holds the core health.
        assertEquals(save[6], GameWorld.coreHealth);
        assertEquals(0, GameWorld.leakedEnemies);               // the reloaded wave counts afresh
        // Bytes 2 and 3 hold the gold, high byte first, e.g. 0x01, 0x2C → 300. & 255 keeps bytes
        // of 128 and up from going negative.
        assertEquals((save[2] & 255) << 8 | save[3] & 255, GameWorld.gold);

        // With no defence the retried wave is lost again, and No leaves for the menu.
        assertEquals(102, Waves.runWave());
        Phone.choose(570361052);                                // No: main menu
        Phone.skipTo(21, 10000);
        assertTrue(Phone.menuHas(570360923));
    }
}

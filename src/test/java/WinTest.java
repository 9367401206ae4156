import static org.junit.Assert.*;
import org.junit.Test;

/** Win the first map — results and score, new record, next map unlocked, endless-map-unlocked notice. */
public class WinTest {
    @Test
    public void winningMapOneRecordsScoreAndUnlocksNextAndEndlessMaps() {
        BattleHudTest.toBattle();
        Waves.build(1, 1, 1, 0);                                 // wizard
        Waves.build(4, 1, 1, 1);                                 // ranger
        for (int wave = 0; wave < MapData.waveCount; wave++) {
            if (wave > 0) {
                Waves.toBuildPhase();
                // Wave 1 builds hero item 2 on (1,3); wave 2 builds item 3 on (3,5).
                Waves.build(wave * 2 - 1, wave * 2 + 1, 1, wave + 1); // elf archer on (1,3), dwarf on (3,5)
            }
            assertEquals(122, Waves.runWave());
        }
        Phone.until(103, 10000);
        assertEquals(103, GameController2.currentState);         // results
        assertEquals(ResourceLoader.getString(570360931), DialogBox.text);
        int kills = GameWorld.killCount, score = GameWorld.finalScore;
        assertTrue(kills > 0);
        // Rerunning state 103 with no kills isolates the kill term of the score. The real count is
        // restored afterwards.
        GameWorld.killCount = 0;                                 // the same results without the kills
        GameController.setState(103);
        assertEquals(score - 50 * kills, GameWorld.finalScore);  // score: 50 for each kill
        GameWorld.killCount = kills;
        GameController.setState(103);

        Phone.press(Phone.FIRE);
        assertEquals(127, GameController2.currentState);         // new record
        assertEquals(ResourceLoader.getString(570360989), DialogBox.text);
        assertEquals(GameWorld.finalScore, GameController.bestScores[0]);
        assertEquals(1, GameController2.mapsCleared);            // map 2 unlocked
        // A first byte of -1 marks the battle save as empty.
        assertEquals(-1, SaveStore.read(1, 2)[0]);               // battle save cleared
        Phone.press(Phone.FIRE);
        // 57 is the endless-unlock notice after the record page.
        Phone.until(57, 5000);                                   // endless map unlocked
        assertEquals(ResourceLoader.getString(570361017), DialogBox.text);
        Phone.press(Phone.FIRE);
        assertEquals(50, GameController2.currentState);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.skipTo(21, 10000);
        assertTrue(Phone.menuHas(570361147));                    // Endless in the main menu
    }
}

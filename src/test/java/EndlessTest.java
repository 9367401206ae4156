import static org.junit.Assert.*;
import org.junit.Test;

/** Endless mode — its maps unlocked by campaign progress; game over and its score. */
public class EndlessTest {
    static final int ENDLESS = 570361147, BEST = 570361072;

    /** Campaign progress saved through the game's scores record, then a restart to the main menu. */
    static void startWithProgress(int wave) {
        // mapsCleared is a byte.
        GameController2.mapsCleared = (byte) wave;
        // The progress goes through the scores record, so the restart below reads it back from
        // storage.
        GameController.saveScores();
        Phone.toMainMenu();
    }

    @Test
    public void endlessGameOverShowsScoreAndKeepsTheBest() {
        // The best scores are static and persist in the JVM. Zeroing them makes any positive score
        // a new record (state 127).
        java.util.Arrays.fill(GameController.endlessBestScores, 0);
        startWithProgress(0);
        assertFalse(Phone.menuHas(ENDLESS));                                 // no campaign map won yet
        startWithProgress(1);
        Phone.choose(ENDLESS);
        assertEquals(50, GameController2.currentState);
        assertTrue(GameWorld.isEndless);
        // The best-score label is the string followed by the score, here 0 after the fill.
        assertEquals(ResourceLoader.getString(BEST) + "0", GameController.endlessBestNames[0]);
        Phone.press(Phone.FIRE);
        Waves.toBuildPhase();
        assertTrue(GameWorld.isEndless);
        Waves.build(1, 1, 1, 0);                                             // wizard and ranger: kills outweigh the leaks
        Waves.build(4, 1, 1, 1);
        while (Waves.runWave() == 122) Waves.toBuildPhase();                 // waves until the core falls
        assertEquals(103, GameController2.currentState);                     // game over with the score
        assertEquals(0, GameWorld.coreHealth);
        assertEquals(ResourceLoader.getString(570360864), DialogBox.title);
        int score = GameWorld.finalScore;
        assertTrue(score > 0);
        Phone.press(Phone.FIRE);
        assertEquals(127, GameController2.currentState);                     // new record
        assertEquals(score, GameController.endlessBestScores[0]);
        Phone.press(Phone.FIRE);
        Phone.until(50, 10000);                                              // back on the endless map choice
        assertEquals(ResourceLoader.getString(BEST) + score, GameController.endlessBestNames[0]);
        // Endless play leaves mapsCleared at the value saved before it.
        assertEquals(1, GameController2.mapsCleared);                        // endless play unlocks no campaign map
    }

    /** Rule: endless map i is open when mapsCleared >= GameConstants.endlessUnlocks[i] (1, 5, 7, 12). */
    @Test
    public void endlessMapsOpenAtCampaignThresholds() {
        startWithProgress(4);
        Phone.choose(ENDLESS);
        // With mapsCleared 4 only threshold 1 is met, so DOWN has nowhere to go and stays on 0.
        Phone.press(Phone.DOWN);
        assertEquals(0, Cursor.getSelection());                              // only the first endless map
        startWithProgress(5);
        Phone.choose(ENDLESS);
        Phone.press(Phone.DOWN);
        // 5 meets thresholds 1 and 5: two maps, and the next DOWN wraps to 0.
        assertEquals(1, Cursor.getSelection());
        Phone.press(Phone.DOWN);
        assertEquals(0, Cursor.getSelection());                              // the third needs 7
        startWithProgress(12);
        Phone.choose(ENDLESS);
        // UP from the first map wraps to the last open one; 3 means all four thresholds are met at
        // 12.
        Phone.press(Phone.UP);
        assertEquals(3, Cursor.getSelection());                              // all four
    }
}

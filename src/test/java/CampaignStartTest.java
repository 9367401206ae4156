import static org.junit.Assert.*;
import java.util.Arrays;
import org.junit.Test;

/** New campaign — first-run intro, tutorial offer, map choice (locked maps, best score per map), battle start. */
public class CampaignStartTest {
    /**
     * String ids, used both to pick menu entries and to compare texts.
     */
    static final int PLAY = 570360923, YES = 570361120, NO = 570361052, BEST = 570361072;

    /** A first start: every record store deleted, the progress a new process starts with, then the main menu. */
    static void firstRun() {
        // Statics survive between tests in one VM, so in-memory progress is reset along with
        // stores 0 to 5.
        for (int s = 0; s <= 5; s++) SaveStore.delete(s);
        GameController2.mapsCleared = 0;
        Arrays.fill(GameController.bestScores, 0);
        Arrays.fill(GameController.endlessBestScores, 0);
        Phone.toMainMenu();
    }

    /** Screen point at the centre of map button i of the map-choice picture (the "choose_map" touch areas). */
    static void tapMap(int i) {
        int[] b = SpriteAnimator.boxes[i];
        // x starts at half the screen width, y at a quarter of the adjusted height plus panelTop,
        // then each moves to the box centre, e.g. width 240 and box {10,20,40,30} -> x = 120 + 10
        // + 20 = 150.
        Phone.tap((GameMidlet.screenWidth >> 1) + b[0] + b[2] / 2, (GameMidlet.screenHeightAdj >> 2) + GameController2.panelTop + b[1] + b[3] / 2);
    }

    @Test
    public void firstPlayShowsIntroAndTutorialOfferThenMapChoiceThenBattle() {
        firstRun();
        Phone.choose(PLAY);
        assertEquals(53, GameController2.currentState);                      // first-run intro
        assertEquals(ResourceLoader.getString(570360709), DialogBox.text);
        Phone.press(Phone.FIRE);
        assertEquals(56, GameController2.currentState);                      // tutorial offer
        assertEquals(Arrays.asList(ResourceLoader.getString(NO), ResourceLoader.getString(YES)), Phone.menu());
        Phone.choose(NO);
        assertEquals(50, GameController2.currentState);                      // map choice, first map
        assertFalse(GameWorld.isEndless);
        assertEquals(0, Cursor.getSelection());
        assertEquals(ResourceLoader.getString(570360885), DialogBox.text);
        // The best-score label is followed by the score, 0 on a first run.
        assertEquals(ResourceLoader.getString(BEST) + "0", GameController.bestNames[0]);
        Phone.press(Phone.FIRE);
        Phone.until(124, 60000);                                             // battle: first new-enemy page
        assertEquals(0, GameWorld.levelIndex);
        assertFalse(GameWorld.isTutorial);
        assertEquals(15, GameWorld.coreHealth);
        // After this restart Play leads straight to map choice (50).
        Phone.toMainMenu();                                                  // next start: intro and offer not again
        Phone.choose(PLAY);
        assertEquals(50, GameController2.currentState);
    }

    /** Rule: keys and taps reach only maps with index <= mapsCleared; each shows its description and best score. */
    @Test
    public void mapChoiceReachesOnlyUnlockedMaps() {
        firstRun();
        GameController2.mapsCleared = 1;                                     // map 1 won
        GameController.bestScores[0] = 432;
        // Saved so the restart in toMainMenu reads them back.
        GameController.saveScores();
        Phone.toMainMenu();
        Phone.choose(PLAY);
        // Stores were deleted, so the intro and offer appear again: FIRE, then No.
        Phone.press(Phone.FIRE);
        Phone.choose(NO);
        assertEquals(50, GameController2.currentState);
        assertEquals(1, Cursor.getSelection());                              // newest unlocked map first
        assertEquals(ResourceLoader.getString(570360871), DialogBox.text);
        Phone.press(Phone.DOWN);
        assertEquals(0, Cursor.getSelection());                              // map 3 is skipped: locked
        assertEquals(ResourceLoader.getString(570360885), DialogBox.text);
        assertEquals(ResourceLoader.getString(BEST) + "432", GameController.bestNames[Cursor.getSelection()]);
        // Only maps 0 and 1 are reachable, so the cursor cycles between them.
        Phone.press(Phone.UP);
        assertEquals(1, Cursor.getSelection());
        Phone.press(Phone.UP);
        assertEquals(0, Cursor.getSelection());
        tapMap(2);
        assertEquals(0, Cursor.getSelection());                              // tap on a locked map: nothing
        tapMap(1);
        assertEquals(1, Cursor.getSelection());
        Phone.press(Phone.FIRE);
        Phone.until(124, 60000);
        assertEquals(1, GameWorld.levelIndex);
    }
}

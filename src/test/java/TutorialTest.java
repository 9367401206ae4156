import static org.junit.Assert.*;
import org.junit.Test;

/** Tutorial from the main menu and from the first-run offer; its script dialogs and wave in battle. */
public class TutorialTest {
    static final int PLAY = 570360923, TUTORIAL = 570361087, YES = 570361120, ENDLESS = 570361147;

    static String line(int i) {
        // 622789641 is 0x251F0409, the array of script dialog line ids.
        return ResourceLoader.getString(ResourceLoader.getIntArray(622789641)[i]);
    }

    /** The tutorial script from its start: two dialog pages, the wave, the closing page, then the results. */
    static void playTutorial() {
        Phone.until(101, 60000);
        assertTrue(GameWorld.isTutorial);
        assertTrue(GameWorld.dialogOpen);
        assertEquals(line(0), DialogBox.text);
        Phone.press(Phone.SELECT);
        assertEquals(line(1), DialogBox.text);
        Phone.press(Phone.SELECT);
        Waves.toBuildPhase();
        assertEquals(122, Waves.runWave());
        Phone.until(101, 10000);
        // The closing dialog opens a few frames after the wave clears.
        Phone.frames(5);
        assertTrue(GameWorld.dialogOpen);
        assertEquals(line(2), DialogBox.text);
        Phone.press(Phone.SELECT);
        // 103 is the results screen; Fire leaves it.
        Phone.until(103, 5000);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void tutorialFromMenuPlaysItsScriptAndReturnsToMenu() {
        Phone.toMainMenu();
        Phone.choose(TUTORIAL);
        playTutorial();
        Phone.until(21, 10000);
        assertTrue(GameController2.tutorialDone);
        // Byte 1 of record 5 is the tutorial-done flag.
        assertEquals(1, SaveStore.read(5, 1)[1]);
        assertFalse(Phone.menuHas(ENDLESS));                                 // the tutorial unlocks nothing
        assertEquals(0, GameController2.mapsCleared);
    }

    @Test
    public void tutorialFromFirstRunOfferLeadsToMapChoice() {
        // Deleting stores 0..5 makes this a first run, so Play shows the intro and the offer.
        for (int s = 0; s <= 5; s++) SaveStore.delete(s);
        Phone.toMainMenu();
        Phone.choose(PLAY);
        Phone.press(Phone.FIRE);                                             // past the intro
        Phone.choose(YES);                                                   // offer accepted
        playTutorial();
        // Started from the offer, the tutorial ends at the map choice (50), not the main menu.
        Phone.until(50, 10000);
        assertFalse(GameWorld.isTutorial);
        assertEquals(0, GameController2.mapsCleared);
        Phone.toMainMenu();
        Phone.choose(PLAY);
        assertEquals(50, GameController2.currentState);                      // not offered again
    }
}

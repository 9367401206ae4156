import static org.junit.Assert.*;
import java.util.Arrays;
import org.junit.Test;

/** Options from the main menu: sound, vibration, reset data with confirm; the sound flag saved. */
public class OptionsTest {
    static final int OPTIONS = 570361027, SOUND = 570361033, VIBRATION = 570360992, ON = 570361048, OFF = 570360969,
            RESET = 570360966, YES = 570361120, NO = 570361052;

    /**
     * An option row reads as the label, a space, then the value.
     */
    static String item(int label, int value) {
        return ResourceLoader.getString(label) + " " + ResourceLoader.getString(value);
    }

    /** Presses FIRE on the item, held over several frames as a thumb does. */
    static void pick(String text) {
        // On failure the message lists the menu shown.
        assertTrue(text + " in " + Phone.menu(), Phone.menu().contains(text));
        Cursor.select(Phone.menu().indexOf(text));
        // Held for 4 frames (200 ms). It must still toggle once, not once per frame.
        KeyInput.holdKey(Phone.FIRE);
        Phone.frames(4);
        KeyInput.releaseKey(Phone.FIRE);
        Phone.frames(2);
    }

    @Test
    public void togglesAndResetWithConfirm() {
        Phone.toMainMenu(); // sound prompt answered No
        // A score and progress are seeded and saved so the reset has something to clear.
        GameController.bestScores[0] = 900;
        GameController2.mapsCleared = 3;
        GameController.saveScores();
        Phone.choose(OPTIONS);
        assertEquals(27, GameController2.currentState);
        String reset = ResourceLoader.getString(RESET);
        // Sound starts Off because toMainMenu answered No to the sound prompt.
        assertEquals(Arrays.asList(item(SOUND, OFF), item(VIBRATION, OFF), reset), Phone.menu());
        pick(item(SOUND, OFF)); // one press is one toggle, however long it is held
        assertTrue(Sound.soundOn);
        pick(item(VIBRATION, OFF));
        assertTrue(Sound.vibrationOn);
        assertTrue(Sound.soundOn); // the other toggle keeps its value
        assertTrue(Phone.menu().contains(item(VIBRATION, ON)));
        pick(reset);
        assertEquals(35, GameController2.currentState);
        Phone.choose(NO);
        assertEquals(27, GameController2.currentState);
        // After No the data is untouched.
        assertEquals(900, GameController.bestScores[0]);
        pick(reset);
        Phone.choose(YES);
        // Yes clears scores and progress and shows state 55; Back returns to 27, then to 21.
        assertEquals(55, GameController2.currentState);
        assertEquals(0, GameController.bestScores[0]);
        assertEquals(0, GameController2.mapsCleared);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(27, GameController2.currentState);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(21, GameController2.currentState);
    }

    /** Rule: Glu-No-Vibration hides the second toggle. */
    @Test
    public void noVibrationHidesSecondToggle() {
        Phone.toMainMenu("Glu-No-Vibration=true");
        Phone.choose(OPTIONS);
        assertEquals(Arrays.asList(item(SOUND, OFF), ResourceLoader.getString(RESET)), Phone.menu());
    }
}

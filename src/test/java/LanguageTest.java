/*
 * Starts with no Glu-Locale, picks French from the language list (state 4) and checks the sound
 * prompt's French text. Then it restarts with Glu-Locale=en and checks the prompt comes without
 * the list.
 */
import static org.junit.Assert.*;
import java.util.Arrays;
import org.junit.Test;

/** The language choice at start when no Glu-Locale is set; Glu-Locale picks one without asking. */
public class LanguageTest {
    @Test
    public void choiceShownOnlyWithoutLocale() {
        Phone.start();
        Phone.until(4, 2000);
        assertEquals(Arrays.asList("English", "Français"), Phone.menu());
        Cursor.select(1);
        Phone.press(Phone.FIRE);
        Phone.until(35, 2000);
        assertEquals("Activer le son ?", GameController2.textSlots[1]);
        assertEquals(Arrays.asList("Non", "Oui"), Phone.menu());

        Phone.restart("Glu-Locale=en");
        // Frames are stepped by hand so that each state passed on the way is checked to be other
        // than 4.
        for (int t = 0; GameController2.currentState != 35; t += 50) {
            assertNotEquals(4, GameController2.currentState);
            assertTrue(t < 3000);
            Phone.frame(50);
        }
        assertEquals(Arrays.asList("No", "Yes"), Phone.menu());
    }
}

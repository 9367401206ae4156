/*
 * Opens Help and then About from the main menu and checks their dialog boxes. Help's text is
 * longer than the box, so Down scrolls it, while About fits and contains the MIDlet-Version given
 * in the JAD. Soft right returns from each to the main menu (state 21).
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Help (scrolling text) and About (with the version of the JAD) from the main menu. */
public class HelpAboutTest {
    static final int HELP = 570360994, ABOUT = 570361045;

    @Test
    public void helpScrollsAndAboutShowsVersion() {
        Phone.toMainMenu("MIDlet-Version=2.3.4");
        Phone.choose(HELP);
        assertEquals(29, GameController2.currentState);
        assertTrue(DialogBox.active);
        assertEquals(ResourceLoader.getString(HELP), DialogBox.title);
        assertTrue(DialogBox.text.startsWith(ResourceLoader.getString(570361090)));
        assertTrue(DialogBox.lineCount > DialogBox.visibleLines);
        // Twenty Down presses are enough to reach the end. firstLine stops at lineCount -
        // visibleLines, the last position where the box is still full.
        for (int i = 0; i < 20; i++) Phone.press(Phone.DOWN);
        assertEquals(DialogBox.lineCount - DialogBox.visibleLines, DialogBox.firstLine); // scrolled to the end
        Phone.press(Phone.UP);
        assertTrue(DialogBox.firstLine < DialogBox.lineCount - DialogBox.visibleLines);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(21, GameController2.currentState);

        Phone.choose(ABOUT);
        assertEquals(30, GameController2.currentState);
        assertEquals(ResourceLoader.getString(ABOUT), DialogBox.title);
        assertTrue(DialogBox.text.startsWith(ResourceLoader.getString(570361029) + "\n"));
        assertTrue(DialogBox.text.indexOf("2.3.4") > 0);
        assertTrue(DialogBox.lineCount <= DialogBox.visibleLines); // all of it shown, no scrolling
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(21, GameController2.currentState);
    }
}

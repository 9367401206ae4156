import static org.junit.Assert.*;
import org.junit.Test;

/** Exit with a confirm, from the Exit entry and from Back on the main menu. */
public class ExitTest {
    static final int EXIT = 570361013, QUESTION = 570360970, YES = 570361120, NO = 570361052;

    @Test
    public void exitAsksThenEndsTheGame() {
        Phone.toMainMenu();
        Phone.choose(EXIT);
        assertEquals(35, GameController2.currentState);
        // The exit question sits in textSlots[1].
        assertEquals(ResourceLoader.getString(QUESTION), GameController2.textSlots[1]);
        Phone.choose(NO);
        assertEquals(21, GameController2.currentState);
        Phone.press(Phone.SOFT_RIGHT); // Back on the main menu asks the same
        assertEquals(35, GameController2.currentState);
        assertEquals(ResourceLoader.getString(QUESTION), GameController2.textSlots[1]);
        Phone.choose(YES);
        assertEquals(43, GameController2.currentState);
        Phone.exitLoop(); // the game loop ends (notifyDestroyed) without opening any URL
        // runGameLoop has returned with gameThread cleared.
        assertNull(GameMidlet.gameThread);
        // platformRequest is only set by the emulator hooks in Phone, so null means no URL was
        // opened.
        assertNull(Phone.platformRequest);
    }
}

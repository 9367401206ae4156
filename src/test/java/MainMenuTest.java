import static org.junit.Assert.*;
import java.util.Arrays;
import org.junit.Test;

/** The main menu entries, each routed by its label. */
public class MainMenuTest {
    static final int PLAY = 570360923, TUTORIAL = 570361087, ENDLESS = 570361147, MORE = 570361083,
            OPTIONS = 570361027, HELP = 570360994, ABOUT = 570361045, EXIT = 570361013;

    /**
     * Returned as a List so that assertEquals compares it with Phone.menu() element by element.
     */
    static Object labels(int... ids) {
        String[] s = new String[ids.length];
        for (int i = 0; i < ids.length; i++) s[i] = ResourceLoader.getString(ids[i]);
        return Arrays.asList(s);
    }

    /** Chooses the entry, notes the state it opened, goes Back to the menu. */
    static int open(int label) {
        Phone.choose(label);
        // The state is noted before Back; until(21) then waits out any frames Back needs.
        int state = GameController2.currentState;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.until(21, 2000);
        return state;
    }

    @Test
    public void entriesShownAndRouted() {
        Phone.toMainMenu();
        assertEquals(labels(PLAY, TUTORIAL, OPTIONS, HELP, ABOUT, EXIT), Phone.menu());
        // State 53 comes only on a first run; the record stores are new in this JVM.
        assertEquals(53, open(PLAY)); // first run: the story intro
        // map 1 won (progress saved with the scores): Endless appears after a restart
        GameController2.mapsCleared = 1;
        GameController.saveScores();
        // Reset to 0 so the Endless entry can only come from the saved record read at the restart.
        GameController2.mapsCleared = 0;
        Phone.toMainMenu();
        assertEquals(labels(PLAY, TUTORIAL, ENDLESS, OPTIONS, HELP, ABOUT, EXIT), Phone.menu());
        assertEquals(50, open(ENDLESS));
        assertTrue(GameWorld.isEndless);
        // isEndless is still true from open(ENDLESS); the tutorial must clear it.
        Phone.choose(TUTORIAL);
        Phone.until(100, 2000);
        assertTrue(GameWorld.isTutorial);
        assertFalse(GameWorld.isEndless);
    }

    /** Rule: an entry is resolved by its text, not its place: French labels, More games shifting the rest. */
    @Test
    public void routedByLabelNotPosition() {
        // With a locale given the language list is skipped, and the upsell properties add More
        // games.
        Phone.start("Glu-Locale=fr", "Glu-Upsell-Enabled=true", "Glu-Upsell-URL=http://example.com/more");
        Phone.until(35, 3000);
        // No to the sound prompt, as in toMainMenu.
        Phone.choose(570361052);
        Phone.skipTo(21, 60000);
        assertEquals("Réglages", ResourceLoader.getString(OPTIONS));
        // Options is third (index 2) without More games, so an index above 2 shows the shift.
        assertTrue(Phone.menu().indexOf(ResourceLoader.getString(OPTIONS)) > 2); // moved down by More games
        assertEquals(40, open(MORE));
        assertEquals(27, open(OPTIONS));
        assertEquals(29, open(HELP));
        assertEquals(30, open(ABOUT));
    }
}

import static org.junit.Assert.*;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Demo mode (Glu-Demo-Enabled + Glu-Demo-URL): Play/Buy menu, plays, time and map limits, upsell. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {
    static final String ON = "Glu-Demo-Enabled=true", URL = "Glu-Demo-URL=http://example.com/buy";

    /** A restart of the MIDlet on a phone is a new VM: the session flags of DemoMode start afresh. */
    static void newSession(String... props) throws Exception {
        // These private statics survive in the test JVM, where a phone restart would clear them.
        // The names must match the fields exactly or getDeclaredField throws.
        for (String f : new String[] {"demoStarted", "timeElapsed"}) {
            java.lang.reflect.Field field = DemoMode.class.getDeclaredField(f);
            field.setAccessible(true);
            // Field.set unwraps the Boolean and the Integer into the primitive fields.
            field.set(null, f.equals("demoStarted") ? (Object) Boolean.FALSE : (Object) Integer.valueOf(0));
        }
        Phone.toMainMenu(props);
    }

    /** Demo "Play" from the main menu (first-run intro once), then the given map: the demo info panel (36). */
    static void toInfo(int map) {
        Phone.choose(570361118);
        // State 53 only comes on a first run; FIRE skips it.
        if (GameController2.currentState == 53) Phone.press(Phone.FIRE);
        Phone.until(50, 2000);
        Cursor.select(map);
        Phone.press(Phone.FIRE);
        assertEquals(36, GameController2.currentState);
    }

    /** From the info panel into the battle, up to its build phase. */
    static void toBattle() {
        Phone.press(Phone.FIRE);
        Phone.until(124, 30000);
        // Up to 20 SELECT presses to get through the screens before the build phase; the assert
        // fails if state 101 is never reached.
        for (int i = 0; i < 20 && GameController2.currentState != 101; i++) Phone.press(Phone.SELECT);
        assertEquals(101, GameController2.currentState);
    }

    static int playsStored() {
        // The first byte of this read holds the plays left.
        return SaveStore.read(3, 1)[0];
    }

    /** Rule: plays left live in record store 3, drop once per session, and at 0 the expired screen comes. */
    @Test
    public void b_playLimitStoredOncePerSessionThenExpired() throws Exception {
        String[] props = {ON, URL, "Glu-Demo-Play-Limit=2"};
        newSession(props);
        toInfo(0);
        toBattle();
        // Read after the first battle started, so one play is already taken.
        int plays = playsStored();
        Phone.press(Phone.SOFT_RIGHT); // pause menu, main menu, yes
        Phone.choose(570360946);
        Phone.choose(570361120);
        Phone.skipTo(21, 10000);
        toInfo(0);
        toBattle();
        assertEquals(plays, playsStored()); // same session: not again
        // Each new session takes exactly one play, counting down to 0.
        while (plays > 0) {
            newSession(props);
            toInfo(0);
            toBattle();
            assertEquals(--plays, playsStored());
        }
        newSession(props);
        Phone.choose(570361118);
        Phone.until(50, 2000);
        Phone.press(Phone.FIRE);
        // With no plays left, Play and FIRE land on the upsell (37) and never start a battle.
        assertEquals(37, GameController2.currentState); // through 38 (expired) to the upsell
        assertEquals(ResourceLoader.getString(570361140), DemoMode.demoMessage);
        // Forty frames (2 s) later it is still on the upsell, so that screen does not time out.
        Phone.frames(40);
        assertEquals(37, GameController2.currentState);
        // The count stays at 0 and does not drop below it.
        assertEquals(0, playsStored());
    }

    /** The demo menu has Play and Buy (no campaign, tutorial or endless); Play starts a battle without
     *  the tutorial offer; Buy offers the shop and opens Glu-Demo-URL. */
    @Test
    public void c_demoMenuPlaysAndBuyOpensShop() throws Exception {
        newSession(ON, URL, "Glu-Wap-Type=2");
        assertTrue(Phone.menuHas(570361118));
        assertTrue(Phone.menuHas(570361071));
        assertFalse(Phone.menuHas(570360923));
        assertFalse(Phone.menuHas(570361087));
        toInfo(0);
        toBattle();

        // The restart reaches the main menu again without leaving the battle through its menus.
        Phone.toMainMenu(ON, URL, "Glu-Wap-Type=2");
        Phone.choose(570361071);
        assertEquals(35, GameController2.currentState);
        Phone.choose(570361120);
        Phone.frames(5);
        assertEquals(43, GameController2.currentState); // the loop exits and opens the URL
        assertEquals("http://example.com/buy", GameMidlet.exitUrl);
    }

    /** Rule: maps at or beyond Glu-Demo-Game-Limit are refused (no play used); the first ones start. */
    @Test
    public void a_gameLimitRefusesLaterMaps() throws Exception {
        newSession(ON, URL, "Glu-Demo-Game-Limit=1", "Glu-Demo-Play-Limit=2");
        toInfo(1);
        Phone.press(Phone.FIRE);
        assertEquals(37, GameController2.currentState);
        // Store 3 is not even created, so a refused map uses no play.
        assertFalse(SaveStore.exists(3)); // no play used
        // No Play limit this time; map 0 is below the game limit of 1 and starts.
        newSession(ON, URL, "Glu-Demo-Game-Limit=1");
        toInfo(0);
        toBattle();
    }

    /** Rule: the time limit counts only unpaused battle time; when it runs out the battle ends in the upsell. */
    @Test
    public void d_timeLimitEndsBattle() throws Exception {
        newSession(ON, URL, "Glu-Demo-Time-Limit=2000");
        toInfo(0);
        toBattle();
        assertTrue(GameWorld.paused);
        // 100 frames × 50 ms = 5000 ms of paused build phase, beyond the 2000 ms limit, yet the
        // battle goes on.
        Phone.frames(100); // 5 s of build phase (paused)
        assertEquals(101, GameController2.currentState);
        Phone.press(Phone.SOFT_LEFT); // start the wave
        // t starts at 200 because press() already ran 4 frames of 50 ms.
        int t = 200;
        // Any state above 100 is still the battle; 5000 ms caps the wait.
        for (; GameController2.currentState > 100 && t < 5000; t += 50) Phone.frame(50);
        // Ending at 2000 ms or later shows the paused 5 s were not counted.
        assertTrue("ended after " + t + " ms", t >= 2000);
        assertEquals(37, GameController2.currentState);
        assertEquals(ResourceLoader.getString(570360990), DemoMode.demoMessage);
        Phone.press(Phone.FIRE);
        assertEquals(43, GameController2.currentState); // from battle the upsell leaves the game
    }
}

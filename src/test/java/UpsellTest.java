/*
 * Checks the More-games entry with upselling enabled. With the push WAP type it asks first, and it
 * records the URL as a platform request only after Yes. With no WAP type it shows an info box that
 * contains the URL and makes no request.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** More games with Glu-Upsell-Enabled: confirm and open the URL (push WAP type), or an info box. */
public class UpsellTest {
    static final int MORE = 570361083, YES = 570361120, NO = 570361052;
    static final String URL = "http://example.com/more";

    @Test
    public void pushTypeConfirmsThenOpensUrl() {
        Phone.toMainMenu("Glu-Upsell-Enabled=true", "Glu-Upsell-URL=" + URL, "Glu-Wap-Type=push");
        Phone.choose(MORE);
        assertEquals(35, GameController2.currentState);
        assertEquals(ResourceLoader.getString(570360974), GameController2.textSlots[1]);
        Phone.choose(NO);
        assertEquals(21, GameController2.currentState);
        Phone.choose(MORE);
        Phone.choose(YES);
        Phone.until(43, 1000);
        Phone.exitLoop();
        assertEquals(URL, Phone.platformRequest);
    }

    @Test
    public void otherTypeShowsInfoBoxWithUrl() {
        // The static field outlives the other test, so it is cleared first. This keeps the closing
        // assertNull meaningful whichever test runs first.
        Phone.platformRequest = null;
        Phone.toMainMenu("Glu-Upsell-Enabled=true", "Glu-Upsell-URL=" + URL);
        Phone.choose(MORE);
        assertEquals(40, GameController2.currentState);
        assertTrue(DialogBox.active);
        assertTrue(DialogBox.text, DialogBox.text.indexOf(URL) > 0);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(21, GameController2.currentState);
        assertNull(Phone.platformRequest);
    }
}

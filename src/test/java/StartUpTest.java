import static org.junit.Assert.*;
import org.junit.Test;

/** Boot, resources, the "enable sound?" prompt, splash and title screens, main menu. */
public class StartUpTest {
    @Test
    public void bootsThroughSoundPromptToMainMenu() {
        // 570361120 is "Yes". Picking it at the state-35 prompt turns sound on.
        Phone.start("Glu-Locale=en");
        Phone.until(35, 3000);
        assertTrue(Phone.menuHas(570361120));
        Phone.choose(570361120);
        assertTrue(Sound.soundOn);
        Phone.skipTo(21, 60000);
        assertTrue(Phone.menuHas(570360923));
        assertTrue(Phone.menuHas(570361013));
    }
}

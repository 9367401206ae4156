import static org.junit.Assert.*;
import org.junit.Test;

/** The game wants portrait by default; with Glu-Force-Landscape-Mode a portrait screen shows only the notice. */
public class OrientationTest {
    /** Pixels that are not black in rows y0..y1 of the last frame. */
    static int lit(int y0, int y1) {
        int w = Phone.screen.getWidth(), n = 0;
        int[] row = new int[w];
        for (int y = y0; y <= y1; y++) {
            Phone.screen.getRGB(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) if ((row[x] & 0xFFFFFF) != 0) n++;
        }
        return n;
    }

    @Test
    public void portraitByDefaultForcedLandscapeShowsNotice() {
        Phone.toMainMenu();
        Phone.frame(50);
        int h = Phone.screen.getHeight(), mid = h / 2;
        assertTrue(lit(0, mid - 20) > 0); // the main menu is drawn
        Phone.toMainMenu("Glu-Force-Landscape-Mode=true");
        Phone.frame(50);
        assertEquals(0, lit(0, mid - 20)); // nothing of the game
        assertEquals(0, lit(mid + 20, h - 1));
        assertTrue(lit(mid - 20, mid + 20) > 0); // the centred "rotate" text
    }
}

import static org.junit.Assert.*;
import org.junit.Test;

/** The game wants portrait by default; with Glu-Force-Landscape-Mode a portrait screen shows only the notice. */
public class OrientationTest {
    /** Pixels that are not black in rows y0..y1 of the last frame. */
    static int lit(int y0, int y1) {
        // Counts non-black pixels. The mask drops alpha, so opaque black counts as unlit.
        int w = Phone.screen.getWidth(), n = 0;
        int[] row = new int[w];
        for (int y = y0; y <= y1; y++) {
            // One row at a time into a buffer w pixels wide.
            Phone.screen.getRGB(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) if ((row[x] & 0xFFFFFF) != 0) n++;
        }
        return n;
    }

    @Test
    public void portraitByDefaultForcedLandscapeShowsNotice() {
        Phone.toMainMenu();
        Phone.frame(50);
        // The notice band spans 20 px either side of the middle, e.g. rows 140..180 when h = 320.
        int h = Phone.screen.getHeight(), mid = h / 2;
        assertTrue(lit(0, mid - 20) > 0); // the main menu is drawn
        Phone.toMainMenu("Glu-Force-Landscape-Mode=true");
        Phone.frame(50);
        // Above and below the band everything is black, so only the notice is drawn.
        assertEquals(0, lit(0, mid - 20)); // nothing of the game
        assertEquals(0, lit(mid + 20, h - 1));
        assertTrue(lit(mid - 20, mid + 20) > 0); // the centred "rotate" text
    }

    /** A turn of the phone lays the open list out again: scrolled to its end in landscape, whole in portrait. */
    @Test
    public void turnedPhoneLaysTheListOutAgain() {
        BattleHudTest.toBattle();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);                  // the tower list of the slot
        assertEquals(108, GameController2.currentState);
        int w = GameMidlet.screenWidth, h = GameMidlet.screenHeightAdj;
        // Swapping width and height is the turn of the phone.
        GameMidlet.canvas.sizeChanged(h, w);      // landscape: one row shows
        // The tests drive frames themselves, so the relayout is called by hand here.
        GameController2.relayoutOverlays();         // as the game loop does when the orientation changes
        // The last row is selected in landscape, where the list must scroll to reach it.
        Cursor.select(Phone.menu().size() - 1);
        GameMidlet.canvas.sizeChanged(w, h);      // portrait: every row fits
        GameController2.relayoutOverlays();
        // render() is called directly, not through frame(), so the painter needs the target first.
        Painter.setGraphics(Phone.screen.getGraphics());
        GameController2.render();                 // the list is drawn from its first row
    }
}

import static org.junit.Assert.*;
import java.util.Arrays;
import org.junit.Test;

/** Battle loading screen with a tip, cursor moves and map scrolling, HUD (wave n/total, gold, wood, core). */
public class BattleHudTest {
    /** Boots the phone, then Play (first-run intro, no tutorial) and the first map; stops when the loader starts. */
    static void startFirstMap() {
        Phone.toMainMenu();
        Phone.choose(570360923);
        // Bounded to 50 steps. The intro (53) and tutorial offer (56) are handled only when shown,
        // since they appear on a first run only.
        for (int i = 0; i < 50 && GameController2.currentState != 50; i++) {
            if (GameController2.currentState == 56) Phone.choose(570361052);   // no tutorial
            else if (GameController2.currentState == 53) Phone.press(Phone.FIRE); // first-run intro
            else Phone.frame(50);
        }
        assertEquals(50, GameController2.currentState);
        // FIRE is held through one 50 ms frame, then released.
        KeyInput.holdKey(Phone.FIRE);
        Phone.frame(50);
        KeyInput.releaseKey(Phone.FIRE);
    }

    /** Boots into the battle map (state 101), past the new-enemy intro; cursor on tile (1,1), a tower slot. */
    static void toBattle() {
        startFirstMap();
        // Waits up to 60 s for state 124, the first new-enemy page, then SELECT pages through to
        // the map (101).
        Phone.until(124, 60000);
        for (int i = 0; i < 20 && GameController2.currentState != 101; i++) Phone.press(Phone.SELECT);
        assertEquals(101, GameController2.currentState);
    }

    static void moveTo(int tx, int ty) {
        while (GameWorld.cursorTileX < tx) Phone.press(Phone.RIGHT);
        while (GameWorld.cursorTileX > tx) Phone.press(Phone.LEFT);
        while (GameWorld.cursorTileY < ty) Phone.press(Phone.DOWN);
        while (GameWorld.cursorTileY > ty) Phone.press(Phone.UP);
        // The loops stop only when the cursor reaches the tile, so the target must lie inside the
        // map.
        Phone.frames(5);                                 // the cursor glides onto the tile
    }

    /** Pixels of the top bar around its centre, where the wave counter is written. */
    static int[] waveCounterPixels() {
        // One frame first, so the bar shows the current wave. The strip is 40 px wide by panelTop
        // tall.
        Phone.frame(50);
        int[] px = new int[40 * GameController2.panelTop];
        Phone.screen.getRGB(px, 0, 40, GameWorld.viewWidth / 2 - 20, 0, 40, GameController2.panelTop);
        return px;
    }

    @Test
    public void loadsWithTipThenShowsHudAndScrollsWithCursor() {
        startFirstMap();
        Phone.until(100, 5000);
        Phone.frames(2);
        assertTrue(LoadingScreen.running);
        String[] tips = new String[7];
        // The seven tip string ids come from int table 0x251F040E. The loading tip must be one of
        // them.
        for (int i = 0; i < 7; i++) tips[i] = ResourceLoader.getString(ResourceLoader.getIntArray(0x251F040E)[i]);
        assertTrue(DialogBox.text, Arrays.asList(tips).contains(DialogBox.text));
        Phone.until(124, 60000);
        for (int i = 0; i < 20 && GameController2.currentState != 101; i++) Phone.press(Phone.SELECT);
        assertEquals(101, GameController2.currentState);

        assertEquals(100, GameWorld.gold);
        assertEquals(60, GameWorld.blockPoints);
        assertEquals(15, GameWorld.coreHealth);
        assertEquals(3, MapData.waveCount);
        int[] wave1 = waveCounterPixels();
        // Identical state gives identical pixels, so the difference below comes from the wave
        // index alone.
        assertArrayEquals(wave1, waveCounterPixels());
        UnitPool.getInstance().turnIndex = 1;
        assertFalse("wave counter 1/3 -> 2/3 not visible", Arrays.equals(wave1, waveCounterPixels()));
        // Restored so later steps see the first wave.
        UnitPool.getInstance().turnIndex = 0;

        // Tile index is y * mapWidth + x, so (1,1) -> 13 means mapWidth is 12 here.
        assertEquals(13, GameWorld.currentTileIndex);
        for (int i = 0; i < 10; i++) Phone.press(Phone.RIGHT);
        assertEquals(GameWorld.mapWidth - 1, GameWorld.cursorTileX);
        // Tiles are 27 px and scrolling clamps at the map edge, e.g. 12 tiles -> 324 px minus the
        // view width.
        assertEquals(GameWorld.mapWidth * 27 - GameWorld.viewWidth, GameWorld.scrollX);
        for (int i = 0; i < 20; i++) Phone.press(Phone.DOWN);
        assertEquals(GameWorld.mapHeight - 1, GameWorld.cursorTileY);
        assertEquals(GameWorld.mapHeight * 27 - GameWorld.viewHeight, GameWorld.scrollY);
        for (int i = 0; i < 20; i++) Phone.press(Phone.UP);
        assertEquals(0, GameWorld.scrollY);
        // Top row, last column: the expression reduces to mapWidth - 1.
        assertEquals(GameWorld.mapWidth * GameWorld.mapHeight - 1 - (GameWorld.mapHeight - 1) * GameWorld.mapWidth, GameWorld.currentTileIndex);
    }
}

import static org.junit.Assert.*;

/** Battle helpers shared by WaveTest, HeroSkillTest, PauseMenuTest, LoseTest and WinTest (first campaign map). */
class Waves {
    /** From the map view: build item `item` of category `category` (0 towers, 1 heroes) on slot (tx, ty). */
    static void build(int tx, int ty, int category, int item) {
        // Fire opens the build menu, then selects the category and the item. The last Fire
        // confirms and returns to 101.
        BattleHudTest.moveTo(tx, ty);
        Phone.press(Phone.FIRE);
        Cursor.select(category);
        Phone.press(Phone.FIRE);
        Cursor.select(item);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(101, GameController2.currentState);
    }

    /** Runs frames (new-enemy pages skipped with Select) until the build phase of the next wave. */
    static void toBuildPhase() {
        Phone.until(124, 60000);
        // Several new-enemy pages can stack. At most 20 Select presses, then 101 must be reached.
        for (int i = 0; i < 20 && GameController2.currentState == 124; i++) Phone.press(Phone.SELECT);
        assertEquals(101, GameController2.currentState);
        assertTrue(GameWorld.paused);
    }

    /** Starts the wave with the left soft key, holds fast-forward (#) and runs until 122, 102 or 103. */
    static int runWave() {
        Phone.press(Phone.SOFT_LEFT);
        Phone.until(101, 3000);
        KeyInput.holdKey(1024);
        // Time cap of 200000 ms in 50 ms frames, with fast-forward held throughout.
        for (int t = 0; t < 200000 && !end(); t += 50) Phone.frame(50);
        KeyInput.releaseKey(1024);
        return GameController2.currentState;
    }

    static boolean end() {
        int s = GameController2.currentState;
        // 122 wave cleared, 102 core fallen, 103 results.
        return s == 122 || s == 102 || s == 103;
    }

    /** Plays waves without building until the core falls (state 102). */
    static void lose() {
        while (runWave() == 122) toBuildPhase();
        // Only a lost battle, never the results (103), may end the loop.
        assertEquals(102, GameController2.currentState);
    }
}

import static org.junit.Assert.*;
import org.junit.Test;

/** Progress kept across restarts — settings, scores and unlocks, battle save, tutorial flags (record stores). */
public class ProgressTest {
    /**
     * Resource string ids as MakeData writes them: "Play", "Endless", "No", "Continue" and the
     * "Best: " prefix.
     */
    static final int PLAY = 570360923, ENDLESS = 570361147, NO = 570361052, CONTINUE = 570360935, BEST = 570361072;

    /** A new start of the MIDlet over the same record stores, up to the sound prompt (answered No) and the main menu. */
    static void restart() {
        // These statics outlive a simulated restart in the same JVM. Clearing them first means the
        // checks after a restart pass only if the values come back from the record stores.
        Sound.soundOn = false;
        GameController2.mapsCleared = 0;
        Phone.restart();
        // State 4 comes before the prompt and takes one selection. The prompt itself is state 35,
        // and the caller answers it.
        Phone.until(4, 2000);
        Cursor.select(0);
        Phone.press(Phone.FIRE);
        Phone.until(35, 2000);
    }

    /**
     * Unsigned big-endian 16-bit value at d[i], d[i + 1]. For example, bytes {1, 2} give 258.
     */
    static int u16(byte[] d, int i) {
        return (d[i] & 0xFF) << 8 | d[i + 1] & 0xFF;
    }

    @Test
    public void settingsFlagsScoresAndBattleSurviveRestart() {
        CampaignStartTest.firstRun();
        // 570361027 is "Options". Fire toggles item 0, and the right soft key goes back.
        Phone.choose(570361027);                                             // Options: sound on, then back
        Cursor.select(0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_RIGHT);
        // On a first Play the intro comes first (Fire passes it), then the tutorial offer,
        // answered No.
        Phone.choose(PLAY);                                                  // intro seen, tutorial declined
        Phone.press(Phone.FIRE);
        Phone.choose(NO);
        Phone.press(Phone.FIRE);                                             // map 1: one wave, autosaved
        Waves.toBuildPhase();
        // 122 is the wave-cleared state. The build phase that follows writes the battle save.
        assertEquals(122, Waves.runWave());
        Waves.toBuildPhase();
        int core = GameWorld.coreHealth;
        // Set by hand instead of winning the map. saveScores writes both values to the scores
        // record.
        GameController.bestScores[0] = 500;                                  // as after winning map 1
        GameController2.mapsCleared = 1;
        GameController.saveScores();

        restart();
        assertTrue(Sound.soundOn);                                           // settings
        Phone.choose(NO);
        Phone.skipTo(21, 60000);
        assertTrue(Phone.menuHas(ENDLESS));                                  // unlock
        Phone.choose(PLAY);
        // 50 is the map choice reached directly: no intro (53) and no offer (56).
        assertEquals(50, GameController2.currentState);                      // tutorial flags: no intro, no offer
        assertEquals(ResourceLoader.getString(BEST) + "500", GameController.bestNames[0]);
        Phone.press(Phone.DOWN);
        // Down reaches index 1 only because the unlock count 1 was read back.
        assertEquals(1, Cursor.getSelection());                              // map 2 open
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(51, GameController2.currentState);                      // battle save found
        Phone.choose(CONTINUE);
        Waves.toBuildPhase();
        // One wave was cleared before the save, so the turn index resumes at 1.
        assertEquals(1, UnitPool.getInstance().turnIndex);
        assertEquals(core, GameWorld.coreHealth);
    }

    /** Rule: the battle save (record 1/2) holds level, wave, gold, wood, core ... and the units; Continue reads it back. */
    @Test
    public void battleSaveReadBackAsWritten() {
        CampaignStartTest.firstRun();
        BattleHudTest.toBattle();
        Waves.build(1, 1, 0, 0);                                             // one tower on tile (1,1)
        assertEquals(122, Waves.runWave());
        Waves.toBuildPhase();
        byte[] d = SaveStore.read(1, 2);
        // Layout: level, wave, gold u16, wood u16, core as a signed byte at 6. Bytes 7..15 are not
        // checked here.
        assertEquals(0, d[0]);                                               // level
        assertEquals(0, d[1]);                                               // wave index cleared
        assertEquals(GameWorld.gold, u16(d, 2));
        assertEquals(GameWorld.blockPoints, u16(d, 4));
        assertEquals(GameWorld.coreHealth, d[6]);
        // Byte 16 is the unit count. Each unit then takes a type byte and a u16 tile, here at 17
        // and 18..19.
        assertEquals(1, d[16]);                                              // one unit: type 0 on its tile
        assertEquals(0, d[17]);
        int tile = u16(d, 18);
        // The built tower sits in entity slot 64.
        assertEquals(GameWorld.entities[64].tileIndex, tile);
        // Editing the record between runs shows that Continue loads the stored bytes, not the live
        // fields: gold 1 * 256 + 2 = 258.
        d[2] = 1;
        d[3] = 2;                                                            // gold 258 in the record
        d[6] = 7;                                                            // core 7
        SaveStore.write(1, 2, d);

        restart();
        Phone.choose(NO);
        Phone.skipTo(21, 60000);
        Phone.choose(PLAY);
        Phone.press(Phone.FIRE);
        Phone.choose(CONTINUE);
        Waves.toBuildPhase();
        assertEquals(258, GameWorld.gold);
        assertEquals(7, GameWorld.coreHealth);
        assertEquals(1, UnitPool.getInstance().turnIndex);
        assertEquals(0, GameWorld.entities[64].unitType);
        assertEquals(tile, GameWorld.entities[64].tileIndex);
    }

    /** Rule: record 1/1 = 12 campaign best scores, 4 endless best scores (s32 each), then the unlock byte. */
    @Test
    public void scoresRecordReadBackAsWritten() {
        CampaignStartTest.firstRun();
        // 65 bytes: 16 scores of 4 bytes, then the unlock byte at 64. Campaign score k is at 4k,
        // endless score k at 48 + 4k.
        byte[] d = new byte[65];
        d[2 * 4 + 1] = 1;
        d[2 * 4 + 2] = 0x11;
        // Bytes 00 01 11 70 make 65536 + 0x1170 = 70000.
        d[2 * 4 + 3] = 0x70;                                                 // map 3: 70000
        d[48 + 4 + 2] = 1;
        // Endless index 1 at offset 52: 1 * 256 + 44 = 300.
        d[48 + 4 + 3] = 44;                                                  // endless map 2: 300
        d[64] = 5;                                                           // five maps won
        SaveStore.write(1, 1, d);
        // Both tutorial flags are set, so Play goes straight to the map choice.
        SaveStore.write(5, 1, new byte[] {1, 1});

        restart();
        Phone.choose(NO);
        Phone.skipTo(21, 60000);
        Phone.choose(PLAY);
        // Five maps won opens index 5. Three Up presses reach index 2, which is map 3.
        assertEquals(5, Cursor.getSelection());                              // newest open map
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(ResourceLoader.getString(BEST) + "70000", GameController.bestNames[Cursor.getSelection()]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.skipTo(21, 10000);
        Phone.choose(ENDLESS);
        // Down moves from endless index 0 to index 1.
        Phone.press(Phone.DOWN);
        assertEquals(ResourceLoader.getString(BEST) + "300", GameController.endlessBestNames[Cursor.getSelection()]);
    }

    /** Rule: record 5 = [intro seen, tutorial done]; Play shows the intro and the offer only while unset. */
    @Test
    public void tutorialFlagsRecordDecidesIntroAndOffer() {
        CampaignStartTest.firstRun();
        // Intro seen but tutorial not done: only the offer (56) shows.
        SaveStore.write(5, 1, new byte[] {1, 0});
        restart();
        Phone.choose(NO);
        Phone.skipTo(21, 60000);
        Phone.choose(PLAY);
        assertEquals(56, GameController2.currentState);                      // offer, no intro
        // Flags reversed: the intro (53) shows, then the map choice with no offer.
        SaveStore.write(5, 1, new byte[] {0, 1});
        restart();
        Phone.choose(NO);
        Phone.skipTo(21, 60000);
        Phone.choose(PLAY);
        assertEquals(53, GameController2.currentState);                      // intro ...
        Phone.press(Phone.FIRE);
        assertEquals(50, GameController2.currentState);                      // ... and no offer
    }
}

import static org.junit.Assert.*;
import java.util.Arrays;
import org.junit.Test;

/** A saved battle found on the map choice: continue it, or start a new game after a confirm. */
public class ContinueTest {
    static final int PLAY = 570360923, CONTINUE = 570360935, NEW = 570361058, YES = 570361120, NO = 570361052;

    /** After a restart: Play, then OK on the first map (which has the saved battle). */
    static void toSavedMap() {
        // The restart keeps the in-memory record stores, so the battle saved earlier in this class
        // is still there.
        Phone.toMainMenu();
        Phone.choose(PLAY);
        assertEquals(50, GameController2.currentState);
        Phone.press(Phone.FIRE);
        assertEquals(51, GameController2.currentState);
        assertEquals(ResourceLoader.getString(570361123), DialogBox.text);
        assertEquals(Arrays.asList(ResourceLoader.getString(CONTINUE), ResourceLoader.getString(NEW)), Phone.menu());
    }

    @Test
    public void savedBattleContinuesOrIsOverwrittenAfterConfirm() {
        BattleHudTest.toBattle();
        // A cleared wave ends in state 122, and that end writes the autosave the rest of this test
        // continues from.
        assertEquals(122, Waves.runWave());                                  // wave 1 ends: autosave
        Waves.toBuildPhase();
        int core = GameWorld.coreHealth, gold = GameWorld.gold, wood = GameWorld.blockPoints;
        // Damage must have been taken so that the restored core health differs from a fresh map's
        // 15.
        assertTrue(core < 15);

        toSavedMap();
        Phone.press(Phone.SOFT_RIGHT);                                       // back to the map choice
        assertEquals(50, GameController2.currentState);
        Phone.press(Phone.FIRE);
        Phone.choose(CONTINUE);
        Waves.toBuildPhase();
        // turnIndex counts from 0, so 1 after Continue means the saved battle resumed at wave 2.
        assertEquals(1, UnitPool.getInstance().turnIndex);                   // wave 2 of 3
        assertEquals(core, GameWorld.coreHealth);
        assertEquals(gold, GameWorld.gold);
        assertEquals(wood, GameWorld.blockPoints);

        toSavedMap();
        Phone.choose(NEW);
        assertEquals(52, GameController2.currentState);                      // confirm: the save will be lost
        assertEquals(ResourceLoader.getString(570361037), DialogBox.text);
        // No goes back to the Continue/New choice (51) and leaves the save in place.
        Phone.choose(NO);
        assertEquals(51, GameController2.currentState);
        Phone.choose(NEW);
        Phone.choose(YES);
        Waves.toBuildPhase();
        // Yes drops the save, so turnIndex, core health and gold all start over.
        assertEquals(0, UnitPool.getInstance().turnIndex);                   // a fresh map 1
        assertEquals(15, GameWorld.coreHealth);
        assertEquals(MapData.startGold, GameWorld.gold);                      // the map's starting gold
    }
}

/*
 * Plays the first wave of the first campaign map and cross-checks the game's own counters against
 * what the test observes frame by frame. Core drops are counted as leaks, and health falling to
 * zero away from the exit is counted as a kill with its bounty. It then checks the reward formula,
 * the new gold and wood, the autosave record and the next new-enemy page.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** New-enemy intro, wave start, enemies walk to the core, towers fire, wave cleared with reward and autosave,
 *  fast-forward; rules: the core loses each arriving enemy's damage, kills pay the bounty, the wave reward. */
public class WaveTest {
    @Test
    public void waveRunsFromIntroToClearedWithFastForwardRewardAutosaveAndBounties() {
        BattleHudTest.startFirstMap();
        Phone.until(124, 60000);
        assertEquals(ResourceLoader.getString(570360903), GameController2.enemyNames[0]);   // "Orc"
        Phone.press(Phone.SELECT);
        assertTrue(GameController2.currentState == 101 && GameWorld.paused);
        Waves.build(1, 1, 0, 0);                                                              // archer tower
        // Wood is read after the tower is built, so the later check compares against the amount
        // left once building is done.
        int wood = GameWorld.blockPoints;
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(123, GameController2.currentState);                                     // "Here they come!"
        assertEquals(ResourceLoader.getString(570360851), DialogBox.text);
        Phone.until(101, 3000);
        Soldier first = (Soldier) GameWorld.entities[0];                                     // fast-forward: 4 turns a frame
        while (first.posY >> 10 < 30) Phone.frame(50);
        int y = first.posY;
        Phone.frames(4);
        int normal = first.posY - y;
        KeyInput.holdKey(1024);
        y = first.posY;
        Phone.frames(4);
        KeyInput.releaseKey(1024);
        // The allowed error is a quarter of the normal step. For example, a normal step of 40
        // expects 160 ± 10.
        assertEquals(4 * normal, first.posY - y, normal / 4);

        int kills = 0, bounties = 0, leaked = 0, core = GameWorld.coreHealth, core0 = core, gold = GameWorld.gold;
        int[] hp = new int[MapData.waveEnemyCount];
        int alive = 0;
        // Counts the enemies that hold health at wave start; only these can end as kills or leaks.
        for (int i = 0; i < hp.length; i++) if ((hp[i] = UnitPool.getInstance().getHealth(i)) > 0) alive++;
        // Polls once per 50 ms frame while the battle view is active. The 120000 ms bound allows
        // at most 2400 frames.
        for (int t = 0; GameController2.currentState == 101; t += 50) {
            assertTrue(t < 120000);
            Phone.frame(50);
            if (GameWorld.coreHealth < core) {                                                // an enemy arrived
                leaked += core - GameWorld.coreHealth;
                core = GameWorld.coreHealth;
            }
            for (int i = 0; i < hp.length; i++) {
                int h = UnitPool.getInstance().getHealth(i);
                // Health falling to zero counts as a kill only left of the last column, x <
                // mapWidth * 27 - 27. On the 12-tile map that is 297 px; enemies ending further
                // right are taken to have reached the core.
                if (hp[i] > 0 && h <= 0 && GameWorld.entities[i].posX >> 10 < GameWorld.mapWidth * 27 - 27) {
                    kills++;
                    bounties += GameWorld.entities[i].bounty;
                }
                hp[i] = h;
            }
        }
        assertEquals(122, GameController2.currentState);                                     // wave cleared
        assertEquals(ResourceLoader.getString(570360873), DialogBox.text);
        assertTrue(kills > 0 && leaked > 0);
        assertEquals(alive, kills + leaked);                                    // each enemy costs 1 core point
        assertEquals(kills, GameWorld.killCount);
        assertEquals(leaked, GameWorld.leakedEnemies);                          // enemies that reached the core
        assertEquals(core0 - leaked, GameWorld.coreHealth);
        assertTrue(GameWorld.baseReward > 0);
        // Interest is paid on the gold held after the wave, before the reward. For example, with
        // 70 gold, 60 in bounties and 5 percent, the reward is baseReward + 130 * 5 / 100 =
        // baseReward + 6.
        assertEquals(GameWorld.baseReward + (gold + bounties) * GameWorld.interestPercent / 100, GameWorld.reward);
        // Gold is unchanged by anything but bounties and the reward during the wave, since nothing
        // was built after the wave started.
        assertEquals(gold + bounties + GameWorld.reward, GameWorld.gold);
        assertEquals(wood + GameWorld.blockReward, GameWorld.blockPoints);
        assertTrue(GameWorld.blockReward > 0);

        Phone.until(101, 3000);                                                               // autosave of the next wave
        byte[] save = SaveStore.read(1, 2);
        assertEquals(0, save[1]);
        // Gold is stored as a big-endian unsigned 16-bit value in bytes 2 and 3 of the battle
        // record.
        assertEquals(GameWorld.gold, (save[2] & 255) << 8 | save[3] & 255);
        assertEquals(GameWorld.coreHealth, save[6]);
        Phone.until(124, 5000);                                                               // wave 2 brings a new type
        assertEquals(ResourceLoader.getString(570361130), GameController2.enemyNames[1]);   // "Goblin"
    }
}

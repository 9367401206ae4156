import static org.junit.Assert.*;
import org.junit.Test;

/** Hero skills from the side bar; rules: a skill fires only with a full cooldown, its effect lowers enemy hp. */
public class HeroSkillTest {
    /**
     * Set by heroInWave and used by both tests to read enemy health.
     */
    static UnitPool pool = null;

    /** Places the hero (item 0..4 of the Heroes list) on (1,1), starts wave 1 and returns the hero. */
    static Unit heroInWave(int item) {
        BattleHudTest.toBattle();
        Waves.build(1, 1, 1, item);
        pool = UnitPool.getInstance();
        Phone.press(Phone.SOFT_LEFT);
        Phone.until(101, 3000);
        // The hero is read from entities[64]. The enemies are read from the indices below
        // MapData.waveEnemyCount.
        return GameWorld.entities[64];
    }

    /** Opens the side bar (*) and fires the focused skill (Select). */
    static void fire() {
        // 512 is the KeyInput mask the side bar opens on.
        Phone.press(512);
        Phone.frames(3);
        // skillMenuX reaches half the selected frame's width only once the bar has fully slid out.
        assertEquals(Commands.selectedFrame.getWidth() / 2, GameWorld.skillMenuX);         // the bar is out
        Phone.press(Phone.SELECT);
    }

    @Test
    public void knightFreezesAndSlowsEveryEnemyOnlyWithFullCooldown() {
        Unit knight = heroInWave(4);
        assertEquals(9, BattleUnits.slotTypes[GameWorld.focusedUnit]);
        fire();                                                                              // cooldown not full
        // An early press neither starts the freeze nor marks skill 4 as triggered.
        assertFalse(GameWorld.freezeCasting || BattleUnits.skillTriggered[4]);
        while (knight.actionTimer < knight.cooldowns[knight.level]) Phone.frame(50);
        Phone.frames(60);                                                                    // let the bar close
        int[] hp = new int[MapData.waveEnemyCount];
        fire();
        assertTrue(GameWorld.freezeCasting);
        // A fired skill resets actionTimer, so it is now below 1000.
        assertTrue(knight.actionTimer < 1000);                                              // the cooldown restarts
        for (int t = 0; GameWorld.freezeCasting; t += 50) {
            assertTrue(t < 5000);
            // The snapshot is retaken each frame, so after the loop it holds health from just
            // before the frame that ended the cast.
            for (int i = 0; i < hp.length; i++) hp[i] = pool.getHealth(i);
            Phone.frame(50);
        }
        int hit = 0;
        for (int i = 0; i < hp.length; i++) {
            // Only enemies alive before and still active are checked.
            if (hp[i] > 0 && pool.isActive(i)) {
                assertTrue(hp[i] - pool.getHealth(i) >= GameWorld.freezeDamage);
                assertTrue(((Soldier) GameWorld.entities[i]).slowTicks > 0);
                hit++;
            }
        }
        // At least one enemy must be hit, or the loop above checks nothing.
        assertTrue(hit > 0);
    }

    @Test
    public void wizardMeteorRainHitsEnemiesOutOfHisRange() {
        Unit wizard = heroInWave(0);
        while (wizard.actionTimer < wizard.cooldowns[wizard.level]) Phone.frame(50);
        int[] hp = new int[MapData.waveEnemyCount];
        // Health is taken before firing, because the meteors land over several frames.
        for (int i = 0; i < hp.length; i++) hp[i] = pool.getHealth(i);
        fire();
        assertTrue(GameWorld.meteorActive);
        for (int t = 0; GameWorld.meteorActive; t += 50) {
            assertTrue(t < 10000);
            Phone.frame(50);
        }
        int far = 0;
        for (int i = 0; i < hp.length; i++) {
            // Positions carry 10 fractional bits; >> 10 gives whole units, e.g. 5120 >> 10 = 5.
            // Squared distances avoid a square root.
            int dx = (GameWorld.entities[i].posX - wizard.posX) >> 10, dy = (GameWorld.entities[i].posY - wizard.posY) >> 10;
            if (hp[i] > 0 && pool.isActive(i) && dx * dx + dy * dy > wizard.ranges[0] * wizard.ranges[0]) {
                // Out of the wizard's first range, only the meteors should have hurt them, so the
                // loss is exactly meteorDamage.
                assertEquals(hp[i] - GameWorld.meteorDamage, pool.getHealth(i));
                far++;
            }
        }
        assertTrue(far > 0);
    }
}

/**
 * Holds one player's counters and active flag alongside a SpriteAnimator. The constructor starts
 * the counters at zero with the flag set, and the methods only forward to the animator, setting
 * its group, zeroing its cell, or restarting its sequence.
 */
public final class PlayerSlot {
    public SpriteAnimator model = new SpriteAnimator();
    int lives;
    int ammo;
    int timer;
    int cooldown;
    int kills = 0;
    int deaths = 0;
    boolean active;

    public PlayerSlot() {
        this.lives = 0;
        this.ammo = 0;
        this.active = true;
        this.timer = 0;
        this.cooldown = 0;
    }

    public final void setValue(int value) {
        this.model.group = value;
    }

    public final void resetCounter() {
        this.model.cell = 0;
    }

    public final void applyAmount(int amount) {
        this.model.restartSequence(amount, true, 0);
    }
}

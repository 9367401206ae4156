// One weather particle of the battle screen; GameWorld.tick moves it (22.10 fixed point, screen coordinates).
public final class Particle {
    public int x, y, dx, dy, fallSpeed, state = -1;

    public final void spawn(int px, int py) {
        // 22.10 fixed point: one pixel is 1024 units, so screen x 100 becomes 102400.
        x = px << 10;
        y = py << 10;
        // The drift is rightward when spawned in the left half of the screen, leftward otherwise.
        dx = MathUtil.randomInt(256, 1024) * (px < (GameMidlet.screenWidth >> 1) ? 1 : -1);
        dy = MathUtil.randomInt(256, 1024);
        fallSpeed = MathUtil.randomInt(2048, 8192);
        state = 0;
    }

    public final void draw() {
        if (state != -1) {
            Painter.setColor(0xFFFFFF);
            Painter.fillRect(x >> 10, y >> 10, 2, 2);
        }
    }
}

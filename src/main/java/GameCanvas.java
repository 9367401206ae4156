/*
 * A full-screen MIDP canvas that hands control to GameMidlet. The loop thread runs runGameLoop,
 * and paint installs its Graphics into Painter before rendering. Key and pointer callbacks feed
 * KeyInput and InputHandler, with KeyInput.touchActive marking input as key-driven after a key
 * press and touch-driven after a pointer press. Visibility changes pause or resume the game unless
 * GameMidlet.ignoreNotify is set.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The game's full-screen canvas: runs the frame loop and forwards paint, key and pointer events.
public final class GameCanvas extends Canvas implements Runnable {

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public void run() {
        GameMidlet.runGameLoop();
    }

    protected void paint(Graphics g) {
        Painter.setGraphics(g);
        GameMidlet.renderFrame();
    }

    /**
     * getGameAction throws for key codes the device does not recognise. Those keys map to no game
     * action (0) instead of aborting the event.
     */
    private int action(int code) {
        try {
            return getGameAction(code);
        } catch (Exception e) {
            return 0;
        }
    }

    protected void keyPressed(int code) {
        KeyInput.touchActive = false;
        KeyInput.onKeyPressed(code, action(code));
    }

    protected void keyReleased(int code) {
        KeyInput.onKeyReleased(code, action(code));
    }

    protected void pointerPressed(int x, int y) {
        KeyInput.touchActive = true;
        InputHandler.onPointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
        InputHandler.onPointerReleased(x, y);
    }

    protected void pointerDragged(int x, int y) {
        InputHandler.onPointerDragged(x, y);
    }

    protected void hideNotify() {
        if (!GameMidlet.ignoreNotify) GameMidlet.pauseGame(true);
    }

    protected void showNotify() {
        if (!GameMidlet.ignoreNotify) GameMidlet.startGame();
    }

    protected void sizeChanged(int w, int h) {
        GameMidlet.setScreenSize(w, h);
    }

    public static void openUrl(MIDlet m, String url) throws ConnectionNotFoundException {
        // A ConnectionNotFoundException from platformRequest is left to the caller.
        m.platformRequest(url);
    }
}

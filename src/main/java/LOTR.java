/*
 * Entry point that connects the device's MIDlet lifecycle calls to the static game controller. The
 * constructor registers itself, loads the config and builds the game canvas. startApp shows the
 * current screen and starts the game only when that screen is the canvas. pauseApp pauses the
 * game, and destroyApp stops all sound and clears the game thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class LOTR extends MIDlet implements Runnable {
  
  private static GameCanvas gameCanvas;
  private static Displayable currentDisplayable;
  private static Display display;

  public LOTR() {
    GameMidlet.midlet = this;
    display = Display.getDisplay(this);
    GameMidlet.loadConfig(true);
    currentDisplayable = gameCanvas = GameMidlet.createCanvas();
  }

  public void destroyApp(boolean unconditional) {
    Sound.stopAll();
    GameMidlet.gameThread = null;
  }

  public void pauseApp() {
    GameMidlet.pauseGame(true);
  }

  public static void vibrate() { display.vibrate(800); }

  public void startApp() {
    if (currentDisplayable != null) {
      if (display.getCurrent() != currentDisplayable) {
        display.setCurrent(currentDisplayable);
      }
    }
    if (currentDisplayable == gameCanvas) { GameMidlet.startGame(); }
  }

  // Runs the given task on a new thread; run() dispatches it.
  public static void startThread(int taskIndex, Object[] taskArgs) {
    // run() takes no arguments, so the task is handed to the new thread through these static
    // fields, which GameMidlet.runTask reads.
    GameMidlet.taskIndex = taskIndex;
    GameMidlet.taskArgs = taskArgs;
    GameMidlet.threads[taskIndex] = new Thread(GameMidlet.midlet);
    GameMidlet.threads[taskIndex].start();
  }

  public void run() { GameMidlet.runTask(); }
  
}

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class LOTR extends MIDlet implements Runnable {
  
  private static GameCanvas gameCanvas;
  private static Displayable currentDisplayable;
  private static Display display;

  public LOTR() {
    GameController.midlet = this;
    display = Display.getDisplay(this);
    GameController.loadConfig(true);
    currentDisplayable = gameCanvas = GameController.createCanvas();
  }

  public void destroyApp(boolean unconditional) {
    SoundLoader.stop();
    GameController.gameThread = null;
  }

  public void pauseApp() {
    GameController.pauseGame(true);
  }

  public static void vibrate() { display.vibrate(800); }

  public void startApp() {
    Displayable displayable;
    if ((displayable = currentDisplayable) != null) {
      currentDisplayable = displayable;
      if (display.getCurrent() != displayable) {
        display.setCurrent(displayable);
      }
    }
    if (currentDisplayable == gameCanvas) { GameController.startGame(); }
  }

  // Runs the given task on a new thread; run() dispatches it.
  public static void startThread(int taskIndex, Object[] taskArgs) {
    GameController.taskIndex = taskIndex;
    GameController.taskArgs = taskArgs;
    GameController.threads[taskIndex] = new Thread(GameController.midlet);
    GameController.threads[taskIndex].start();
  }

  public void run() { GameController.runTask(); }
  
}

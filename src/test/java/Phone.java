import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's default device (no window) set up in the test JVM, the LOTR MIDlet created
 * on it with the given JAD properties, and the game driven frame by frame through its own loop steps.
 * Each test class runs in its own JVM (surefire reuseForks=false); the record stores live in memory and
 * survive {@link #restart} within one class, as they survive a restart of the MIDlet on a phone.
 */
public class Phone {
    /**
     * Bit masks as KeyInput uses them.
     */
    public static final int FIRE = 0x10, LEFT = 64, RIGHT = 32, UP = 256, DOWN = 128;
    public static final int SOFT_LEFT = 0x400000, SOFT_RIGHT = 0x200000, SELECT = 0x1000000;

    static final Properties jad = new Properties();
    static Common common;
    static LOTR midlet;
    static Image screen;
    static String platformRequest;

    /** Boots the phone (first call) and starts the MIDlet with the given "Name=value" JAD properties. */
    public static void start(String... props) {
        // The emulator is built once per JVM. Later calls only create a new MIDlet, so the
        // in-memory record stores carry over.
        if (common == null) {
            final EmulatorContext context = new EmulatorContext() {
                DisplayComponent display = new NoUiDisplayComponent();
                InputMethod input = new J2SEInputMethod();
                DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                FontManager fonts = new J2SEFontManager();
                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                // Resources come from the test classpath.
                public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
                // The URL is recorded. Returning false tells the MIDlet it need not exit for the
                // request.
                public boolean platformRequest(String url) { platformRequest = url; return false; }
            };
            common = new Common(context);
            // --rms memory keeps the record stores in memory for the life of the JVM.
            common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            MIDletBridge.setMicroEmulator(new MicroEmulator() {
                public RecordStoreManager getRecordStoreManager() { return common.getRecordStoreManager(); }
                public Launcher getLauncher() { return common.getLauncher(); }
                // The game's getAppProperty answers from the jad properties given to start().
                public String getAppProperty(String key) { return jad.getProperty(key); }
                public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
                // Does nothing, so a MIDlet that ends leaves the emulator in place for the next
                // start.
                public void notifyDestroyed(MIDletContext c) { }
                public void destroyMIDletContext(MIDletContext c) { }
                // 1 grants every permission.
                public int checkPermission(String permission) { return 1; }
                public boolean platformRequest(String url) { platformRequest = url; return false; }
            });
            // Needs the MicroEmulator set just above.
            MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        }
        // Cleared so properties from an earlier start do not carry over.
        jad.clear();
        for (int i = 0; i < props.length; i++) {
            // Split at the first '=', so a value may itself contain '='. An entry without '='
            // makes substring throw.
            int eq = props[i].indexOf('=');
            jad.setProperty(props[i].substring(0, eq), props[i].substring(eq + 1));
        }
        // Each start gets a new context, set before the MIDlet is built.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new LOTR();
        MIDletBridge.setCurrentMIDlet(midlet);
        // Sized from GameMidlet.canvas, which exists only once the MIDlet is built.
        screen = Image.createImage(GameMidlet.canvas.getWidth(), GameMidlet.canvas.getHeight());
        // The game starts in state 2 and advances only through frame().
        GameController2.currentState = 2;
    }

    /** One frame of GameMidlet.runGameLoop (update, then render into an offscreen image). */
    public static void frame(int ms) {
        // The update runs under the GameMidlet.midlet lock; the render runs outside it.
        synchronized (GameMidlet.midlet) {
            InputHandler.updatePointer();
            KeyInput.updateKeys();
            GameController2.update(ms);
        }
        try {
            // frameReady is private and is set to true before every render.
            java.lang.reflect.Field first = GameMidlet.class.getDeclaredField("frameReady");
            first.setAccessible(true);
            first.setBoolean(null, true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Painter.setGraphics(screen.getGraphics());
        GameMidlet.renderFrame();
    }

    public static void frames(int n) {
        for (int i = 0; i < n; i++) frame(50);
    }

    /** Runs frames until the state is reached; fails after the given game time. */
    public static void until(int state, int maxMs) {
        // Counts game time in 50 ms steps. For example, maxMs 2000 allows 41 frames before
        // failing.
        for (int t = 0; GameController2.currentState != state; t += 50) {
            if (t > maxMs) throw new AssertionError("state " + state + " not reached, at " + GameController2.currentState);
            frame(50);
            // Gives other threads a chance to run between frames.
            Thread.yield();
        }
    }

    /** Presses and releases a key (bit mask of KeyInput), with a few frames between. */
    public static void press(int mask) {
        // Held for one frame so KeyInput sees the press, then 3 more frames after the release.
        KeyInput.holdKey(mask);
        frame(50);
        KeyInput.releaseKey(mask);
        frames(3);
    }

    /** Taps the screen at (x, y). */
    public static void tap(int x, int y) {
        InputHandler.onPointerPressed(x, y);
        frame(50);
        InputHandler.onPointerReleased(x, y);
        frames(3);
    }

    /** Moves the menu selection to the item with the given string id and confirms it. */
    public static void choose(int stringId) {
        select(stringId);
        press(FIRE);
    }

    public static void select(int stringId) {
        String label = ResourceLoader.getString(stringId);
        java.util.List items = menu();
        // Fails with the menu listed rather than selecting a wrong row.
        if (!items.contains(label)) throw new AssertionError("no menu item " + label + " in " + items);
        Cursor.select(items.indexOf(label));
    }

    /** The texts of the menu shown (Cursor), read through its own selection. */
    public static java.util.List menu() {
        java.util.List items = new ArrayList();
        // Walks the rows until Cursor refuses an index, which is past the last row; an empty menu
        // gives an empty list. The selection is restored afterwards.
        int keep = Cursor.getSelection();
        for (int i = 0; ; i++) {
            Cursor.select(i);
            if (Cursor.getSelection() != i) break;
            items.add(Cursor.getSelectedText());
        }
        Cursor.select(keep);
        return items;
    }

    public static boolean menuHas(int stringId) {
        return menu().contains(ResourceLoader.getString(stringId));
    }

    /** Boots to the main menu (state 21) from a fresh start; English chosen, sound off. */
    public static void toMainMenu(String... props) {
        start(props);
        until(4, 2000);
        // English (row 0) is picked only while no locale is set.
        if (ResourceLoader.localeIndex == -1) {
            Cursor.select(0);
            press(FIRE);
        }
        until(35, 2000);
        // No at the sound prompt (35), so sound stays off.
        choose(570361052);
        skipTo(21, 60000);
    }

    /** Presses FIRE now and then until the state is reached (splash and title screens). */
    public static void skipTo(int state, int maxMs) {
        // Each round is 10 frames (500 ms) followed by a FIRE, so t grows by 500.
        for (int t = 0; GameController2.currentState != state; t += 500) {
            if (t > maxMs) throw new AssertionError("state " + state + " not reached, at " + GameController2.currentState);
            for (int i = 0; i < 10 && GameController2.currentState != state; i++) {
                frame(50);
                Thread.yield();
            }
            if (GameController2.currentState != state) press(FIRE);
        }
    }

    /** Starts the MIDlet again over the same record stores. */
    public static void restart(String... props) {
        // Sounds from the previous run are stopped before the new MIDlet starts.
        Sound.stopAll();
        start(props);
    }

    /** In state 43 (exit): runs GameMidlet.runGameLoop itself in this thread for its last pass, which opens
     *  GameMidlet.exitUrl (recorded in platformRequest) and calls notifyDestroyed; returns when the loop ends. */
    public static void exitLoop() {
        if (GameController2.currentState != 43) throw new AssertionError("not exiting, at " + GameController2.currentState);
        try {
            // paused is private and is cleared so that the loop runs its pass.
            java.lang.reflect.Field paused = GameMidlet.class.getDeclaredField("paused");
            paused.setAccessible(true);
            paused.setBoolean(null, false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The loop runs on this thread and returns when it ends.
        GameMidlet.gameThread = Thread.currentThread();
        GameMidlet.runGameLoop();
    }
}

/*
 * Holds the app-wide runtime state and drives the frame loop. loadConfig copies application
 * properties into settings on this class and on other classes. loadSave and writeSave keep a sound
 * flag plus serialized data in record 0, and createCanvas sizes the screen from the canvas.
 * runGameLoop admits one loop thread; each frame it latches input and updates the game under the
 * midlet lock, then renders, repaints and sleeps to pace frames. startGame and pauseGame flip the
 * shared paused flag the loop reads, and the loop ends once gameThread no longer equals the
 * looping thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMidlet
{
    /**
     * loadConfig sets index 0 to whether upsell is enabled and index 2 to whether demo mode is
     * enabled.
     */
    public static final boolean[] featureFlags;
    public static GameCanvas canvas;
    public static LOTR midlet;
    private static int idleThreshold;
    private static int minimumDelay;
    public static Thread[] threads;
    /**
     * Selects the branch that runTask runs, and the threads slot that is cleared when that task
     * finishes.
     */
    public static int taskIndex;
    public static Object[] taskArgs;
    /**
     * Set after each frame update and cleared once renderFrame has drawn, so a repaint without a
     * fresh update draws nothing.
     */
    private static boolean frameReady;
    private static boolean paused;
    private static boolean pauseRequested;
    public static int screenHeightAdj, screenWidth, halfHeight, halfWidth;
    private static boolean doubleBuffer;
    public static String exitUrl;
    private static long lastFrameTime;
    private static long frameDelta;
    private static long accumulatedTime;
    /**
     * Counts the runTask calls in progress; while it is nonzero, the frame loop sleeps a flat 100
     * ms per frame.
     */
    public static int taskDepth;
    /**
     * runGameLoop keeps looping only while this still equals loopThread, so setting it to null or
     * to another thread ends the loop after its current frame.
     */
    public static Thread gameThread;
    private static Thread loopThread;
    public static String defaultSaveFile;
    public static String wapType;
    public static String upsellUrl;
    public static boolean forceTryCatch;
    public static boolean cheatsEnabled;
    public static boolean noVibration;
    public static boolean ignoreNotify = true;
    private static int variance;
    public static String version;
    public static boolean needsRedraw;
    private static boolean wasPortrait;
    public static boolean createPlayerEveryTime;
    public static boolean noLooping;
    public static int soundVolume;
    private static char[][] textLines;
    static long fps;
    static long fpsTenths;
    public static int hpPercent;
    public static int vertScrollVelocity;
    public static int titleOffsetY;
    public static int platReqMode;

    public static int keyGapTime = 0;

    static {
        featureFlags = new boolean[3];
        GameMidlet.midlet = null;
        GameMidlet.idleThreshold = 0;
        GameMidlet.minimumDelay = 0;
        GameMidlet.threads = new Thread[6];
        GameMidlet.frameReady = true;
        GameMidlet.paused = true;
        GameMidlet.pauseRequested = false;
        GameMidlet.taskDepth = 0;
        GameMidlet.platReqMode = 0;
        GameMidlet.forceTryCatch = false;
        GameMidlet.cheatsEnabled = false;
        GameMidlet.noVibration = false;
        GameMidlet.ignoreNotify = true;
        GameMidlet.needsRedraw = true;
        GameMidlet.wasPortrait = false;
        GameMidlet.createPlayerEveryTime = false;
        GameMidlet.noLooping = false;
        GameMidlet.soundVolume = 0x46;
        GameMidlet.textLines = null;
    }

    /**
     * Must run after midlet is set, because getProperty reads the midlet's properties; the
     * variance is added to every height passed to setScreenSize.
     */
    public static GameCanvas createCanvas()
    {
        canvas = new GameCanvas();
        variance = Integer.parseInt(getProperty("Glu-Canvas-Variance", "0"));
        setScreenSize(canvas.getWidth(), canvas.getHeight());
        wasPortrait = isPortrait();
        return canvas;
    }

    public static void runGc() {
        System.gc();
    }
    
    /**
     * Runs the job chosen by taskIndex and counts it in taskDepth while it runs. An Exception is
     * swallowed and any other Throwable is rethrown. Both paths decrement taskDepth and clear the
     * task's threads slot.
     */
    public static void runTask() {
        ++GameMidlet.taskDepth;
        try {
            switch (GameMidlet.taskIndex) {

                case 0: {
                    GameController2.loadResources();
                    break;
                }
                case 3: {
                    GameMidlet.midlet.notifyDestroyed();
                    break;
                }
                case 4: {
                    GameController.startSession();
                    break;
                }
                case 2: {
                    // Hands taskArgs[0] to the platform as a request, waits 100 ms, then destroys
                    // the midlet.
                    GameMidlet.midlet.platformRequest((String)GameMidlet.taskArgs[0]);
                    MathUtil.sleep(100L);
                    GameMidlet.midlet.notifyDestroyed();
                    break;

                }
                default: {
                    break;
                }

            }
        }
        catch (Exception ex) {}
        catch (Throwable t) {
            --GameMidlet.taskDepth;
            GameMidlet.threads[GameMidlet.taskIndex] = null;
            throw t;
        }
        --GameMidlet.taskDepth;
        GameMidlet.threads[GameMidlet.taskIndex] = null;
    }
    
    /**
     * Called with true, it reads only the demo flag and returns. Called with false, it reads
     * everything else, and reads the demo settings only if that flag is already set, so the true
     * call must come first for demo mode to load. A non-numeric value for any integer property
     * throws out of this method.
     */
    public static void loadConfig(final boolean loadDemo) {
        if (loadDemo) {
            GameMidlet.featureFlags[2] = StringUtil.parseBoolean(getProperty("Glu-Demo-Enabled", null));
            return;
        }
        GameMidlet.version = getProperty("MIDlet-Version", "1.0.0");
        ResourceLoader.setLocale(getProperty("Glu-Locale", null));
        KeyInput.leftKeyCode = Integer.parseInt(getProperty("Glu-Left-Key-Code", String.valueOf(-6)));
        KeyInput.rightKeyCode = Integer.parseInt(getProperty("Glu-Right-Key-Code", String.valueOf(-7)));
        KeyInput.backKeyCode = Integer.parseInt(getProperty("Glu-Back-Key-Code", String.valueOf(8)));
        KeyInput.leftKeyOffset = Integer.parseInt(getProperty("Glu-Left-Key-Offset", "0"));
        KeyInput.rightKeyOffset = Integer.parseInt(getProperty("Glu-Right-Key-Offset", "0"));
        final String keyTrans;
        // Splits the value on spaces and installs the integers only when their count is even; for
        // example "37 53 39 54" becomes a four-entry table. An odd count is ignored, and any parse
        // error, including an empty item from a doubled space, leaves the previous table in place.
        if ((keyTrans = getProperty("Glu-Key-Trans", null)) != null && !keyTrans.equals("")) {
            try {
                final Vector elements = new Vector();
                int position = 0;
                int pos;
                while ((pos = keyTrans.indexOf(32, position)) != -1) {
                    elements.addElement(keyTrans.substring(position, pos));
                    position = pos + 1;
                }
                elements.addElement(keyTrans.substring(position));
                final String[] items;
                if ((items = StringUtil.toStringArray(elements)).length % 2 == 0) {
                    final int[] keyTranslation = new int[items.length];
                    int i = 0;
                    while (i < keyTranslation.length) {
                        keyTranslation[i] = Integer.parseInt(items[i]);
                        i++;
                    }
                    KeyInput.keyTranslation = keyTranslation;
                }
            }
            catch (Exception ex) {}
        }
        KeyInput.setSoftkeyReverse(StringUtil.parseBoolean(getProperty("Glu-Softkey-Reverse", null)));
        KeyInput.releaseAllKeys = StringUtil.parseBoolean(getProperty("Glu-Release-All-Keys", null));
        if (GameMidlet.featureFlags[2]) {
            DemoMode.loadConfig();
        }
        GameMidlet.ignoreNotify = StringUtil.parseBoolean(getProperty("Glu-Ignore-Notify", null));
        // The value "push" is stored as "2"; any other value is kept as given, and "0" is used
        // when the property is absent.
        if ((GameMidlet.wapType = getProperty("Glu-Wap-Type", "0")).equals("push")) {
            GameMidlet.wapType = "2";
        }
        GameMidlet.featureFlags[0] = StringUtil.parseBoolean(getProperty("Glu-Upsell-Enabled", null));
        if (GameMidlet.featureFlags[0]) {
            GameMidlet.upsellUrl = getProperty("Glu-Upsell-URL", null);
        }
        GameMidlet.noVibration = StringUtil.parseBoolean(getProperty("Glu-No-Vibration", null));
        GameMidlet.doubleBuffer = StringUtil.parseBoolean(getProperty("Glu-Use-Double-Buffer", null));
        hpPercent = Integer.parseInt(getProperty("Glu-StoryMode-hp-percent", "100"));
        GameMidlet.cheatsEnabled = StringUtil.parseBoolean(getProperty("Glu-Cheats-Enable", null));
        ResourceLoader.testLocalisation = StringUtil.parseBoolean(getProperty("Glu-Test-Localisation", null));
        GameMidlet.idleThreshold = Integer.parseInt(getProperty("Glu-Idle-Threshold", "0"));
        GameMidlet.minimumDelay = Integer.parseInt(getProperty("Glu-Minimum-Delay", "0"));
        GameMidlet.createPlayerEveryTime = StringUtil.parseBoolean(getProperty("Glu-Sound-Create-Player-Everytime", "0"));
        GameMidlet.noLooping = StringUtil.parseBoolean(getProperty("Glu-Sound-No-Looping", "0"));
        Sound.volume = (GameMidlet.soundVolume = Integer.parseInt(getProperty("Glu-Sound-Volume", "70")));
        GameController2.mapPathOffsetY = Integer.parseInt(getProperty("Glu-Map-Path-OffsetY", "0"));
        GameController2.mapInfoOffsetY = Integer.parseInt(getProperty("Glu-Map-Info-OffsetY", "0"));

        GameController2.forceLandscape = StringUtil.parseBoolean(getProperty("Glu-Force-Landscape-Mode", null));
        
        vertScrollVelocity = Integer.parseInt(getProperty("Glu-Vert-Scroll-Velocity", String.valueOf(10)));

        titleOffsetY = Integer.parseInt(getProperty("Glu-Title-Offset-Y", "0"));
        
        platReqMode = Integer.parseInt(getProperty("Glu-PlatReq-Mode", "0"));
        
        forceTryCatch = StringUtil.parseBoolean(getProperty("Glu-Force-Try-Catch", "true"));

        keyGapTime = Integer.parseInt(getProperty("Glu-Key-Gap-Time", "0"));
    }
    
    /**
     * Reads record 0 as a sound flag followed by DataSerializer data, and an IOException deletes
     * the record. When nothing was read, sound is turned off and the defaults are loaded from
     * defaultSaveFile. Demo plays are reset in both cases.
     */
    public static void loadSave() {
        boolean loaded = false;
        if (SaveStore.exists(0)) {
            ByteArrayInputStream byteStream = null;
            DataInputStream input = null;
            try {
                final byte[] bytes = SaveStore.read(0, 1);
                byteStream = new ByteArrayInputStream(bytes);
                input = new DataInputStream(byteStream);
                Sound.soundOn = input.readBoolean();
                DataSerializer.readFrom(input);
                loaded = true;
            }
            catch (IOException ex) {
                SaveStore.delete(0);
            }
            finally {
                try {
                    if (byteStream != null) {
                        byteStream.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                }
                catch (IOException ex2) {}
            }
        }
        if (!loaded) {
            Sound.soundOn = false;
            DataSerializer.fileName = GameMidlet.defaultSaveFile;
            DataSerializer.load();
        }
        if (GameMidlet.featureFlags[2]) {
            DemoMode.resetPlaysLeft();
        }
    }

    /**
     * Writes the same layout that loadSave reads, padded with zero bytes to 512; output already
     * longer than 512 is stored without padding. An IOException is dropped silently.
     */
    public static void writeSave() {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream output = null;
        try {
            byteStream = new ByteArrayOutputStream(512);
            output = new DataOutputStream(byteStream);
            output.writeBoolean(Sound.soundOn);
            DataSerializer.writeTo(output);
            for (int i = 0x200 - byteStream.size(); i > 0; --i) {
                byteStream.write(0);
            }
            byteStream.close();
            SaveStore.write(0, 1, byteStream.toByteArray());
        }
        catch (IOException ex) {
        }
        finally {
            try {
                if (byteStream != null) {
                    byteStream.close();
                }
                if (output != null) {
                    output.close();
                }
            }
            catch (IOException ex2) {}
        }
    }

    /**
     * With double buffering on, the frame buffer is reallocated only when none exists or when the
     * new size is larger in either dimension, so shrinking reuses the bigger buffer. For example,
     * a variance of -20 and a 240x320 canvas give screenHeightAdj 300 and halfHeight 150.
     */
    public static void setScreenSize(final int width, final int height) {
        final int adjustedHeight = height + GameMidlet.variance;
        if (GameMidlet.doubleBuffer && (Painter.frameBuffer == null || adjustedHeight > GameMidlet.screenHeightAdj || width > GameMidlet.screenWidth)) {
            Painter.resize(width, adjustedHeight);
        }
        GameMidlet.screenWidth = width;
        GameMidlet.halfWidth = width >>> 1;
        GameMidlet.screenHeightAdj = adjustedHeight;
        GameMidlet.halfHeight = adjustedHeight >>> 1;
    }
    
    /**
     * A caller that finds another loop active waits in 50 ms steps while it is gameThread, and
     * returns otherwise. This lets only one thread run the loop body.
     */
    public static void runGameLoop() {
        final Thread thread = Thread.currentThread();
        synchronized (GameMidlet.canvas) {
            while (GameMidlet.loopThread != null) {
                if (GameMidlet.gameThread != thread) {
                    return;
                }
                MathUtil.sleep(50L);
            }
            GameMidlet.loopThread = thread;
        }
        do {
            GameMidlet.pauseRequested = false;
            final long frameStart = System.currentTimeMillis();
            long now;
            long frameDelta;
            // wait until at least 10 ms have passed since the previous frame
            while ((frameDelta = (now = System.currentTimeMillis()) - GameMidlet.lastFrameTime) < 10L) {
            }
            GameMidlet.lastFrameTime = now;
            // A gap longer than a positive idle threshold calls pauseGame(false), which can raise
            // the pause menu without stopping the loop.
            if (GameMidlet.idleThreshold > 0 && frameDelta > GameMidlet.idleThreshold) {
                pauseGame(false);
            }
            // A gap over one second reuses the previous delta, so a stall does not feed a huge
            // step into the update; startGame primes that previous delta to 1000.
            if (frameDelta > 1000L) {
                frameDelta = GameMidlet.frameDelta;
            }
            GameMidlet.frameDelta = frameDelta;
            update:
            {
                if (GameMidlet.paused) {
                    MathUtil.sleep(50L);
                }
                else {
                    // Input latching and the state update hold the midlet lock, the same lock
                    // renderFrame takes, so drawing does not interleave with an update.
                    synchronized (GameMidlet.midlet) {
                        InputHandler.updatePointer();
                        KeyInput.updateKeys();
                        GameController2.update((int) frameDelta);
                    }
                    // On an orientation change since the last frame, the cursor is updated in
                    // state 4 and the overlays are laid out again, before wasPortrait records the
                    // new orientation.
                    if (GameMidlet.wasPortrait != isPortrait()) {
                        if (GameController2.currentState == 4) {
                            Cursor.update();
                        }
                    }
                    if (GameMidlet.wasPortrait != isPortrait()) {
                        GameController2.relayoutOverlays();
                    }
                    GameMidlet.wasPortrait = isPortrait();
                    // State 43 ends the loop by clearing gameThread, then destroys the midlet
                    // after opening exitUrl when one is set. If opening the URL throws, the
                    // destroy below still runs.
                    if (GameController2.currentState == 43) {
                        GameMidlet.gameThread = null;
                        if (GameMidlet.exitUrl != null) {
                            try {
                                GameCanvas.openUrl(GameMidlet.midlet, GameMidlet.exitUrl);
                                GameMidlet.midlet.notifyDestroyed();
                                break update;
                            }
                            catch (Exception ex) {}
                        }
                        GameMidlet.midlet.notifyDestroyed();
                    }
                }
            }
            if (!GameMidlet.paused) {
                GameMidlet.frameReady = true;
                // With double buffering, the full frame is drawn now with the back buffer as the
                // target; a renderFrame call with any other target only blits frameBuffer.
                if (GameMidlet.doubleBuffer && Painter.backBuffer != null) {
                    Painter.setGraphics(Painter.backBuffer);
                    renderFrame();
                }
                canvas.repaint();
                canvas.serviceRepaints();
            }
            // A 20 ms frame with a minimum delay of 0 sleeps 30 ms. Frames longer than 50 ms sleep
            // only the minimum delay, and the sleep is skipped when that is 0.
            long delay = 100L;
            if (GameMidlet.taskDepth == 0) {
                delay = Math.max(50L - frameDelta, GameMidlet.minimumDelay);
            }
            GameMidlet.accumulatedTime += frameDelta;
            if (delay > 0L) {
                MathUtil.sleep(delay);
            }
            final long frameEnd;
            // A 30 ms frame gives fps 33 and fpsTenths 3, that is 33.3; the check avoids dividing
            // by zero.
            if ((frameEnd = System.currentTimeMillis()) != frameStart) {
                GameMidlet.fps = 1000L / (frameEnd - frameStart);
                GameMidlet.fpsTenths = 10000L / (frameEnd - frameStart) % 10L;
            }
        } while (GameMidlet.gameThread == GameMidlet.loopThread);
        GameMidlet.loopThread = null;
    }
    
    /**
     * Any Exception is swallowed, so a drawing error only skips that frame. frameReady limits a
     * full draw to once per update.
     */
    public static void renderFrame() {
        try {
            synchronized (GameMidlet.midlet) {
                if (GameMidlet.doubleBuffer && Painter.graphics != Painter.backBuffer) {
                    Painter.drawImage(Painter.frameBuffer, 0, 0, 0);
                }
                else {
                    if (!GameMidlet.frameReady) {
                        return;
                    }
                    // wrong orientation: draw a centred message instead of the game
                    if (((GameController2.forceLandscape && isPortrait()) || (!GameController2.forceLandscape && !isPortrait())) && GameController2.currentState != 4) {
                        Painter.setClip(0, 0, GameMidlet.canvas.getWidth(), GameMidlet.canvas.getHeight());
                        Painter.setColor(0);
                        Painter.fillRect(0, 0, GameMidlet.canvas.getWidth(), GameMidlet.canvas.getHeight());
                        Painter.setColor(0x00FFFFFF);
                        if (GameMidlet.textLines == null) {
                            // The wrapped text is cached on first use, so a later width change
                            // keeps the old wrapping. Row 0 holds the characters, and rows 1 and 2
                            // hold each line's start and end offsets.
                            GameMidlet.textLines = GameController2.mainFont.wrapText(ResourceLoader.getString(570361067), GameMidlet.canvas.getWidth());
                        }
                        final int width = GameMidlet.canvas.getWidth();
                        final int height = GameMidlet.canvas.getHeight();
                        final char[] chars = GameMidlet.textLines[0];
                        final char[] lineStarts = GameMidlet.textLines[1];
                        final char[] lineEnds = GameMidlet.textLines[2];
                        // Subtraction binds before the shift, which centres the block: a height of
                        // 320, a line height of 20 and 3 lines put the first line at 130.
                        int lineY = height - GameController2.mainFont.getLineHeight() * lineStarts.length >> 1;
                        for (int j = 0; j < lineStarts.length; ++j) {
                            GameController2.mainFont.drawChars(chars, lineStarts[j], lineEnds[j], width >> 1, lineY, 0, 0, width, height, Graphics.HCENTER | Graphics.TOP);
                            lineY += GameController2.mainFont.getLineHeight();
                        }
                        return;
                    }
                    // Clears the whole screen once, for example after pauseGame sets the flag,
                    // before the game draws over it.
                    if (GameMidlet.needsRedraw) {
                        
                        Painter.resetClip();
                        Painter.fillScreen(0);
                        GameMidlet.needsRedraw = false;
                    }

                    GameController2.render();

                    KeyInput.drawSoftKeys();
                    
                    if (GameMidlet.pauseRequested) {
                        Painter.resetClip();
                        Painter.fillScreen(0);
                    }
                }
                
                GameMidlet.frameReady = false;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * With killThread, it stops the loop, pauses resources and sound, and marks menu music as
     * pending. In any case, unless already paused, it may request the pause menu in states above
     * 100 when no dialog is up, calls releaseKey(-1) and forces a full redraw. pauseRequested is
     * set on every call and cleared at the start of the next frame.
     */
    protected static void pauseGame(final boolean killThread) {
        if (!GameMidlet.paused) {
            if (killThread) {
                GameMidlet.gameThread = null;
                GameMidlet.paused = true;
                ResourceLoader.paused = true;
                Sound.stopAll();
                GameController2.menuMusicPending = true;
            }
            if (GameController2.currentState > 100 && !GameWorld.dialogOpen && !DialogBox.active) {
                GameController.pauseMenuRequested = true;
            }
            KeyInput.releaseKey(-1);
            GameMidlet.needsRedraw = true;
        }
        GameMidlet.pauseRequested = true;
    }
    
    /**
     * Acts only when paused. It restarts frame timing from now and starts a new thread on the
     * canvas, which becomes gameThread.
     */
    protected static void startGame() {
        if (GameMidlet.paused) {
            GameMidlet.paused = false;
            ResourceLoader.paused = false;
            GameMidlet.lastFrameTime = System.currentTimeMillis();
            GameMidlet.frameDelta = 1000L;
            (GameMidlet.gameThread = new Thread(canvas)).start();
        }
    }
    
    /**
     * Returns the trimmed property, or the default when it is absent.
     */
    public static String getProperty(final String name, final String defaultValue) {
        final String value;
        if ((value = GameMidlet.midlet.getAppProperty(name)) == null) {
            return defaultValue;
        }
        return value.trim();
    }

    /**
     * A square screen counts as portrait.
     */
    public static boolean isPortrait() {
        return (canvas.getWidth() <= canvas.getHeight());
    }
}

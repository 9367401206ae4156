/*
 * Runs one battle level of a tile-grid defence game. A staged loader spreads tile, sprite, script
 * and unit-art loading over many calls while the loading bar advances. After that, tick handles
 * input, scripted events, placement and combat effects each frame, and render draws the cached
 * scrolling map, units, projectiles and HUD. Nearly all state is static and shared with UnitPool,
 * BattleUnits and GridMap, whose distance grid has a one-cell border and drives both pathing and
 * placement checks. getInstance must build the instance before loading starts, and dispose
 * releases what loading took so the next level can build a fresh one.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld implements GameConstants {

    /**
     * Battlefield viewport size in pixels. The constructor sets the width to the screen width and
     * the height to the adjusted screen height minus the top panel. Every tile count, scroll clamp
     * and edge test below measures against these two values.
     */
    static int viewWidth;
    static int viewHeight;

    /**
     * Index into the level tables. loadLevel turns it into a map file index: 0 in the tutorial,
     * endlessLevels[index] in endless mode, otherwise index + 1. It is also the first byte of
     * every save and checkpoint record and is compared on restore.
     */
    static int levelIndex = 0;
    static int stageIndex = 0;
    /**
     * Mode flags set before loading. They select the script table, the map index mapping, the save
     * record number and the format of the wave counter.
     */
    static boolean isEndless, isTutorial;

    /**
     * Tile images indexed by the low 12 bits of a tile value. loadLevel fills only the entries the
     * map references, so all other entries stay null.
     */
    private static Sprite[] tileImages;
    /**
     * Row-major tile layers of mapWidth * mapHeight values. A negative value is an empty cell, the
     * low 12 bits pick a tileImages entry, and the value shifted right by 12 is the draw mode
     * passed to drawWithMode.
     */
    private static short[] tileLayerBase;
    private static short[] tileLayerOverlay;
    /**
     * One kind code per tile, row-major. Kind 1 tiles take blocks and kind 2 tiles take towers and
     * heroes. When a level loads, every kind except 1 and 5 is marked blocked in the distance
     * grid.
     */
    public static short[] tileFlags;
    public static int mapWidth, mapHeight;
    /**
     * Target scroll in pixels, always clamped by scrollMap to the map. The camera eases toward it,
     * while meteors, freeze overlays and the cursor use it directly.
     */
    public static int scrollX, scrollY;
    /**
     * Pixel offset actually drawn this frame. updateCameraView moves it half the remaining way
     * toward the scroll target each frame.
     */
    private static int cameraX, cameraY;
    /**
     * Size of the cached tile image in tiles: as many tiles as the view holds, plus one or two
     * spare, so partly visible tiles at both edges always fit.
     */
    private static int tileCountX, tileCountY;
    /**
     * Off-screen ring buffer of map tiles. Map tile (i, j) is painted at (i mod tileCountX, j mod
     * tileCountY), so scrolling only repaints the newly exposed columns and rows.
     */
    private static Image mapImage;
    private static Graphics mapGraphics;
    /**
     * Together with cachedMinY, cachedMaxX and cachedMaxY, this is the inclusive tile range
     * currently painted into mapImage. It is compared with the camera's tile range every frame.
     */
    private static int cachedMinX;
    private static int cachedMinY;
    private static int mapImageWidth;
    private static int mapImageHeight;
    private static int cachedMaxX;
    private static int cachedMaxY;
    /**
     * Forces updateCameraView to repaint the whole visible tile range. Set after a level loads.
     */
    private static boolean mapDirty;
    /**
     * Map decorations from layer 2. Each is held on a single frame and drawn with the tiles,
     * before any unit.
     */
    private static SpriteAnimator[] staticSprites;
    /**
     * Looping map animations from layer 3. They join the depth sort with units and keep advancing
     * even while the game is paused.
     */
    public static SpriteAnimator[] animatedSprites;

    private static GameWorld instance = null;
    /**
     * Cursor position in tiles. currentTileIndex is its row-major index and tileType is the kind
     * code under it.
     */
    public static int cursorTileX, cursorTileY;

    /**
     * Pixel lag of the cursor behind its tile after a move. tick halves it each frame so the
     * cursor slides into place, and action input waits until both offsets are zero.
     */
    private static int cursorOffsetX, cursorOffsetY;
    public static int currentTileIndex = 0;
    public static Sprite actionButton;
    public static Sprite pauseButton;
    public static Sprite hudButton;
    public static Sprite menuButton;
    public static Sprite cooldownSprite;
    private static Sprite healthBarSprite;
    public static Sprite goldIcon, blockIcon;
    public static Sprite[] hudIcons;
    /**
     * Layout positions computed in the constructor from a quarter of the screen height. Skill
     * icons start two icon heights below that point and are spaced two icon heights apart.
     */
    public static int hudButtonY, menuButtonY, skillBarY, skillBarStep;

    /**
     * Width in pixels of the core health bar as drawn. drawHud shrinks it one pixel per frame
     * toward the width for the current health, so damage drains smoothly.
     */
    private static int displayedHealth;
    public static String unitDescription;
    public static boolean paused;
    private static int frameCounter;
    public static Sprite boltSprite;
    private static Sprite boltHitSprite;
    public static int padding;

    /**
     * State of each of the three bolt slots: 0 idle, 1 in flight, 2 playing the six-tick hit
     * animation before returning to 0.
     */
    public static int[] boltStates = new int[3];

    /**
     * Seven trail points per bolt, in fixed point with 10 fraction bits (pixel = value >> 10).
     * Point 0 is the head and is the only point used for hit tests.
     */
    public static int[][] boltTrailX = new int[3][7];
    public static int[][] boltTrailY = new int[3][7];
    /**
     * boltTargets holds the UnitPool index each bolt homes on. boltTimers counts ticks in the
     * current state and picks animation frames.
     */
    public static int[] boltTargets = new int[3];
    public static int[] boltTimers = new int[3];

    public static Sprite missileSprite;
    private static Sprite missileHitSprite;
    public static int spareQ;

    /**
     * Missile slots use the same three states as bolts but move a single point, kept in the same
     * 10-fraction-bit fixed point.
     */
    public static int[] missileStates = new int[3], missileX = new int[3],

    missileY = new int[3];

    public static int[] missileTargets = new int[3],

    missileTimers = new int[3];

    /**
     * One animator per meteor slot. They are created during loading only when unit type 5 is
     * present.
     */
    private static SpriteAnimator[] meteorSprites = new SpriteAnimator[5];
    /**
     * Number of meteor drops handed out in the current cast. Once it reaches meteorCount,
     * dropMeteor stops relaunching slots.
     */
    public static int meteorsDropped;

    /**
     * Per-slot meteor data. State 1 falls, 2 plays the impact, and 3 is spent. Speeds are pixels
     * per tick, and X and the Y values are map pixel coordinates.
     */
    private static int[] meteorStates, meteorSpeeds, meteorY, meteorX;
    public static int[] meteorLandingY;
    /**
     * meteorActive and freezeCasting shade the map rows and block cursor actions. freezeActive
     * runs the freeze animation, and its end applies the damage and slow.
     */
    public static boolean meteorActive, freezeCasting, freezeActive;
    /**
     * Unit table. Slots 0..63 are enemies appended by addEntity. Slots from 64 hold placed towers,
     * heroes and blocks, kept packed by addPlacedUnit and removePlacedUnit.
     */
    public static Unit[] entities = new Unit[340];

    /**
     * Draw list rebuilt every render. Codes below 64 are enemy slots, 64..319 are placed-unit
     * slots, and 320 onward are the animated map sprites followed by the five meteors.
     */
    private static int[] drawOrder = new int[372];
    /**
     * Number of packed placed units starting at slot 64. enemyCount is the number of enemy slots
     * in use starting at 0.
     */
    private static int placedCount;
    public static int enemyCount;
    /**
     * Enemy indices, reset to 0..enemyCount-1 and reordered by GridMap.sortByKey on each unpaused
     * tick, then walked by updatePlacedUnits.
     */
    public static int[] sortKeys = new int[64];

    public static Sprite[] hitIcons;
    private static Sprite explosionSprite, fireSprite;
    /**
     * gold pays for towers and heroes, and blockPoints pays for blocks. Both are written to saves
     * as two bytes and read back as 0..65535.
     */
    public static int gold, blockPoints;
    public static int spareV, spareW, spareX, spareY;
    public static int bonusCounter, totalScore, rankLevel, bestScore, bestWave;
    private static Unit previewUnit;
    private static int shakeTimer;
    /**
     * Core health, 15 at a fresh start. When it reaches 0, damageCore switches state. The HUD bar
     * width is health / 15 of the bar sprite.
     */
    public static int coreHealth;
    private static String coreHealthText;
    /**
     * Ability figures used by the effect code below. Damages are passed negated to UnitPool,
     * slowTime and slowPercent go to applySlow, and meteorCount caps the drops per cast.
     */
    public static int missileDamage, freezeDamage, slowPercent, slowTime, boltDamage, meteorDamage, meteorCount;
    private static boolean lowHealthWarned = false;
    /**
     * Additive HP bonuses and percentage scales. Each pass of a repeating script adds the MapData
     * HP steps and multiplies each scale by its MapData step percentage.
     */
    public static int groundHpBonus, flyingHpBonus, bossHpBonus, bountyScale, spawnIntervalScale, enemySpeedScale, abilityScale;

    /**
     * Counts simulation passes, including the extra fast-forward passes.
     */
    public static int turnCounter;
    private static Sprite levelPips;
    /**
     * While key 1024 is held, tick runs extraTurns - 1 additional update passes. With 4, each
     * frame simulates four passes.
     */
    public static int extraTurns = 4;
    /**
     * Kind code of the tile under the cursor, refreshed by moveCursor, selectTile and loadLevel.
     */
    private static int tileType;
    public static boolean hudVisible, spareFlag, inputBlocked, hintShown;
    public static Sprite spareSprite;
    /**
     * meteorColumn and meteorRow remember the last 5x5 drop cell; a negative value means pick one
     * at random. blockVariant is the sprite cell chosen for a new block or read back from a save.
     */
    static int meteorColumn, meteorRow, blockVariant;
    public static SpriteAnimator upgradeFlash;

    public static boolean upgradeFlashActive;
    private static SpriteAnimator[] spawnArrows;
    public static SpriteAnimator shieldSprite;

    public static boolean skipIntro;
    public static SpriteAnimator freezeSprite;
    private static SpriteAnimator coreSprite;
    private static int healthBarX, healthBarY;
    private static Sprite tileHighlight;

    /**
     * skillMenuX is the sliding position of the skill bar. focusedUnit indexes
     * BattleUnits.slotTypes. skillMenuTimer closes the menu when it runs out.
     */
    private static boolean skillMenuOpen;
    public static int focusedUnit, skillMenuTimer, skillMenuX;
    /**
     * Current colours of the pulsing range ring, stepped by drawPulse. They are instance fields,
     * so they start over whenever a new instance is built.
     */
    private int highlightColor = 0xFF0000, highlightGlow = 0xDE6767;
    private boolean highlightRising;
    public static boolean loadPending;

    public static boolean reloadPending;
    /**
     * Weather particles, allocated lazily by spawnWeatherParticles with particleCount entries.
     */
    private static Particle[] starParticles;
    public static int particleCount;

    public static boolean weatherActive;
    /**
     * Position in MapData.unitTypes for the loading stages that handle one unit type per call.
     */
    private static int loadIndex;

    /**
     * The loaded level script. For each script it holds the byte-encoded steps (one array per
     * step), the ids of the scripts to start when it ends, its own id, and whether it repeats. All
     * four arrays share one index.
     */
    private static byte[][][] scriptSteps;
    private static int[][] nextScriptIds;

    private static int[] scriptIds;
    private static boolean[] scriptRepeats;

    /**
     * pendingEvents holds script events being stepped. finishedEvents collects those completed
     * during a dispatch so they can be removed after the loop. Both vectors are created by
     * startScript.
     */
    private static Vector pendingEvents, finishedEvents;
    public static boolean showPauseButton;
    public static boolean pendingReset;
    public static boolean dialogOpen, hasIcon, waitingInput, bossInView, upgradeDirty, skipPauseCheck, buttonHover, gameOver;
    public static Sprite dialogIcon;
    public static int reward, finalScore, blockReward, damageDealt, killCount, lostUnits, leakedEnemies, flawlessWaves;
    public static int unitCount, buildingCount, boltSlot, missileSlot, baseReward, interestPercent;
    public static int waveTimer;

    static {
        // Four arrows, one per spawn point. render and tick index them by spawn number, so a level
        // can define at most four spawn points.
        spawnArrows = new SpriteAnimator[4];
        skipIntro = false;
        // Size of the weather particle pool.
        particleCount = 30;
    }

    /**
     * Loads the shared effect, button and HUD sprites into static fields and derives layout
     * positions. Runs once per getInstance after dispose has cleared the instance.
     */
    private GameWorld() {
        boltSprite = new Sprite(ResourceLoader.loadResource(33555602));
        missileSprite = new Sprite(ResourceLoader.loadResource(33555725));
        boltHitSprite = new Sprite(ResourceLoader.loadResource(33555482));
        missileHitSprite = new Sprite(ResourceLoader.loadResource(33555697));
        hitIcons = new Sprite[2];
        hitIcons[0] = new Sprite(ResourceLoader.loadResource(33555692));
        hitIcons[1] = new Sprite(ResourceLoader.loadResource(33555639));
        explosionSprite = new Sprite(ResourceLoader.loadResource(33555636));
        fireSprite = new Sprite(ResourceLoader.loadResource(33555592));
        actionButton = new Sprite(ResourceLoader.loadResource(33555630));
        pauseButton = new Sprite(ResourceLoader.loadResource(33555599));
        hudButton = new Sprite(ResourceLoader.loadResource(33555564));
        menuButton = new Sprite(ResourceLoader.loadResource(33555698));
        cooldownSprite = new Sprite(ResourceLoader.loadResource(33555607));
        hudIcons = new Sprite[5];
        hudIcons[0] = new Sprite(ResourceLoader.loadResource(33555753));
        hudIcons[1] = new Sprite(ResourceLoader.loadResource(33555524));
        hudIcons[2] = new Sprite(ResourceLoader.loadResource(33555565));
        hudIcons[3] = new Sprite(ResourceLoader.loadResource(33555478));

        hudIcons[4] = new Sprite(ResourceLoader.loadResource(33555520));
        ResourceLoader.getString(570361105);
        ResourceLoader.getString(570361134);
        healthBarSprite = new Sprite(ResourceLoader.loadResource(33555480));
        goldIcon = new Sprite(ResourceLoader.loadResource(33555779));

        blockIcon = new Sprite(ResourceLoader.loadResource(33555538));
        levelPips = new Sprite(ResourceLoader.loadResource(33555539));
        tileHighlight = new Sprite(ResourceLoader.loadResource(33555733));
        viewWidth = GameMidlet.screenWidth;
        // The battlefield height excludes the top panel, matching the panelTop offset that every
        // map draw call adds.
        viewHeight = GameMidlet.screenHeightAdj - GameController2.panelTop;
        turnCounter = 0;

        Cursor.init();
        hudButtonY = (GameMidlet.screenHeightAdj >> 2) - hudButton.getHeight();
        menuButtonY = (GameMidlet.screenHeightAdj >> 2) - menuButton.getHeight();
        // Example: on a 320-pixel screen with 20-pixel icons, the bar starts at 80 + 40 = 120 and
        // each slot sits 40 pixels below the previous one.
        skillBarY = (GameMidlet.screenHeightAdj >> 2) + (hudIcons[0].getHeight() << 1);
        skillBarStep = (hudIcons[0].getHeight() << 1);
        // Loads the MapData tables that the loading stages read: unit types, costs and wave
        // counts.
        MapData.loadTables();
        GameController2.hudAnimator.playSequence(0, true);
    }

    /**
     * Builds the single instance lazily. Later calls return the same instance until dispose clears
     * it.
     */
    public static GameWorld getInstance() {
        if (instance == null) {
            instance = new GameWorld();
        }
        return instance;
    }

    /**
     * Tears down a level. It clears the map and unit tables, returns every heap cell the loading
     * stages took, drops sprite references and resets the shared singletons. It then clears
     * instance so the next getInstance reloads every sprite. The event vectors come from
     * startScript, so a script must have started before this runs.
     */
    public static void dispose() {
        scrollX = 0;
        scrollY = 0;
        tileImages = null;
        tileLayerBase = null;
        tileLayerOverlay = null;
        tileFlags = null;
        for (int i = 0; i < entities.length; i++) {
            entities[i] = null;
        }
        // Map object sprites are released per object, using the group and cell each one was built
        // with.
        if (staticSprites != null) {
            for (int i = 0; i < staticSprites.length; i++) {
                Heap.release(staticSprites[i].group, staticSprites[i].cell);
            }
            staticSprites = null;
        }
        if (animatedSprites != null) {
            for (int i = 0; i < animatedSprites.length; i++) {
                Heap.release(animatedSprites[i].group, animatedSprites[i].cell);
            }
            animatedSprites = null;
        }
        // Each release pairs with the Heap.load in the loading stage that built the matching
        // animator.
        Heap.release(28, 0);
        upgradeFlash = null;
        Heap.release(35, 0);
        shieldSprite = null;
        Heap.release(29, 0);

        freezeSprite = null;
        Heap.release(31, 0);
        coreSprite = null;
        Heap.release(36, 0);
        for (int i = 0; i < spawnArrows.length; i++) {
            spawnArrows[i] = null;
        }
        boltSprite = null;
        boltHitSprite = null;
        missileSprite = null;
        missileHitSprite = null;
        hitIcons = null;
        explosionSprite = null;
        fireSprite = null;
        actionButton = null;
        pauseButton = null;
        hudButton = null;
        menuButton = null;
        cooldownSprite = null;
        hudIcons = null;
        healthBarSprite = null;
        goldIcon = null;
        blockIcon = null;
        levelPips = null;
        tileHighlight = null;

        pendingEvents.removeAllElements();
        finishedEvents.removeAllElements();
        // Releases every cell of each unit type's sprite group. This covers all the cells the
        // loading stages loaded for that type.
        if (MapData.unitTypes != null) {
            for (int i = 0; i < MapData.unitTypes.length; i++) {
                int n = GridMap.getSpriteGroup(MapData.unitTypes[i]);
                for (int j = 0; j < Heap.cellCounts[n]; j++) {
                    Heap.release(n, j);
                }
            }
        }
        for (int i = 0; i < Heap.cellCounts[44]; i++) {
            Heap.release(44, i);
        }
        Heap.release(45, 0);
        Heap.release(46, 0);
        Heap.release(47, 0);
        Heap.release(32, 0);
        for (int i = 0; i < meteorSprites.length; i++) {
            meteorSprites[i] = null;
        }
        DialogBox.speakerIcon0 = null;
        DialogBox.speakerIcon1 = null;
        DialogBox.speakerIcon2 = null;
        DialogBox.speakerIcon3 = null;
        DialogBox.speakerIcon4 = null;
        Commands.release();
        BattleUnits.getInstance().dispose();
        UnitPool.getInstance().release();
        MapData.clearBuffers();
        // Runs the collector before instance is cleared, so the freed images are reclaimed before
        // the next level loads.
        GameMidlet.runGc();
        instance = null;
    }

    /**
     * Runs one loading stage per call and prints any IOException instead of passing it on. The
     * loading screen keeps calling it until the bar reaches 100.
     */
    public static void advanceLoading(int delta) {
        try {
            updateLoading();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call runs the single stage selected by LoadingScreen.barPercent, then raises the bar to
     * that stage's upper bound, so consecutive calls walk the stages in order and spread the work
     * over frames. The two unit-sprite stages instead advance one percent per unit type and jump
     * to their bound when none remain. The final stage restores, loads or starts fresh and leaves
     * the game paused.
     */
    public static void updateLoading() throws IOException {
        if (LoadingScreen.barPercent < 4) {
            String msg = ResourceLoader.getString(ResourceLoader.getIntArray(622789646)[MathUtil.randomInt(0, 7)]);
            // Example: a 240x320 screen with halfWidth 120 gives a hint box 225 wide at x 7 and y
            // 80, 160 pixels tall.
            int w = GameMidlet.screenWidth - (GameMidlet.screenWidth >> 4), x = GameMidlet.halfWidth >> 4, h = GameMidlet.screenHeightAdj >> 1, y = GameMidlet.screenHeightAdj >> 2;
            DialogBox.show(msg, null, GameController2.mainFont, x, y, w, h);
            LoadingScreen.showBackground = true;
            LoadingScreen.barPercent = 4;
        } else if (LoadingScreen.barPercent < 5) {
            // A pending reset runs once, before the enemy slots are cleared.
            if (pendingReset) {
                GameController.reset();
            }
            pendingReset = false;
            clearTransientEntities();
            skillMenuTimer = 0;
            skillMenuOpen = false;
            inputBlocked = false;
            weatherActive = false;
            LoadingScreen.barPercent = 5;
        } else if (LoadingScreen.barPercent < 10) {
            placedCount = 0;
            enemyCount = 0;
            killCount = 0;
            leakedEnemies = 0;
            for (int i = 0; i < boltStates.length; i++) {
                boltStates[i] = 0;
            }
            for (int i = 0; i < missileStates.length; i++) {
                missileStates[i] = 0;
            }
            meteorActive = false;
            freezeCasting = false;
            LoadingScreen.barPercent = 10;
        } else if (LoadingScreen.barPercent < 15) {
            // The five meteor arrays are rebuilt on each load, so no meteor state carries over
            // from an earlier level.
            meteorStates = new int[5];
            meteorSpeeds = new int[5];
            meteorY = new int[5];
            meteorX = new int[5];
            meteorLandingY = new int[5];
            LoadingScreen.barPercent = 15;
        } else if (LoadingScreen.barPercent < 20) {
            // getInstance is called first so the BattleUnits instance exists before its statics
            // are reset.
            BattleUnits.getInstance();
            BattleUnits.resetStatics();
            LoadingScreen.barPercent = 20;
        } else if (LoadingScreen.barPercent < 25) {
            UnitPool.getInstance().resetTurn();
            LoadingScreen.barPercent = 25;
        } else if (LoadingScreen.barPercent < 40) {
            // Loads the map. This also fills the spawn and goal points and the distance grid that
            // the later stages and the final restore depend on.
            loadLevel(levelIndex);
            LoadingScreen.barPercent = 40;
        } else if (LoadingScreen.barPercent < 45) {
            // Each Heap.load comes before the animator built from that group, because the animator
            // takes its cells from the heap.
            Heap.load(35, 0);
            for (int i = 0; i < spawnArrows.length; i++) {

                spawnArrows[i] = new SpriteAnimator(35, 0);
                spawnArrows[i].playSequence(0, true);
            }
            Heap.load(28, 0);
            upgradeFlash = new SpriteAnimator(28, 0);
            Heap.load(31, 0);
            freezeSprite = new SpriteAnimator(31, 0);
            Heap.load(36, 0);
            coreSprite = new SpriteAnimator(36, 0);
            coreSprite.playSequence(0, true);
            // Box 2 of the core animation gives the health bar's offset from the core's draw
            // point, used later by drawHud.
            coreSprite.collectHitBounds(2);
            healthBarX = SpriteAnimator.hitBounds[0];
            healthBarY = SpriteAnimator.hitBounds[1];
            ResourceLoader.cache.clear();
            LoadingScreen.barPercent = 45;
        } else if (LoadingScreen.barPercent < 50) {
            // Script file layout: a count byte, then for each script a short id, a repeat flag, a
            // byte count of successor ids each stored as a short, and a byte count of steps each
            // stored as a length byte followed by that many bytes. The tutorial always uses the
            // first file, and a stage index past the end of the table loads no script.
            int idx = isTutorial ? 0 : stageIndex;
            int[] ids;
            if (isEndless) {
                ids = ResourceLoader.getIntArray(622789632);
            } else if (isTutorial) {
                ids = ResourceLoader.getIntArray(622789644);
            } else {
                ids = ResourceLoader.getIntArray(622789631);
            }
            if (idx <= ids.length - 1) {
                DataInputStream s;
                if ((s = ResourceLoader.openStream(ids[idx])) != null) {
                    scriptSteps = new byte[s.read()][][];
                    nextScriptIds = new int[scriptSteps.length][];
                    scriptIds = new int[scriptSteps.length];
                    scriptRepeats = new boolean[scriptSteps.length];
                    for (int i = 0; i < scriptSteps.length; i++) {
                        scriptIds[i] = s.readShort();
                        scriptRepeats[i] = s.readBoolean();
                        int n = s.read();
                        nextScriptIds[i] = new int[n];
                        for (int j = 0; j < n; j++) {
                            nextScriptIds[i][j] = s.readShort();
                        }
                        scriptSteps[i] = new byte[s.read()][];
                        for (int j = 0; j < scriptSteps[i].length; j++) {
                            int v;
                            // A read of -1 at the end of the stream leaves that step null instead
                            // of throwing.
                            if ((v = s.read()) >= 0) {
                                scriptSteps[i][j] = new byte[v];
                                s.readFully(scriptSteps[i][j]);
                            }
                        }
                    }
                    s.close();
                    // Script id 0 is the entry script and starts as soon as the file has been
                    // read.
                    startScript(0);
                }
            }
            loadIndex = 0;
            LoadingScreen.barPercent = 50;
        } else if (LoadingScreen.barPercent < 60) {
            // Consumes one entry per call and loads sprite cells 0..4 only for types 0..4, then
            // skips ahead to the next such type; when none remains the bar jumps to 60. Example:
            // unitTypes {7, 2, 12, 3} takes three calls (7 loads nothing, then 2, then 3), and the
            // bar goes 51, 52, then 60. The list must not be empty, because its first entry is
            // read unconditionally.
            int n = MapData.unitTypes[loadIndex++];
            int idx = GridMap.getSpriteGroup(n);
            if (n <= 4) {
                for (int j = 0; j < 5; j++) {
                    Heap.load(idx, j);
                    ResourceLoader.cache.clear();
                }
            }
            if (LoadingScreen.barPercent < 59) {
                LoadingScreen.barPercent++;
            }
            while (loadIndex < MapData.unitTypes.length) {
                if (MapData.unitTypes[loadIndex] > 4) {
                    loadIndex++;
                } else break;
            }
            if (loadIndex >= MapData.unitTypes.length) {
                LoadingScreen.barPercent = 60;
                loadIndex = 0;
            }
        } else if (LoadingScreen.barPercent < 70) {
            // The same walk for types 5..9. Each of these also needs a speaker icon for dialogs
            // and a skill icon for the skill bar, and type 5 also gets the five meteor animators
            // that its ability drives.
            int n = MapData.unitTypes[loadIndex++];
            int idx = GridMap.getSpriteGroup(n);
            if (n >= 5 && n <= 9) {
                for (int j = 0; j < 5; j++) {
                    Heap.load(idx, j);
                }
                if (n == 5) {
                    Heap.load(32, 0);
                    for (int j = 0; j < meteorSprites.length; j++) {
                        meteorSprites[j] = new SpriteAnimator(32, 0);
                    }

                    DialogBox.speakerIcon0 = new Sprite(ResourceLoader.loadResource(33555529));
                    Commands.skillIcon5 = new Sprite(ResourceLoader.loadResource(33555668));
                } else if (n == 6) {
                    DialogBox.speakerIcon1 = new Sprite(ResourceLoader.loadResource(33555671));
                    Commands.skillIcon6 = new Sprite(ResourceLoader.loadResource(33555752));
                } else if (n == 7) {
                    DialogBox.speakerIcon2 = new Sprite(ResourceLoader.loadResource(33555619));
                    Commands.skillIcon7 = new Sprite(ResourceLoader.loadResource(33555507));
                } else if (n == 8) {
                    DialogBox.speakerIcon3 = new Sprite(ResourceLoader.loadResource(33555548));
                    Commands.skillIcon8 = new Sprite(ResourceLoader.loadResource(33555700));
                } else if (n == 9) {
                    DialogBox.speakerIcon4 = new Sprite(ResourceLoader.loadResource(33555659));
                    Commands.skillIcon9 = new Sprite(ResourceLoader.loadResource(33555670));
                }
                ResourceLoader.cache.clear();
            }
            if (LoadingScreen.barPercent < 69) {
                LoadingScreen.barPercent++;
            }
            while (loadIndex < MapData.unitTypes.length) {
                if (MapData.unitTypes[loadIndex] < 5 || MapData.unitTypes[loadIndex] > 9) {
                    loadIndex++;
                } else break;
            }
            if (loadIndex >= MapData.unitTypes.length) {
                LoadingScreen.barPercent = 70;
            }
        } else if (LoadingScreen.barPercent < 80) {
            // Every type from 10 loads cell 0, types 10..16 also load their remaining cells, and
            // type 20 brings the shield animator, which starts inactive until combat turns it on.
            for (int i = 0; i < MapData.unitTypes.length; i++) {
                int n = MapData.unitTypes[i];
                int m = GridMap.getSpriteGroup(n);
                if (n >= 10) {
                    Heap.load(m, 0);
                }
                if (n == 10 || n == 11 || n == 12 || n == 13 || n == 16 || n == 15 || n == 14) {
                    for (int j = 1; j < Heap.cellCounts[m]; j++) {
                        Heap.load(m, j);
                    }
                }
                if (n == 20) {
                    Heap.load(29, 0);
                    shieldSprite = new SpriteAnimator(29, 0);

                    shieldSprite.active = false;
                }
            }
            ResourceLoader.cache.clear();
            LoadingScreen.barPercent = 80;
        } else if (LoadingScreen.barPercent < 90) {
            // Group 44 is loaded in full because createBlockPreview picks a random cell from it.
            Heap.load(44, 0);
            for (int j = 1; j < Heap.cellCounts[44]; j++) {
                Heap.load(44, j);
            }
            Heap.load(45, 0);
            Heap.load(46, 0);
            Heap.load(47, 0);
            ResourceLoader.cache.clear();
            LoadingScreen.barPercent = 90;
        } else if (LoadingScreen.barPercent < 100) {
            // Starts the drawn bar at full width. The restore paths below then set it from the
            // saved health.
            displayedHealth = healthBarSprite.getWidth();
            // A checkpoint restore takes priority over a saved game, and saved games are ignored
            // in the tutorial. Otherwise the run starts fresh with 15 health, and the resume
            // record is overwritten with the one-byte marker that saveGame(true) writes.
            if (reloadPending) {
                restoreGame(GameController.checkpointSlot);
                reloadPending = false;
            } else if (loadPending && !isTutorial) {
                loadGame();
            } else {
                bonusCounter = 0;
                totalScore = 0;
                rankLevel = 0;
                bestScore = 0;
                bestWave = 0;
                skillMenuX = -Commands.selectedFrame.getWidth() / 2;
                coreHealth = 15;
                updateHudText();
                saveGame(true);
            }
            LoadingScreen.barPercent = 100;
            // Every level begins paused; the pause key in tick starts play.
            paused = true;
        }
    }

    /**
     * Appends an enemy after the last used slot. Callers must keep enemyCount below 64, otherwise
     * it runs into the placed-unit slots.
     */
    public static void addEntity(Unit entity) {
        entities[enemyCount] = entity;
        enemyCount++;
    }

    /**
     * Clears only the enemy slots; placed units from slot 64 on remain.
     */
    public static void clearTransientEntities() {
        enemyCount = 0;
        for (int i = 0; i < 64; i++) {
            entities[i] = null;
        }
    }

    /**
     * Appends at slot 64 + placedCount, keeping placed units packed in placement order.
     */
    public static void addPlacedUnit(Unit unit) {
        entities[placedCount + 64] = unit;
        placedCount++;
    }

    /**
     * id is relative to slot 64. Later units shift down one slot so the list stays packed.
     * Example: with three placed units, removing id 0 moves slots 65 and 66 to 64 and 65 and
     * clears 66.
     */
    public static void removePlacedUnit(int id) {
        for (int i = id; i < placedCount - 1; i++) {
            entities[i + 64] = entities[i + 64 + 1];
        }
        entities[64 + placedCount - 1] = null;
        placedCount--;
    }

    /**
     * Reads a map file: a count of heap groups to load, then a count of layers, each tagged with a
     * kind byte. The layer's position, not its kind, decides its meaning. Kind 0 layers at
     * positions 0, 1 and 5 are base tiles (with the map size), overlay tiles, and tile kinds plus
     * the start cursor. Kind 1 layers at positions 2, 3 and 4 are decorations, animations and
     * spawn/goal points. Afterwards the distance grid is built and flood-filled, and the tile
     * cache is sized to the view.
     */
    private static void loadLevel(int level) {
        try {
            if (isTutorial) {
                level = 0;
            } else if (isEndless) {
                level = GameConstants.endlessLevels[level];
            } else {
                level++;
            }
            int[] ids = ResourceLoader.getIntArray(622789634);
            tileImages = new Sprite[ids.length];
            DataInputStream s = ResourceLoader.openStream(ResourceLoader.getIntArray(622789635)[level]);
            int n = s.readByte();
            for (int i = 0; i < n; i++) {
                Heap.load(s.readByte(), 0);
            }
            // The mask reads the layer count as 0..255 instead of as a signed byte.
            n = s.readByte() & 0xFF;
            for (int i = 0; i < n; i++) {
                byte layerKind;
                if ((layerKind = s.readByte()) == 0) {
                    if (i == 0) {
                        mapWidth = s.readShort();
                        mapHeight = s.readShort();
                        // Example: a 240-pixel view holds 8 full tiles with 24 pixels left over,
                        // giving 10; a 270-pixel view divides exactly into 10 tiles, giving 11.
                        tileCountX = viewWidth / 27 + ((viewWidth % 27 == 0) ? 1 : 2);
                        tileCountY = viewHeight / 27 + ((viewHeight % 27 == 0) ? 1 : 2);
                        tileLayerBase = new short[mapWidth * mapHeight];
                        for (int j = 0; j < tileLayerBase.length; j++) {
                            tileLayerBase[j] = s.readShort();
                            if (tileLayerBase[j] >= 0) {
                                int h;
                                // Tile images are loaded on first use, so only the tiles the map
                                // references are kept in memory.
                                if (tileImages[h = tileLayerBase[j] & 0xFFF] == null) {
                                    tileImages[h] = new Sprite(ResourceLoader.loadResource(ids[h]));
                                }
                            }
                        }
                    } else if (i == 1) {
                        tileLayerOverlay = new short[mapWidth * mapHeight];
                        for (int j = 0; j < tileLayerOverlay.length; j++) {
                            tileLayerOverlay[j] = s.readShort();
                            if (tileLayerOverlay[j] >= 0) {
                                int h;
                                if (tileImages[h = tileLayerOverlay[j] & 0xFFF] == null) {
                                    tileImages[h] = new Sprite(ResourceLoader.loadResource(ids[h]));
                                }
                            }
                        }
                    } else if (i == 5) {
                        tileFlags = new short[mapWidth * mapHeight];
                        for (int j = 0; j < tileFlags.length; j++) {
                            tileFlags[j] = s.readByte();
                        }
                        // Start cursor, in tiles. Scroll is zeroed first because scrollMap adds to
                        // the current position; the call then centres the view on the cursor.
                        cursorTileX = s.readByte();
                        cursorTileY = s.readByte();
                        tileType = tileFlags[cursorTileX + cursorTileY * mapWidth];
                        scrollX = 0;
                        scrollY = 0;
                        scrollMap((cursorTileX * 27) - viewWidth / 2, (cursorTileY * 27) - viewHeight / 2);
                        BattleUnits.getInstance();
                        // One unit slot per map tile, indexed by the row-major tile index.
                        BattleUnits.setCapacity(mapWidth * mapHeight);
                    }
                } else if (layerKind == 1) {
                    if (i == 2) {
                        short count;
                        staticSprites = new SpriteAnimator[count = s.readShort()];
                        for (int j = 0; j < count; j++) {
                            // Object record: x and y in map pixels, a skipped short, sprite group,
                            // cell, transform flags, then a counted list of shorts that this
                            // loader skips.
                            short x = s.readShort(), y = s.readShort();
                            s.readShort();
                            byte group = s.readByte(), cell = s.readByte(), flags = s.readByte();
                            short m = s.readShort();
                            for (int k = 0; k < m; k++) {
                                s.readShort();
                            }
                            staticSprites[j] = new SpriteAnimator(group, 0);
                            // Decorations are held on one frame of the given sequence, while the
                            // animated layer loops it.
                            staticSprites[j].resetSequence(cell);
                            staticSprites[j].setTransformFlags(flags);
                            staticSprites[j].setOffset(x, y);
                        }
                    } else if (i == 3) {
                        short count;
                        animatedSprites = new SpriteAnimator[count = s.readShort()];
                        for (int j = 0; j < count; j++) {
                            short x = s.readShort(), y = s.readShort();
                            s.readShort();
                            byte group = s.readByte(), cell = s.readByte(), flags = s.readByte();
                            short m = s.readShort();
                            for (int k = 0; k < m; k++) {
                                s.readShort();
                            }
                            animatedSprites[j] = new SpriteAnimator(group, 0);
                            animatedSprites[j].playSequence(cell, true);
                            animatedSprites[j].setTransformFlags(flags);
                            animatedSprites[j].setOffset(x, y);
                        }
                    } else if (i == 4) {
                        UnitPool p = UnitPool.getInstance();
                        // Point kind 0 appends a spawn point and kind 1 a goal; any other kind is
                        // read and ignored. Points are in map pixels, and spawn points may lie
                        // outside the map, which render shows with edge arrows.
                        short points = s.readShort();
                        for (int j = 0; j < points; j++) {
                            short x = s.readShort(), y = s.readShort();
                            s.readShort();
                            byte pointKind;
                            if ((pointKind = s.readByte()) == 0) {
                                p.spawnX[p.spawnCount] = x;
                                p.spawnY[p.spawnCount] = y;
                                p.spawnCount++;
                            } else if (pointKind == 1) {
                                p.goalX[p.goalCount] = x;
                                p.goalY[p.goalCount] = y;
                                p.goalCount++;
                            }
                        }
                    }
                }
            }
            // The grid has a one-cell border on every side, so tile (column c, row r) lives at [r
            // + 1][c + 1]. The border gives off-map spawn points a cell of their own.
            GridMap.distanceGrid = new int[mapHeight + 2][mapWidth + 2];
            GridMap.initDistanceGrid();
            for (int i = 0; i < tileFlags.length; i++) {
                // Only kinds 1 and 5 stay walkable. i / mapWidth is the row and i % mapWidth the
                // column.
                if (tileFlags[i] != 1 && tileFlags[i] != 5) {
                    GridMap.markBlocked(i / mapWidth + 1, i % mapWidth + 1);
                }
            }
            computeDistances();
            s.close();
            ResourceLoader.cache.clear();

            // The cache image depends only on the view size, so it is created once and reused by
            // later levels. mapDirty makes the first frame paint it in full.
            if (mapImage == null) {
                mapImageWidth = (mapImage = Image.createImage(tileCountX * 27, tileCountY * 27)).getWidth();
                mapImageHeight = mapImage.getHeight();
                mapGraphics = mapImage.getGraphics();
            }
            mapDirty = true;
        } catch (Throwable throwable) {
            // Passes any failure on unchanged and unchecked, so an IOException escapes without a
            // throws clause.
            throw rethrow(throwable);
        }
    }

    /**
     * Reopens the grid cell under the cursor, or the 2x2 square it anchors, and recomputes
     * distances. tick uses it to undo a block placement that would cut a path.
     */
    public static void unblockCursorTiles(boolean twoByTwo) {
        GridMap.markOpen(currentTileIndex / mapWidth + 1, currentTileIndex % mapWidth + 1);
        if (twoByTwo) {
            GridMap.markOpen(currentTileIndex / mapWidth + 2, currentTileIndex % mapWidth + 1);
            GridMap.markOpen(currentTileIndex / mapWidth + 1, currentTileIndex % mapWidth + 2);
            GridMap.markOpen(currentTileIndex / mapWidth + 2, currentTileIndex % mapWidth + 2);
        }
        GridMap.resetDistances();
        computeDistances();
    }

    /**
     * Converts pixel points to bordered grid cells with (p + 27) / 27. A spawn at x = -10 lands in
     * border column 0, and a goal at x = 54 lands in column 3 (tile 2 plus the border). Spawn
     * cells are restored before the goals are flood-filled, and each goal cell is flattened using
     * the grid's bordered width. Callers reset distances first whenever cells change.
     */
    private static void computeDistances() {
        UnitPool pool = UnitPool.getInstance();
        for (int i = 0; i < pool.spawnCount; i++) {
            GridMap.restoreCell((pool.spawnY[i] + 27) / 27, (pool.spawnX[i] + 27) / 27);
        }
        for (int i = 0; i < pool.goalCount; i++) {
            int goalCell = ((pool.goalY[i] + 27) / 27) * GridMap.distanceGrid[0].length + ((pool.goalX[i] + 27) / 27);
            GridMap.floodFill(goalCell);
        }
    }

    /**
     * Draws a frame in layers: the tile cache and decorations, the shading during meteor or freeze
     * casts, neighbour slots of type 31 units, the depth-sorted ground pass, and flying enemies
     * above it. Then come the cursor, bolts and missiles, freeze overlays, the blinking placement
     * preview, level pips, weather, the HUD and the spawn arrows. Everything on the map subtracts
     * the camera and adds panelTop plus shakeTimer.
     */
    public final void render() {
        updateCameraView();
        BattleUnits.getInstance();
        if (meteorActive || freezeCasting) {
            GridMap.shadeRows(GameController2.panelTop, viewWidth, viewHeight);
        }

        UnitPool p = UnitPool.getInstance();
        // Meteors take five extra draw slots only while a cast is running.
        int total = placedCount + enemyCount + animatedSprites.length;
        if (meteorActive) {
            total += 5;
        }
        // enemies occupy slots 0..63, towers 64..319, then the animated map sprites and the meteors
        for (int i = 0; i < total; i++) {
            // Example: with 3 enemies and 2 placed units, entries 0..2 stay 0..2, entries 3 and 4
            // become 64 and 65, and entry 5 becomes 320, the first animated sprite.
            drawOrder[i] = i;
            if (i >= enemyCount) {
                drawOrder[i] += 64 - (enemyCount);
            }
            if (i >= enemyCount + placedCount) {
                drawOrder[i] += (256) - (placedCount);
            }
        }
        for (int i = 64; i < placedCount + 64; i++) {
            // A type 31 unit shows a neighbour slot on each side whose grid cell is open (distance
            // not negative), skipping sides at the map edge. The grid column is the tile column
            // plus one for the border.
            if (entities[i].unitType == 31) {
                int x = entities[i].animator.offsetX - cameraX, y = entities[i].animator.offsetY - cameraY + GameController2.panelTop + shakeTimer, column = entities[i].animator.offsetX / 27 + 1, row = entities[i].animator.offsetY / 27 + 1;
                if (x > 27) {
                    if (GridMap.distanceGrid[row][column - 1] >= 0) {
                        ((Panel) entities[i]).slots[0].renderAt(x - 27, y);
                    }
                }
                if ((x / 27) < mapWidth - 1) {
                    if (GridMap.distanceGrid[row][column + 1] >= 0) {
                        ((Panel) entities[i]).slots[1].renderAt(x + 27, y);
                    }
                }
                if ((y / 27) < mapHeight - 1) {
                    if (GridMap.distanceGrid[row + 1][column] >= 0) {
                        ((Panel) entities[i]).slots[2].renderAt(x, y + 27);
                    }
                }
                if (y > 27) {
                    if (GridMap.distanceGrid[row - 1][column] >= 0) {
                        ((Panel) entities[i]).slots[3].renderAt(x, y - 27);
                    }
                }
            }
        }
        // Sorts the first total entries (the last index is passed) so the draw order follows the
        // GridMap sort keys; both draw passes below rely on this for depth.
        GridMap.sortByKey(drawOrder, total - 1, true);
        for (int i = 0; i < placedCount; i++) {
            int n = i + 64, k;
            // Types 0, 4, 6 and 7 that have left their home tile get a highlight centred on that
            // tile; 13 is half of a 27-pixel tile.
            if (((k = entities[n].unitType) == 0 || k == 4 || k == 6 || k == 7) && !entities[n].isAtHome()) {
                int x = (entities[n].tileIndex % mapWidth) * 27 - cameraX, y = (entities[n].tileIndex / mapWidth) * 27 - cameraY + GameController2.panelTop;
                tileHighlight.drawAligned((x) + 13, (y) + 13, 3, 0);
            }
        }
        for (int i = 0; i < total; i++) {
            int n;
            // Flying enemies are skipped here and drawn in the second pass, so they appear above
            // everything on the ground.
            if ((n = drawOrder[i]) >= 64 || !((Soldier) entities[n]).flying) {
                if (n < 320) {
                    int jx = 0, jy = 0;
                    if (n < 64) {
                        // Two frames of hit wobble: shakeFrames 2 shifts the enemy 4 pixels left
                        // and 1 shifts it 4 right, on top of the enemy's own jitter.
                        if (((Soldier) entities[n]).shakeFrames == 2) {
                            jx = -4;
                        } else if (((Soldier) entities[n]).shakeFrames == 1) {
                            jx = 4;
                        }
                        jx += ((Soldier) entities[n]).jitterX;
                        jy += ((Soldier) entities[n]).jitterY;
                    }
                    // Enemies are drawn only while moving; placed units are always drawn.
                    if ((entities[n].moving || n >= 64)) {
                        entities[n].animator.renderAt(-cameraX + jx, -cameraY + GameController2.panelTop + shakeTimer + jy);
                        // Types 5..9 show a cooldown bar in animation box 5, filled by actionTimer
                        // / cooldown and turning red when full. Example: a 20-pixel bar at timer
                        // 40 of cooldown 100 fills 8 pixels in orange.
                        if (entities[n].unitType == 5 || entities[n].unitType == 6 || entities[n].unitType == 7 || entities[n].unitType == 8 || entities[n].unitType == 9) {
                            entities[n].animator.collectHitBounds(5);
                            ((UnitBehavior) entities[n]).barX = SpriteAnimator.hitBounds[0];
                            ((UnitBehavior) entities[n]).barY = SpriteAnimator.hitBounds[1];
                            ((UnitBehavior) entities[n]).barWidth = SpriteAnimator.hitBounds[2];
                            ((UnitBehavior) entities[n]).barHeight = SpriteAnimator.hitBounds[3];
                            int x = -cameraX + ((UnitBehavior) entities[n]).barX, y = -cameraY + ((UnitBehavior) entities[n]).barY + GameController2.panelTop + shakeTimer;
                            Painter.setColor(0xFFFFFF);
                            Painter.fillRect(x, y, ((UnitBehavior) entities[n]).barWidth, ((UnitBehavior) entities[n]).barHeight);
                            int j;
                            if ((j = ((entities[n].actionTimer * (((UnitBehavior) entities[n]).barWidth)) / entities[n].cooldowns[entities[n].level])) >= ((UnitBehavior) entities[n]).barWidth) {
                                j = ((UnitBehavior) entities[n]).barWidth;
                                Painter.setColor(0xFF0000);
                            } else {
                                Painter.setColor(0xFF6600);
                            }
                            Painter.fillRect(x, y, j, ((UnitBehavior) entities[n]).barHeight);
                        }
                    }
                    // upgradeFlash is one shared animator, so each flagged unit shows it at its
                    // own position and clears its flag once the animation finishes.
                    if (entities[n].showUpgradeFlash) {
                        if (upgradeFlash.isFinished()) {
                            entities[n].showUpgradeFlash = false;
                        } else {
                            upgradeFlash.renderAt((entities[n].animator.offsetX) - cameraX + jx, (entities[n].animator.offsetY) - cameraY + GameController2.panelTop + shakeTimer + jy);
                        }
                    }
                    if (entities[n].unitType >= 10 && entities[n].unitType <= 18 && ((Soldier) entities[n]).appearing) {
                        shieldSprite.renderAt(entities[n].animator.offsetX - cameraX + jx, entities[n].animator.offsetY - cameraY + GameController2.panelTop + shakeTimer + jy);
                    }
                    if (n < 64) {
                        if (entities[n].moving) {
                            drawHealthBar(n, jx, jy);
                        }
                        if (entities[n].showHitIcon) {
                            drawHitIcon(n);
                        }
                        if (entities[n].showFire) {
                            drawFlash(n);
                        }
                        if (((Soldier) entities[n]).dotTimer > 0 && entities[n].hitPoints > 0) {
                            drawDamageOverTime(n);
                        }
                    }
                } else if (n < 320 + animatedSprites.length) {
                    // Entries from 320 first index the animated map sprites.
                    animatedSprites[n - 64 - 256].renderAt(-cameraX, -cameraY + GameController2.panelTop + shakeTimer);
                } else {
                    // Meteors use the scroll target rather than the camera, ignore shake, and are
                    // drawn only while falling or exploding.
                    int meteor = n - 64 - 256 - animatedSprites.length;
                    if (meteorStates[meteor] == 1 || meteorStates[meteor] == 2) {
                        meteorSprites[meteor].renderAt(meteorX[meteor] - scrollX, meteorY[meteor] - scrollY + GameController2.panelTop);
                    }
                }
            }
        }
        for (int i = 0; i < total; i++) {
            int n;
            if ((n = drawOrder[i]) < 64 && ((Soldier) entities[n]).flying) {
                int jx = 0, jy = 0;
                if (((Soldier) entities[n]).shakeFrames == 2) {
                    jx = -4;
                } else if (((Soldier) entities[n]).shakeFrames == 1) {
                    jx = 4;
                }
                jx += ((Soldier) entities[n]).jitterX;
                jy += ((Soldier) entities[n]).jitterY;
                if (entities[n].moving) {
                    entities[n].animator.renderAt(-cameraX + jx, -cameraY + GameController2.panelTop + shakeTimer + jy);
                    drawHealthBar(n, jx, jy);
                }
                if (entities[n].showHitIcon) {
                    drawHitIcon(n);
                }
                if (entities[n].showFire) {
                    drawFlash(n);
                }
                if (((Soldier) entities[n]).dotTimer > 0 && entities[n].hitPoints > 0) {
                    drawDamageOverTime(n);
                }
            }
        }
        drawCursor();
        // Each bolt draws its seven trail points, with point j using frame j of a seven-frame
        // strip centred on the point. After a hit, the head shows frame boltTimers % 6 of the hit
        // strip.
        for (int i = 0; i < 3; i++) {
            if (boltStates[i] == 1)
                for (int j = 0; j < 7; j++) {
                    boltSprite.drawClipped(((j % 7) * boltSprite.getWidth()) / 7, boltSprite.getWidth() / 7, boltSprite.getHeight(), (boltTrailX[i][j] >> 10) - cameraX - ((boltSprite.getWidth() / 7) >> 1), (boltTrailY[i][j] >> 10) - cameraY + GameController2.panelTop + shakeTimer - (boltSprite.getHeight() >> 1), 20);
                }
            else if (boltStates[i] == 2) {
                boltHitSprite.drawClipped(((boltTimers[i] % 6) * boltHitSprite.getWidth()) / 6, boltHitSprite.getWidth() / 6, boltHitSprite.getHeight(), (boltTrailX[i][0] >> 10) - cameraX - ((boltHitSprite.getWidth() / 6) >> 1), (boltTrailY[i][0] >> 10) - cameraY + GameController2.panelTop + shakeTimer - (boltHitSprite.getHeight() >> 1), 20);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (missileStates[i] == 1) {
                missileSprite.drawClipped(((missileTimers[i] % 9) * missileSprite.getWidth()) / 9, missileSprite.getWidth() / 9, missileSprite.getHeight(), (missileX[i] >> 10) - cameraX - ((missileSprite.getWidth() / 9) >> 1), (missileY[i] >> 10) - cameraY + GameController2.panelTop + shakeTimer - (missileSprite.getHeight() >> 1), 20);
            } else if (missileStates[i] == 2) {
                missileHitSprite.drawClipped(((missileTimers[i] % 6) * missileHitSprite.getWidth()) / 6, missileHitSprite.getWidth() / 6, missileHitSprite.getHeight(), (missileX[i] >> 10) - cameraX - ((missileHitSprite.getWidth() / 6) >> 1), (missileY[i] >> 10) - cameraY + GameController2.panelTop + shakeTimer - (missileHitSprite.getHeight() >> 1), 20);
            }
        }
        // Frozen overlay on each active ground enemy; types from 19 use cell 1.
        if (freezeActive) {
            for (int i = 0; i < enemyCount; i++) {
                if (p.isActive(i)) {
                    if (!p.isFlying(i)) {
                        int x, y;
                        x = p.getX(i) >> 10;
                        y = p.getY(i) >> 10;
                        if (p.getTypeId(i) >= 19) {
                            freezeSprite.setCell(1);
                        } else {
                            freezeSprite.setCell(0);
                        }
                        freezeSprite.renderAt(x - scrollX, y - scrollY + GameController2.panelTop);
                    }
                }
            }
        }
        // The preview blinks, shown three frames out of six. A 2x2 block is drawn half a tile
        // further right and down so it centres on its four tiles.
        if (GameController2.currentState == 121 && frameCounter % 6 < 3) {
            int coordX = (cursorTileX * 27) - scrollX + 13 - cursorOffsetX, coordY = (cursorTileY * 27) - scrollY + GameController2.panelTop + shakeTimer + 13 - cursorOffsetY;
            if (previewUnit.unitType == 32) {
                previewUnit.animator.renderAt(coordX + 13, coordY + 13);
            } else {
                previewUnit.animator.renderAt(coordX, coordY);
            }
        }
        // On an occupied tower tile: the pips strip holds nine frames, and a window five frames
        // wide is drawn starting at frame 4 - level, so each level step shifts the window one
        // frame left.
        if (currentTileIndex < tileFlags.length && tileFlags[currentTileIndex] == 2) {
            if (BattleUnits.getUnitSlot(currentTileIndex) >= 0) {
                int f = (levelPips.getWidth()) / 9;
                int i = BattleUnits.getLevel(currentTileIndex);
                levelPips.drawClipped(((4 - i)) * f, f * 5, levelPips.getHeight(), BattleUnits.getX(currentTileIndex) - cameraX - f * 5 / 2, BattleUnits.getY(currentTileIndex) + GameController2.panelTop + shakeTimer - cameraY, 20);
            }
        }
        if (weatherActive) {
            if (starParticles != null) {
                for (int i = 0; i < starParticles.length; i++) {
                    if (starParticles[i] != null) {
                        starParticles[i].draw();
                    }
                }
            }
        }
        drawHud();
        // A spawn point off an edge of the map gets an arrow pinned to that edge of the view. Its
        // position along the edge is clamped one tile from the corners, and it is mirrored per
        // side by the transform flags. The sequence switches to 1 when the lane has flying
        // enemies.
        for (int i = 0; i < p.spawnCount; i++) {
            if (p.laneArrowShown[i]) {
                if (p.laneHasFlying[i]) {
                    if (spawnArrows[i].sequence != 1) {
                        spawnArrows[i].playSequence(1, true);
                    }
                } else {
                    if (spawnArrows[i].sequence != 0) {
                        spawnArrows[i].playSequence(0, true);
                    }
                }
                int x = 0, y = 0;
                if (p.spawnX[i] < 0) {
                    x = 13;
                    y = p.spawnY[i] - scrollY;
                    if (y < 27) {
                        y = 27;
                    }
                    if (y > viewHeight - 27) {
                        y = viewHeight - 27;
                    }
                    if (spawnArrows[i].transformFlags != 4) {
                        spawnArrows[i].setTransformFlags(4);
                    }
                } else if (p.spawnY[i] < 0) {
                    x = p.spawnX[i] - scrollX;
                    y = 13;
                    if (x < 27) {
                        x = 27;
                    }
                    if (x > viewWidth - 27) {
                        x = viewWidth - 27;
                    }
                } else if (p.spawnX[i] > mapWidth * 27) {
                    x = viewWidth - 13;
                    y = p.spawnY[i] - scrollY;
                    if (y < 27) {
                        y = 27;
                    }
                    if (y > viewHeight - 27) {
                        y = viewHeight - 27;
                    }
                    if (spawnArrows[i].transformFlags != 5) {
                        spawnArrows[i].setTransformFlags(5);
                    }
                } else if (p.spawnY[i] > mapHeight * 27) {
                    x = p.spawnX[i] - scrollX;
                    y = viewHeight - 13;
                    if (x < 27) {
                        x = 27;
                    }
                    if (x > viewWidth - 27) {
                        x = viewWidth - 27;
                    }
                    if (spawnArrows[i].transformFlags != 1) {
                        spawnArrows[i].setTransformFlags(1);
                    }
                }
                spawnArrows[i].renderAt(x, y + GameController2.panelTop);
            }
        }
        // Debug frame-rate readout.
        if (GameController.debugMode) {
            Painter.setColor(0xFF0000);
            Painter.drawString(new StringBuffer().append("").append(GameMidlet.fps).append(".").append(GameMidlet.fpsTenths).toString(), 20, 50, 20);
        }
    }

    /**
     * Draws frame dotFrame % 4 of a four-frame explosion strip centred on the enemy. The frame
     * only advances while unpaused, so the effect freezes with the game.
     */
    private static void drawDamageOverTime(int i) {
        UnitPool p = UnitPool.getInstance();
        int x = p.getX(i) >> 10, y = p.getY(i) >> 10;
        explosionSprite.drawClipped(((((Soldier) entities[i]).dotFrame % 4) * explosionSprite.getWidth()) / 4, explosionSprite.getWidth() / 4, explosionSprite.getHeight(), x - scrollX - ((explosionSprite.getWidth() / 4) >> 1), y - scrollY + GameController2.panelTop + shakeTimer - (explosionSprite.getHeight() >> 1), 20);
        if (!paused) {
            ((Soldier) entities[i]).dotFrame++;
        }
    }

    /**
     * Clips to one frame's width and draws the whole strip shifted left by fireFrame frames, so
     * only that frame shows; after four frames the flag is cleared. The clip is then reset to the
     * full screen, which later drawing expects.
     */
    private static void drawFlash(int i) {
        UnitPool p = UnitPool.getInstance();
        int x = p.getX(i) >> 10, y = p.getY(i) >> 10;
        int w = fireSprite.getWidth() / 4, h = fireSprite.getHeight();
        Painter.setClip(x - scrollX - ((w) >> 1), y - scrollY + GameController2.panelTop + shakeTimer - ((h) >> 1), w, h);
        fireSprite.draw(x - scrollX - ((((entities[i].fireFrame) % 4) * w)) - ((w) >> 1), y - scrollY + GameController2.panelTop + shakeTimer - ((h) >> 1));
        Painter.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);
        entities[i].fireFrame++;
        if (entities[i].fireFrame >= 4) {
            entities[i].showFire = false;
        }
    }

    /**
     * Uses the same clip-and-shift technique as drawFlash, with one of two hit icon strips chosen
     * by hitIconIndex.
     */
    private static void drawHitIcon(int i) {
        UnitPool p = UnitPool.getInstance();
        int x = p.getX(i) >> 10, y = p.getY(i) >> 10;
        int w = hitIcons[entities[i].hitIconIndex].getWidth() / 4, h = hitIcons[entities[i].hitIconIndex].getHeight();
        Painter.setClip(x - scrollX - ((w) >> 1), y - scrollY + GameController2.panelTop + shakeTimer - ((h) >> 1), w, h);
        hitIcons[entities[i].hitIconIndex].draw(x - scrollX - ((((entities[i].hitIconFrame) % 4) * w)) - ((w) >> 1), y - scrollY + GameController2.panelTop + shakeTimer - ((h) >> 1));
        Painter.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);
        entities[i].hitIconFrame++;
        if (entities[i].hitIconFrame >= 4) {
            entities[i].showHitIcon = false;
        }
    }

    /**
     * Draws a background with a one-pixel highlight row on top, then the filled part scaled by
     * hitPoints / maxHitPoints: blue tones when slowed or weakened, orange while a hit flash runs,
     * green otherwise. Example: a 20-pixel bar at 30 of 50 hit points fills 12 pixels. Nothing is
     * drawn for dead enemies or inactive animators.
     */
    private static void drawHealthBar(int i, int jx, int jy) {
        int x = (entities[i].posX >> 10) - cameraX, y = (entities[i].posY >> 10) - cameraY + GameController2.panelTop + shakeTimer;
        if (entities[i].hitPoints > 0 && entities[i].animator.active) {
            int coordX = x + entities[i].anchorOffsetX + jx, coordY = y + entities[i].anchorOffsetY + jy, width = entities[i].anchorWidth, height = entities[i].anchorHeight;
            if (((Soldier) entities[i]).slowTicks > 0 || ((Soldier) entities[i]).weakened) {
                Painter.setColor(0xFFFFFF);
                Painter.fillRect(coordX, coordY, width, 1);
                Painter.setColor(0xD3D3D3);
                Painter.fillRect(coordX, coordY + 1, width, height - 1);
                Painter.setColor(0x9BF9ED);
                Painter.fillRect(coordX, coordY, width * entities[i].hitPoints / entities[i].maxHitPoints, 1);
                Painter.setColor(0x66CDDF);
                Painter.fillRect(coordX, coordY + 1, width * entities[i].hitPoints / entities[i].maxHitPoints, height - 1);
            } else {
                if (((Soldier) entities[i]).hitFlashTimer > 0) {
                    Painter.setColor(0x575757);
                    Painter.fillRect(coordX, coordY, width, 1);
                    Painter.setColor(0x000000);
                    Painter.fillRect(coordX, coordY + 1, width, height - 1);
                    Painter.setColor(0xFF8055);
                    Painter.fillRect(coordX, coordY, width * entities[i].hitPoints / entities[i].maxHitPoints, 1);
                    Painter.setColor(0xFF4000);
                    Painter.fillRect(coordX, coordY + 1, width * entities[i].hitPoints / entities[i].maxHitPoints, height - 1);
                } else {
                    Painter.setColor(0x575757);
                    Painter.fillRect(coordX, coordY, width, 1);
                    Painter.setColor(0x000000);
                    Painter.fillRect(coordX, coordY + 1, width, height - 1);
                    Painter.setColor(0x82FF82);
                    Painter.fillRect(coordX, coordY, (width * entities[i].hitPoints / entities[i].maxHitPoints), 1);
                    Painter.setColor(0x00CC00);
                    Painter.fillRect(coordX, coordY + 1, (width * entities[i].hitPoints / entities[i].maxHitPoints), height - 1);
                }
            }
            if (GameController.debugOverlay) {
                Painter.setColor(0xFF0000);
                Painter.drawString(new StringBuffer().append("").append(entities[i].hitPoints).toString(), coordX, coordY, 36);
            }
        }
    }

    /**
     * In state 101 it draws the soft-key button, the fast-forward button, the sliding skill bar
     * and the menu button over the map. In every state it then draws the top bar with the wave,
     * gold and block counters, and the core health bar.
     */
    private static void drawHud() {
        if (GameController2.currentState == 101) {
            if (paused) {
                // The pause button shows only while paused and idle: no touch, no held pause key,
                // and nothing pressed this frame.
                if (showPauseButton && !inputBlocked && !KeyInput.touchActive && (KeyInput.heldKeys & 0x400000) == 0 && KeyInput.pressedKeys == 0) {
                    if (KeyInput.softkeysSwapped) {
                        pauseButton.drawAligned(GameMidlet.screenWidth, GameMidlet.screenHeightAdj, 40, 0);
                    } else {
                        pauseButton.drawAligned(0, GameMidlet.screenHeightAdj, 36, 0);
                    }
                }
            } else {
                if (!KeyInput.touchActive && (KeyInput.heldKeys & 0x400000) == 0) {
                    if (KeyInput.softkeysSwapped) {
                        actionButton.drawAligned(GameMidlet.screenWidth, GameMidlet.screenHeightAdj, 40, 0);
                    } else {
                        actionButton.drawAligned(0, GameMidlet.screenHeightAdj, 36, 0);
                    }
                }
                // The fast-forward button blinks while key 1024 is held, shown three frames out of
                // six.
                if (!KeyInput.isHeld(1024) || frameCounter % 6 < 3) {
                    hudButton.drawAligned(GameMidlet.screenWidth, hudButtonY, 24, 0);
                }
                if (skillMenuX > -Commands.selectedFrame.getWidth() / 2) {
                    for (int i = 0; i < BattleUnits.slotTypeCount; i++) {
                        int y = skillBarY + (skillBarStep) * i;
                        // Slot types 5..9 map to hudIcons 0..4. The icon's x is one and a half
                        // times the slide position, so it moves at a different rate from its
                        // frame.
                        hudIcons[((BattleUnits.slotTypes[i] - 5))].draw((skillMenuX * 3) / 2, y);
                        if (i == focusedUnit)
                            Commands.selectedFrame.drawAnchored(skillMenuX, y + hudIcons[0].getHeight() / 2, 3);
                        else {
                            Commands.frame.drawAnchored(skillMenuX, y + hudIcons[0].getHeight() / 2, 3);
                        }

                        if (BattleUnits.slotTypes[i] == 5) {
                            Commands.skillIcon5.drawAnchored(skillMenuX, y + hudIcons[0].getHeight() / 2, 3);
                            for (int l = 0; l < placedCount; l++) {
                                int m = l + 64;
                                if (entities[m].unitType == 5) {
                                    int n;
                                    // Cooldown overlay on the skill icon. The clip starts n pixels
                                    // lower, where n = actionTimer * height / cooldown, so the
                                    // covered part shrinks as the ability recharges. Example:
                                    // height 30 and timer 10 of 30 give n = 10, leaving the bottom
                                    // 20 pixels covered. Each placed unit of the type draws its
                                    // own overlay.
                                    n = (entities[m].actionTimer * cooldownSprite.getHeight()) / entities[m].cooldowns[entities[m].level];
                                    Painter.setClip(0, y + hudIcons[0].getHeight() / 2 - cooldownSprite.getHeight() / 2 + n, GameMidlet.screenWidth, cooldownSprite.getHeight() - n);
                                    cooldownSprite.drawAnchored(skillMenuX, y + hudIcons[0].getHeight() / 2, 3);
                                    Painter.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);
                                }
                            }
                        } else if (BattleUnits.slotTypes[i] == 6) {
                            Commands.skillIcon6.drawAnchored(skillMenuX, y + hudIcons[0].getHeight() / 2, 3);
                            for (int l = 0; l < placedCount; l++) {
                                int m = l + 64;
                                if (entities[m].unitType == 6) {
                                    int n;
                                    n = (entities[m].actionTimer * cooldownSprite.getHeight()) / entities[m].cooldowns[entities[m].level];
                                    Painter.setClip(0, y + hudIcons[0].getHeight() / 2 - cooldownSprite.getHeight() / 2 + n, GameMidlet.screenWidth, cooldownSprite.getHeight() - n);
                                    cooldownSprite.drawAnchored(skillMenuX, y + hudIcons[0].getHeight() / 2, 3);
                                    Painter.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);
                                }
                            }
                        } else if (BattleUnits.slotTypes[i] == 7) {
                            Commands.skillIcon7.drawAnchored(skillMenuX, y + hudIcons[0].getHeight() / 2, 3);
                            for (int l = 0; l < placedCount; l++) {
                                int m = l + 64;
                                if (entities[m].unitType == 7) {
                                    int n;
                                    n = (entities[m].actionTimer * cooldownSprite.getHeight()) / entities[m].cooldowns[entities[m].level];
                                    Painter.setClip(0, y + hudIcons[0].getHeight() / 2 - cooldownSprite.getHeight() / 2 + n, GameMidlet.screenWidth, cooldownSprite.getHeight() - n);
                                    cooldownSprite.drawAnchored(skillMenuX, y + hudIcons[0].getHeight() / 2, 3);
                                    Painter.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);
                                }
                            }
                        } else if (BattleUnits.slotTypes[i] == 8) {
                            Commands.skillIcon8.drawAnchored(skillMenuX, y + hudIcons[0].getHeight() / 2, 3);
                            for (int l = 0; l < placedCount; l++) {
                                int m = l + 64;
                                if (entities[m].unitType == 8) {
                                    int n;
                                    n = (entities[m].actionTimer * cooldownSprite.getHeight()) / entities[m].cooldowns[entities[m].level];
                                    Painter.setClip(0, y + hudIcons[0].getHeight() / 2 - cooldownSprite.getHeight() / 2 + n, GameMidlet.screenWidth, cooldownSprite.getHeight() - n);
                                    cooldownSprite.drawAnchored(skillMenuX, y + hudIcons[0].getHeight() / 2, 3);
                                    Painter.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);
                                }
                            }
                        } else if (BattleUnits.slotTypes[i] == 9) {
                            Commands.skillIcon9.drawAnchored(skillMenuX, y + hudIcons[0].getHeight() / 2, 3);
                            for (int l = 0; l < placedCount; l++) {
                                int m = l + 64;
                                if (entities[m].unitType == 9) {
                                    int n;
                                    n = (entities[m].actionTimer * cooldownSprite.getHeight()) / entities[m].cooldowns[entities[m].level];
                                    Painter.setClip(0, y + hudIcons[0].getHeight() / 2 - cooldownSprite.getHeight() / 2 + n, GameMidlet.screenWidth, cooldownSprite.getHeight() - n);
                                    cooldownSprite.drawAnchored(skillMenuX, y + hudIcons[0].getHeight() / 2, 3);
                                    Painter.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);
                                }
                            }
                        }
                    }
                }

                if (BattleUnits.slotTypeCount > 0) {
                    menuButton.drawAligned(0, menuButtonY, 20, 0);
                }
            }

            if (!inputBlocked) {
                // Draws the third frame of the soft-key strip at the corner that matches the
                // soft-key layout.
                if (!GameMidlet.featureFlags[2] || isTutorial) {
                    if (KeyInput.softkeysSwapped) {
                        KeyInput.softKeySprite.drawClipped(((KeyInput.softKeySprite.getWidth()) << 1) / 3, KeyInput.softKeySprite.getWidth() / 3, KeyInput.softKeySprite.getHeight(), 0, GameMidlet.screenHeightAdj, 36);
                    } else {
                        KeyInput.softKeySprite.drawClipped(((KeyInput.softKeySprite.getWidth()) << 1) / 3, KeyInput.softKeySprite.getWidth() / 3, KeyInput.softKeySprite.getHeight(), GameMidlet.screenWidth - KeyInput.softKeySprite.getWidth() / 3, GameMidlet.screenHeightAdj - KeyInput.softKeySprite.getHeight(), 20);
                    }
                }
            }
        }
        // Drawing one more tile than fit whole covers any remainder at the end of the bar.
        for (int i = 0; i <= viewWidth / GameController2.topBarTile.getWidth(); i++) {
            GameController2.topBarTile.draw(GameController2.topBarTile.getWidth() * i, 0);
        }
        GameController2.topBarCap.draw(0, 0);
        GameController2.topBarCap.drawAligned(viewWidth, 0, 24, 2);

        int x, y;
        int wave;
        // turnIndex is -1 before the first wave, which is shown as wave 1. Endless mode omits the
        // wave total.
        if ((wave = UnitPool.getInstance().turnIndex + 1) == 0) {
            wave = 1;
        }
        int total = MapData.waveCount;
        x = viewWidth >> 1;
        y = (GameController2.panelTop + 12) >> 1;
        if (!isEndless) {
            GameController2.smallFont.drawString(new StringBuffer().append(wave).append("/").append(total).toString(), x, y, 3);
        } else {
            GameController2.smallFont.drawString(new StringBuffer().append("").append(wave).toString(), x, y, 3);
        }

        x = viewWidth * 7 / 10;
        y = (GameController2.panelTop + 12) >> 1;
        goldIcon.drawAligned(x, y, 6, 0);
        GameController2.smallFont.drawString(new StringBuffer().append("").append(gold).toString(), x + goldIcon.getWidth() + 3, y, 6);

        x = viewWidth / 10;
        y = (GameController2.panelTop + 12) >> 1;
        blockIcon.drawAligned(x, y, 6, 0);
        GameController2.smallFont.drawString(new StringBuffer().append("").append(blockPoints).toString(), x + goldIcon.getWidth() + 3, y, 6);

        // Target width of the core bar. displayedHealth only shrinks toward it here; the restore
        // paths set it directly.
        int healthWidth = ((healthBarSprite.getWidth()) * coreHealth / 15);
        if (displayedHealth > healthWidth) {
            displayedHealth--;
        }

        // State 126 hides the core and its bar.
        if (GameController.currentState != 126) {
            coreSprite.renderAt(GameMidlet.screenWidth >> 1, GameMidlet.screenHeightAdj);
            healthBarSprite.drawClipped(0, displayedHealth, healthBarSprite.getHeight(), (GameMidlet.screenWidth / 2) + healthBarX, GameMidlet.screenHeightAdj + healthBarY, 20);
            GameController2.smallFont.drawString(coreHealthText, (GameMidlet.screenWidth / 2) + healthBarX + healthBarSprite.getWidth() / 2, GameMidlet.screenHeightAdj + healthBarY + healthBarSprite.getHeight() / 2, 3);
        }
        GameController2.hudAnimator.renderAt((viewWidth >> 1), GameController2.panelTop);
    }

    /**
     * Eases the camera halfway to the scroll target each frame, brings the tile cache up to date
     * for the camera's tile range, blits the cache with wrap-around, then draws the decorations.
     * Example: camera 100 and scroll 160 give a step of -30, so the camera moves to 130.
     */
    private static void updateCameraView() {
        int dx = (cameraX - scrollX) >> 1;
        cameraX -= dx;
        int dy = (cameraY - scrollY) >> 1;
        cameraY -= dy;
        int cellX = cameraX / 27, cellY = cameraY / 27;
        int maxX = cellX + tileCountX - 1, maxY = cellY + tileCountY - 1;

        if (mapDirty) {
            mapDirty = false;
            redrawTiles(cellX, cellY, maxX, maxY);
            cachedMinX = cellX;
            cachedMaxX = maxX;
            cachedMinY = cellY;
            cachedMaxY = maxY;
        }

        // only the newly exposed tile columns and rows are drawn into the wrapping map image
        if (cachedMinX != cellX) {
            int fromX, toX;
            // Moving left repaints from the new first column up to the old first column, capped at
            // the new last column for jumps wider than the view. Moving right repaints from the
            // old last column plus one (or the new first column after a long jump) to the new
            // last. Example: a cached range of 3..12 and a new range of 5..14 repaint columns 13
            // and 14.
            if (cellX < cachedMinX) {
                fromX = cellX;
                if ((toX = cachedMinX - 1) > maxX) {
                    toX = maxX;
                }
            } else {
                fromX = cachedMaxX + 1;
                toX = maxX;
                if (fromX < cellX) {
                    fromX = cellX;
                }
            }
            // Columns are painted over the old row range, and rows are then painted over the new
            // column range, so a diagonal move also covers the new corner.
            redrawTiles(fromX, cachedMinY, toX, cachedMaxY);
            cachedMinX = cellX;
            cachedMaxX = maxX;
        }
        if (cachedMinY != cellY) {
            int fromY, toY;
            if (cellY < cachedMinY) {
                fromY = cellY;
                if ((toY = cachedMinY - 1) > maxY) {
                    toY = maxY;
                }
            } else {
                fromY = cachedMaxY + 1;
                toY = maxY;
                if (fromY < cellY) {
                    fromY = cellY;
                }
            }
            redrawTiles(cachedMinX, fromY, cachedMaxX, toY);
            cachedMinY = cellY;
            cachedMaxY = maxY;
        }

        // x and y are where the view's top-left falls in the ring image, and r and b are where its
        // right and bottom edges fall. If r > x the view does not cross the image's right edge;
        // otherwise it is drawn in two clipped pieces. Example: image width 270, view 240 and
        // camera 350 give x 80 and r 50, so 190 pixels come from the image's right part and 50
        // from its left part.
        int x = cameraX % mapImageWidth, r = (cameraX + viewWidth) % mapImageWidth, y = cameraY % mapImageHeight,
                b = (cameraY + viewHeight) % mapImageHeight, viewTop = GameController2.panelTop + shakeTimer;
        if (r > x) {
            if (b > y) {
                Painter.drawImage(mapImage, -x, -y + viewTop, 0);
            } else {

                Painter.setClip(0, viewTop, viewWidth, mapImageHeight - y);
                Painter.drawImage(mapImage, -x, -y + viewTop, 0);
                Painter.setClip(0, mapImageHeight - y + viewTop, viewWidth, b);
                Painter.drawImage(mapImage, -x, mapImageHeight - y + viewTop, 0);
            }
        } else if (b > y) {
            Painter.setClip(0, viewTop, mapImageWidth - x, viewHeight);
            Painter.drawImage(mapImage, -x, -y + viewTop, 0);

            Painter.setClip(mapImageWidth - x, viewTop, r, viewHeight);
            Painter.drawImage(mapImage, mapImageWidth - x, -y + viewTop, 0);
        } else {

            Painter.setClip(0, viewTop, mapImageWidth - x, mapImageHeight - y);
            Painter.drawImage(mapImage, -x, -y + viewTop, 0);

            Painter.setClip(mapImageWidth - x, viewTop, r, mapImageHeight - y);
            Painter.drawImage(mapImage, mapImageWidth - x, -y + viewTop, 0);

            Painter.setClip(0, mapImageHeight - y + viewTop, mapImageWidth - x, b);
            Painter.drawImage(mapImage, -x, mapImageHeight - y + viewTop, 0);

            Painter.setClip(mapImageWidth - x, mapImageHeight - y + viewTop, r, b);
            Painter.drawImage(mapImage, mapImageWidth - x, mapImageHeight - y + viewTop, 0);
        }
        // The clip is reset to the full screen before sprites are drawn, since sprite drawing
        // relies on it.
        Painter.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeightAdj);
        for (int i = 0; i < staticSprites.length; i++) {
            staticSprites[i].renderAt(-cameraX, -cameraY + GameController2.panelTop + shakeTimer);
        }
    }

    /**
     * Chooses the cursor sprites. During 2x2 placement, each of the four tiles shows valid or
     * invalid. Otherwise, with the skill menu closed, a single cursor is drawn, plus range rings
     * for an occupied tower. In state 121, every candidate tile for the current preview also gets
     * a marker.
     */
    private void drawCursor() {
        int x, y;
        BattleUnits p = BattleUnits.getInstance();

        x = (cursorTileX * 27) - scrollX + 13 - cursorOffsetX;
        y = (cursorTileY * 27) - scrollY + GameController2.panelTop + shakeTimer + 13 - cursorOffsetY;
        if (GameController2.currentState == 121 && previewUnit.unitType == 32) {
            if (tileType == 1 && !isTileBlocked(cursorTileX + cursorTileY * mapWidth))
                p.pathCursor.renderAt(x, y);
            else
                p.invalidCursor.renderAt(x, y);
            if (cursorTileX + 1 < mapWidth) {
                if (tileFlags[cursorTileX + 1 + cursorTileY * mapWidth] == 1 && !isTileBlocked(cursorTileX + 1 + cursorTileY * mapWidth))
                    p.pathCursor.renderAt(x + 27, y);
                else
                    p.invalidCursor.renderAt(x + 27, y);
            }
            if (cursorTileX + 1 < mapWidth && cursorTileY + 1 < mapHeight) {
                if (tileFlags[cursorTileX + 1 + (cursorTileY + 1) * mapWidth] == 1 && !isTileBlocked(cursorTileX + 1 + (cursorTileY + 1) * mapWidth))
                    p.pathCursor.renderAt(x + 27, y + 27);
                else
                    p.invalidCursor.renderAt(x + 27, y + 27);
            }

            if (cursorTileY + 1 < mapHeight) {
                if (tileFlags[cursorTileX + (cursorTileY + 1) * mapWidth] == 1 && !isTileBlocked(cursorTileX + (cursorTileY + 1) * mapWidth))
                    p.pathCursor.renderAt(x, y + 27);
                else
                    p.invalidCursor.renderAt(x, y + 27);
            }
        } else if (!skillMenuOpen) {
            // Pulsing ring of the tower's current range.
            if (tileType == 2 && BattleUnits.getUnitSlot(currentTileIndex) >= 0) {
                drawPulse((cursorTileX * 27) - scrollX + 13, (cursorTileY * 27) - scrollY + GameController2.panelTop + shakeTimer + 13, BattleUnits.getRange(currentTileIndex));
                if (GameController2.currentState == 112) {
                    String s;
                    s = Cursor.getSelectedText();
                    int i = BattleUnits.getLevel(currentTileIndex);
                    // When the highlighted menu entry equals a string from resources and the tower
                    // is below level 4, the next level's range blinks in yellow. (centerX -
                    // radius) + radius reduces to centerX.
                    if (s.equals(ResourceLoader.getString(570361149)) && i < 4) {
                        int centerX = (cursorTileX * 27) - scrollX + 13;
                        int centerY = (cursorTileY * 27) - scrollY + GameController2.panelTop + shakeTimer + 13;
                        int radius = BattleUnits.getNextRange(currentTileIndex);
                        if (GameController.frameCount % 6 >= 3) {
                            Painter.setColor(0xE7D283);
                            GridMap.drawCircle((centerX - radius) + 1 + radius, (centerY - radius) + radius, radius);
                            GridMap.drawCircle((centerX - radius) - 1 + radius, (centerY - radius) + radius, radius);
                            GridMap.drawCircle((centerX - radius) + radius, (centerY - radius) + 1 + radius, radius);
                            GridMap.drawCircle((centerX - radius) + radius, (centerY - radius) - 1 + radius, radius);
                            Painter.setColor(0xFFFF00);
                            GridMap.drawCircle((centerX - radius) + radius, (centerY - radius) + radius, radius);
                        }
                    }
                }
            }
            // Outside placement, any kind 1 or kind 2 tile gets a normal cursor. During placement,
            // a kind 2 tile needs a tower or hero preview, and a kind 1 tile needs a block preview
            // on a free tile. Anything else shows the invalid cursor.
            if (tileType == 2 && (GameController2.currentState != 121 || previewUnit.unitType < 30) || tileType == 1 && (GameController2.currentState != 121 || previewUnit.unitType >= 30 && !isTileBlocked(currentTileIndex))) {

                if (tileType == 1)
                    p.pathCursor.renderAt(x, y);
                else
                    p.slotCursor.renderAt(x, y);
            } else {
                p.invalidCursor.renderAt(x, y);
            }
        }
        if (GameController2.currentState == 121) {
            boolean placingTower = true;
            if (previewUnit.unitType == 30 || previewUnit.unitType == 31 || previewUnit.unitType == 32 || previewUnit.unitType == 33) {
                placingTower = false;
            } else {
                if (tileFlags[currentTileIndex] == 2) {
                    drawPulse(x, y, previewUnit.ranges[previewUnit.level]);
                }
            }
            // Towers go on kind 2 tiles and blocks on kind 1 tiles. The cursor tile, and for a 2x2
            // block the three other tiles of its footprint, get no marker.
            for (int i = 0; i < BattleUnits.getCapacity(); i++) {
                if ((tileFlags[i] == 2 || !placingTower) && (tileFlags[i] == 1 || placingTower)) {
                    if (i != currentTileIndex && (previewUnit.unitType != 32 || i != currentTileIndex + 1 && i != currentTileIndex + mapWidth && i != currentTileIndex + mapWidth + 1)) {
                        int tx = BattleUnits.toPixelX(i), ty = BattleUnits.toPixelY(i), ex = tx - cameraX;
                        int ey = ty - cameraY + GameController2.panelTop + shakeTimer;
                        p.freeTileMarker.renderAt(ex, ey);
                    }
                }
            }
        }
    }

    /**
     * Steps both ring colours up or down on each call and reverses direction at 0xFF0000 and
     * 0xFF6C6C, so the main colour sweeps between them in about 11 calls each way. It draws four
     * circles offset by one pixel in the glow colour, then the ring on top; the x - r and + r
     * cancel, so every circle centres on (x, y).
     */
    private void drawPulse(int x, int y, int r) {
        if (highlightRising) {
            highlightColor += 2570;
            highlightGlow += 66821;
            if (highlightColor > 0xFF6C6C) {
                highlightRising = false;
                highlightColor = 0xFF6C6C;
                highlightGlow = 0xE99C98;
            }
        } else {
            highlightColor -= 2570;
            highlightGlow -= 66821;
            if (highlightColor < 0xFF0000) {
                highlightRising = true;
                highlightColor = 0xFF0000;
                highlightGlow = 0xDE6767;
            }
        }
        x = x - r;
        y = y - r;
        Painter.setColor(highlightGlow);
        GridMap.drawCircle((x + 1) + r, (y) + r, r);
        GridMap.drawCircle((x - 1) + r, (y) + r, r);
        GridMap.drawCircle((x) + r, (y + 1) + r, r);
        GridMap.drawCircle((x) + r, (y - 1) + r, r);
        Painter.setColor(highlightColor);
        GridMap.drawCircle((x) + r, (y) + r, r);
    }

    /**
     * A tile counts as taken if a unit stands on it, or if a type 32 unit, which covers 2x2 tiles
     * from its top-left, is anchored on the tile to the left, above, or above-left.
     */
    private static boolean isTileBlocked(int index) {
        BattleUnits.getInstance();
        if (BattleUnits.getUnitSlot(index) >= 0) {
            return true;
        } else {
            if (index > 0 && BattleUnits.getUnitSlot(index - 1) >= 0 && BattleUnits.getType(index - 1) == 32) {
                return true;
            } else {
                if (index >= mapWidth && BattleUnits.getUnitSlot(index - mapWidth) >= 0 && BattleUnits.getType(index - mapWidth) == 32) {
                    return true;
                } else {
                    if (index > mapWidth && BattleUnits.getUnitSlot(index - mapWidth - 1) >= 0 && BattleUnits.getType(index - mapWidth - 1) == 32) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Paints the inclusive tile range into its ring-buffer positions, base layer first and then
     * overlay, each with the mode from the value's upper bits. Tiles off the map are skipped and
     * keep whatever was painted there before. Painter's current graphics is swapped for the
     * cache's and restored afterwards.
     */
    private static void redrawTiles(int startX, int startY, int endX, int endY) {
        Painter.saveGraphics();
        Painter.setGraphics(mapGraphics);
        mapGraphics.setColor(0);
        for (int i = startX; i <= endX; i++) {
            if (i >= 0 && i < mapWidth) {
                int cx = i % tileCountX * 27;
                for (int j = startY; j <= endY; j++) {
                    if (j >= 0 && j < mapHeight) {
                        int cy = j % tileCountY * 27, k = j * mapWidth + i, h;
                        if (tileLayerBase[k] >= 0 && (h = tileLayerBase[k] & 0xFFF) >= 0) {
                            tileImages[h].drawWithMode(cx, cy, tileLayerBase[k] >> 12);
                        }
                        if (tileLayerOverlay[k] >= 0 && (h = tileLayerOverlay[k] & 0xFFF) >= 0) {
                            tileImages[h].drawWithMode(cx, cy, tileLayerOverlay[k] >> 12);
                        }
                    }
                }
            }
        }
        Painter.restoreGraphics();
    }

    /**
     * Moves the scroll target by (x, y) pixels and clamps it so the view stays on the map. The
     * camera first jumps to the previous target, so easing starts from there. Example: a 20-tile
     * map (540 pixels) in a 240-pixel view caps scrollX at 300.
     */
    public static void scrollMap(int x, int y) {
        cameraX = scrollX;
        cameraY = scrollY;
        scrollX += x;
        scrollY += y;
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX + viewWidth > mapWidth * 27) {
            scrollX = mapWidth * 27 - viewWidth;
        }
        if (scrollY < 0) {
            scrollY = 0;
        } else if (scrollY + viewHeight > mapHeight * 27) {
            scrollY = mapHeight * 27 - viewHeight;
        }
    }

    /**
     * Puts the cursor directly on a tile unless the skill menu is open. Negative coordinates, or a
     * row-major index past the last tile, return false and leave the cursor where it was.
     */
    public static boolean selectTile(int tx, int ty) {
        int i = tx + ty * mapWidth;
        if (!skillMenuOpen) {
            if (tx < 0 || ty < 0 || i >= tileFlags.length) {
                return false;
            }
            cursorTileX = tx;
            cursorTileY = ty;
            tileType = tileFlags[cursorTileX + cursorTileY * mapWidth];
            setCursorIndex();
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor by whole tiles and sets the slide offset to the step, then clamps to the
     * map, removing the slide for any clamped part: from tile 0, a step of -1 stays on tile 0 with
     * no slide. The view scrolls to keep the cursor one tile from each edge. During 2x2 placement
     * the far edges are clamped one tile earlier, after scrolling, so the whole footprint stays on
     * the map.
     */
    private static void moveCursor(int x, int y) {
        cursorTileX += x;
        cursorTileY += y;
        cursorOffsetX = x * 27;
        cursorOffsetY = y * 27;
        if (cursorTileX < 0) {
            cursorOffsetX -= cursorTileX * 27;
            cursorTileX = 0;
        } else {
            if ((GameController2.currentState != 121 || previewUnit.unitType != 32) && cursorTileX >= mapWidth) {
                cursorOffsetX -= ((cursorTileX - mapWidth) + 1) * 27;
                cursorTileX = mapWidth - 1;
            }
        }
        if (cursorTileY < 0) {
            cursorOffsetY -= cursorTileY * 27;
            cursorTileY = 0;
        } else if ((GameController2.currentState != 121 || previewUnit.unitType != 32) && cursorTileY >= mapHeight) {
            cursorOffsetY -= ((cursorTileY - mapHeight) + 1) * 27;
            cursorTileY = mapHeight - 1;
        }

        // Scrolls so that one clear tile remains between the cursor tile and the view edge, on the
        // left and top as well as on the right and bottom.
        if (cursorTileX * 27 - scrollX < 27) {
            scrollMap((cursorTileX * 27 - (scrollX + 27)), 0);
        } else if (cursorTileX * 27 - scrollX > viewWidth - 27) {
            scrollMap((cursorTileX * 27 - (scrollX + viewWidth - 54)), 0);
        }
        if (cursorTileY * 27 - scrollY < 27) {
            scrollMap(0, cursorTileY * 27 - (scrollY + 27));
        } else if (cursorTileY * 27 - scrollY > viewHeight - 27) {
            scrollMap(0, cursorTileY * 27 - (scrollY + viewHeight - 54));
        }
        if (GameController2.currentState == 121 && previewUnit.unitType == 32) {
            if (cursorTileX + 1 >= mapWidth) {
                cursorOffsetX -= ((cursorTileX - mapWidth) + 2) * 27;
                cursorTileX = mapWidth - 2;
            }
            if (cursorTileY + 1 >= mapHeight) {
                cursorOffsetY -= ((cursorTileY - mapHeight) + 2) * 27;
                cursorTileY = mapHeight - 2;
            }
        }
        tileType = tileFlags[cursorTileX + cursorTileY * mapWidth];
        setCursorIndex();
    }

    private static void setCursorIndex() {
        currentTileIndex = cursorTileX + cursorTileY * mapWidth;
    }

    /**
     * Runs a frame of logic in this order: weather, scripted events, cursor input, HUD and cursor
     * animations, and the skill menu slide. Then it runs either the placement state (121) or pause
     * handling, followed by unit updates, the combat step (repeated when fast-forwarding) and the
     * skill menu. Both placement and pause return early, so combat never runs in those frames.
     */
    public static void tick(int delta) {
        int i;
        int menuTargetX;
        frameCounter++;
        if (weatherActive) {
            if (MathUtil.randomInt(0, 3) < 2) {
                spawnWeatherParticles();
            }
            if (starParticles != null) {
                for (i = 0; i < starParticles.length; i++) {
                    if (starParticles[i] != null) {
                        Particle particle = starParticles[i];
                        // A particle still on screen either drifts by dx and dy (and occasionally
                        // stops for good), or, once stopped, falls by a halving fallSpeed. A
                        // particle below the screen, or one whose fall speed drops under 27, is
                        // marked -1 for respawn.
                        if (particle.y >> 10 <= GameMidlet.screenHeightAdj) {
                            if (particle.dx != 0 && MathUtil.randomInt(0, 20) <= 0) {
                                particle.dy = 0;
                                particle.dx = 0;
                            }
                            if (particle.dx != 0) {
                                particle.x += particle.dx;
                                particle.y += particle.dy;
                                continue;
                            }
                            particle.fallSpeed -= (particle.fallSpeed >> 1);
                            particle.y += particle.fallSpeed;
                            if (particle.fallSpeed >= 27) {
                                particle.x += particle.dx;
                                particle.y += particle.dy;
                                continue;
                            }
                        }
                        particle.state = -1;
                    }
                }
            }
        }
        if (!lowHealthWarned && coreHealth < 3) {
            lowHealthWarned = true;
        }
        // Script events are stepped before input, so a script can change state before the player
        // acts this frame.
        dispatchPending(delta);

        if (!skillMenuOpen) {
            handleInput(delta);
        }
        coreSprite.advance(delta);
        if (coreSprite.isFinished()) {
            coreSprite.playSequence(0, true);
        }
        if (upgradeFlashActive) {
            upgradeFlash.advance(delta);
            if (upgradeFlash.isFinished()) {
                upgradeFlashActive = false;
            }
        }
        UnitPool p = UnitPool.getInstance();
        for (i = 0; i < p.spawnCount; i++) {
            if (p.laneArrowShown[i]) {
                spawnArrows[i].advance(delta);
            }
        }
        // Impacts set shakeTimer to 6 and each tick takes 6 off, so the map is pushed down 6
        // pixels for one frame.
        if (shakeTimer > 0) {
            shakeTimer -= 6;
        }
        // The cursor index is refreshed every frame except during casts and in state 112.
        if (!meteorActive && !freezeCasting && GameController2.currentState != 112) {
            setCursorIndex();
        }
        // Halving the slide goes 27, 13, 6, 3, 1, 0 over five frames.
        cursorOffsetX /= 2;
        cursorOffsetY /= 2;
        BattleUnits units;
        (units = BattleUnits.getInstance()).invalidCursor.advance(delta);
        units.slotCursor.advance(delta);
        units.pathCursor.advance(delta);
        units.freeTileMarker.advance(delta);

        // The open skill menu slides in 13 pixels per tick up to half the selected frame's width,
        // snapping there and rebuilding the touch hit areas on arrival. When closed, it slides off
        // to the left until the icon is out of view.
        if (skillMenuOpen) {
            menuTargetX = Commands.selectedFrame.getWidth() / 2;
            if (skillMenuX < menuTargetX && (skillMenuX += 13) == menuTargetX) {
                GameController2.buildHitAreas(2);
            }
            if (skillMenuX > menuTargetX) {
                skillMenuX = menuTargetX;
                GameController2.buildHitAreas(2);
            }
        } else {
            menuTargetX = -Commands.selectedFrame.getWidth() / 2 - hudIcons[0].getWidth();
            if (skillMenuX > menuTargetX) {
                skillMenuX -= 13;
            }
            if (skillMenuX < menuTargetX) {
                skillMenuX = menuTargetX;
            }
        }
        // Placement state. Cancel returns to state 101. Confirm validates the tile, places the
        // unit or block, pays for it and returns to 101. An invalid tile goes to state 116, and a
        // block that would cut a path goes to state 117.
        if (GameController2.currentState == 121) {
            boolean cancelPressed = KeyInput.isPressed(2097152);
            boolean confirmPressed = KeyInput.isPressed(4194304) || KeyInput.isPressed(16);
            if (previewUnit != null) {
                previewUnit.animator.advance(delta);
            }
            if (cancelPressed) {
                GameController2.changeState(101);
                GameUi.resetFlags();
                return;
            }
            if (confirmPressed) {
                int placingUnit = 0;
                // placingUnit is 1 for towers and heroes and 0 for block types 30..33.
                if (previewUnit.unitType != 30 && previewUnit.unitType != 31 && previewUnit.unitType != 32 && previewUnit.unitType != 33) {
                    placingUnit = 1;
                }
                if (placingUnit == 0) {
                    if (tileFlags[currentTileIndex] != 1 || isTileBlocked(currentTileIndex)) {
                        GameController2.changeState(116);
                        return;
                    }
                    if (previewUnit.unitType == 32) {
                        // A 2x2 block needs its whole footprint in range, on kind 1 tiles, and
                        // free.
                        if (currentTileIndex + mapWidth + 1 >= tileFlags.length || tileFlags[currentTileIndex] != 1 || tileFlags[currentTileIndex + 1] != 1 || tileFlags[currentTileIndex + mapWidth] != 1 || tileFlags[currentTileIndex + mapWidth + 1] != 1 || isTileBlocked(currentTileIndex + 1) || isTileBlocked(currentTileIndex + mapWidth) || isTileBlocked(currentTileIndex + mapWidth + 1)) {
                            GameController2.changeState(116);
                            return;
                        }
                    }
                } else if (tileFlags[currentTileIndex] != 2 || BattleUnits.getUnitSlot(currentTileIndex) >= 0) {
                    GameController2.changeState(116);
                    return;
                }
                int slot = Cursor.getSelection();
                if (placingUnit != 0) {
                    int id = 0;
                    // The menu's item array is compared by identity to decide which type table the
                    // selection indexes.
                    if (GameController2.buildMenuItems == GameController2.towerNames) {
                        id = MapData.towerTypes[slot];
                    } else if (GameController2.buildMenuItems == GameController2.heroNames) {
                        id = MapData.heroTypes[slot];
                    }
                    BattleUnits.addUnit(id, currentTileIndex, 0, 0);
                    // Ids below 5 pay the level-0 tower cost; other ids pay the hero cost stored
                    // at id - 5.
                    if (id < 5) {
                        addGold(-MapData.towerCosts[id][0]);
                    } else {
                        addGold(-MapData.heroCosts[id - 5][0]);
                    }
                } else {
                    // a block may not cut any spawn point or living enemy off from the exit
                    int pathsOpen = 1;
                    // The block's cells are closed and distances recomputed first, so the checks
                    // below see the map as it would be with the block in place.
                    GridMap.markBlocked(currentTileIndex / mapWidth + 1, currentTileIndex % mapWidth + 1);
                    if (previewUnit.unitType == 32) {
                        GridMap.markBlocked(currentTileIndex / mapWidth + 2, currentTileIndex % mapWidth + 1);
                        GridMap.markBlocked(currentTileIndex / mapWidth + 1, currentTileIndex % mapWidth + 2);
                        GridMap.markBlocked(currentTileIndex / mapWidth + 2, currentTileIndex % mapWidth + 2);
                    }
                    GridMap.resetDistances();
                    computeDistances();
                    for (int j = 0; j < p.spawnCount; j++) {
                        int row = (p.spawnY[j] + 27) / 27, column = (p.spawnX[j] + 27) / 27;
                        // A spawn cell still at 999 after the flood fill counts as cut off.
                        if (GridMap.distanceGrid[row][column] == 999) {
                            pathsOpen = 0;
                            break;
                        }
                    }
                    if (pathsOpen != 0) {
                        for (int j = 0; j < enemyCount; j++) {
                            // getNextTile returns a flattened bordered-grid index. Dividing by the
                            // bordered width gives the row and the remainder gives the column.
                            // Only enemies with health left are checked.
                            int index = p.getNextTile(j), xIndex = index / GridMap.distanceGrid[0].length, yIndex = index % GridMap.distanceGrid[0].length,
                                    steps = GridMap.distanceGrid[xIndex][yIndex];
                            if (p.getHealth(j) > 0 && (steps == 999)) {
                                pathsOpen = 0;
                                break;
                            }
                        }
                    }
                    // On rejection, the cells are reopened (all four for a 2x2 block) and
                    // distances recomputed.
                    if (pathsOpen == 0) {
                        GameController2.changeState(117);
                        if (previewUnit.unitType == 32) {
                            unblockCursorTiles(true);
                            return;
                        }
                        unblockCursorTiles(false);
                        return;
                    }
                    BattleUnits.addBuilding(slot, currentTileIndex);
                    // Blocks pay the blockCosts entry for the chosen menu slot.
                    addBlockPoints(-GameConstants.blockCosts[slot]);
                }
                previewUnit = null;
                GameController2.changeState(101);
                GameUi.resetFlags();
            }
            return;
        }
        // The pause key toggles pause unless input is blocked. Unpausing before any time has
        // passed in the turn also enters state 123, unless feature flag 2 is set.
        if (KeyInput.isPressed(4194304) && !inputBlocked) {
            if (!(paused = !paused)) {
                if (p.timeTicks == 0) {
                    if (!GameMidlet.featureFlags[2]) {
                        GameController2.changeState(123);
                    }
                }
            }
        }
        // Placed units and map animations keep updating while paused; only combat stops.
        updatePlacedUnits(delta);
        if (paused) {
            if (GameController.debugMode) {
                if (KeyInput.isPressed(1048576)) {
                    GameController.wavesToSkip = 0;
                    GameController.checkpointSlot = 0;
                    GameController2.changeState(125);
                }
            }
            // Pausing closes the skill menu and moves it to its parked position.
            skillMenuOpen = false;
            skillMenuX = -Commands.selectedFrame.getWidth() / 2;
            return;
        }
        turnCounter++;
        for (i = 0; i < enemyCount; i++) {
            sortKeys[i] = i;
        }
        GridMap.sortByKey(sortKeys, enemyCount - 1, false);
        updateCombat(delta);
        GameController2.hudAnimator.advance(delta);
        if (GameController2.hudAnimator.isFinished()) {
            GameController2.hudAnimator.playSequence(0, true);
        }
        // Fast-forward runs extraTurns - 1 more passes of units and combat, each one counted in
        // turnCounter.
        if (KeyInput.isHeld(1024)) {
            for (i = 1; i < extraTurns; i++) {
                turnCounter++;
                updatePlacedUnits(delta);
                updateCombat(delta);
            }
        }
        // Key 512 opens the skill menu with a timer of 3000, or closes it when it is already open.
        // The timer counts down by delta and closes the menu when it runs out. Directions 0 and 2
        // cycle the focus with wrap-around and reset the timer.
        if (GameController2.currentState == 101 && BattleUnits.slotTypeCount > 0) {
            skillMenuTimer -= delta;
            if (skillMenuOpen && (skillMenuTimer <= 0 || KeyInput.isPressed(512))) {
                skillMenuOpen = false;
                InputHandler.removeHandler("skill");
                return;
            }
            if (KeyInput.isPressed(512)) {
                if (!skillMenuOpen) {
                    skillMenuOpen = true;
                    focusedUnit = 0;
                    skillMenuTimer = 3000;
                }
            }
            if (skillMenuOpen) {
                if (GridMap.readDirection() == 0) {
                    if (--focusedUnit < 0) {
                        focusedUnit = BattleUnits.slotTypeCount - 1;
                    }
                    skillMenuTimer = 3000;
                } else if (GridMap.readDirection() == 2) {
                    if (++focusedUnit >= BattleUnits.slotTypeCount) {
                        focusedUnit = 0;
                    }
                    skillMenuTimer = 3000;
                }
                // The extra key triggers the focused slot type's skill if any placed unit of that
                // type has a full cooldown. For types 6 and 8, each ready unit also gets level + 1
                // pending orders.
                if (GridMap.isExtraPressed()) {
                    if (BattleUnits.slotTypes[focusedUnit] == 5) {
                        for (int l = 0; l < placedCount; l++) {
                            int m = l + 64;
                            if (entities[m].unitType == 5 && entities[m].actionTimer >= entities[m].cooldowns[entities[m].level]) {
                                BattleUnits.skillTriggered[BattleUnits.slotTypes[focusedUnit] - 5] = true;
                            }
                        }
                        return;
                    } else if (BattleUnits.slotTypes[focusedUnit] == 6) {
                        for (int l = 0; l < placedCount; l++) {
                            int m = l + 64;
                            if (entities[m].unitType == 6 && entities[m].actionTimer >= entities[m].cooldowns[entities[m].level]) {
                                BattleUnits.skillTriggered[BattleUnits.slotTypes[focusedUnit] - 5] = true;
                                ((UnitBehavior) entities[m]).pendingOrders = entities[m].level + 1;
                            }
                        }
                        return;
                    } else if (BattleUnits.slotTypes[focusedUnit] == 7) {
                        for (int l = 0; l < placedCount; l++) {
                            int m = l + 64;
                            if (entities[m].unitType == 7 && entities[m].actionTimer >= entities[m].cooldowns[entities[m].level]) {
                                BattleUnits.skillTriggered[BattleUnits.slotTypes[focusedUnit] - 5] = true;
                            }
                        }
                        return;
                    } else if (BattleUnits.slotTypes[focusedUnit] == 8) {
                        for (int l = 0; l < placedCount; l++) {
                            int m = l + 64;
                            if (entities[m].unitType == 8 && entities[m].actionTimer >= entities[m].cooldowns[entities[m].level]) {
                                BattleUnits.skillTriggered[BattleUnits.slotTypes[focusedUnit] - 5] = true;
                                ((UnitBehavior) entities[m]).pendingOrders = entities[m].level + 1;
                            }
                        }
                        return;
                    } else if (BattleUnits.slotTypes[focusedUnit] == 9) {
                        for (int l = 0; l < placedCount; l++) {
                            int m = l + 64;
                            if (entities[m].unitType == 9 && entities[m].actionTimer >= entities[m].cooldowns[entities[m].level]) {
                                BattleUnits.skillTriggered[BattleUnits.slotTypes[focusedUnit] - 5] = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Advances the map animations, clears the grounded flag of each enemy in sorted order, then
     * updates every placed unit through BattleUnits.
     */
    private static void updatePlacedUnits(int delta) {
        if (animatedSprites != null) {
            for (int i = 0; i < animatedSprites.length; i++) {
                animatedSprites[i].advance(delta);
            }
        }
        UnitPool p = UnitPool.getInstance();
        for (int i = 0; i < enemyCount; i++) {
            int n;
            if ((n = sortKeys[i]) < enemyCount) {
                p.setGrounded(n, false);
            }
        }
        BattleUnits.getInstance();
        BattleUnits.updateUnits(delta);
    }

    /**
     * Steps the meteor, freeze and shield animations, lets UnitPool move and resolve enemies, then
     * flies bolts and missiles toward their targets.
     */
    private static void updateCombat(int delta) {
        UnitPool p = UnitPool.getInstance();
        if (meteorActive) {
            for (int i = 0; i < 5; i++) {
                if (meteorStates[i] == 1) {
                    // A falling meteor moves meteorSpeeds pixels per tick. When it reaches its
                    // landing row, the impact plays once and the map shakes, unless a shake is
                    // already running.
                    meteorY[i] += meteorSpeeds[i];
                    if (meteorY[i] >= meteorLandingY[i]) {
                        meteorStates[i] = 2;
                        meteorSprites[i].playSequence(1, false);
                        if (shakeTimer <= 0) {
                            shakeTimer = 6;
                        }
                    }
                    meteorSprites[i].advance(delta);
                } else if (meteorStates[i] == 2) {
                    // When the impact animation ends, dropMeteor either relaunches the slot or
                    // marks it spent.
                    if (meteorSprites[i].isFinished()) {
                        dropMeteor(i);
                    }
                    meteorSprites[i].advance(delta);
                }
            }
        }
        if (freezeActive) {
            freezeSprite.advance(delta);
            // The freeze resolves when its animation ends: negative freeze damage is applied to
            // every enemy, then a slow to each active ground enemy of the wave.
            if (freezeSprite.isFinished()) {
                freezeCasting = false;
                freezeActive = false;
                p.hitAll(-freezeDamage, false);
                for (int i = 0; i < MapData.waveEnemyCount; i++) {
                    if (p.isActive(i) && !p.isFlying(i)) {
                        p.applySlow(i, slowTime, slowPercent);
                    }
                }
            }
        }
        if (shieldSprite != null && shieldSprite.active) {
            shieldSprite.advance(delta);
            if (shieldSprite.isFinished()) {
                shieldSprite.active = false;
            }
        }
        p.tick(delta);
        UnitPool bolts = UnitPool.getInstance();
        for (int i = 0; i < 3; i++) {
            if (boltStates[i] == 1) {
                boltTimers[i]++;
                if (!bolts.isActive(boltTargets[i])) {
                    boltStates[i] = 2;
                    boltTimers[i] = 0;
                } else {
                    // Subtraction binds tighter than the shift, so dx and dy are whole pixels from
                    // the head to the target.
                    int dx = bolts.getX(boltTargets[i]) - boltTrailX[i][0] >> 10;
                    int dy = bolts.getY(boltTargets[i]) - boltTrailY[i][0] >> 10;
                    int distance;
                    if ((distance = IntSqrt.sqrt(dx * dx + dy * dy)) > 0) {
                        // Speed in fixed point: 165888 / 1024 = 162 pixels per 1000 delta units.
                        // For the first 16 ticks, trail point k also loses k * 16384 from the
                        // running speed, so point 1 moves at 149504 and point 2 at 116736, and the
                        // trail stretches out behind the head. Example: dx 30, dy 40 (distance 50)
                        // and delta 50 give a head step of 4976, about 4.9 pixels.
                        int speed = 165888;
                        for (int k = 0; k < 7; k++) {
                            if (boltTimers[i] < 16) {
                                speed -= k << 4 << 10;
                            }
                            long stepX = dx * speed / 1000 * delta / distance;
                            long stepY = dy * speed / 1000 * delta / distance;
                            boltTrailX[i][k] = (int) (boltTrailX[i][k] + stepX);
                            boltTrailY[i][k] = (int) (boltTrailY[i][k] + stepY);
                        }
                    }
                    // the bolt has passed its target or reached it
                    if (dx * (bolts.getX(boltTargets[i]) - boltTrailX[i][0] >> 10) <= 0 || distance == 0) {
                        boltStates[i] = 2;
                        boltTimers[i] = 0;
                        // Damage is passed as a negative amount.
                        bolts.damage(boltTargets[i], -boltDamage, 2);
                    }
                }
            } else if (boltStates[i] == 2) {
                // The hit animation lasts 6 ticks, then the slot is free again.
                boltTimers[i]++;
                if (boltTimers[i] >= 6) {
                    boltStates[i] = 0;
                }
            }
        }
        UnitPool missiles = UnitPool.getInstance();
        for (int i = 0; i < 3; i++) {
            if (missileStates[i] == 1) {
                missileTimers[i]++;
                if (!missiles.isActive(missileTargets[i])) {
                    missileStates[i] = 2;
                    missileTimers[i] = 0;
                } else {
                    // Missiles move as a single point at the bolt head's starting speed, with no
                    // trail.
                    int dx = missiles.getX(missileTargets[i]) - missileX[i] >> 10;
                    int dy = missiles.getY(missileTargets[i]) - missileY[i] >> 10;
                    int distance;
                    if ((distance = IntSqrt.sqrt(dx * dx + dy * dy)) > 0) {
                        long stepX = dx * 165888 / 1000 * delta / distance;
                        long stepY = dy * 165888 / 1000 * delta / distance;
                        missileX[i] = (int) (missileX[i] + stepX);
                        missileY[i] = (int) (missileY[i] + stepY);
                    }
                    if (dx * (missiles.getX(missileTargets[i]) - missileX[i] >> 10) <= 0 || distance == 0) {
                        missileStates[i] = 2;
                        missileTimers[i] = 0;
                        // A missile hit applies both damage and a slow to its target.
                        missiles.damage(missileTargets[i], -missileDamage, 2);
                        missiles.applySlow(missileTargets[i], slowTime, slowPercent);
                    }
                }
            } else if (missileStates[i] == 2) {
                missileTimers[i]++;
                if (missileTimers[i] >= 6) {
                    missileStates[i] = 0;
                }
            }
        }
    }

    /**
     * Relaunches meteor slot index until meteorCount drops have been handed out. After that it
     * marks the slot spent and, once all five animators have finished, ends the cast and deals
     * meteorDamage to every enemy once. Each new drop moves to another cell: the column advances
     * by 1 to 4 modulo 5, so it never repeats, and the row advances by 2 or 3.
     */
    public static void dropMeteor(int index) {
        if (++meteorsDropped >= meteorCount) {
            meteorStates[index] = 3;
            int done = 1;
            for (int k = 0; k < 5; k++) {
                if (!meteorSprites[k].isFinished()) {
                    done = 0;
                    break;
                }
            }
            if (done != 0 && meteorActive) {
                meteorActive = false;
                UnitPool.getInstance().hitAll(-meteorDamage, true);
            }
            return;
        }
        meteorStates[index] = 1;
        int columnStep = MathUtil.randomInt(1, 4);
        int rowStep = MathUtil.randomInt(2, 3);
        if (meteorColumn < 0) {
            meteorColumn = MathUtil.randomInt(0, 4);
        } else {
            meteorColumn = (meteorColumn + columnStep) % 5;
        }
        if (meteorRow < 0) {
            meteorRow = MathUtil.randomInt(0, 4);
        } else {
            meteorRow = (meteorRow + rowStep) % 5;
        }
        // the lower three quarters of the view are split into a 5x5 grid of drop areas
        int cellWidth = viewWidth / 5;
        int left = meteorColumn * cellWidth;
        int right = left + cellWidth;
        // Example: a 240 by 280 view gives cells 48 wide and 42 tall below a 70-pixel top band, so
        // a drop in row 2 lands between 154 and 196.
        int cellHeight = (viewHeight - (viewHeight >> 2)) / 5;
        int top = meteorRow * cellHeight + (viewHeight >> 2);
        int bottom = top + cellHeight;
        meteorX[index] = MathUtil.randomInt(left, right) + scrollX;
        meteorLandingY[index] = MathUtil.randomInt(top, bottom) + scrollY;
        // Starts anywhere from half a view above the view top down to an eighth of a view below
        // it.
        meteorY[index] = MathUtil.randomInt(-(viewHeight >> 1), viewHeight >> 3) + scrollY;
        // Deeper landings fall faster. Landing at 154 with scroll 0 gives 9 + 84 * 5 / 27 = 24
        // pixels per tick.
        meteorSpeeds[index] = 9 + (meteorLandingY[index] - (viewHeight >> 2)) * 5 / 27;
        meteorSprites[index].playSequence(0, true);
    }

    /**
     * Takes health from the core for an enemy that got through, then plays the hit animation and
     * the shake. At 0 health it moves to state 103 in endless mode or 102 otherwise; above 0 it
     * asks UnitPool to check whether the wave is cleared.
     */
    public static void damageCore(int amount) {
        coreHealth -= amount;
        leakedEnemies++;
        coreSprite.playSequence(1, false);
        if (shakeTimer <= 0) {
            shakeTimer = 6;
        }
        if (coreHealth <= 0) {
            coreHealth = 0;
            if (isEndless) {
                GameController2.changeState(103);
            } else {
                GameController2.changeState(102);
            }
        } else {
            UnitPool.getInstance().checkAllDead();
        }
        updateHudText();
        GameController2.hudAnimator.playSequence(1, false);
    }

    /**
     * Pads the health to two digits: 7 becomes "07", 12 stays "12".
     */
    public static void updateHudText() {
        if (coreHealth >= 10) {
            coreHealthText = new StringBuffer().append("").append(coreHealth).toString();
            return;
        }
        coreHealthText = new StringBuffer().append("0").append(coreHealth).toString();
    }

    /**
     * Writes a checkpoint for the current turn as record turnIndex + 1 of store 2, first clearing
     * the store if its first record belongs to another level. Multi-byte values are big-endian, in
     * the same layout that saveGame writes and restoreGame reads.
     */
    public static void saveCheckpoint() {
        byte[] previous;
        if ((previous = SaveStore.read(2, 1)) != null && previous[0] != levelIndex) {
            SaveStore.delete(2);
        }
        // 17 header bytes followed by 8 bytes for each placed unit
        byte[] data = new byte[(placedCount << 3) + 18];
        int pos = 0;
        data[pos++] = (byte) levelIndex;
        // Header fields: one byte each for turn, health and rank; two bytes each for gold, block
        // points, best score and best wave; four bytes for total score.
        data[pos++] = (byte) UnitPool.getInstance().turnIndex;
        data[pos++] = (byte) (gold >> 8);
        data[pos++] = (byte) gold;
        data[pos++] = (byte) (blockPoints >> 8);
        data[pos++] = (byte) blockPoints;
        data[pos++] = (byte) coreHealth;
        data[pos++] = (byte) rankLevel;
        data[pos++] = (byte) (bestScore >> 8);
        data[pos++] = (byte) bestScore;
        data[pos++] = (byte) (bestWave >> 8);
        data[pos++] = (byte) bestWave;
        data[pos++] = (byte) (totalScore >> 24);
        data[pos++] = (byte) (totalScore >> 16);
        data[pos++] = (byte) (totalScore >> 8);
        data[pos++] = (byte) totalScore;
        data[pos++] = (byte) placedCount;
        for (int i = 64; i < placedCount + 64; i++) {
            // Per unit: type, 16-bit tile index, level, animator cell, and a 24-bit action timer.
            data[pos++] = (byte) entities[i].unitType;
            data[pos++] = (byte) (entities[i].tileIndex >> 8);
            data[pos++] = (byte) entities[i].tileIndex;
            data[pos++] = (byte) entities[i].level;
            data[pos++] = (byte) entities[i].animator.cell;
            data[pos++] = (byte) (entities[i].actionTimer >> 16);
            data[pos++] = (byte) (entities[i].actionTimer >> 8);
            data[pos++] = (byte) entities[i].actionTimer;
        }
        SaveStore.write(2, UnitPool.getInstance().turnIndex + 1, data);
    }

    /**
     * Rebuilds the game from record slot of store 2. A record from another level wipes the store
     * and returns to state 101; a missing record only changes the state. Towers and heroes come
     * back through addUnit with their saved level and timer. Blocks re-close their grid cells,
     * recompute distances and come back through addBuilding, with the saved cell passed on through
     * blockVariant.
     */
    private static void restoreGame(int slot) {
        byte[] data;
        if ((data = SaveStore.read(2, slot)) != null) {
            if (levelIndex != data[0]) {
                SaveStore.delete(2);
                GameController2.changeState(101);
                return;
            }
            // data[1] is a signed byte, so turn indexes read back correctly only up to 127. The
            // script resumes at label turn + 2.
            UnitPool.getInstance().turnIndex = data[1];
            ScriptEvent.setResumeLabel(data[1] + 2);
            gold = (data[2] & 0xff) << 8 | data[3] & 0xff;
            blockPoints = (data[4] & 0xff) << 8 | data[5] & 0xff;
            coreHealth = data[6];
            displayedHealth = healthBarSprite.getWidth() * coreHealth / 15;
            rankLevel = data[7];
            bestScore = (data[8] & 0xff) << 8 | data[9] & 0xff;
            bestWave = (data[10] & 0xff) << 8 | data[11] & 0xff;
            totalScore = (data[12] & 0xff) << 24 | (data[13] & 0xff) << 16 | (data[14] & 0xff) << 8 | data[15] & 0xff;
            byte count = data[16];
            int pos = 17;
            for (int i = 0; i < count; i++) {
                byte type = data[pos++];
                int tile = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
                pos += 2;
                byte level = data[pos++];
                blockVariant = data[pos++];
                int timer = (data[pos] & 0xff) << 16 | (data[pos + 1] & 0xff) << 8 | data[pos + 2] & 0xff;
                pos += 3;
                if (type != 30 && type != 31 && type != 32 && type != 33) {
                    BattleUnits.addUnit(type, tile, level, timer);
                } else {
                    GridMap.markBlocked(tile / mapWidth + 1, tile % mapWidth + 1);
                    if (type == 32) {
                        GridMap.markBlocked(tile / mapWidth + 2, tile % mapWidth + 1);
                        GridMap.markBlocked(tile / mapWidth + 1, tile % mapWidth + 2);
                        GridMap.markBlocked(tile / mapWidth + 2, tile % mapWidth + 2);
                    }
                    GridMap.resetDistances();
                    computeDistances();
                    BattleUnits.addBuilding(type - 30, tile);
                }
            }
            updateHudText();
            return;
        }
        GameController2.changeState(101);
    }

    /**
     * With clear set, overwrites the resume record (record 3 in endless mode, record 2 otherwise,
     * both in store 1) with a single -1 byte. Without it, saves in the checkpoint layout, but only
     * in endless mode or before the last wave. The tutorial never saves.
     */
    public static void saveGame(boolean clear) {
        if (!isTutorial && clear) {
            byte[] data;
            (data = new byte[1])[0] = -1;
            if (isEndless) {
                SaveStore.write(1, 3, data);
                return;
            }
            SaveStore.write(1, 2, data);
            return;
        }
        if (!isTutorial && (isEndless || UnitPool.getInstance().turnIndex + 1 < MapData.waveCount)) {
            byte[] data = new byte[(placedCount << 3) + 18];
            int pos = 0;
            data[pos++] = (byte) levelIndex;
            data[pos++] = (byte) UnitPool.getInstance().turnIndex;
            data[pos++] = (byte) (gold >> 8);
            data[pos++] = (byte) gold;
            data[pos++] = (byte) (blockPoints >> 8);
            data[pos++] = (byte) blockPoints;
            data[pos++] = (byte) coreHealth;
            data[pos++] = (byte) rankLevel;
            data[pos++] = (byte) (bestScore >> 8);
            data[pos++] = (byte) bestScore;
            data[pos++] = (byte) (bestWave >> 8);
            data[pos++] = (byte) bestWave;
            data[pos++] = (byte) (totalScore >> 24);
            data[pos++] = (byte) (totalScore >> 16);
            data[pos++] = (byte) (totalScore >> 8);
            data[pos++] = (byte) totalScore;
            data[pos++] = (byte) placedCount;
            for (int i = 64; i < placedCount + 64; i++) {
                data[pos++] = (byte) entities[i].unitType;
                data[pos++] = (byte) (entities[i].tileIndex >> 8);
                data[pos++] = (byte) entities[i].tileIndex;
                data[pos++] = (byte) entities[i].level;
                data[pos++] = (byte) entities[i].animator.cell;
                data[pos++] = (byte) (entities[i].actionTimer >> 16);
                data[pos++] = (byte) (entities[i].actionTimer >> 8);
                data[pos++] = (byte) entities[i].actionTimer;
            }
            if (isEndless) {
                SaveStore.write(1, 3, data);
                return;
            }
            SaveStore.write(1, 2, data);
        }
    }

    /**
     * Reads the resume record for the current mode, in the layout saveGame writes, and rebuilds
     * units and blocks the same way restoreGame does; levelIndex is taken from the record.
     * loadPending is cleared whether or not a record exists.
     */
    private static void loadGame() {
        byte[] data;
        if (isEndless) {
            data = SaveStore.read(1, 3);
        } else {
            data = SaveStore.read(1, 2);
        }
        if (data != null) {
            levelIndex = data[0];
            UnitPool.getInstance().turnIndex = data[1];
            ScriptEvent.setResumeLabel(data[1] + 2);
            gold = (data[2] & 0xff) << 8 | data[3] & 0xff;
            blockPoints = (data[4] & 0xff) << 8 | data[5] & 0xff;
            coreHealth = data[6];
            displayedHealth = healthBarSprite.getWidth() * coreHealth / 15;
            rankLevel = data[7];
            bestScore = (data[8] & 0xff) << 8 | data[9] & 0xff;
            bestWave = (data[10] & 0xff) << 8 | data[11] & 0xff;
            totalScore = (data[12] & 0xff) << 24 | (data[13] & 0xff) << 16 | (data[14] & 0xff) << 8 | data[15] & 0xff;
            byte count = data[16];
            int pos = 17;
            for (int i = 0; i < count; i++) {
                byte type = data[pos++];
                int tile = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
                pos += 2;
                byte level = data[pos++];
                blockVariant = data[pos++];
                int timer = (data[pos] & 0xff) << 16 | (data[pos + 1] & 0xff) << 8 | data[pos + 2] & 0xff;
                pos += 3;
                if (type != 30 && type != 31 && type != 32 && type != 33) {
                    BattleUnits.addUnit(type, tile, level, timer);
                } else {
                    GridMap.markBlocked(tile / mapWidth + 1, tile % mapWidth + 1);
                    if (type == 32) {
                        GridMap.markBlocked(tile / mapWidth + 2, tile % mapWidth + 1);
                        GridMap.markBlocked(tile / mapWidth + 1, tile % mapWidth + 2);
                        GridMap.markBlocked(tile / mapWidth + 2, tile % mapWidth + 2);
                    }
                    GridMap.resetDistances();
                    computeDistances();
                    BattleUnits.addBuilding(type - 30, tile);
                }
            }
        }
        loadPending = false;
        updateHudText();
    }

    /**
     * While no dialog or menu is showing, a fresh direction press moves the cursor one tile: 0 up,
     * 1 right, 2 down, 3 left, and 4..7 the diagonals. After a hold longer than 500, the held
     * direction repeats every tick, with diagonals done as two moves. The action key on a settled
     * cursor in state 101 opens the menu for the tile: slot tiles go to 112 when occupied or 126
     * when empty, and path tiles go to 110 for a non-block unit or 109 otherwise.
     */
    private static void handleInput(int delta) {
        if (!DialogBox.active && !Cursor.active) {
            if (GridMap.readDirection() == 3) {
                moveCursor(-1, 0);
            } else if (GridMap.readDirection() == 1) {
                moveCursor(1, 0);
            } else if (GridMap.readDirection() == 0) {
                moveCursor(0, -1);
            } else if (GridMap.readDirection() == 2) {
                moveCursor(0, 1);
            } else if (GridMap.readDirection() == 4) {
                moveCursor(-1, -1);
            } else if (GridMap.readDirection() == 5) {
                moveCursor(1, -1);
            } else if (GridMap.readDirection() == 6) {
                moveCursor(-1, 1);
            } else if (GridMap.readDirection() == 7) {
                moveCursor(1, 1);
            } else if (KeyInput.holdTime > 500) {
                if (GridMap.peekDirection() == 3 || GridMap.peekDirection() == 4 || GridMap.peekDirection() == 6) {
                    moveCursor(-1, 0);
                }
                if (GridMap.peekDirection() == 1 || GridMap.peekDirection() == 5 || GridMap.peekDirection() == 7) {
                    moveCursor(1, 0);
                }
                if (GridMap.peekDirection() == 0 || GridMap.peekDirection() == 4 || GridMap.peekDirection() == 5) {
                    moveCursor(0, -1);
                }
                if (GridMap.peekDirection() == 2 || GridMap.peekDirection() == 6 || GridMap.peekDirection() == 7) {
                    moveCursor(0, 1);
                }
            }
            if (cursorOffsetX == 0 && cursorOffsetY == 0 && !meteorActive && !freezeCasting && GameController2.currentState == 101 && GridMap.isActionPressed()) {
                BattleUnits.getInstance();
                if (tileType == 2) {
                    if (BattleUnits.getUnitSlot(currentTileIndex) >= 0) {
                        GameController2.changeState(112);
                    } else {
                        GameController2.changeState(126);
                    }
                    KeyInput.setSoftKeys(3);
                } else if (tileType == 1) {
                    if (BattleUnits.getUnitSlot(currentTileIndex) >= 0 && BattleUnits.getType(currentTileIndex) != 32) {
                        GameController2.changeState(110);
                    } else {
                        GameController2.changeState(109);
                    }
                    KeyInput.setSoftKeys(3);
                }
                InputHandler.removeHandler("skill");
                skillMenuOpen = false;
                skillMenuX = -Commands.selectedFrame.getWidth() / 2;
            }
            // Key timers and the hold time grow by delta each frame; the hold time grows only
            // while a direction is down.
            for (int i = 0; i < GridMap.keyStates.length; i++) {
                GridMap.keyStates[i] += delta;
            }
            if (GridMap.peekDirection() != -1) {
                KeyInput.holdTime += delta;
            }
        }
    }

    /**
     * Negative amounts spend gold; no floor or cap is applied here.
     */
    public static void addGold(int amount) {
        gold += amount;
    }

    public static void addBlockPoints(int amount) {
        blockPoints += amount;
    }

    /**
     * Builds the unit shown during placement from the menu slot. Ids below 5 become a tower
     * controller and other ids a hero behaviour with index id - 5; tile -1 keeps the preview off
     * the grid.
     */
    public static void createTowerPreview(int slot) {
        int type = -1;
        if (GameController2.buildMenuItems == GameController2.towerNames) {
            type = MapData.towerTypes[slot];
        } else if (GameController2.buildMenuItems == GameController2.heroNames) {
            type = MapData.heroTypes[slot];
        }
        if (type < 5) {
            previewUnit = new UnitController(type, -1, 0, 0);
            return;
        }
        previewUnit = new UnitBehavior(type, type - 5, -1, 0, 0);
    }

    /**
     * Block kinds become unit types 30..33, and kind 0 also picks a random sprite cell from group
     * 44.
     */
    public static void createBlockPreview(int kind) {
        if (kind == 0) {
            blockVariant = MathUtil.randomInt(0, Heap.cellCounts[44]);
        }
        previewUnit = new Panel(kind + 30, 0, 0, 0);
    }

    /**
     * Queues the first step of the script with this id, creating the event vectors on first use. A
     * non-zero id while a resume label is set also sets ScriptEvent.skipping. The id must exist in
     * the loaded table.
     */
    public static void startScript(int id) {
        if (finishedEvents == null) {
            finishedEvents = new Vector<>();
        }
        if (pendingEvents == null) {
            pendingEvents = new Vector<>();
        }
        if (id != 0 && ScriptEvent.resumeLabel != -1) {
            ScriptEvent.skipping = true;
        }
        int index = findScriptIndex(id);
        ScriptEvent event;
        (event = new ScriptEvent(scriptSteps[index][0], 0)).steps = scriptSteps[index];
        event.scriptIndex = (byte) index;
        queueEvent(event);
    }

    /**
     * Linear search by id; returns -1 when no script has that id.
     */
    private static int findScriptIndex(int id) {
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An event that is already done when created finishes at once, which can chain through several
     * steps in a single call.
     */
    private static void queueEvent(ScriptEvent event) {
        if (event.done == 1) {
            finishEvent(event);
            return;
        }
        pendingEvents.addElement(event);
    }

    /**
     * Records the event for removal and queues the next step of its script. After the last step, a
     * repeating script raises the difficulty and restarts, while any other script starts each of
     * its successors. Example: bountyScale 100 with a step of 110 becomes 110, with integer
     * truncation.
     */
    private static void finishEvent(ScriptEvent event) {
        finishedEvents.addElement(event);
        if (event.steps != null) {
            int step;
            if ((step = event.stepIndex) < event.steps.length - 1) {
                step++;
                ScriptEvent next;
                (next = new ScriptEvent(event.steps[step], step)).steps = event.steps;
                next.scriptIndex = event.scriptIndex;
                queueEvent(next);
                return;
            }
            if (step != -1) {
                // a repeating script raises the difficulty and starts over
                if (scriptRepeats[event.scriptIndex]) {
                    groundHpBonus += MapData.groundHpBonusStep;
                    flyingHpBonus += MapData.flyingHpBonusStep;
                    bossHpBonus += MapData.bossHpBonusStep;
                    bountyScale = bountyScale * MapData.bountyScaleStep / 100;
                    spawnIntervalScale = spawnIntervalScale * MapData.spawnIntervalScaleStep / 100;
                    enemySpeedScale = enemySpeedScale * MapData.enemySpeedScaleStep / 100;
                    abilityScale = abilityScale * MapData.abilityScaleStep / 100;
                    startScript(scriptIds[event.scriptIndex]);
                    return;
                }
                for (int i = 0; i < nextScriptIds[event.scriptIndex].length; i++) {
                    startScript(nextScriptIds[event.scriptIndex][i]);
                }
            }
        }
    }

    /**
     * Steps pending events from last to first. Events queued during the loop are appended past the
     * starting index, so their first step happens next frame. Finished events are removed only
     * after the loop, so the indices stay valid while iterating.
     */
    public static void dispatchPending(int delta) {
        for (int i = pendingEvents.size() - 1; i >= 0; i--) {
            ScriptEvent event;
            (event = (ScriptEvent) pendingEvents.elementAt(i)).step(delta);
            if (event.done == 1) {
                finishEvent(event);
            }
        }
        for (int i = 0; i < finishedEvents.size(); i++) {
            pendingEvents.removeElement(finishedEvents.elementAt(i));
        }
        finishedEvents.removeAllElements();
    }

    /**
     * Maps enemy types 10..22 to a group from 0 to 5 through a fixed table; any other type gives
     * -1.
     */
    public static int getTypeGroup(int type) {
        int group = -1;
        if (type == 10) {
            group = 4;
        } else if (type == 11) {
            group = 3;
        } else if (type == 12) {
            group = 5;
        } else if (type == 13) {
            group = 1;
        } else if (type == 18) {
            group = 4;
        } else if (type == 17) {
            group = 0;
        } else if (type == 14) {
            group = 4;
        } else if (type == 15) {
            group = 2;
        } else if (type == 16) {
            group = 0;
        } else if (type == 19) {
            group = 4;
        } else if (type == 20) {
            group = 0;
        } else if (type == 21) {
            group = 0;
        } else if (type == 22) {
            group = 0;
        }
        return group;
    }

    /**
     * Allocates the pool on the first call, then respawns each dead particle (state -1). About
     * half appear on the top edge at a random x. The rest alternate between the right and left
     * edges at a random height, starting with the right.
     */
    private static void spawnWeatherParticles() {
        if (starParticles == null) {
            starParticles = new Particle[particleCount];
            for (int i = 0; i < particleCount; i++) {
                starParticles[i] = new Particle();
            }
        }
        if (starParticles != null) {
            int side = 0;
            for (int i = 0; i < particleCount; i++) {
                if (starParticles[i] == null) {
                    if (MathUtil.randomInt(0, 100) < 50) {
                        starParticles[i].spawn(MathUtil.randomInt(0, GameMidlet.screenWidth), 0);
                    } else {
                        side++;
                        if (side % 2 == 0) {
                            starParticles[i].spawn(1, MathUtil.randomInt(0, GameMidlet.screenHeightAdj));
                            side = 0;
                        } else {
                            starParticles[i].spawn(GameMidlet.screenWidth - 1, MathUtil.randomInt(0, GameMidlet.screenHeightAdj));
                        }
                    }
                } else if (starParticles[i].state == -1) {
                    if (MathUtil.randomInt(0, 100) < 50) {
                        starParticles[i].spawn(MathUtil.randomInt(0, GameMidlet.screenWidth), 0);
                    } else {
                        side++;
                        if (side % 2 == 0) {
                            starParticles[i].spawn(1, MathUtil.randomInt(0, GameMidlet.screenHeightAdj));
                            side = 0;
                        } else {
                            starParticles[i].spawn(GameMidlet.screenWidth - 1, MathUtil.randomInt(0, GameMidlet.screenHeightAdj));
                        }
                    }
                }
            }
        }
    }

    /**
     * The unchecked cast lets Java treat the throwable as the unchecked type T, so checked
     * exceptions pass through unwrapped. The RuntimeException return type lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

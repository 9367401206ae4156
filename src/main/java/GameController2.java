/*
 * Runs the game's front end as a numbered state machine. changeState does the one-time setup for a
 * state. update runs once per frame to read keys and advance timers, and render draws what the
 * current state shows. States below 100 are menus, splash screens and dialogs handled here. States
 * 100 and above go to GameController, and render also hands state 34 to GameController.render so
 * the pause menu sits over the game. A ten-entry stack packs each state left behind with its
 * cursor row so going back restores both.
 */
import java.util.Vector;


public final class GameController2 {
    /**
     * Shared text slots. Slot 0 holds the prompt for the confirm state 35. changeState splits it
     * at the first '|' into slot 1 (title) and slot 2 (detail). initGame reads slots 3 and 7 as
     * the extra menu entries used when featureFlags[2] is set.
     */
    public static final String[] textSlots = new String[8];
    private static String screenTitle;
    private static String[] mainMenuItems;
    private static String[] altMenuItems;
    private static String[] pauseMenuItems;
    private static String[] tutorialPauseMenuItems;
    private static String[] optionsMenuItems;
    private static String[] confirmItems;
    public static String[] choiceItems;
    public static String[] blockNames;
    public static String[] towerMenuFull;
    public static String[] towerMenuMaxLevel;
    public static String[] unitNames;
    public static String[] mapNames;
    private static String[] continueOrNewItems;
    /**
     * True until the tutorial text of state 53 has been shown. Entering 53 clears it, and
     * saveSettings stores the inverse as byte 0 of save record 5.
     */
    private static boolean showTutorial;
    /**
     * Set once the player declines the tutorial offer in state 56 and stored as byte 1 of save
     * record 5. While it is false, starting the campaign passes through that offer first.
     */
    public static boolean tutorialDone;
    public static String[] heroNames;
    public static String[] towerNames;
    public static String[] buttonLabels;
    public static String[] buildMenuItems;
    public static String[] towerMenuItems;
    public static String[] mapDescriptions;
    public static String[] endlessMapDescriptions;
    public static String[] endlessMapNames;
    private static String startLabel;
    private static String endlessLabel;
    private static String bestScorePrefix;
    
    /**
     * Extra vertical offsets: mapPathOffsetY moves the map picture in drawMapPanel, and
     * mapInfoOffsetY moves the description box set up for state 50. A nonzero mapInfoOffsetY also
     * changes that box's bottom margin from 20 px to 13 px.
     */
    public static int mapPathOffsetY = 0;
    public static int mapInfoOffsetY = 0;
    /**
     * When false and the screen is wider than tall, states 34 and 35 swap width and height before
     * laying out their menus. The menu then takes the smaller extent as its width and the larger
     * as its height.
     */
    public static boolean forceLandscape = false;
    
    public static String[] cheatCommands = new String[]{
        " add  100  golds",
        " add  10  wood",
        " add  1  Hp",
        " upgrade  all",
        " speed  level  up",
        " wave  +  1",
        " wave  +  10",
        " nothing to do",
        " LOSE",
        " load wave  +  1",
        " load wave  +  10",
        " load wave  -  1",
        " view monster Hp",
        " WIN",
        " win next wave",
        " win next 5 waves",
        " win next 10 waves",
        " last wave"
    };
    
    /**
     * Starts at 2, so the first update frames create a font (2), then load resources, config and
     * the save (3), before either the locale chooser (4) or game setup (5).
     */
    public static int currentState = 2;
    
    public static Font mainFont;
    public static Font smallFont;
    
    /**
     * Answer from the last confirm dialog (state 35). It is true when the second entry of
     * confirmItems was chosen, and states 7 and 8 copy it into Sound.soundOn.
     */
    private static boolean confirmed;
    /**
     * Target state when a state-35 prompt is confirmed; defaultReturnState is used for the other
     * answer. Leaving 35 resets them to 0 and 1, so a prompt that sets no default goes back by
     * popping the stack.
     */
    public static int returnState;
    public static int defaultReturnState = 1;
    /**
     * Holds the link text used by states 39 to 41; state 41 copies it into GameMidlet.exitUrl.
     */
    public static String selectedName;
    
    /**
     * Back-navigation stack of up to ten entries. Each entry packs a state in the low 16 bits and
     * that state's cursor row in the high 16 bits (see pushState). stackTop is both the entry
     * count and the next free index.
     */
    private static int[] stateStack = new int[10];
    public static int stackTop = 0;
    
    /**
     * Where the splash sprite is drawn. update resets this to homeX/homeY every frame before the
     * state logic runs, and only state 9 moves it away.
     */
    private static int drawX;
    private static int drawY;
    
    /**
     * Splash geometry set when entering state 9. slideDistance is how far the sprite travels left,
     * bounceHeight is the resting height from which each hop rises, and homeX/homeY is the centred
     * resting spot.
     */
    private static int slideDistance;
    private static int bounceHeight;
    /**
     * Counts milliseconds in states 9 and 13, but counts frames in state 10, where it indexes
     * splashFrames.
     */
    private static int splashTimer;
    private static int homeX;
    private static int homeY;
    
    private static Sprite cannonSprite;
    private static Sprite towerSprite;
    private static Sprite enemySprite;
    private static Sprite waveSprite;
    /**
     * Sprite drawn by the splash and title states. changeState(17) swaps in each title frame, and
     * state 31 drops it when a game starts.
     */
    private static Sprite currentSprite;
    /**
     * Optional title overlay. It stays null if its resource throws while loading in initGame; the
     * title states then draw the main sprite in the raised position instead.
     */
    private static Sprite overlaySprite;
    /**
     * Holds the three cannon frames during states 9 and 10. loadResources later fills it with the
     * title frames, which changeState(17) shows one by one before setting the array to null.
     */
    private static Sprite[] splashFrames;
    
    /**
     * Animated map pictures for campaign and endless selection. They are created during the
     * state-22 intro and released in state 31 when a game starts.
     */
    private static SpriteAnimator campaignMapBox;
    private static SpriteAnimator endlessMapBox;
    public static Sprite topBarTile;
    public static Sprite topBarCap;
    private static Sprite mapMarker;
    
    /**
     * Top-bar tile height minus 12, set in the intro steps before 100. It positions dialogs, the
     * map panel and the top-bar labels.
     */
    public static int panelTop;
    public static SpriteAnimator[] enemyAnimators;
    public static String[] enemyNames;
    public static String[] enemyClassTexts;
    public static Sprite[] enemyClassIcons;
    public static int enemyIntroIndex = 0;
    public static Sprite infoIcon;
    public static Sprite waveIcon;
    public static Sprite lifeIcon;
    public static Sprite coinSmallIcon;
    /**
     * Number of campaign maps cleared. It is compared with GameConstants.endlessUnlocks to unlock
     * endless maps, used as the default map row, and picks the campaign picture's sequence.
     */
    public static byte mapsCleared = 0;
    /**
     * Created in the intro step before 70. drawMapPanel forces its sequence back to 4 before every
     * draw.
     */
    public static SpriteAnimator hudAnimator;
    /**
     * Created inactive. buildHitAreas(4) centres it on the info area and activates it.
     */
    public static SpriteAnimator infoPanel;
    /**
     * Progress counters filled by loadResources; state 12 turns them into the loading bar
     * percentage.
     */
    private static int loadedCount;
    private static int loadTotal;
    /**
     * Index of the next title frame for changeState(17); it is reset to 0 after the last frame.
     */
    private static int splashIndex;
    /**
     * Hint drawn under the title in states 17 and 18 when featureFlags[2] is set, blinking with
     * blinkOn.
     */
    private static String hintText;
    
    /**
     * Accumulates frame time in states 17 and 18 and flips blinkOn at every 500 ms.
     */
    private static int blinkTimer = 0;
    private static boolean blinkOn = true;
    /**
     * Whether buildOptionsMenu adds the reset entry. It is true when options is opened from the
     * main menu and false when opened from the pause menu.
     */
    private static boolean showResetItem = true;
    /**
     * Request to start the menu music. update plays it on the next frame spent in state 21 and
     * clears the flag.
     */
    public static boolean menuMusicPending;
    /**
     * Set when leaving the pause state 34. The first intro step of the next visit to state 22
     * calls GameController.reset() and clears it.
     */
    private static boolean returnPending = false;
    /**
     * Map row stored in the save record of the current mode, or -1 when there is none. Picking
     * that same row in state 50 opens the continue-or-new screen 51.
     */
    private static int savedProgress;
    private static int choiceIndex;
    /**
     * Progress of the state-22 intro, from 0 to 100. Each update frame does one loading chunk and
     * moves it to the next checkpoint, and render draws it as a bar.
     */
    private static int introStep;
    private static String loadingLabel;
    private static String aboutText;
    private static String helpText;
    private static String moneyLabel;
    private static String healthLabel;
    private static String waveLabel;
    /**
     * True when the tutorial was started from its own main-menu entry, and false when it was
     * started from the state-56 offer.
     */
    public static boolean tutorialFromMenu;
    
    /**
     * Set after a locale table is loaded in state 4 and cleared once initGame has run in state 5.
     */
    public static boolean needsRedraw = false;
    
    /**
     * Moves to newState in three phases. First it cleans up after the state being left. Then it
     * applies redirects that replace newState: popping the stack, confirm prompts, title-frame
     * stepping and the full reset. Finally it does the one-time setup for the final target and
     * stores it in currentState. It restores a popped cursor row last, once the new menu exists.
     */
    public static void changeState(int newState)
    {
        // A running game session is reset first, whatever the target is.
        if (GameController.sessionActive)
        {
            GameController.reset();
        }
        
        // Leaving the pause menu records that a reset is owed; the first intro step of state 22
        // performs it.
        if (currentState == 34)
        {
            returnPending = true;
        }
        
        // Cursor row to reselect after a pop; -1 keeps whatever the new menu selects.
        int restoreCursor = -1;
        switch (currentState)
        {
            // Leaving the options menu (27) writes the save.
            case 27:
                GameMidlet.writeSave();
                break;
            // Leaving the confirm dialog clears its prompt and resets the return targets, so the
            // next prompt starts with returnState 0 and a pop as its default.
            case 35:
                textSlots[0] = null;
                returnState = 0;
                defaultReturnState = 1;
                break;
            default:
                break;
        }
        
        // Soft-key layout passed to KeyInput.setSoftKeys after setup. The value 2 is ORed in
        // whenever the stack is not empty.
        int menuFlags = 0;
        switch (newState)
        {
            // State 1 is not a screen but a request to go back.
            case 1:
            {
                // Going back from map selection always leads to the intro state 22. The touch
                // handler for map boxes that buildHitAreas registered for the current mode is
                // removed first.
                if (currentState == 50)
                {
                    if (GameWorld.isEndless)
                    {
                        InputHandler.removeHandler("choose_endless_map");
                    }
                    else
                    {
                        InputHandler.removeHandler("choose_map");
                    }
                    newState = 22;
                }
                else
                {
                    // Pops the last entry (precondition: stackTop > 0). If 27 | 2 << 16 = 131099
                    // was stored, newState becomes 27 and the cursor goes back to row 2 once that
                    // menu is shown.
                    int saved = stateStack[--stackTop];
                    newState = saved & 0xFFFF;
                    restoreCursor = saved >>> 16;
                }
                break;
            }
            // Redirects to a yes/no prompt. Through return states 7 and 8, its answer decides
            // whether sound is on.
            case 6:
            {
                returnState = 7;
                defaultReturnState = 8;
                textSlots[0] = ResourceLoader.getString(570361020);
                newState = 35;
                break;
            }
            // Each entry to 17 shows the next title frame, and update re-enters 17 after 3000 ms
            // or a skip. The first frame also starts the menu music. After the last frame the
            // array is dropped and the intro state 22 runs.
            case 17:
            {
                if ((splashIndex == 0))
                {
                    playSound(184550622, false);
                    menuMusicPending = false;
                }
                if ((splashIndex < splashFrames.length))
                {
                    currentSprite = splashFrames[splashIndex];
                    splashIndex++;
                }
                else
                {
                    splashFrames = null;
                    splashIndex = 0;
                    newState = 22;
                }
                break;
            }
            // Full reset after confirmation: it deletes save records 1, 0 and 5, zeroes both
            // best-score tables and mapsCleared, saves the zeroed scores and restores the tutorial
            // flags. It then shows the title screen 55 with its own heading.
            case 28:
                SaveStore.delete(1);
                SaveStore.delete(0);
                SaveStore.delete(5);
                showTutorial = true;
                tutorialDone = false;
                for (int i = 0; i < GameController.bestScores.length; i++)
                {
                    GameController.bestScores[i] = 0;
                }
                for (int i = 0; i < GameController.endlessBestScores.length; i++)
                {
                    GameController.endlessBestScores[i] = 0;
                }
                mapsCleared = 0;
                GameController.saveScores();
                DataSerializer.reset();
                newState = 55;
                GameUi.resetFlags();
                screenTitle = ResourceLoader.getString(570361115);
                break;
            // With wapType "2" the link is first confirmed through state 35; confirming leads to
            // 41, which stores the link and moves on to 43. Otherwise state 40 shows a message
            // with the link in place of %0s.
            case 39:
                if ("2".equals(GameMidlet.wapType))
                {
                    selectedName = GameMidlet.upsellUrl;
                    textSlots[0] = ResourceLoader.getString(570360974);
                    returnState = 41;
                    newState = 35;
                    break;
                }
                selectedName = GameMidlet.upsellUrl;
                newState = 40;
                break;
            default:
                break;
        }
        
        // Commands.dispatch receives the target after the redirects above.
        Commands.dispatch(newState);
        
        // If demo mode supplies a replacement target other than 35, the setup switch below is
        // skipped and the replacement only becomes currentState.
        boolean commandExecuted = false;
        if (GameMidlet.featureFlags[2])
        {
            int demoState = DemoMode.nextState(newState);
            if (demoState != 0)
            {
                newState = demoState;
                commandExecuted = (newState != 35);
            }
        }
        
        if (!commandExecuted)
        {
            // States from 100 up belong to GameController, and the stack is emptied because
            // popping never leads back into a gameplay state.
            if (newState >= 100)
            {
                stackTop = 0;
                GameController.setState(newState);
            }
            else
            {
                GameMidlet.needsRedraw = true;
                switch (newState)
                {
                    // Locale chooser: the fonts must exist before the locale names can be shown in
                    // the cursor list.
                    case 4:
                    {
                        initFonts();
                        Cursor.show(ResourceLoader.localeNames, mainFont);
                        menuFlags = 1;
                        break;
                    }
                    // Prepares the cannon splash: two frames cut from cannonSprite, then the whole
                    // sprite, plus the slide geometry. For a 240 px wide screen and a 100 px wide
                    // sprite, slideDistance = (240 + 100) >> 1 = 170 and homeX = 70.
                    case 9:
                    {
                        GameUi.resetFlags();
                        int spriteH = cannonSprite.getHeight();
                        splashFrames = new Sprite[3];
                        splashFrames[0] = new Sprite(cannonSprite, 0, 94, spriteH);
                        splashFrames[1] = new Sprite(cannonSprite, 0, 129, spriteH);
                        splashFrames[2] = cannonSprite;
                        splashTimer = 0;
                        slideDistance = GameMidlet.screenWidth + cannonSprite.getWidth() >> 1;
                        bounceHeight = (GameMidlet.screenHeightAdj - spriteH) / 2;
                        homeX = (GameMidlet.screenWidth - cannonSprite.getWidth()) / 2;
                        homeY = bounceHeight;
                        Sound.playSound(184550475, false);
                        break;
                    }
                    // Frame stepping starts from splashFrames[0] at the resting spot, using the
                    // default cooldown on slot 1.
                    case 10:
                    {
                        splashTimer = 0;
                        drawX = homeX;
                        drawY = homeY;
                        Cooldowns.startDefault();
                        break;
                    }
                    case 11:
                    {
                        currentSprite = cannonSprite;
                        Cooldowns.start(1, 800);
                        break;
                    }
                    // Places the loading text one line plus 10 px below the sprite and starts
                    // loader thread 0. update polls GameMidlet.threads[0] to see when it has
                    // finished.
                    case 12:
                    {
                        int loadY = homeY + cannonSprite.getHeight() + mainFont.getLineHeight() + 10;
                        LoadingScreen.show(ResourceLoader.getString(570361124), mainFont, loadY, false);
                        LOTR.startThread(0, null);
                        break;
                    }
                    // Stops the splash sound and gives the stripe wipe drawn by render 1000 ms on
                    // cooldown slot 1.
                    case 13:
                    {
                        splashTimer = 0;
                        GameUi.resetFlags();
                        Cooldowns.start(1, 1000);
                        Sound.stopAll();
                        Sound.stopSound(184550475);
                        break;
                    }
                    // Each of the three still screens lasts 3000 ms unless skipped.
                    case 14:
                    case 15:
                    case 16:
                    {
                        Cooldowns.start(1, 3000);
                        break;
                    }
                    // Main menu. The item list with the endless entry is used only once
                    // mapsCleared reaches the first endless unlock threshold, because altMenuItems
                    // lacks that entry. The menu area and soft-key areas come from three tracks of
                    // one Commands movie. The stack and pending key commands are cleared because
                    // the main menu is the root of navigation.
                    case 21:
                    {
                        boolean endlessUnlocked = mapsCleared >= GameConstants.endlessUnlocks[0];
                        ActionTrack menuTrack = Commands.getTrack(50332662, 0);
                        Cursor.setArea(menuTrack);
                        int mx = menuTrack.getX();
                        int my = menuTrack.getY();
                        int mw = menuTrack.getWidth();
                        int mh = menuTrack.getHeight();
                        if (endlessUnlocked)
                        {
                            Cursor.show(mainMenuItems, null, mainFont, mx, my, mw, mh);
                        }
                        else
                        {
                            Cursor.show(altMenuItems, null, mainFont, mx, my, mw, mh);
                        }
                        KeyInput.setSoftKeyAreas(Commands.getTrack(50332662, 1), Commands.getTrack(50332662, 2));
                        selectedName = null;
                        menuFlags = 3;
                        stackTop = 0;
                        KeyInput.setActiveKey(-1);
                        KeyInput.commandA = 0;
                        KeyInput.commandB = 0;
                        KeyInput.commandC = 0;
                        break;
                    }
                    // Starts the stepped intro and returns at once, so no soft keys are set and no
                    // cursor row is restored.
                    case 22:
                    {
                        currentState = 22;
                        GameUi.resetFlags();
                        KeyInput.setSoftKeys(-1);
                        introStep = 0;
                        return;
                    }
                    // Coming from state 33, the launcher becomes the root of navigation, so the
                    // stack is emptied.
                    case 24:
                    {
                        GameLauncher.start(DataSerializer.entryNames, DataSerializer.entryValues, mainFont);
                        if (currentState == 33)
                        {
                            stackTop = 0;
                            menuFlags = 1;
                        }
                        break;
                    }
                    // The options list is rebuilt on each entry so its on/off words match the
                    // current settings.
                    case 27:
                    {
                        buildOptionsMenu();
                        Cursor.show(optionsMenuItems, mainFont);
                        menuFlags = 4;
                        break;
                    }
                    // Help dialog. The side margin is 1/32 of the width. The top is one fifth of
                    // the height, but at least one text line plus 10 px below the top bar (or
                    // below panelTop when topBarCap is not loaded). The box stops two soft-key
                    // heights above the bottom. Example: height 320, line height 16 and a 30 px
                    // cap give a minimum of 56, so dy stays at 64.
                    case 29:
                    {
                        int left = GameMidlet.screenWidth >> 5;
                        int width = GameMidlet.screenWidth - (left << 1);
                        int dy = GameMidlet.screenHeightAdj / 5;
                        if (topBarCap == null)
                        {
                            if (dy < panelTop + mainFont.getLineHeight() + 10)
                            {
                                dy = panelTop + mainFont.getLineHeight() + 10;
                            }
                        }
                        else if (dy < topBarCap.getHeight() + mainFont.getLineHeight() + 10)
                        {
                            dy = topBarCap.getHeight() + mainFont.getLineHeight() + 10;
                        }
                        int dh = GameMidlet.screenHeightAdj - dy - (KeyInput.softKeySprite.getHeight() << 1);
                        DialogBox.show(helpText, ResourceLoader.getString(570360994), mainFont, left, dy, width, dh);
                        Cursor.active = false;
                        break;
                    }
                    // About dialog, using the same layout as help with the text built during the
                    // intro.
                    case 30:
                    {
                        int left = GameMidlet.screenWidth >> 5;
                        int width = GameMidlet.screenWidth - (left << 1);
                        int dy = GameMidlet.screenHeightAdj / 5;
                        if (topBarCap == null)
                        {
                            if (dy < panelTop + mainFont.getLineHeight() + 10)
                            {
                                dy = panelTop + mainFont.getLineHeight() + 10;
                            }
                        }
                        else if (dy < topBarCap.getHeight() + mainFont.getLineHeight() + 10)
                        {
                            dy = topBarCap.getHeight() + mainFont.getLineHeight() + 10;
                        }
                        int dh = GameMidlet.screenHeightAdj - dy - (KeyInput.softKeySprite.getHeight() << 1);
                        DialogBox.show(aboutText, ResourceLoader.getString(570361045), mainFont, left, dy, width, dh);
                        Cursor.active = false;
                        break;
                    }
                    // Empties the stack and clears pending key command B; update then moves on to
                    // gameplay state 100.
                    case 31:
                    {
                        stackTop = 0;
                        KeyInput.commandB = 0;
                        break;
                    }
                    // The pause menu takes 70% of the possibly swapped height and is centred: with
                    // sh = 320, menuH = 224 and my = (320 - 224) >> 1 = 48. The tutorial uses its
                    // shorter item list.
                    case 34:
                    {
                        int sw = GameMidlet.screenWidth;
                        int sh = GameMidlet.screenHeightAdj;
                        if (!forceLandscape && sw > sh)
                        {
                            sw = GameMidlet.screenHeightAdj;
                            sh = GameMidlet.screenWidth;
                        }
                        int menuH = sh * 7 / 10;
                        int my = sh - menuH >> 1;
                        if (GameWorld.isTutorial)
                        {
                            Cursor.show(tutorialPauseMenuItems, null, mainFont, 0, my, sw, menuH);
                        }
                        else
                        {
                            Cursor.show(pauseMenuItems, null, mainFont, 0, my, sw, menuH);
                        }
                        menuFlags = 3;
                        break;
                    }
                    // Generic confirm dialog. A prompt "Quit?|Progress lost" gives the title
                    // "Quit?" and the detail "Progress lost". Without '|', the whole prompt is the
                    // title and the detail is null. The choice list fills 3/4 of the height,
                    // centred.
                    case 35:
                    {
                        String prompt = textSlots[0];
                        String title = prompt;
                        String detail = null;
                        if ((prompt != null))
                        {
                            int pipePos = prompt.indexOf('|');
                            if ((pipePos != -1))
                            {
                                title = prompt.substring(0, pipePos);
                                detail = prompt.substring(pipePos + 1);
                            }
                        }
                        textSlots[1] = title;
                        textSlots[2] = detail;
                        int sh = GameMidlet.screenHeightAdj;
                        int sw = GameMidlet.screenWidth;
                        if (!forceLandscape && sw > sh)
                        {
                            int temp = sh;
                            sh = sw;
                            sw = temp;
                        }
                        int menuH = sh * 3 / 4;
                        Cursor.show(confirmItems, textSlots[1], mainFont, 0, (sh - menuH) >> 1, sw, menuH);
                        menuFlags = 1;
                        break;
                    }
                    case 40:
                    {
                        DialogBox.show(StringUtil.replaceAll(StringUtil.replaceAll(ResourceLoader.getString(570360993), "|", "\n"), "%0s", selectedName), mainFont);
                        break;
                    }
                    // Both are exit paths, so flags and the stack are cleared.
                    case 41:
                    case 43:
                    {
                        GameUi.resetFlags();
                        stackTop = 0;
                        break;
                    }
                    // pushState runs before currentState changes, so it saves the state being left
                    // together with its cursor row.
                    case 44:
                    {
                        pushState();
                        Overlay.setFont(mainFont);
                        KeyInput.setSoftKeys(2);
                        break;
                    }
                    // Map selection. First it refreshes the best-score label of every map in the
                    // current mode. Then it restores a row, shows the selected map's description
                    // and registers the map touch areas.
                    case 50:
                    {
                        if (GameWorld.isEndless)
                        {
                            for (int i = 0; i < GameController.endlessBestNames.length; i++)
                            {
                                GameController.endlessBestNames[i] = bestScorePrefix + GameController.endlessBestScores[i];
                            }
                        }
                        else
                        {
                            for (int i = 0; i < GameController.bestNames.length; i++)
                            {
                                GameController.bestNames[i] = bestScorePrefix + GameController.bestScores[i];
                            }
                        }
                        menuFlags = 3;
                        // Description box: the side margin is 1/16 of the width. It starts below
                        // mid-height by panelTop + 10 + mapInfoOffsetY and ends above the soft
                        // keys.
                        int dx = GameMidlet.screenWidth >> 4;
                        int dy = GameMidlet.screenHeightAdj / 2 + panelTop + 10 + mapInfoOffsetY;
                        int dw = GameMidlet.screenWidth - (dx << 1);
                        int dh = GameMidlet.screenHeightAdj - dy - KeyInput.softKeyHeight - 20;
                        if ((mapInfoOffsetY != 0))
                        {
                            dh = GameMidlet.screenHeightAdj - dy - KeyInput.softKeyHeight - 10 - 3;
                        }
                        // Endless mode. unlocked counts the unlock thresholds that mapsCleared
                        // meets, and the saved row is reselected only if it does not exceed that
                        // count. For example, with three thresholds met, a saved row of 3 or less
                        // is restored. Without a save, row 0 stays selected and savedProgress is
                        // -1.
                        if (GameWorld.isEndless)
                        {
                            endlessMapBox.changeSequence(4);
                            endlessMapBox.collectExtraBoxes();
                            Cursor.show(endlessMapNames, mainFont);
                            byte[] saveData = SaveStore.read(1, 3);
                            choiceIndex = -1;
                            Cursor.select(0);
                            if ((saveData != null))
                            {
                                savedProgress = saveData[0];
                                int unlocked = 0;
                                for (int j = 0; j < GameConstants.endlessUnlocks.length; j++)
                                {
                                    if (mapsCleared >= GameConstants.endlessUnlocks[j])
                                    {
                                        unlocked = j + 1;
                                    }
                                }
                                if (choiceIndex >= 0)
                                {
                                    Cursor.select(choiceIndex);
                                }
                                else if (savedProgress >= 0 && unlocked >= savedProgress)
                                {
                                    Cursor.select(savedProgress);
                                }
                            }
                            else
                            {
                                savedProgress = -1;
                            }
                            endlessMapDescriptions = new String[]{
                                ResourceLoader.getString(570360885),
                                ResourceLoader.getString(570360912),
                                ResourceLoader.getString(570361107),
                                ResourceLoader.getString(570360951)
                            };
                            // The description is indexed by the selected row, so
                            // endlessMapDescriptions must stay aligned with endlessMapNames.
                            DialogBox.show(endlessMapDescriptions[Cursor.getSelection()], null, mainFont, dx, dy, dw, dh);
                        }
                        else
                        {
                            // Campaign mode. The saved row is reselected only if mapsCleared has
                            // reached it. Otherwise the cursor goes to the row numbered
                            // mapsCleared.
                            campaignMapBox.changeSequence(12);
                            campaignMapBox.collectBoxes();
                            Cursor.show(mapNames, mainFont);
                            byte[] saveData = SaveStore.read(1, 2);
                            choiceIndex = -1;
                            if ((saveData != null))
                            {
                                savedProgress = saveData[0];
                                if (choiceIndex >= 0)
                                {
                                    Cursor.select(choiceIndex);
                                }
                                else if (savedProgress >= 0 && mapsCleared >= savedProgress)
                                {
                                    Cursor.select(savedProgress);
                                }
                                else
                                {
                                    Cursor.select(mapsCleared);
                                }
                            }
                            else
                            {
                                savedProgress = -1;
                                Cursor.select(mapsCleared);
                            }
                            mapDescriptions = new String[]{
                                ResourceLoader.getString(570360885),
                                ResourceLoader.getString(570360871),
                                ResourceLoader.getString(570360961),
                                ResourceLoader.getString(570361065),
                                ResourceLoader.getString(570361146),
                                ResourceLoader.getString(570360912),
                                ResourceLoader.getString(570361107),
                                ResourceLoader.getString(570361019),
                                ResourceLoader.getString(570361002),
                                ResourceLoader.getString(570361030),
                                ResourceLoader.getString(570360991),
                                ResourceLoader.getString(570360951)
                            };
                            DialogBox.show(mapDescriptions[Cursor.getSelection()], null, mainFont, dx, dy, dw, dh);
                        }
                        // All lines of the description are shown at once.
                        DialogBox.visibleLines = DialogBox.lineCount;
                        // The pictures follow progress. The campaign sequence is mapsCleared, and
                        // the endless sequence is the index of the last threshold met (0 when none
                        // is).
                        campaignMapBox.changeSequence(mapsCleared);
                        int maxUnlocked = 0;
                        for (int j = 0; j < GameConstants.endlessUnlocks.length; j++)
                        {
                            if (mapsCleared >= GameConstants.endlessUnlocks[j])
                            {
                                maxUnlocked = j;
                            }
                        }
                        endlessMapBox.changeSequence(maxUnlocked);
                        // Registers touch areas over the map boxes. Their handler is removed when
                        // leaving by back (state 1 handling) or when a map starts.
                        if (GameWorld.isEndless)
                        {
                            buildHitAreas(6);
                        }
                        else
                        {
                            buildHitAreas(5);
                        }
                        break;
                    }
                    // Continue-or-new question: the text sits in the second quarter of the height,
                    // the two choices fill the lower half, and the cursor starts on the first
                    // choice.
                    case 51:
                    {
                        Cursor.select(0);
                        int dx = GameMidlet.screenWidth >> 4;
                        int dy = GameMidlet.screenHeightAdj >> 2;
                        int dw = GameMidlet.screenWidth - (dx << 1);
                        int dh = GameMidlet.screenHeightAdj >> 2;
                        Cursor.show(continueOrNewItems, null, mainFont, 0, GameMidlet.screenHeightAdj >> 1, GameMidlet.screenWidth, GameMidlet.screenHeightAdj >> 1);
                        DialogBox.show(ResourceLoader.getString(570361123), null, mainFont, dx, dy, dw, dh);
                        menuFlags = 1;
                        break;
                    }
                    // Same layout, asking whether to start over.
                    case 52:
                    {
                        Cursor.select(0);
                        int dx = GameMidlet.screenWidth >> 4;
                        int dy = GameMidlet.screenHeightAdj >> 2;
                        int dw = GameMidlet.screenWidth - (dx << 1);
                        int dh = GameMidlet.screenHeightAdj >> 2;
                        Cursor.show(confirmItems, null, mainFont, 0, GameMidlet.screenHeightAdj >> 1, GameMidlet.screenWidth, GameMidlet.screenHeightAdj >> 1);
                        DialogBox.show(ResourceLoader.getString(570361037), null, mainFont, dx, dy, dw, dh);
                        menuFlags = 1;
                        break;
                    }
                    // Tutorial text, shown once: entering clears showTutorial and saves it
                    // immediately. The top margin is an eighth of the height, but at least two
                    // soft-key heights.
                    case 53:
                    {
                        Cursor.active = false;
                        int top = GameMidlet.screenHeightAdj / 8;
                        if (top < KeyInput.softKeySprite.getHeight() << 1)
                        {
                            top = KeyInput.softKeySprite.getHeight() << 1;
                        }
                        int left = GameMidlet.screenWidth >> 4;
                        int width = GameMidlet.screenWidth - (left << 1);
                        int height = GameMidlet.screenHeightAdj - (top << 1);
                        DialogBox.layoutText(ResourceLoader.getString(570360709), null, mainFont, left, top, width, height, 53);
                        showTutorial = false;
                        saveSettings();
                        menuFlags = 1;
                        break;
                    }
                    // The same text with a minimum margin of one soft-key height; confirming here
                    // goes back to the intro state 22.
                    case 54:
                    {
                        Cursor.active = false;
                        int top = GameMidlet.screenHeightAdj >> 3;
                        if (top < KeyInput.softKeySprite.getHeight())
                        {
                            top = KeyInput.softKeySprite.getHeight();
                        }
                        int left = GameMidlet.screenWidth >> 4;
                        int width = GameMidlet.screenWidth - (left << 1);
                        int height = GameMidlet.screenHeightAdj - top - top;
                        DialogBox.layoutText(ResourceLoader.getString(570360709), null, mainFont, left, top, width, height, 54);
                        menuFlags = 1;
                        break;
                    }
                    // Offer to play the tutorial, using all but a sixteenth of the height at top
                    // and bottom. It also becomes the root of back navigation.
                    case 56:
                    {
                        Cursor.select(0);
                        int top = GameMidlet.screenHeightAdj >> 4;
                        int height = GameMidlet.screenHeightAdj - (top << 1);
                        Cursor.show(confirmItems, ResourceLoader.getString(570360920), mainFont, 0, top, GameMidlet.screenWidth, height);
                        menuFlags = 1;
                        stackTop = 0;
                        break;
                    }
                    // Milestone message laid out within GameWorld.viewWidth: a 1/16 margin, 7/8 of
                    // the width and the middle half of the height.
                    case 57:
                    {
                        int dx = GameWorld.viewWidth / 16;
                        int dy = GameMidlet.screenHeightAdj / 4;
                        int dw = GameWorld.viewWidth * 7 / 8;
                        int dh = GameMidlet.screenHeightAdj / 2;
                        DialogBox.layoutCentered(ResourceLoader.getString(570361017), null, mainFont, dx, dy, dw, dh, GameWorld.viewWidth >> 4);
                        menuFlags = 1;
                        stackTop = 0;
                        break;
                    }
                    default:
                        break;
                }
                
                // Soft-key value 2 is added whenever there is somewhere to go back to.
                if (stackTop > 0)
                {
                    menuFlags |= 2;
                }
                KeyInput.setSoftKeys(menuFlags);
            }
        }
        
        // A target still equal to 1 after the redirects above runs the whole transition again, so
        // the pop happens there.
        if (newState == 1)
        {
            changeState(newState);
        }
        else
        {
            currentState = newState;
        }
        // The popped row is reselected only when the newly shown state has an active cursor.
        if ((Cursor.active && restoreCursor != -1))
        {
            Cursor.select(restoreCursor);
        }
    }

    /**
     * Runs one frame. It checks the debug tap, updates touch input and the UI, then either steps
     * the state-22 intro or handles back and confirm for the current state. Next comes the
     * time-driven work of that state. At most one transition is applied at the end. tick is the
     * elapsed frame time that the splash timers count in milliseconds.
     */
    public static void update(int tick)
    {
        Commands.tick();
        // Cheat mode: tap in the top-left corner
        if (GameMidlet.cheatsEnabled && InputHandler.pressed && InputHandler.pointerX >= 0 && InputHandler.pointerX < (GameMidlet.screenWidth / 10) && InputHandler.pointerY >= 0 && InputHandler.pointerY < (GameMidlet.screenHeightAdj / 10))
        {
            // On the main menu the tap turns on GameController.debugMode and sets mapsCleared to
            // 12, the length of mapNames.
            if (currentState == 21)
            {
                GameController.debugMode = true;
                mapsCleared = 12;
            }
            else if (currentState == 101)
            {
                // In the paused game with debugMode on, the tap clears the skip counters and opens
                // state 125.
                if (GameWorld.paused && GameController.debugMode)
                {
                    GameController.wavesToSkip = 0;
                    GameController.checkpointSlot = 0;
                    changeState(125);
                }
            }
            else if (currentState == 125)
            {
                // From 125, a nonzero checkpointSlot restarts gameplay at 100 and asks GameWorld
                // to reload; otherwise the tap goes back to 101.
                if (GameController.checkpointSlot > 0)
                {
                    GameController.reset();
                    changeState(100);
                    GameWorld.reloadPending = true;
                }
                else
                {
                    changeState(101);
                }
                GameUi.resetFlags();
            }
        }

        InputHandler.handleTouchInput();
        GameUi.update(tick);

        // Key masks: skip also accepts any pointer press, back and confirm each accept two keys,
        // and confirm shares its first key with skip.
        boolean skipPressed = KeyInput.isHeld(0x10) || InputHandler.pressed;
        boolean backPressed = KeyInput.isHeld(0x800000) || KeyInput.isHeld(0x200000);
        boolean okPressed = KeyInput.isHeld(0x10) || KeyInput.isHeld(0x400000);

        // Menu music is queued by setting menuMusicPending and starts on the first frame spent in
        // the main menu.
        if (currentState == 21 && menuMusicPending)
        {
            playSound(184550622, false);
            menuMusicPending = false;
        }

        // State 22: Loading / Intro sequence
        if (currentState == 22)
        {
            // The intro is spread over frames. Each call does one chunk, moves introStep to the
            // next checkpoint (10, 30, 50, 70, 100) and returns, so render can draw the bar in
            // between.
            if (introStep < 10)
            {
                if (returnPending)
                {
                    returnPending = false;
                    GameController.reset();
                }
                DialogBox.active = false;
                // The about text is rebuilt from its template on every visit. The last argument is
                // an empty string unless cheats are enabled.
                aboutText = StringUtil.substituteArgs(ResourceLoader.getString(570361148), new String[]{
                    ResourceLoader.getString(570361029),
                    GameMidlet.version,
                    ResourceLoader.getString(570360963),
                    ResourceLoader.getString(570360910),
                    ResourceLoader.getString(570360868),
                    GameMidlet.cheatsEnabled ? "$Name: LOTR_20100924-1340_J $" : ""
                });
                if (GameMidlet.cheatsEnabled)
                {
                    aboutText = aboutText + "\n\n" + ResourceLoader.getString(570360906);
                }
                // The null checks let later passes through 22 reuse what is still loaded. State 31
                // sets these fields to null when a game starts, so they are loaded again
                // afterwards.
                if (campaignMapBox == null)
                {
                    Heap.load(37, 0);
                    campaignMapBox = new SpriteAnimator(37, 0);
                    campaignMapBox.changeSequence(12);
                }
                introStep = 10;
                return;
            }
            if (introStep < 30)
            {
                if (endlessMapBox == null)
                {
                    Heap.load(38, 0);
                    endlessMapBox = new SpriteAnimator(38, 0);
                    endlessMapBox.changeSequence(4);
                }
                if (topBarTile == null)
                {
                    topBarTile = new Sprite(ResourceLoader.loadResource(33555720));
                }
                if (topBarCap == null)
                {
                    topBarCap = new Sprite(ResourceLoader.loadResource(33555490));
                }
                introStep = 30;
                return;
            }
            if (introStep < 50)
            {
                if (mapMarker == null)
                {
                    mapMarker = new Sprite(ResourceLoader.loadResource(33555621));
                }
                if (currentSprite == null)
                {
                    currentSprite = new Sprite(ResourceLoader.loadResource(570885299));
                }
                introStep = 50;
                return;
            }
            if (introStep < 70)
            {
                // Unlike the map pictures, hudAnimator and infoPanel are recreated on every pass.
                // The resource cache is cleared afterwards.
                Heap.load(34, 0);
                hudAnimator = new SpriteAnimator(34, 0);
                hudAnimator.changeSequence(4);
                infoPanel = new SpriteAnimator(34, 0);
                infoPanel.playSequence(8, true);
                infoPanel.active = false;
                ResourceLoader.cache.clear();
                introStep = 70;
                return;
            }
            if (introStep < 100)
            {
                // The top-bar sprites are checked again before panelTop is derived: a 40 px tall
                // tile gives panelTop = 28.
                if (topBarTile == null)
                {
                    topBarTile = new Sprite(ResourceLoader.loadResource(33555720));
                }
                if (topBarCap == null)
                {
                    topBarCap = new Sprite(ResourceLoader.loadResource(33555490));
                }
                int goldH = topBarTile.getHeight();
                panelTop = goldH - 12;
                if (mapMarker == null)
                {
                    mapMarker = new Sprite(ResourceLoader.loadResource(33555621));
                }
                introStep = 100;
                return;
            }
            if (introStep == 100)
            {
                // The last step picks where to go: a pending milestone message (57) first, then a
                // requested return to map selection (50), else the main menu (21). Both flags are
                // cleared when used.
                if (GameController.milestoneHit)
                {
                    changeState(57);
                    GameController.milestoneHit = false;
                    GameController.returnToMapSelect = false;
                    return;
                }
                if (GameController.returnToMapSelect)
                {
                    changeState(50);
                    GameController.returnToMapSelect = false;
                    return;
                }
                changeState(21);
            }
            return;
        }
        if (currentState == 21 && GameMidlet.cheatsEnabled)
        {
            GameController.checkInputCombo();
        }
        int nextState = 0;
        // Back key handling
        if (((currentState == 34 || currentState == 44) && backPressed))
        {
            nextState = 101;
            GameUi.resetFlags();
            KeyInput.setActiveKey(-1);
        }
        // Back in map selection aims for 22. The generic back handling below may replace that with
        // 1, which changeState also turns into 22 for this state.
        if (currentState == 50 && backPressed)
        {
            nextState = 22;
        }
        // The splash position is reset every frame, so every state except 9 draws at the resting
        // spot.
        drawX = homeX;
        drawY = homeY;
        int demoNext = 0;
        // In demo mode, a state returned by DemoMode.tickDemo replaces all key handling for this
        // frame.
        if (GameMidlet.featureFlags[2])
        {
            demoNext = DemoMode.tickDemo(tick);
        }
        if (demoNext != 0)
        {
            nextState = demoNext;
        }
        else
        {
            // Gameplay states: in 101 a positive scrollDelta is dropped unless
            // GameWorld.skipPauseCheck is set. GameController.updateState then returns the next
            // state, or 0 for none.
            if (currentState >= 100)
            {
                if (KeyInput.scrollDelta > 0)
                {
                    if (currentState == 101 && !GameWorld.skipPauseCheck)
                    {
                        KeyInput.scrollDelta = 0;
                    }
                }
                nextState = GameController.updateState(tick);
            }
            else
            {
                // Back is handled in this order. In 51 it returns to map selection. Otherwise a
                // nonempty stack pops. On the main menu it asks to quit, with 43 as the confirm
                // target, after pushing itself. On demo screens 37 and 38 it returns to the intro.
                if (backPressed)
                {
                    if (currentState == 51)
                    {
                        nextState = 50;
                    }
                    else if (stackTop > 0)
                    {
                        nextState = 1;
                    }
                    else if (currentState == 21)
                    {
                        textSlots[0] = ResourceLoader.getString(570360970);
                        returnState = 43;
                        nextState = 35;
                        pushState();
                        Sound.stopAll();
                        menuMusicPending = true;
                    }
                    else if (GameMidlet.featureFlags[2] && backPressed && (currentState == 37 || currentState == 38))
                    {
                        menuMusicPending = true;
                        nextState = 22;
                    }
                }
                // Confirm: the selected row and its text decide the next state. Because the text
                // is compared with localized strings, the lists built in initGame must use the
                // same resource ids as these comparisons.
                if (okPressed)
                {
                    int menuIdx = Cursor.getSelection();
                    String menuItem = Cursor.getSelectedText();
                    switch (currentState)
                    {
                        case 21:
                        {
                            // Start entry: it shows the tutorial text first if it has not been
                            // seen, then the tutorial offer (56) until it is declined, and
                            // otherwise campaign map selection. In demo mode the offer is skipped.
                            if (menuItem.equals(ResourceLoader.getString(570360923)))
                            {
                                if (showTutorial)
                                {
                                    nextState = 53;
                                }
                                else if (GameMidlet.featureFlags[2])
                                {
                                    nextState = 50;
                                    GameWorld.isTutorial = false;
                                    GameWorld.isEndless = false;
                                }
                                else
                                {
                                    if (!tutorialDone)
                                    {
                                        nextState = 56;
                                    }
                                    else
                                    {
                                        nextState = 50;
                                        GameWorld.isTutorial = false;
                                        GameWorld.isEndless = false;
                                    }
                                }
                            }
                            else if (GameMidlet.featureFlags[2] && menuItem.equals(ResourceLoader.getString(570361118)))
                            {
                                if (showTutorial)
                                {
                                    nextState = 53;
                                }
                                else
                                {
                                    nextState = 50;
                                }
                                GameWorld.isTutorial = false;
                                GameWorld.isEndless = false;
                            }
                            else if (menuItem.equals(ResourceLoader.getString(570361147)))
                            {
                                nextState = 50;
                                GameWorld.isTutorial = false;
                                GameWorld.isEndless = true;
                            }
                            else if (menuItem.equals(ResourceLoader.getString(570361087)))
                            {
                                nextState = 31;
                                tutorialFromMenu = true;
                                GameWorld.isEndless = false;
                                GameWorld.isTutorial = true;
                                GameWorld.levelIndex = 0;
                                GameWorld.coreHealth = 15;
                            }
                            else if (menuItem.equals(ResourceLoader.getString(570360887)))
                            {
                                nextState = 24;
                            }
                            else if (menuItem.equals(ResourceLoader.getString(570361027)))
                            {
                                nextState = 27;
                                showResetItem = true;
                            }
                            else if (menuItem.equals(ResourceLoader.getString(570360994)))
                            {
                                nextState = 29;
                            }
                            else if (menuItem.equals(ResourceLoader.getString(570361045)))
                            {
                                nextState = 30;
                            }
                            else if (menuItem.equals(ResourceLoader.getString(570361083)))
                            {
                                nextState = 39;
                            }
                            else if (GameMidlet.featureFlags[2] && menuItem.equals(textSlots[3]))
                            {
                                DemoMode.demoMessage = DemoMode.upgradePrompt;
                                nextState = 37;
                            }
                            else
                            {
                                textSlots[0] = ResourceLoader.getString(570360970);
                                returnState = 43;
                                nextState = 35;
                            }
                            // Every move away from the main menu stops all sound and queues the
                            // menu music for the next return.
                            if ((nextState != 0))
                            {
                                Sound.stopAll();
                                menuMusicPending = true;
                            }
                            break;
                        }
                        case 27:
                        {
                            // The reset entry goes through a prompt whose confirm target is 28.
                            // The sound and vibration entries are matched by prefix because their
                            // text ends with the current on/off word. The list is then rebuilt in
                            // place on the same row, and the key is released.
                            if (menuItem.equals(ResourceLoader.getString(570360966)))
                            {
                                textSlots[0] = ResourceLoader.getString(570360878);
                                returnState = 28;
                                nextState = 35;
                            }
                            else
                            {
                                if (menuItem.startsWith(ResourceLoader.getString(570361033)))
                                {
                                    applyAudioToggle(false);
                                    menuMusicPending = true;
                                }
                                if (menuItem.startsWith(ResourceLoader.getString(570360992)))
                                {
                                    applyAudioToggle(true);
                                }
                                buildOptionsMenu();
                                Cursor.show(optionsMenuItems, mainFont);
                                Cursor.select(menuIdx);
                                KeyInput.releaseKey(-1);
                            }
                            break;
                        }
                        case 34:
                        {
                            // Two entries open prompts whose confirm target is 100. For the one
                            // compared with 570361088, a nonzero UnitPool turnIndex instead sets
                            // loadPending and targets 31. Help and options open on top. The entry
                            // compared with 570360946 asks before going to 22, and any other entry
                            // resumes through 101.
                            if (menuItem.equals(ResourceLoader.getString(570361040)))
                            {
                                textSlots[0] = ResourceLoader.getString(570361037);
                                returnState = 100;
                                nextState = 35;
                            }
                            else if (menuItem.equals(ResourceLoader.getString(570361088)))
                            {
                                textSlots[0] = ResourceLoader.getString(570361122);
                                if (UnitPool.getInstance().turnIndex == 0)
                                {
                                    returnState = 100;
                                }
                                else
                                {
                                    GameWorld.loadPending = true;
                                    returnState = 31;
                                }
                                nextState = 35;
                            }
                            else if (menuItem.equals(ResourceLoader.getString(570360994)))
                            {
                                nextState = 29;
                            }
                            else if (menuItem.equals(ResourceLoader.getString(570361027)))
                            {
                                nextState = 27;
                                showResetItem = false;
                            }
                            else if (menuItem.equals(ResourceLoader.getString(570360946)))
                            {
                                textSlots[0] = ResourceLoader.getString(570361077);
                                returnState = 22;
                                nextState = 35;
                            }
                            else
                            {
                                // The entry compared with 570361066 also sets ignoreNextRelease on
                                // InputHandler before resuming.
                                if (menuItem.equals(ResourceLoader.getString(570361066)))
                                {
                                    InputHandler.ignoreNextRelease = true;
                                }
                                nextState = 101;
                                GameUi.resetFlags();
                            }
                            KeyInput.setActiveKey(-1);
                            break;
                        }
                        case 50:
                        {
                            // Picking the map stored in this mode's save opens continue-or-new
                            // (51). Any other map resets stats and starts at once, after removing
                            // the map touch handler. Either way, stageIndex and levelIndex take
                            // the chosen row.
                            choiceIndex = menuIdx;
                            if (savedProgress == menuIdx)
                            {
                                nextState = 51;
                            }
                            else
                            {
                                GameController.resetStats();
                                nextState = 31;
                                if (GameWorld.isEndless)
                                {
                                    InputHandler.removeHandler("choose_endless_map");
                                }
                                else
                                {
                                    InputHandler.removeHandler("choose_map");
                                }
                            }
                            GameWorld.stageIndex = menuIdx;
                            GameWorld.levelIndex = menuIdx;
                            break;
                        }
                        case 51:
                        {
                            // Continuing marks a pending load, hides the dialog and turns off the
                            // "scroll_shop" handler before starting. The other entry asks for
                            // confirmation in 52.
                            if (menuItem.equals(ResourceLoader.getString(570360935)))
                            {
                                GameWorld.loadPending = true;
                                DialogBox.active = false;
                                nextState = 31;
                                InputHandler.deactivateHandler("scroll_shop");
                            }
                            else if (menuItem.equals(ResourceLoader.getString(570361058)))
                            {
                                nextState = 52;
                            }
                            break;
                        }
                        case 52:
                        {
                            // The first confirm entry returns to 51. The confirming entry resets
                            // stats and starts the map fresh, like picking an unsaved map.
                            if (menuItem.equals(ResourceLoader.getString(570361052)))
                            {
                                nextState = 51;
                            }
                            else if (menuItem.equals(ResourceLoader.getString(570361120)))
                            {
                                GameController.resetStats();
                                nextState = 31;
                                if (GameWorld.isEndless)
                                {
                                    InputHandler.removeHandler("choose_endless_map");
                                }
                                else
                                {
                                    InputHandler.removeHandler("choose_map");
                                }
                            }
                            break;
                        }
                        case 53:
                        {
                            // After the tutorial text: in demo mode it goes straight to campaign
                            // selection; otherwise the tutorial offer comes first until it is
                            // declined.
                            if (GameMidlet.featureFlags[2])
                            {
                                nextState = 50;
                                GameWorld.isTutorial = false;
                                GameWorld.isEndless = false;
                            }
                            else if (!tutorialDone)
                            {
                                nextState = 56;
                            }
                            else
                            {
                                nextState = 50;
                                GameWorld.isTutorial = false;
                                GameWorld.isEndless = false;
                            }
                            break;
                        }
                        case 54:
                        {
                            if (okPressed)
                            {
                                nextState = 22;
                            }
                            break;
                        }
                        case 56:
                        {
                            // Accepting the offer starts tutorial level 0 with coreHealth 15.
                            // Declining opens campaign selection and saves tutorialDone so the
                            // offer is not shown again.
                            if (menuItem.equals(ResourceLoader.getString(570361120)))
                            {
                                nextState = 31;
                                tutorialFromMenu = false;
                                GameWorld.isTutorial = true;
                                GameWorld.isEndless = false;
                                GameWorld.levelIndex = 0;
                                GameWorld.coreHealth = 15;
                            }
                            else if (menuItem.equals(ResourceLoader.getString(570361052)))
                            {
                                nextState = 50;
                                GameWorld.isTutorial = false;
                                GameWorld.isEndless = false;
                                tutorialDone = true;
                                saveSettings();
                            }
                            break;
                        }
                        case 57:
                        {
                            nextState = 50;
                            break;
                        }
                        default:
                            break;
                    }
                    // Every forward move chosen above saves the state being left with its row. 0
                    // (no move) and 1 (back) are not saved.
                    if ((nextState != 0 && nextState != 1))
                    {
                        pushState();
                    }
                    // These states set their target after the push. The locale list loads the
                    // chosen table and moves on to 5, the launcher goes to the intro, and the
                    // confirm dialog resolves to returnState or defaultReturnState.
                    switch (currentState)
                    {
                        case 4:
                            ResourceLoader.loadTable(ResourceLoader.fileIds[menuIdx]);
                            needsRedraw = true;
                            DemoMode.loadConfig();
                            nextState = 5;
                            break;
                        case 24:
                            nextState = 22;
                            break;
                        case 35:
                            nextState = menuItem.equals(ResourceLoader.getString(570361120)) ? returnState : defaultReturnState;
                            // Confirming a prompt whose target is 22 queues the menu music, and
                            // confirming one whose target is 100 asks GameWorld for a reset.
                            if ((confirmed = menuItem.equals(ResourceLoader.getString(570361120))) && (returnState == 22))
                            {
                                menuMusicPending = true;
                            }
                            if ((confirmed && (returnState == 100)))
                            {
                                GameWorld.pendingReset = true;
                            }
                            // For a prompt targeting 31, confirming also resets the world, while
                            // cancelling undoes the loadPending set when the prompt was opened.
                            if ((returnState == 31))
                            {
                                if ((confirmed))
                                {
                                    GameWorld.pendingReset = true;
                                }
                                else
                                {
                                    GameWorld.loadPending = false;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Time-driven work for the current state, run after key handling on every frame.
                // It can replace the target chosen above.
                switch (currentState)
                {
                    case 2:
                    {
                        // A first font is created at once, so render can draw the waiting dots
                        // from the next frame.
                        currentState = 3;
                        mainFont = new Font(-65536L);
                        break;
                    }
                    case 3:
                    {
                        // Loads resources, config, screen size, the save and UI images. It then
                        // asks for a locale only when none is set (localeIndex -1).
                        ResourceLoader.initResources();
                        GameMidlet.loadConfig(false);
                        GameMidlet.setScreenSize(GameMidlet.canvas.getWidth(), GameMidlet.canvas.getHeight());
                        GameMidlet.loadSave();
                        GameUi.loadImages();
                        nextState = (ResourceLoader.localeIndex == -1) ? 4 : 5;
                        break;
                    }
                    case 5:
                    {
                        initGame();
                        nextState = 6;
                        needsRedraw = false;
                        break;
                    }
                    case 7:
                    case 8:
                    {
                        // Answer of the sound prompt opened in state 6, then the splash starts.
                        Sound.soundOn = confirmed;
                        nextState = 9;
                        break;
                    }
                    case 9:
                    {
                        // Slide and bounce, with the timer growing by at most 200 per frame. drawX
                        // runs linearly from screenWidth at 0 ms to screenWidth - slideDistance at
                        // 1500 ms (240 down to 70 in the state-9 example). bouncePhase runs from
                        // -250 to 249 in each 500 ms. drawY = bounceHeight * phase² / 62500 is
                        // therefore bounceHeight at each 500 ms mark and 0 halfway between, giving
                        // three hops.
                        splashTimer += Math.min(tick, 200);
                        if (skipPressed)
                        {
                            nextState = 12;
                            break;
                        }
                        if (splashTimer > 1500)
                        {
                            nextState = 10;
                            break;
                        }
                        int bouncePhase = splashTimer % 500 - 250;
                        drawY = bounceHeight * (bouncePhase * bouncePhase) / 62500;
                        drawX = GameMidlet.screenWidth - slideDistance + slideDistance * (1500 - splashTimer) / 1500;
                        currentSprite = splashFrames[0];
                        break;
                    }
                    case 10:
                    {
                        if (skipPressed)
                        {
                            nextState = 12;
                            break;
                        }
                        // Each time cooldown slot 1 reports done, the next cannon frame is shown.
                        // Passing the last frame moves on to 11.
                        if (Cooldowns.tick(1, tick))
                        {
                            splashTimer++;
                        }
                        if (splashTimer < splashFrames.length)
                        {
                            currentSprite = splashFrames[splashTimer];
                        }
                        else
                        {
                            nextState = 11;
                        }
                        break;
                    }
                    case 11:
                    {
                        if (skipPressed || Cooldowns.tick(1, tick))
                        {
                            nextState = 12;
                        }
                        break;
                    }
                    case 12:
                    {
                        // A cleared thread slot means loading has finished. While it runs, the
                        // percentage is (loadedCount + fileCount) * 100 / (loadTotal + 1): 2
                        // loaded, 1 file and a total of 5 give 300 / 6 = 50. The + 1 keeps the
                        // divisor nonzero before loadResources sets loadTotal.
                        if (GameMidlet.threads[0] == null)
                        {
                            LoadingScreen.barPercent = 100;
                            nextState = 13;
                            break;
                        }
                        LoadingScreen.barPercent = (loadedCount + ResourceLoader.fileCount) * 100 / (loadTotal + 1);
                        break;
                    }
                    case 13:
                    {
                        // After 1000 ms or a skip the cannon sprite is released. Until then
                        // splashTimer feeds the stripe wipe in render.
                        if (skipPressed || Cooldowns.tick(1, tick))
                        {
                            cannonSprite = null;
                            nextState = 14;
                            break;
                        }
                        splashTimer += tick;
                        break;
                    }
                    case 14:
                    {
                        // Each still screen frees its sprite when its 3000 ms end or on skip.
                        // State 16 also drops its three labels.
                        if (skipPressed || Cooldowns.tick(1, tick))
                        {
                            towerSprite = null;
                            nextState = 15;
                        }
                        break;
                    }
                    case 15:
                    {
                        if (skipPressed || Cooldowns.tick(1, tick))
                        {
                            enemySprite = null;
                            nextState = 16;
                        }
                        break;
                    }
                    case 16:
                    {
                        if (skipPressed || Cooldowns.tick(1, tick))
                        {
                            waveSprite = null;
                            moneyLabel = null;
                            healthLabel = null;
                            waveLabel = null;
                            nextState = 17;
                        }
                        break;
                    }
                    case 17:
                    case 18:
                    {
                        // Starts a 3000 ms timer on slot 0 on the first frame, then re-enters the
                        // same state when it ends or on skip, and changeState(17) advances the
                        // title frame. The hint blinks every 500 ms.
                        if (!Cooldowns.isFirstActive())
                        {
                            Cooldowns.start(0, 3000);
                        }
                        else if (Cooldowns.tick(0, tick))
                        {
                            nextState = currentState;
                        }
                        else if (skipPressed)
                        {
                            nextState = currentState;
                        }
                        blinkTimer += tick;
                        if (blinkTimer >= 500)
                        {
                            blinkOn = !blinkOn;
                            blinkTimer = 0;
                        }
                        break;
                    }
                    case 20:
                    {
                        nextState = 22;
                        break;
                    }
                    case 31:
                    {
                        // Releases map-selection resources and stops sound before handing over to
                        // gameplay state 100. The next visit to 22 loads them again.
                        currentSprite = null;
                        Heap.release(37, 0);
                        Heap.release(38, 0);
                        campaignMapBox = null;
                        endlessMapBox = null;
                        mapMarker = null;
                        mapDescriptions = null;
                        endlessMapDescriptions = null;
                        aboutText = null;
                        Sound.stopAll();
                        nextState = 100;
                        break;
                    }
                    case 33:
                    {
                        // Writes the save, then opens the launcher (24), which treats this as a
                        // fresh root.
                        GameMidlet.writeSave();
                        nextState = 24;
                        break;
                    }
                    case 34:
                    {
                        // With cheats on, a tap in the top-left 20 by 20 px of the pause screen
                        // opens the debug overlay 44.
                        if (GameMidlet.cheatsEnabled && InputHandler.pressed)
                        {
                            if (GameUi.containsPoint(InputHandler.pointerX, InputHandler.pointerY, 0, 0, 20, 20))
                            {
                                nextState = 44;
                            }
                        }
                        break;
                    }
                    case 41:
                    {
                        // Stores the confirmed link in GameMidlet.exitUrl before the exit state
                        // 43.
                        GameMidlet.exitUrl = selectedName;
                        nextState = 43;
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // At most one transition per frame, applied after all other handling.
        if ((nextState != 0))
        {
            changeState(nextState);
        }
    }

    /**
     * Draws the current state. Front-end states below 100, except 34, are painted here over a
     * black screen, while gameplay and the pause menu are drawn by GameController.render. The
     * cursor menu, the launcher list, the loading screen, the dialog box and the overlay are then
     * drawn on top, in that order.
     */
    public static void render()
    {
        if (currentState < 100 && currentState != 34)
        {
            Painter.fillScreen(0);
            switch (currentState)
            {
                // Boot states show "..." at mid-height; mainFont is null until state 2 has run
                // once.
                case 2:
                case 3:
                case 5:
                    Painter.resetClip();
                    Painter.fillScreen(0);
                    Painter.setColor(0xFFFFFF);
                    if (mainFont != null)
                    {
                        mainFont.drawString("...", GameMidlet.halfWidth, GameMidlet.screenHeightAdj / 2, 0x11);
                    }
                    break;
                // Animated splash states request a redraw every frame.
                case 9:
                case 10:
                case 11:
                    GameMidlet.needsRedraw = true;
                    if (currentSprite != null)
                    {
                        currentSprite.draw(drawX, drawY);
                    }
                    break;
                case 12:
                    GameMidlet.needsRedraw = true;
                    cannonSprite.draw(homeX, homeY);
                    break;
                // Stripe wipe over the cannon: 10 bands, each thickening with splashTimer. With a
                // 120 px sprite at 500 ms, lines = (120 * 500 * 4) / 1000 / 10 / 3 + 1 = 9, out of
                // the 12 px in each band. It uses drawX/drawY, which update keeps at the resting
                // spot.
                case 13:
                    GameMidlet.needsRedraw = true;
                    Painter.setColor(0);
                    cannonSprite.draw(homeX, homeY);
                    int lines = (cannonSprite.getHeight() * splashTimer << 2) / 1000 / 10 / 3 + 1;
                    for (int i = 0; i < 10; i++)
                    {
                        int w = cannonSprite.getWidth();
                        int lineY = drawY + (cannonSprite.getHeight() * i / 10);
                        for (int j = 0; j < lines; j++)
                        {
                            Painter.drawLine(drawX, lineY + j, drawX + w, lineY + j);
                        }
                    }
                    break;
                case 14:
                    Painter.fillScreen(0xFFFFFF);
                    towerSprite.drawAligned(GameMidlet.screenWidth >> 1, GameMidlet.screenHeightAdj >> 1, 3, 0);
                    break;
                case 15:
                    Painter.fillScreen(0xFFFFFF);
                    enemySprite.drawAligned(GameMidlet.screenWidth >> 1, GameMidlet.screenHeightAdj >> 1, 3, 0);
                    break;
                case 16:
                    Painter.fillScreen(0);
                    waveSprite.drawAligned(GameMidlet.screenWidth >> 1, (GameMidlet.screenHeightAdj << 1) / 5, 3, 0);
                    mainFont.drawString(moneyLabel, GameMidlet.halfWidth, GameMidlet.screenHeightAdj - mainFont.getLineHeight() * 3, 3);
                    mainFont.drawString(healthLabel, GameMidlet.halfWidth, GameMidlet.screenHeightAdj - (mainFont.getLineHeight() << 1), 3);
                    mainFont.drawString(waveLabel, GameMidlet.halfWidth, GameMidlet.screenHeightAdj - mainFont.getLineHeight(), 3);
                    break;
                // A title shorter than half the screen sits at one fifth of the height, a taller
                // one at the middle. titleOffsetY raises the main sprite only when there is no
                // overlay, and the overlay always takes that raised place. With featureFlags[2],
                // the hint also blinks at mid-height.
                case 17:
                case 18:
                    Painter.fillScreen(0);
                    if (GameMidlet.featureFlags[2])
                    {
                        if (currentSprite != null)
                        {
                            if (overlaySprite == null)
                            {
                                currentSprite.drawAligned(GameMidlet.screenWidth >> 1, (currentSprite.getHeight() < GameMidlet.halfHeight ? GameMidlet.screenHeightAdj / 5 : GameMidlet.screenHeightAdj >> 1) - GameMidlet.titleOffsetY, 3, 0);
                            }
                            else
                            {
                                currentSprite.drawAligned(GameMidlet.screenWidth >> 1, currentSprite.getHeight() < GameMidlet.halfHeight ? GameMidlet.screenHeightAdj / 5 : GameMidlet.screenHeightAdj >> 1, 3, 0);
                            }
                        }
                        if (overlaySprite != null)
                        {
                            overlaySprite.drawAligned(GameMidlet.screenWidth >> 1, (overlaySprite.getHeight() < GameMidlet.halfHeight ? GameMidlet.screenHeightAdj / 5 : GameMidlet.screenHeightAdj >> 1) - GameMidlet.titleOffsetY, 3, 0);
                        }
                        if (blinkOn)
                        {
                            mainFont.drawString(hintText, GameMidlet.halfWidth, GameMidlet.halfHeight, 0x11);
                        }
                        break;
                    }
                    if (currentSprite != null)
                    {
                        if (overlaySprite == null)
                        {
                            currentSprite.drawAligned(GameMidlet.screenWidth >> 1, (currentSprite.getHeight() < GameMidlet.halfHeight ? GameMidlet.screenHeightAdj / 5 : GameMidlet.screenHeightAdj >> 1) - GameMidlet.titleOffsetY, 3, 0);
                        }
                        else
                        {
                            currentSprite.drawAligned(GameMidlet.screenWidth >> 1, currentSprite.getHeight() < GameMidlet.halfHeight ? GameMidlet.screenHeightAdj / 5 : GameMidlet.screenHeightAdj >> 1, 3, 0);
                        }
                    }
                    if (overlaySprite != null)
                    {
                        overlaySprite.drawAligned(GameMidlet.screenWidth >> 1, (overlaySprite.getHeight() < GameMidlet.halfHeight ? GameMidlet.screenHeightAdj / 5 : GameMidlet.screenHeightAdj >> 1) - GameMidlet.titleOffsetY, 3, 0);
                    }
                    break;
                case 21:
                    Painter.fillScreen(0);
                    if (currentSprite != null)
                    {
                        if (overlaySprite == null)
                        {
                            currentSprite.drawAligned(GameMidlet.screenWidth >> 1, (currentSprite.getHeight() < GameMidlet.halfHeight ? GameMidlet.screenHeightAdj / 5 : GameMidlet.screenHeightAdj >> 1) - GameMidlet.titleOffsetY, 3, 0);
                        }
                        else
                        {
                            currentSprite.drawAligned(GameMidlet.screenWidth >> 1, currentSprite.getHeight() < GameMidlet.halfHeight ? GameMidlet.screenHeightAdj / 5 : GameMidlet.screenHeightAdj >> 1, 3, 0);
                        }
                    }
                    if (overlaySprite != null)
                    {
                        overlaySprite.drawAligned(GameMidlet.screenWidth >> 1, (overlaySprite.getHeight() < GameMidlet.halfHeight ? GameMidlet.screenHeightAdj / 5 : GameMidlet.screenHeightAdj >> 1) - GameMidlet.titleOffsetY, 3, 0);
                    }
                    break;
                // A 5 px bar at 7/8 of the height: a grey track, then introStep percent of the
                // width filled. introStep 50 on a 240 px screen fills 120 px.
                case 22:
                {
                    Painter.fillScreen(0);
                    mainFont.drawString(loadingLabel, GameMidlet.halfWidth, GameMidlet.halfHeight, 3);
                    int barWidth = GameMidlet.screenWidth * introStep / 100;
                    Painter.setColor(0x999999);
                    Painter.fillRect(0, GameMidlet.screenHeightAdj * 7 / 8, GameMidlet.screenWidth, 5);
                    Painter.setColor(0x832729);
                    Painter.fillRect(0, GameMidlet.screenHeightAdj * 7 / 8, barWidth, 5);
                    break;
                }
                // Help and about screens draw the top bar mirrored at both edges, with the
                // indicator centred below it at panelTop.
                case 29:
                case 30:
                    topBarTile.draw(0, 0);
                    topBarTile.drawAligned(GameMidlet.screenWidth, 0, 24, 2);
                    GameUi.indicator.drawAligned(GameMidlet.halfWidth, panelTop, 10, 0);
                    GameUi.indicator.drawAligned(GameMidlet.halfWidth, panelTop, 6, 2);
                    topBarCap.draw(0, 0);
                    topBarCap.drawAligned(GameMidlet.screenWidth, 0, 24, 2);
                    break;
                case 31:
                    Painter.fillScreen(0);
                    break;
                // Labels sit at (panelTop + 12) >> 1, which is half the top-bar tile height, since
                // panelTop is that height minus 12. The best score of the highlighted map is drawn
                // against the bottom edge.
                case 50:
                {
                    drawMapPanel();
                    int selIdx = Cursor.getSelection();
                    if (GameWorld.isEndless)
                    {
                        smallFont.drawString(endlessLabel, GameMidlet.screenWidth >> 1, panelTop + 12 >> 1, 3);
                        mainFont.drawString(GameController.endlessBestNames[selIdx], GameMidlet.screenWidth >> 1, GameMidlet.screenHeightAdj, 33);
                        break;
                    }
                    smallFont.drawString(startLabel, GameMidlet.screenWidth >> 1, panelTop + 12 >> 1, 3);
                    mainFont.drawString(GameController.bestNames[selIdx], GameMidlet.screenWidth >> 1, GameMidlet.screenHeightAdj, 33);
                    break;
                }
                case 51:
                case 52:
                    drawMapPanel();
                    if (GameWorld.isEndless)
                    {
                        smallFont.drawString(endlessLabel, GameMidlet.screenWidth >> 1, panelTop + 12 >> 1, 3);
                    }
                    else
                    {
                        smallFont.drawString(startLabel, GameMidlet.screenWidth >> 1, panelTop + 12 >> 1, 3);
                    }
                    break;
                // Title shown after the full reset, centred half a line above mid-height.
                case 55:
                    mainFont.drawString(screenTitle, GameMidlet.halfWidth, GameMidlet.halfHeight - (mainFont.getLineHeight() / 2), 3);
                    break;
                default:
                    break;
            }
        }
        else
        {
            GameController.render();
        }

        Cursor.refresh();
        // Launcher list: an optional title, then the rows. When every row fits, they are centred
        // in the panel. A 35 px band holds the up arrow, rows are spaced lineH + 5 except after
        // the last, and the down arrow shows while rows remain below.
        if (GameLauncher.started)
        {
            int y = GameLauncher.offsetY;
            int centerX = GameLauncher.panelWidth >> 1;
            int lineH = GameLauncher.listFont.getLineHeight();
            Painter.resetClip();
            Painter.fillScreen(0);
            if (GameLauncher.title != null)
            {
                GameLauncher.listFont.drawString(GameLauncher.title, centerX, y, 0x11);
                y += lineH;
            }
            if (GameLauncher.visibleRows == GameLauncher.itemCount)
            {
                // Centring example: panelHeight 300, a title with lineH 16 and 4 rows give (300 -
                // 16 - 67 - 3 * 21) >> 1 = 77 px added to y.
                y += GameLauncher.panelHeight - (GameLauncher.title != null ? lineH : 0) - 67 - (GameLauncher.visibleRows - 1) * (lineH + 5) >> 1;
            }
            if (GameLauncher.scrollOffset != 0)
            {
                GameUi.scrollUpIcon.drawAligned(centerX, y, 0x11, 0);
            }
            y += 35;
            for (int i = GameLauncher.scrollOffset; i < GameLauncher.scrollOffset + GameLauncher.visibleRows; i++)
            {
                GameLauncher.listFont.drawString(GameLauncher.names[i], GameLauncher.offsetX, y, 20);
                GameLauncher.listFont.drawString(GameLauncher.values[i] + "", GameLauncher.panelWidth, y, 24);
                y += lineH;
                if (i != GameLauncher.scrollOffset + GameLauncher.visibleRows - 1)
                {
                    y += 5;
                }
            }
            if (GameLauncher.visibleRows < GameLauncher.itemCount && GameLauncher.scrollOffset + GameLauncher.visibleRows != GameLauncher.itemCount)
            {
                GameUi.scrollDownIcon.drawAligned(centerX, y, 0x11, 0);
            }
        }
        LoadingScreen.paint();
        DialogBox.draw();
        Overlay.draw();
    }

    /**
     * Draws the map-selection panel: the current mode's map picture, the HUD frame at the bottom,
     * a marker under the highlighted map box and the tiled top bar. The highlighted map follows
     * the cursor in state 50 and GameWorld.stageIndex in states 51 and 52.
     */
    private static void drawMapPanel()
    {
        int selIdx = GameWorld.stageIndex;
        if (currentState == 50)
        {
            selIdx = Cursor.getSelection();
        }
        int centerX = GameMidlet.screenWidth >> 1;
        int y = (GameMidlet.screenHeightAdj >> 2) + panelTop + mapPathOffsetY;
        if (GameWorld.isEndless)
        {
            endlessMapBox.renderAt(centerX, y);
        }
        else
        {
            campaignMapBox.renderAt(centerX, y);
        }
        if (hudAnimator.sequence != 4)
        {
            hudAnimator.changeSequence(4);
        }
        hudAnimator.renderAt(GameMidlet.screenWidth >> 1, GameMidlet.screenHeightAdj);
        if (GameWorld.isEndless)
        {
            // The marker is anchored at the bottom centre of the box. A box {-40, 10, 20, 30} with
            // centerX 120 and y 100 puts it at (120 - 40 + 10, 100 + 10 + 30) = (90, 140).
            mapMarker.drawAnchored(centerX + SpriteAnimator.extraBoxes[selIdx][0] + (SpriteAnimator.extraBoxes[selIdx][2] / 2), y + SpriteAnimator.extraBoxes[selIdx][1] + SpriteAnimator.extraBoxes[selIdx][3], 33);
        }
        else
        {
            mapMarker.drawAnchored(centerX + SpriteAnimator.boxes[selIdx][0] + (SpriteAnimator.boxes[selIdx][2] / 2), y + SpriteAnimator.boxes[selIdx][1] + SpriteAnimator.boxes[selIdx][3], 33);
        }
        // The tile is repeated from x = 0 rightwards, screenWidth / panelTop + 1 times, before the
        // caps are drawn at both ends.
        for (int i = 0; i <= GameMidlet.screenWidth / panelTop; i++)
        {
            topBarTile.draw(topBarTile.getWidth() * i, 0);
        }
        topBarCap.draw(0, 0);
        topBarCap.drawAligned(GameMidlet.screenWidth, 0, 24, 2);
    }
    
    /**
     * Saves the current state with its cursor row above it: state 27 at row 2 is stored as 27 | 2
     * << 16 = 131099. Both values must fit in 16 bits for changeState(1) to unpack them.
     */
    private static void pushState()
    {
        stateStack[stackTop++] = currentState | Cursor.getSelection() << 16;
    }
    
    /**
     * Flips one setting and keeps the other. With isVibrationToggle false, soundOn becomes
     * !oldSound and vibrationOn is unchanged; with true, vibrationOn becomes !oldVibration and
     * soundOn is unchanged. Feedback follows: a vibration when vibration was turned on, all sound
     * stopped when sound was turned off, or a short sound when sound was turned on.
     */
    private static void applyAudioToggle(boolean isVibrationToggle)
    {
        boolean oldSound = Sound.soundOn;
        boolean oldVibration = Sound.vibrationOn;
        Sound.soundOn = !isVibrationToggle && !oldSound || isVibrationToggle & oldSound;
        Sound.vibrationOn = isVibrationToggle && !oldVibration || !isVibrationToggle & oldVibration;
        if (isVibrationToggle && !oldVibration)
        {
            LOTR.vibrate();
            return;
        }
        if (!isVibrationToggle)
        {
            if (oldSound)
            {
                Sound.stopAll();
                return;
            }
            playSound(184550456, false);
        }
    }
    
    /**
     * Builds both fonts from packed descriptors; initGame builds the same pair.
     */
    private static void initFonts()
    {
        mainFont = new Font(216177467956659326L);
        smallFont = new Font(144120582605112604L);
    }
    
    /**
     * Setup run once from state 5. It loads the resource table, splash sprites and sounds, builds
     * every menu list from localized strings according to featureFlags, loads the scores, and sets
     * five GameController levels to 100. It then reads the tutorial flags from save record 5.
     */
    private static void initGame()
    {
        new Commands();
        Heap.init();
        ResourceLoader.loadTable(ResourceLoader.getIntArray(622789628));
        cannonSprite = new Sprite(ResourceLoader.loadResource(33555741));
        towerSprite = new Sprite(ResourceLoader.loadResource(33555685));
        enemySprite = new Sprite(ResourceLoader.loadResource(33555745));
        waveSprite = new Sprite(ResourceLoader.loadResource(33555650));
        // The overlay resource may fail to load; any exception leaves overlaySprite null, and the
        // title states draw without it.
        try
        {
            overlaySprite = new Sprite(ResourceLoader.loadResource(587138183));
        }
        catch (Exception ex)
        {
            overlaySprite = null;
        }
        Sound.loadSound(184550475);
        Sound.loadSound(184550456);
        Sound.loadSound(184550725);
        Sound.loadSound(184550622);
        Sound.loadSound(184550670);
        Sound.loadSound(184550576);
        KeyInput.softLeftLabel = ResourceLoader.getString(570360972).toCharArray();
        KeyInput.softRightLabel = ResourceLoader.getString(570360902).toCharArray();
        KeyInput.softCenterLabel = ResourceLoader.getString(570361151).toCharArray();
        Vector mainVec = new Vector(20);
        Vector altVec = new Vector(20);
        // With featureFlags[2], slots 3 and 7 open both main lists. Otherwise the start and
        // tutorial entries do, and only mainMenuItems gets the endless entry, which is what
        // separates the two lists in state 21.
        if (GameMidlet.featureFlags[2])
        {
            hintText = ResourceLoader.getString(570361125);
            textSlots[7] = ResourceLoader.getString(570361118);
            mainVec.addElement(textSlots[3]);
            mainVec.addElement(textSlots[7]);
            altVec.addElement(textSlots[3]);
            altVec.addElement(textSlots[7]);
        }
        if (!GameMidlet.featureFlags[2])
        {
            mainVec.addElement(ResourceLoader.getString(570360923));
            mainVec.addElement(ResourceLoader.getString(570361087));
            altVec.addElement(ResourceLoader.getString(570360923));
            altVec.addElement(ResourceLoader.getString(570361087));
        }
        if (!GameMidlet.featureFlags[2])
        {
            mainVec.addElement(ResourceLoader.getString(570361147));
        }
        // featureFlags[0] adds the entry that leads to state 39 in both lists.
        if (GameMidlet.featureFlags[0])
        {
            mainVec.addElement(ResourceLoader.getString(570361083));
            altVec.addElement(ResourceLoader.getString(570361083));
        }
        mainVec.addElement(ResourceLoader.getString(570361027));
        altVec.addElement(ResourceLoader.getString(570361027));
        mainVec.addElement(ResourceLoader.getString(570360994));
        mainVec.addElement(ResourceLoader.getString(570361045));
        altVec.addElement(ResourceLoader.getString(570360994));
        altVec.addElement(ResourceLoader.getString(570361045));
        mainVec.addElement(ResourceLoader.getString(570361013));
        altVec.addElement(ResourceLoader.getString(570361013));
        mainMenuItems = StringUtil.toStringArray(mainVec);
        altMenuItems = StringUtil.toStringArray(altVec);
        // mainVec is reused for the pause menu. The tutorial pause list leaves out the entry
        // compared with 570361088.
        mainVec.removeAllElements();
        Vector tutorialPauseVec = new Vector(10);
        mainVec.addElement(ResourceLoader.getString(570361066));
        tutorialPauseVec.addElement(ResourceLoader.getString(570361066));
        mainVec.addElement(ResourceLoader.getString(570361088));
        mainVec.addElement(ResourceLoader.getString(570361040));
        tutorialPauseVec.addElement(ResourceLoader.getString(570361040));
        mainVec.addElement(ResourceLoader.getString(570361027));
        tutorialPauseVec.addElement(ResourceLoader.getString(570361027));
        mainVec.addElement(ResourceLoader.getString(570360994));
        tutorialPauseVec.addElement(ResourceLoader.getString(570360994));
        mainVec.addElement(ResourceLoader.getString(570360946));
        tutorialPauseVec.addElement(ResourceLoader.getString(570360946));
        pauseMenuItems = StringUtil.toStringArray(mainVec);
        tutorialPauseMenuItems = StringUtil.toStringArray(tutorialPauseVec);
        continueOrNewItems = new String[]{
            ResourceLoader.getString(570360935),
            ResourceLoader.getString(570361058)
        };
        // confirmItems and choiceItems hold the same two strings in opposite order. State 35
        // treats the string from 570361120 as the confirming answer.
        confirmItems = new String[]{
            ResourceLoader.getString(570361052),
            ResourceLoader.getString(570361120)
        };
        choiceItems = new String[]{
            ResourceLoader.getString(570361120),
            ResourceLoader.getString(570361052)
        };
        buttonLabels = new String[]{
            ResourceLoader.getString(570361097),
            ResourceLoader.getString(570361099)
        };
        GameController2.towerMenuFull = new String[]{
            ResourceLoader.getString(570361149),
            ResourceLoader.getString(570361053),
            ResourceLoader.getString(570361093)
        };
        GameController2.towerMenuMaxLevel = new String[]{
            ResourceLoader.getString(570361053),
            ResourceLoader.getString(570361093)
        };
        unitNames = new String[]{
            ResourceLoader.getString(570360957),
            ResourceLoader.getString(570360939),
            ResourceLoader.getString(570361009),
            ResourceLoader.getString(570360870),
            ResourceLoader.getString(570360981),
            ResourceLoader.getString(570361084),
            ResourceLoader.getString(570360857),
            ResourceLoader.getString(570360872),
            ResourceLoader.getString(570360884)
        };
        mapNames = new String[]{
            ResourceLoader.getString(570360897),
            ResourceLoader.getString(570360928),
            ResourceLoader.getString(570360943),
            ResourceLoader.getString(570360960),
            ResourceLoader.getString(570360980),
            ResourceLoader.getString(570361000),
            ResourceLoader.getString(570361051),
            ResourceLoader.getString(570361063),
            ResourceLoader.getString(570361089),
            ResourceLoader.getString(570361010),
            ResourceLoader.getString(570361031),
            ResourceLoader.getString(570361119)
        };
        endlessMapNames = new String[]{
            ResourceLoader.getString(570360897),
            ResourceLoader.getString(570360980),
            ResourceLoader.getString(570361051),
            ResourceLoader.getString(570361119)
        };
        helpText = ResourceLoader.getString(570361090) + "\n" + ResourceLoader.getString(570360898) + "\n" + ResourceLoader.getString(570361038) + "\n" + ResourceLoader.getString(570360987) + "\n" + ResourceLoader.getString(570361144) + "\n" + ResourceLoader.getString(570360869) + "\n" + ResourceLoader.getString(570360965) + "\n" + ResourceLoader.getString(570361141) + "\n" + ResourceLoader.getString(570360862);
        loadingLabel = ResourceLoader.getString(570361124);
        startLabel = ResourceLoader.getString(570360923);
        endlessLabel = ResourceLoader.getString(570361147);
        bestScorePrefix = ResourceLoader.getString(570361072);
        moneyLabel = ResourceLoader.getString(570360929);
        healthLabel = ResourceLoader.getString(570361104);
        waveLabel = ResourceLoader.getString(570360892);
        mainFont = new Font(216177467956659326L);
        smallFont = new Font(144120582605112604L);
        GameController.loadScores();
        if (lifeIcon == null)
        {
            lifeIcon = new Sprite(ResourceLoader.loadResource(33555660));
        }
        if (coinSmallIcon == null)
        {
            coinSmallIcon = new Sprite(ResourceLoader.loadResource(33555642));
        }
        if (infoIcon == null)
        {
            infoIcon = new Sprite(ResourceLoader.loadResource(33555610));
        }
        if (waveIcon == null)
        {
            waveIcon = new Sprite(ResourceLoader.loadResource(33555718));
        }
        GameController.supplyLevel = 100;
        GameController.fuelLevel = 100;
        GameController.armorLevel = 100;
        GameController.energyLevel = 100;
        GameController.moraleLevel = 100;
        showTutorial = true;
        tutorialDone = false;
        // Record 5 holds two flag bytes written by saveSettings; with no record, both flags keep
        // the defaults set just above.
        byte[] saveData = SaveStore.read(5, 1);
        if ((saveData != null))
        {
            if (saveData[0] != 0)
            {
                showTutorial = false;
            }
            if (saveData[1] != 0)
            {
                tutorialDone = true;
            }
        }
    }
    
    /**
     * Writes the two tutorial flags to record 5. Byte 0 is 1 once the tutorial text has been seen,
     * and byte 1 is 1 once the offer has been declined; initGame reads them back.
     */
    public static void saveSettings()
    {
        byte[] data = new byte[2];
        if (!showTutorial)
        {
            data[0] = 1;
        }
        if (tutorialDone)
        {
            data[1] = 1;
        }
        SaveStore.write(5, 1, data);
    }
    
    /**
     * Loads the main resource table and then one title sprite per id from the title list into
     * splashFrames. Each sprite adds one to loadedCount so the bar in state 12 moves, while
     * loadTotal is fixed at 5 for that formula. It also sets the default save file name.
     */
    public static void loadResources()
    {
        MathUtil.sleep(20L);
        int[] mainResIds = ResourceLoader.getIntArray(622789629);
        int[] titleResIds = ResourceLoader.getIntArray(622789625);
        loadTotal = 5;
        loadedCount = 0;
        ResourceLoader.loadTable(mainResIds);
        splashFrames = new Sprite[titleResIds.length];
        for (int i = 0; i < titleResIds.length; i++)
        {
            splashFrames[i] = new Sprite(ResourceLoader.loadResource(titleResIds[i]));
            loadedCount++;
        }
        GameMidlet.defaultSaveFile = ResourceLoader.getString(570360959);
    }
    
    /**
     * The sound entry is always present, the vibration entry only when the device allows
     * vibration, and the reset entry only when showResetItem is set. Each setting entry is its
     * label, a space and the current on/off word, which update matches by prefix.
     */
    private static void buildOptionsMenu()
    {
        Vector items = new Vector(4);
        items.addElement(ResourceLoader.getString(570361033) + " " + (Sound.soundOn ? ResourceLoader.getString(570361048) : ResourceLoader.getString(570360969)));
        if (!GameMidlet.noVibration)
        {
            items.addElement(ResourceLoader.getString(570360992) + " " + (Sound.vibrationOn ? ResourceLoader.getString(570361048) : ResourceLoader.getString(570360969)));
        }
        if (showResetItem)
        {
            items.addElement(ResourceLoader.getString(570360966));
        }
        optionsMenuItems = StringUtil.toStringArray(items);
    }

    /**
     * Lays out open overlays again after a screen size change. A dialog as tall as the old screen
     * gets the new canvas width; otherwise its old height becomes the new width, and the same rule
     * applies to its height, so boxes swap extents with the rotation. The launcher list is rebuilt
     * the same way, passing panelWidth + 20 and offsetX - 10 back to init.
     */
    public static void relayoutOverlays()
    {
        Cursor.update();
        if (DialogBox.active)
        {
            int dw = DialogBox.height == GameMidlet.screenHeightAdj ? GameMidlet.canvas.getWidth() : DialogBox.height;
            int dh = DialogBox.width == GameMidlet.screenWidth ? GameMidlet.canvas.getHeight() : DialogBox.width;
            DialogBox.show(DialogBox.text, DialogBox.title, DialogBox.font, DialogBox.left, DialogBox.top, dw, dh);
        }
        if (GameLauncher.started)
        {
            int dw = GameLauncher.panelWidth + 20 == GameMidlet.screenHeightAdj ? GameMidlet.canvas.getWidth() : GameLauncher.panelWidth + 20;
            int dh = GameLauncher.panelHeight == GameMidlet.screenWidth ? GameMidlet.canvas.getHeight() : GameLauncher.panelHeight;
            GameLauncher.init(GameLauncher.names, GameLauncher.values, GameLauncher.title, GameLauncher.listFont, GameLauncher.offsetX - 10, GameLauncher.offsetY, dw, dh);
        }
        LoadingScreen.handleResize();
        Overlay.reset();
    }

    /**
     * Plays one sound on its own: ids of 0 or below are ignored, otherwise every playing sound is
     * stopped first.
     */
    public static void playSound(int soundId, boolean loop)
    {
        if ((soundId > 0))
        {
            Sound.stopAll();
            Sound.playSound(soundId, loop);
        }
    }
    
    /**
     * Rebuilds the hero, tower and block name lists from MapData, so entry i of each list is the
     * label of type i in the matching MapData array.
     */
    public static void loadTextTables()
    {
        heroNames = null;
        towerNames = null;
        blockNames = null;
        heroNames = new String[MapData.heroTypes.length];
        for (int i = 0; i < heroNames.length; i++)
        {
            heroNames[i] = MapData.getLabel(MapData.heroTypes[i]);
        }
        towerNames = new String[MapData.towerTypes.length];
        for (int i = 0; i < towerNames.length; i++)
        {
            towerNames[i] = MapData.getLabel(MapData.towerTypes[i]);
        }
        blockNames = new String[MapData.blockTypes.length];
        for (int i = 0; i < blockNames.length; i++)
        {
            blockNames[i] = MapData.getLabel(MapData.blockTypes[i]);
        }
    }
    
    /**
     * Registers touch areas for one input mode with InputHandler. Each area's value packs the mode
     * in the high 16 bits and the item index in the low 16 bits: mode 5, map 3 gives (5 << 16) | 3
     * = 327683. Modes 1 ("build_unit"), 2 ("skill"), 4 ("info"), 5 ("choose_map") and 6
     * ("choose_endless_map") are handled; any other mode registers nothing.
     */
    public static void buildHitAreas(int mode)
    {
        if ((mode == 1))
        {
            Movie movie = Commands.getMovie(50332663);
            // One area per movie track listed in Commands.trackIds, each taking that track's
            // rectangle; the old "build_unit" handler is removed first.
            Condition[] areas = new Condition[Commands.trackCount];
            InputHandler.removeHandler("build_unit");
            for (int i = 0; i < Commands.trackCount; i++)
            {
                ActionTrack track = movie.getTrackAt(Commands.trackIds[i]);
                int x = track.getX();
                int y = track.getY();
                int h = track.getHeight();
                int w = track.getWidth();
                areas[i] = Condition.create(x, y, w, h);
                Condition.setValue(areas[i], mode << 16 & ~0xFFFF | i);
            }
            InputHandler.registerHandler("build_unit", areas);
            InputHandler.activateHandler("build_unit");
        }
        else
        {
            if ((mode == 4))
            {
                // The info area is track 15 of its movie; infoPanel is centred on it and switched
                // on.
                InputHandler.removeHandler("info");
                ActionTrack track = Commands.getMovie(50332664).getTrackAt(15);
                Condition[] areas = new Condition[1];
                int x = track.getX();
                int y = track.getY();
                int h = track.getHeight();
                int w = track.getWidth();
                infoPanel.setOffset(x + (w >> 1), y + (h >> 1));
                infoPanel.active = true;
                areas[0] = Condition.create(x, y, w, h);
                Condition.setValue(areas[0], mode << 16 & ~0xFFFF);
                InputHandler.registerHandler("info", areas);
                InputHandler.activateHandler("info");
            }
            else
            {
                if ((mode == 2))
                {
                    // Skill areas are marker-sized boxes, skillBarStep apart, centred on
                    // skillMenuX and shifted down by half a HUD icon height.
                    Condition[] areas = new Condition[BattleUnits.slotTypeCount];
                    InputHandler.removeHandler("skill");
                    int markerW = Commands.markerSprite.getWidth();
                    int markerH = Commands.markerSprite.getHeight();
                    int startX = GameWorld.skillMenuX - (markerW >> 1);
                    int offsetY = GameWorld.hudIcons[0].getHeight() / 2;
                    for (int i = 0; i < BattleUnits.slotTypeCount; i++)
                    {
                        areas[i] = Condition.create(startX, GameWorld.skillBarY + GameWorld.skillBarStep * i - (markerH >> 1) + offsetY, markerW, markerH);
                        Condition.setValue(areas[i], mode << 16 & ~0xFFFF | i);
                    }
                    InputHandler.registerHandler("skill", areas);
                    InputHandler.activateHandler("skill");
                }
                else
                {
                    if ((mode == 5))
                    {
                        // Map areas are the animator's boxes moved to the panel origin: horizontal
                        // screen centre, and a quarter of the height plus panelTop. Nothing is
                        // registered while the boxes are not yet collected.
                        if ((SpriteAnimator.boxes != null))
                        {
                            int centerX = GameMidlet.screenWidth >> 1;
                            int centerY = (GameMidlet.screenHeightAdj >> 2) + panelTop;
                            Condition[] areas = new Condition[SpriteAnimator.boxes.length];
                            for (int i = 0; i < SpriteAnimator.boxCount; i++)
                            {
                                areas[i] = Condition.create(SpriteAnimator.boxes[i][0] + centerX, SpriteAnimator.boxes[i][1] + centerY, SpriteAnimator.boxes[i][2], SpriteAnimator.boxes[i][3]);
                                Condition.setValue(areas[i], mode << 16 & ~0xFFFF | i);
                                InputHandler.registerHandler("choose_map", areas);
                                InputHandler.activateHandler("choose_map");
                            }
                        }
                    }
                    else
                    {
                        if ((mode == 6))
                        {
                            // Same as mode 5, using the endless boxes and the "choose_endless_map"
                            // handler.
                            if ((SpriteAnimator.extraBoxes != null))
                            {
                                int centerX = GameMidlet.screenWidth >> 1;
                                int centerY = (GameMidlet.screenHeightAdj >> 2) + panelTop;
                                Condition[] areas = new Condition[SpriteAnimator.extraBoxes.length];
                                for (int i = 0; i < SpriteAnimator.extraBoxCount; i++)
                                {
                                    areas[i] = Condition.create(SpriteAnimator.extraBoxes[i][0] + centerX, SpriteAnimator.extraBoxes[i][1] + centerY, SpriteAnimator.extraBoxes[i][2], SpriteAnimator.extraBoxes[i][3]);
                                    Condition.setValue(areas[i], mode << 16 & ~0xFFFF | i);
                                    InputHandler.registerHandler("choose_endless_map", areas);
                                    InputHandler.activateHandler("choose_endless_map");
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Enforces the demo's limits on plays, elapsed time and stages, and drives the screens that report
 * them. loadConfig reads the limits and texts from application properties. resetPlaysLeft restores
 * the remaining play count from save record 3. nextState enters a demo state: 31 decides, 36 shows
 * the limits dialog, 37 shows the upgrade text or hands demoUrl on through state 35, and 38 stages
 * the expiry message. tickDemo is polled with elapsed ticks and returns the state that a key or an
 * expired limit requests, sharing pendingText, previousState and demoStarted with nextState.
 * Before loadConfig runs every limit is 0, and a zero limit is skipped by each check.
 */
public final class DemoMode {
    private static String demoUrl;

    public static String upgradePrompt;

    private static String menuText;

    private static String playExpText;

    private static String timeExpText;

    private static String upgradeUrlText;

    private static int playLimit;

    /**
     * Remaining plays, stored as one byte in save record 3 and lowered by tickDemo at most once
     * per run.
     */
    private static int playsLeft;

    private static int timeLimit;

    private static int timeElapsed;

    /**
     * Stage index at which starting play from the limits dialog ends the demo instead; 0 disables
     * the check.
     */
    private static int gameLimit;

    /**
     * Expiry text chosen by whichever check ended the demo; state 38 copies it into demoMessage.
     */
    private static String pendingText;

    public static String demoMessage;

    private static String infoText;

    private static String gameInfoText;

    private static String timeInfoText;

    /**
     * Set when a play is charged, so later starts in the same run cost nothing and state 31 no
     * longer ends the demo.
     */
    private static boolean demoStarted;

    /**
     * State that was current when 37 or 38 was entered; tickDemo uses it to pick the dismiss key
     * and the target state.
     */
    private static int previousState;

    private static boolean demoAccepted;

    private static int centerX;

    private static int panelWidth;

    private static int panelHeight;

    private static int panelY;
    
    static {
        demoStarted = false;
        previousState = 0;

        demoAccepted = false;

        // Dialog geometry: a left margin of one sixteenth of the width, the width less both
        // margins, three quarters of the adjusted height, and a top at one tenth, so 240 by 320
        // gives 15, 210, 240 and 32.
        centerX = GameMidlet.screenWidth >> 4;
        panelWidth = GameMidlet.screenWidth - (centerX << 1);

        panelHeight = (GameMidlet.screenHeightAdj >> 2) * 3;
        panelY = GameMidlet.screenHeightAdj / 10;
    }

    /**
     * Returns the state actually entered, which the recursion can change: 31 becomes 36, or
     * through 38 becomes 35 or 37. 38 itself is never returned, and unknown states give 0.
     */
    public static int nextState(int desiredState) {
        int state;

        switch (desiredState) {
            case 31:
                boolean isDemoOver;

                // The demo counts as over only if a play limit exists, none are left and no play
                // was charged in this run.
                if (playLimit > 0 && playsLeft <= 0 && !demoStarted) {
                    pendingText = playExpText;
                    isDemoOver = true;
                } else {
                    isDemoOver = false;
                }

                if (isDemoOver) {
                    pendingText = playExpText;
                    state = nextState(38);
                } else {
                    state = nextState(36);
                }

                break;
            case 36:
                String text = StringUtil.replaceAll(menuText, "|", "\n");

                if (timeLimit > 0) {
                    text = text + "\n" + StringUtil.replaceAll(timeInfoText, "|", "\n");
                }

                if (playLimit > 0) {
                    text = text + "\n" + StringUtil.replaceAll(infoText, "|", "\n");
                }

                if (gameLimit > 0) {
                    text = text + "\n" + StringUtil.replaceAll(gameInfoText, "|", "\n");
                }

                // The three arguments are plays left, whole seconds left clamped at 0, and the
                // stage limit; a timeLimit of 60000 with 15000 elapsed gives 45.
                text = StringUtil.substituteArgs(text, new String[]{String.valueOf(playsLeft), String.valueOf(Math.max(0, (timeLimit - timeElapsed) / 1000)), String.valueOf(gameLimit)});

                // Recomputed so the dialog matches the screen size at the moment it is shown.
                centerX = GameMidlet.screenWidth >> 4;
                panelWidth = GameMidlet.screenWidth - (centerX << 1);
                panelHeight = (GameMidlet.screenHeightAdj >> 2) * 3;
                panelY = GameMidlet.screenHeightAdj / 10;

                DialogBox.show(text, null, GameController2.mainFont, centerX, panelY, panelWidth, panelHeight);
                KeyInput.setSoftKeys(3);
                Cursor.active = false;

                state = 36;

                break;
            case 37:
                previousState = GameController2.currentState;

                // The assignment keeps the result for tickDemo. With wapType "2" no dialog is
                // shown; the return states, message slot and demoUrl are prepared for state 35
                // instead.
                if (demoAccepted = "2".equals(GameMidlet.wapType)) {
                    GameController2.returnState = 41;
                    GameController2.textSlots[0] = demoMessage;

                    if (previousState >= 100 || previousState == 36) {
                        GameController2.defaultReturnState = 43;
                    } else {
                        GameController2.defaultReturnState = 21;
                    }

                    GameController2.selectedName = demoUrl;
                    state = 35;
                } else {
                    centerX = GameMidlet.screenWidth >> 4;
                    panelWidth = GameMidlet.screenWidth - (centerX << 1);
                    panelHeight = (GameMidlet.screenHeightAdj >> 2) * 3;
                    panelY = GameMidlet.screenHeightAdj / 10;

                    DialogBox.show(upgradeUrlText, null, GameController2.mainFont, centerX, panelY, panelWidth, panelHeight);

                    // These soft keys match tickDemo, which dismisses 37 with the back key when
                    // previousState is 100 or above, and with the other key otherwise.
                    if (previousState >= 100) {
                        KeyInput.setSoftKeys(1);
                    } else {
                        KeyInput.setSoftKeys(2);
                    }

                    Cursor.active = false;

                    state = 37;
                }

                break;

            case 38:
                Overlay.reset();

                demoMessage = pendingText;

                previousState = GameController2.currentState;

                state = nextState(37);

                break;

            default:
                state = 0;
        }

        return state;
    }

    /**
     * An absent limit reads as "0", and a non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static void loadConfig() {
        demoUrl = GameMidlet.getProperty("Glu-Demo-URL", null);
        GameController2.textSlots[3] = GameMidlet.getProperty("Glu-Demo-Menu", ResourceLoader.getString(570361071));

        playLimit = Integer.parseInt(GameMidlet.getProperty("Glu-Demo-Play-Limit", "0"));
        timeLimit = Integer.parseInt(GameMidlet.getProperty("Glu-Demo-Time-Limit", "0"));
        gameLimit = Integer.parseInt(GameMidlet.getProperty("Glu-Demo-Game-Limit", "0"));

        // With feature flag 2 on, a URL present and no limit set, a stage limit of 5 applies;
        // without a URL the flag is switched off.
        if (GameMidlet.featureFlags[2]) {
            if (demoUrl != null && playLimit == 0 && gameLimit == 0 && timeLimit == 0) {
                gameLimit = 5;
            }
        }

        if (GameMidlet.featureFlags[2] && demoUrl == null) {
            GameMidlet.featureFlags[2] = false;
        }

        menuText = GameMidlet.getProperty("Glu-Demo-Info-Text", ResourceLoader.getString(570361082));
        timeInfoText = GameMidlet.getProperty("Glu-Demo-Info-Text", ResourceLoader.getString(570360952));
        infoText = GameMidlet.getProperty("Glu-Demo-Info-Text", ResourceLoader.getString(570360877));
        gameInfoText = GameMidlet.getProperty("Glu-Demo-Info-Text", ResourceLoader.getString(570360934));

        playExpText = GameMidlet.getProperty("Glu-Demo-Play-Exp", ResourceLoader.getString(570361140));
        timeExpText = GameMidlet.getProperty("Glu-Demo-Time-Exp-Prompt", ResourceLoader.getString(570360990));
        upgradePrompt = GameMidlet.getProperty("Glu-Demo-Upgrade-Prompt", ResourceLoader.getString(570361139));
        upgradeUrlText = GameMidlet.getProperty("Glu-Demo-Upgrade-URL-Text", ResourceLoader.getString(570360913));

        GameMidlet.getProperty("Glu-Demo-Unavailable-Text", ResourceLoader.getString(570361137));
    }

    /**
     * Call after loadConfig: when no record is saved the count starts from playLimit.
     */
    public static void resetPlaysLeft() {
        if (SaveStore.exists(3)) {
            playsLeft = SaveStore.read(3, 1)[0];
        } else {
            playsLeft = playLimit;
        }
    }

    /**
     * Returns 0 unless a key or an expired limit selects a state; an expiry overrides any key
     * choice with 38.
     */
    public static int tickDemo(int elapsedTicks) {
        int nextState = 0;
        boolean isDemoOver = false;

        boolean numPress5 = KeyInput.isPressed(8388608) || KeyInput.isPressed(2097152);
        boolean backPress = KeyInput.isPressed(16) || KeyInput.isPressed(4194304);

        // Above state 100 only the time limit is checked and keys are ignored; time accumulates
        // only while the world is not paused.
        if (GameController2.currentState > 100 && timeLimit > 0) {
            if (!GameWorld.paused) {
                timeElapsed += elapsedTicks;

                boolean isTimeExpired;

                // Expiry waits until taskDepth is back to 0, so elapsed time can run past the
                // limit first.
                if (GameMidlet.taskDepth == 0 && timeElapsed > timeLimit) {
                    pendingText = timeExpText;
                    isTimeExpired = true;
                } else {
                    isTimeExpired = false;
                }

                if (isTimeExpired) {
                    pendingText = timeExpText;

                    isDemoOver = true;

                    Commands.clear();
                }
            }
        } else {
            switch (GameController2.currentState) {
                case 36:
                    if (backPress) {
                        GameController2.stackTop = 0;
                        KeyInput.pressedKeys = 0;

                        Sound.stopAll();

                        boolean isDemoExpired;

                        if (gameLimit > 0 && GameWorld.stageIndex >= gameLimit) {
                            pendingText = timeExpText;
                            isDemoExpired = true;
                        } else {
                            isDemoExpired = false;
                        }

                        isDemoOver = isDemoExpired;

                        if (!isDemoOver) {
                            // Only the first start in a run is charged: with a limit of 3 the
                            // first start stores 2, and later starts leave it unchanged.
                            if (!demoStarted && playsLeft > 0) {
                                --playsLeft;

                                SaveStore.write(3, 1, new byte[]{(byte) playsLeft});

                                demoStarted = true;
                            }

                            nextState = 100;
                        }

                        break;
                    }

                    if (numPress5) {
                        nextState = 21;
                    }

                    break;
                case 37:
                    // The dismiss key depends on where 37 was entered from, matching the soft keys
                    // set in nextState.
                    if (previousState >= 100 ? backPress : numPress5) {
                        if (!demoAccepted && (previousState >= 100 || previousState == 50)) {
                            nextState = 43;
                            break;
                        } else {
                            nextState = 21;
                        }
                    }

                    break;
                case 38:
                    if (backPress) {
                        nextState = 37;
                    }

                    break;
            }
        }

        if (isDemoOver) {
            nextState = 38;
        }

        return nextState;
    }
}

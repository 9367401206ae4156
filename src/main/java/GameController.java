/**
 * Runs the numeric state machine for one play session. setState does the one-time setup when a
 * state is entered: dialogs, menus, soft keys and the end-of-level score. updateState runs once
 * per frame to read keys, advance the world or loading, and return a result code, and render draws
 * the world plus any overlay. All fields are static and shared with GameWorld, GameController2,
 * Cursor, DialogBox and KeyInput. currentState and pendingState record where the player is and
 * where a popup returns to. startSession must reach 100 percent loading before the texts that
 * state 102 needs exist, and reset clears the world so the next startSession fetches it again.
 */
public final class GameController {
	/**
	 * Turned on by checkInputCombo; while set, clearing a wave in state 122 also calls
	 * GameWorld.saveCheckpoint.
	 */
	public static boolean debugMode = false;
	public static boolean sessionActive;
	public static boolean pauseMenuRequested;
	private static GameWorld session;
	/**
	 * Set once, when the class initializes, to half of screenHeightAdj. A later change to
	 * screenHeightAdj does not move the loading text.
	 */
	private static int loadingTextY = GameMidlet.screenHeightAdj >> 1;
	/**
	 * Becomes true when the loading bar reaches 100. States 106 and 107 poll it each frame, and
	 * setState clears it when either of those states is entered.
	 */
	private static boolean loadingDone = false;
	public static int currentState;
	/**
	 * The state that a popup (111, 114, 115, 118, 119) returns to when it is closed. It must be
	 * set before or while the popup is opened.
	 */
	public static int pendingState;
	public static boolean waveCleared = false;
	public static boolean running = true;
	/**
	 * Milliseconds left before states 122 and 123 close on their own. setState sets it to 1000,
	 * and updateState subtracts each frame's tick.
	 */
	private static int countdown;
	public static int wavesToSkip;
	public static int checkpointSlot;
	public static boolean debugOverlay;
	/**
	 * Indexed by GameWorld.stageIndex, so there are 12 normal stage slots and 4 endless slots
	 * (next array). Only saveScores and loadScores persist them.
	 */
	public static int[] bestScores = new int[12];
	public static String[] bestNames = new String[12];
	public static int[] endlessBestScores = new int[4];
	public static String[] endlessBestNames = new String[4];
	/**
	 * Recomputed on every render of state 124 and kept only so the frame box and the text rows
	 * share one height.
	 */
	private static int panelHeight = 0;
	public static int frameCount;
	public static int supplyLevel;
	public static int fuelLevel;
	public static int armorLevel;
	public static int energyLevel;
	public static int moraleLevel;
	public static boolean returnToMapSelect;
	public static boolean milestoneHit;
	// key sequence checked by checkInputCombo()
	private final static int[] inputCombo = { 1048576, 4096, 8192, 65536,
			262144, 4096 };
	/**
	 * Position reached so far in inputCombo. It survives across frames, so the sequence can be
	 * typed one key per frame.
	 */
	private static int comboIndex = 0;

	/**
	 * Built only when loading completes in startSession. Index 1 is the prompt of state 102, so
	 * that state must not be entered before loading finishes.
	 */
	private static String[] defeatTexts;

	/**
	 * Thin wrapper so that states 101 and 121 advance the world through one call site with the
	 * frame's elapsed milliseconds.
	 */
	private static void applyTick(int deltaMs) {
		GameWorld.tick(deltaMs);
	}

	/**
	 * Called every frame of state 106 until loading finishes. Each call advances GameWorld's
	 * loading by one step.
	 */
	public static void startSession() {
		try {
			// The world instance is fetched only once per session. reset nulls it so that the next
			// load fetches it again.
			if (session == null) {
				session = GameWorld.getInstance();
			}
			GameWorld.updateLoading();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Finishing work runs only on the frame the bar reads exactly 100. A bar that stops below
		// 100 leaves loadingDone false, and state 106 keeps calling this method.
		if (LoadingScreen.barPercent == 100) {
			defeatTexts = new String[] { ResourceLoader.getString(570361001),
					ResourceLoader.getString(570360881), ResourceLoader.getString(570360876),
					ResourceLoader.getString(570360707) };
			waveCleared = false;
			running = true;
			KeyInput.reset();
			loadingDone = true;
		}

	}

	/**
	 * States 106 and 107 draw nothing here, which leaves the loading screen to its own code.
	 */
	public static void render() {
		if (currentState != 106 && currentState != 107) {
			Painter.fillScreen(0);
			session.render();
			// State 124 draws a centered panel that introduces the enemy at
			// GameController2.enemyIntroIndex. From top to bottom it holds a heading, the name, an
			// optional class line with an icon, and the animated sprite.
			if (currentState == 124) {
				GameController2.enemyAnimators[GameController2.enemyIntroIndex]
						.collectHitBounds(2);
				int boxHeight = SpriteAnimator.hitBounds[3];
				int selectorH = GameUi.selector.getHeight();
				panelHeight = 20
						+ GameController2.smallFont.getHeight()
						+ GameController2.mainFont
								.getHeight() + selectorH + boxHeight;
				// Without a class text the class row is not drawn, so its font height is taken
				// back out. This keeps the panel fitted to the rows that remain.
				if (GameController2.enemyClassTexts[GameController2.enemyIntroIndex] == null) {
					panelHeight -= GameController2.mainFont.getHeight();
				}
				// Centers the panel vertically. For example, a halfHeight of 160 and a panelHeight
				// of 100 give panelY 110.
				int panelY = GameMidlet.halfHeight - (panelHeight >> 1);
				DialogBox.drawFrame(0, panelY, GameMidlet.screenWidth,
						panelHeight);
				// The clip is widened to the full screen after drawFrame, so the indicator and the
				// heading can be drawn across the frame's edge.
				Painter.setClip(0, 0, GameMidlet.screenWidth,
						GameMidlet.screenHeightAdj);
				GameUi.indicator.drawAligned(GameMidlet.halfWidth,
						panelY, 10, 0);
				GameUi.indicator.drawAligned(GameMidlet.halfWidth,
						panelY, 6, 2);
				GameController2.smallFont.drawString(ResourceLoader.getString(570361142),
						GameMidlet.halfWidth,
						panelY, 3);
				int textY = panelY + selectorH;
				GameController2.smallFont.drawString(GameController2.enemyNames[GameController2.enemyIntroIndex],
						GameMidlet.halfWidth, textY, 17);
				textY += (5 + GameController2.smallFont.getHeight());
				if (GameController2.enemyClassTexts[GameController2.enemyIntroIndex] != null) {
					int iconW = 0;
					int textW = GameController2.mainFont.stringWidth(GameController2.enemyClassTexts[GameController2.enemyIntroIndex]);
					if (GameController2.enemyClassIcons[GameController2.enemyIntroIndex] != null) {
						iconW = GameController2.enemyClassIcons[GameController2.enemyIntroIndex].getWidth();
					}
					// The text and the icon are centered as one unit with a gap of a third of the
					// icon width. For example, with iconW 12, textW 60 and a screen width of 240,
					// totalW is 76, the text starts at x 82 and the icon at 82 + 60 + 4 = 146.
					int totalW = iconW + textW + iconW / 3;
					GameController2.mainFont.drawString(GameController2.enemyClassTexts[GameController2.enemyIntroIndex],
							(GameMidlet.screenWidth - totalW) / 2,
							textY, 20);
					if (GameController2.enemyClassIcons[GameController2.enemyIntroIndex] != null) {
						GameController2.enemyClassIcons[GameController2.enemyIntroIndex]
								.drawAnchored((GameMidlet.screenWidth - totalW) / 2
										+ textW + iconW / 3, textY
										+ (GameController2.mainFont.getHeight() >> 1),
										6);
					}
					// Moves the sprite down past the class row only when that row was drawn.
					textY += (5 + GameController2.mainFont.getHeight());
				}
				if (GameController2.enemyAnimators[GameController2.enemyIntroIndex] != null) {
					GameController2.enemyAnimators[GameController2.enemyIntroIndex].renderAt(
							GameMidlet.halfWidth, textY);
				}

			} else if (GameController2.currentState == 102) {
				Painter.fillScreen(0);
			} else if (GameController2.currentState == 108
					|| GameController2.currentState == 109) {
				// The info panel is drawn only when both of its offsets are nonzero.
				if (GameController2.infoPanel.offsetX != 0
						&& GameController2.infoPanel.offsetY != 0) {
					GameController2.infoPanel.render();
				}
			}
		}

	}

	/**
	 * Tears down the session by disposing the world, dropping the cached instance and clearing the
	 * resource cache. The next startSession builds everything again.
	 */
	public static void reset() {
		GameWorld.dispose();
		session = null;
		sessionActive = false;
		ResourceLoader.cache.clear();
		GameMidlet.runGc();
	}

	/**
	 * The loop lets one state enter another in the same call. Every other case ends at the return
	 * after the switch, and an id with no case only sets currentState and clears
	 * pauseMenuRequested.
	 */
	public static void setState(int stateId) {
		while (true) {
			GameController.pauseMenuRequested = false;
			// currentState is set before the case runs, so code inside the case already sees the
			// new state.
			currentState = stateId;
			switch (stateId) {
			case 100: {
				LoadingScreen.show(ResourceLoader.getString(570361124),
						GameController2.mainFont, loadingTextY, true);
				// continues directly with the loading state
				stateId = 106;
			}
				continue;
			case 101:
			case 121: {
				if (KeyInput.touchActive) {
					KeyInput.setSoftKeys(1);
				} else {
					KeyInput.setSoftKeys(3);
					// Only the non-touch branch of state 101 zeroes holdTime. State 121 and touch
					// input keep it.
					if (stateId == 101) {
						KeyInput.holdTime = 0;
					}
				}
				KeyInput.releaseKey(1024);
				GameWorld.inputBlocked = false;
			}
				break;
			case 102: {
				Cursor.select(0);
				// Leaves a margin of one eighth of the height above and below the menu. For
				// example, a height of 320 gives d = 40 and a menu 240 pixels tall starting at y
				// 40.
				int d = GameMidlet.screenHeightAdj >> 3;
				int w = GameMidlet.screenWidth;
				int h = GameMidlet.screenHeightAdj - (d << 1);
				Cursor.show(GameController2.choiceItems, defeatTexts[1],
						GameController2.mainFont, 0, d, w, h);
				GameController2.playSound(184550725, false);
				KeyInput.setSoftKeys(1);
			}
				break;
			case 103: {
				if (GameWorld.isEndless) {
					DialogBox.show(
							ResourceLoader.getString(570360931),
							ResourceLoader.getString(570360864),
							GameController2.mainFont, GameMidlet.screenWidth
									>> 4,
							GameMidlet.screenHeightAdj / 3,
							(GameMidlet.screenWidth * 7) / 8,
							GameMidlet.screenHeightAdj / 3);
				} else {
					DialogBox.show(
							ResourceLoader.getString(570360931),
							ResourceLoader.getString(570361003),
							GameController2.mainFont, GameMidlet.screenWidth
									>> 4,
							GameMidlet.screenHeightAdj / 3,
							(GameMidlet.screenWidth * 7) / 8,
							GameMidlet.screenHeightAdj / 3);

				}
				// randomInt(0, 2) chooses between the two sounds. Only a result of 0 picks the
				// first one.
				int r = MathUtil.randomInt(0, 2);
				if (r == 0) {
					GameController2.playSound(184550670, false);
				} else {
					GameController2.playSound(184550576, false);
				}
				// Builds the end-of-level score, then adds the total unit cost. For example, 1000
				// damage gives 20, 10 kills give 500, and full core health of 15 adds 1000. Two
				// lost or leaked units take away 100, and 50 gold plus block points give 60, for
				// 1480 before the cost.
				int score = ((GameWorld.damageDealt / 50)
						+ (GameWorld.killCount * 50)
						+ ((GameWorld.coreHealth == 15) ? 1000 : 0) - ((GameWorld.lostUnits + GameWorld.leakedEnemies) * 50))
						+ ((GameWorld.gold + GameWorld.blockPoints) * 120 / 100);
				BattleUnits.getInstance();
				score += (BattleUnits.getTotalCost());
				GameWorld.finalScore = score;
				// A score that comes out negative is stored as 0, so later best-score comparisons
				// never see a value below zero.
				if (GameWorld.finalScore < 0) {
					GameWorld.finalScore = 0;
				}
				KeyInput.setSoftKeys(1);
			}
				break;
			case 106: {
				KeyInput.setSoftKeys(-1);
				Commands.clear();
				// currentState is written again here, which makes the value 106 hold even when
				// this case is reached from state 100.
				currentState = 106;
				loadingDone = false;
				// The bar starts at 2, not 0. startSession waits until it reads exactly 100.
				LoadingScreen.barPercent = 2;
			}
				break;
			case 107: {
				UnitPool.getInstance().clear();
				GameUi.resetFlags();

				LoadingScreen.show(ResourceLoader.getString(570361124),
						GameController2.mainFont, loadingTextY, true);
				DialogBox.show(
						ResourceLoader.getString(570361095), null,
						GameController2.mainFont, GameMidlet.halfWidth >> 4,
						GameMidlet.screenHeightAdj >> 2,
						GameMidlet.screenWidth
								- (GameMidlet.screenWidth >> 4),
						GameMidlet.screenHeightAdj >> 2);
				LoadingScreen.showBackground = true;
				// Unlike state 106, the bar starts at 0 here, and updateState drives it through
				// GameWorld.advanceLoading.
				LoadingScreen.barPercent = 0;
				loadingDone = false;
			}
				break;
			case 108: {
				Cursor.show(GameController2.buildMenuItems,
						GameController2.mainFont);
			}
				break;
			case 109: {
				Cursor.show(GameController2.blockNames,
						GameController2.mainFont);
			}
				break;
			case 110: {
				// The box is six font lines tall and sits above the bottom edge by twice the pause
				// button height.
				int boxHeight = (GameController2.mainFont.getHeight() * 6);
				DialogBox.layoutCentered(
						ResourceLoader.getString(570361113),
						null,
						GameController2.mainFont,
						GameMidlet.screenWidth / 16,
						GameMidlet.screenHeightAdj
								- boxHeight
								- (GameWorld.pauseButton.getHeight() << 1),
						(GameMidlet.screenWidth * 7) / 8, boxHeight,
						GameWorld.viewWidth >> 4);
				KeyInput.setSoftKeys(3);
			}
				break;
			case 111: {
				int boxHeight = GameMidlet.screenHeightAdj / 3;
				// Centers a box one third of the screen tall, with side margins of one sixteenth
				// of the width. For example, a width of 240 gives left 15 and width 210.
				int left = GameMidlet.screenWidth >> 4;
				int top = GameMidlet.halfHeight - (boxHeight >> 1);
				int width = GameMidlet.screenWidth
						- (left << 1);
				DialogBox.show(
						GameWorld.unitDescription,
						null, GameController2.mainFont, left, top,
						width, boxHeight);

				Cursor.active = false;
				KeyInput.setSoftKeys(2);
			}
				break;
			case 112: {
				BattleUnits.getInstance();
				// A unit at its top level gets the shorter menu. upgrades in updateState are also
				// limited to levels below 4.
				if (!BattleUnits
						.isMaxLevel(GameWorld.currentTileIndex)) {
					GameController2.towerMenuItems = GameController2.towerMenuFull;
				} else {
					GameController2.towerMenuItems = GameController2.towerMenuMaxLevel;
				}
				Cursor.show(GameController2.towerMenuItems,
						GameController2.mainFont);
				Cursor.refresh();
				KeyInput.setSoftKeys(3);
			}
				break;
			case 113: {
				DialogBox
						.layoutCentered(ResourceLoader.getString(570360855),
								null, GameController2.mainFont,
								GameWorld.viewWidth / 16,
								GameMidlet.screenHeightAdj * 3 / 8,
								(GameWorld.viewWidth * 7) / 8,
								GameMidlet.screenHeightAdj >> 2,
								GameWorld.viewWidth >> 4);

				KeyInput.setSoftKeys(3);
				Cursor.active = false;
			}
				break;
			case 114: {
				DialogBox.layoutCentered(ResourceLoader.getString(570360971),
						null, GameController2.mainFont,
						GameWorld.viewWidth / 16,
						(GameMidlet.screenHeightAdj * 3) / 8,
						(GameWorld.viewWidth * 7) / 8,
						GameMidlet.screenHeightAdj >> 2,
						GameWorld.viewWidth >> 4);

				KeyInput.setSoftKeys(2);
			}
				break;
			case 115: {
				DialogBox.layoutCentered(ResourceLoader.getString(570361007),
						null, GameController2.mainFont,
						GameWorld.viewWidth / 16,
						(GameMidlet.screenHeightAdj * 3) / 8,
						(GameWorld.viewWidth * 7) / 8,
						GameMidlet.screenHeightAdj >> 2,
						GameWorld.viewWidth >> 4);

				KeyInput.setSoftKeys(2);
			}
				break;
			case 116: {
				DialogBox
						.layoutCentered(ResourceLoader.getString(570361133),
								null, GameController2.mainFont,
								GameWorld.viewWidth / 16,
								(GameWorld.viewHeight * 3) / 8,
								(GameWorld.viewWidth * 7) / 8,
								GameWorld.viewHeight >> 2,
								GameWorld.viewWidth >> 4);

				KeyInput.setSoftKeys(2);
			}
				break;
			case 117: {
				DialogBox
						.layoutCentered(ResourceLoader.getString(570361131),
								null, GameController2.mainFont,
								GameWorld.viewWidth / 16,
								(GameWorld.viewHeight * 3) / 8,
								(GameWorld.viewWidth * 7) / 8,
								GameWorld.viewHeight >> 2,
								GameWorld.viewWidth >> 4);

				KeyInput.setSoftKeys(2);
			}
				break;
			case 118: {
				DialogBox.layoutCentered(
						ResourceLoader.getString(570361154),
						null, GameController2.mainFont,
						GameWorld.viewWidth / 16,
						(GameWorld.viewHeight * 3) / 8,
						(GameWorld.viewWidth * 7) / 8,
						GameWorld.viewHeight >> 2,
						GameWorld.viewWidth >> 4);

				KeyInput.setSoftKeys(2);
			}
				break;
			case 119: {
				DialogBox.layoutCentered(
						ResourceLoader.getString(570361108),
						null, GameController2.mainFont,
						GameWorld.viewWidth / 16,
						(GameMidlet.screenHeightAdj * 3) / 8,
						(GameWorld.viewWidth * 7) / 8,
						GameMidlet.screenHeightAdj >> 2,
						GameWorld.viewWidth >> 4);

				KeyInput.setSoftKeys(2);
			}
				break;
			case 120: {
				Cursor.show(GameController2.unitNames, GameController2.mainFont);
				DialogBox
						.show(GameController2.unitNames[2], null,
								GameController2.mainFont, 0, Cursor.detailY,
								Cursor.detailWidth, Cursor.detailHeight);
				// The list is shown first and then entry 2 is selected. This matches the dialog,
				// which is filled with unitNames[2].
				Cursor.select(2);
				KeyInput.setSoftKeys(3);
			}
				break;
			case 122: {
				DialogBox
						.show(ResourceLoader.getString(570360873),
								ResourceLoader.getString(570360894),
								GameController2.mainFont, GameMidlet.screenWidth
										/ 16,
								GameMidlet.screenHeightAdj / 4,
								(GameMidlet.screenWidth * 7) / 8,
								GameMidlet.screenHeightAdj / 2);
				// Gives the wave-cleared message 1000 ms. With 16 ms frames it closes after about
				// 63 frames unless a key is pressed first.
				countdown = 1000;
				// Every skill flag is cleared so that no skill stays triggered into the next wave.
				for (int i = 0; i < BattleUnits.skillTriggered.length; i++) {
					BattleUnits.skillTriggered[i] = false;
				}
				GameWorld.meteorActive = false;
				GameWorld.freezeCasting = false;
			}
				break;
			case 123: {
				DialogBox.layoutCentered(
						ResourceLoader.getString(570360851),
						null,
						GameController2.mainFont,
						GameWorld.viewWidth / 16,
						(GameMidlet.screenHeightAdj * 3) / 8,
						(GameWorld.viewWidth * 7) / 8,
						GameMidlet.screenHeightAdj >> 2,
						GameWorld.viewWidth >> 4);
				countdown = 1000;
				UnitPool.getInstance().updateAll();
			}
				break;
			case 124: {
				// Rebuilds the four parallel arrays used by render and updateState for state 124.
				// Each has one entry per wave type of the current map.
				int enemyCount = MapData.waveTypeCount;
				GameController2.enemyAnimators = null;
				GameController2.enemyNames = null;
				GameController2.enemyClassTexts = null;
				GameController2.enemyClassIcons = null;
				GameController2.enemyAnimators = new SpriteAnimator[enemyCount];
				GameController2.enemyNames = new String[enemyCount];
				GameController2.enemyClassTexts = new String[enemyCount];
				GameController2.enemyClassIcons = new Sprite[enemyCount];
				for (int ctr = 0; ctr < enemyCount; ctr++) {
					int id = MapData.waveTypes[ctr];
					GameController2.enemyAnimators[ctr] = UnitPool.getInstance()
							.getAnimator(id);
					SpriteAnimator anim = GameController2.enemyAnimators[ctr];
					// Chooses which animation sequence to play for the intro sprite. The listed
					// ids use 4 or 6, and any other id keeps -1.
					int sequence = -1;
					{
						if (id == 10) {
							sequence = 4;
						} else if (id == 11) {
							sequence = 4;
						} else if (id == 12) {
							sequence = 4;
						} else if (id == 13) {
							sequence = 4;
						} else if (id == 18) {
							sequence = 4;
						} else if (id == 17) {
							sequence = 6;
						} else if (id == 14) {
							sequence = 4;
						} else if (id == 15) {
							sequence = 4;
						} else if (id == 16) {
							sequence = 4;
						} else if (id == 19) {
							sequence = 6;
						} else if (id == 20) {
							sequence = 6;
						} else if (id == 21) {
							sequence = 4;
						} else if (id == 22) {
							sequence = 6;
						}
					}
					anim.playSequence(sequence, true);
					GameController2.enemyNames[ctr] = getEnemyName(id);
					// The type group picks the class line and its icon. Group 1 and any unlisted
					// group leave both null, which hides that row in render.
					int type = GameWorld.getTypeGroup(id);

					String text = null;
					{
						if (type == 0) {
							text = ResourceLoader.getString(570360936);
							GameController2.enemyClassIcons[ctr] = null;
						} else if (type == 2) {
							text = ResourceLoader.getString(570361136);
							GameController2.enemyClassIcons[ctr] = GameController2.lifeIcon;
						} else if (type == 3) {
							text = ResourceLoader.getString(570360948);
							GameController2.enemyClassIcons[ctr] = GameController2.coinSmallIcon;
						} else if (type == 4) {
							text = ResourceLoader.getString(570360874);
							GameController2.enemyClassIcons[ctr] = GameController2.infoIcon;
						} else if (type == 5) {
							text = ResourceLoader.getString(570360996);
							GameController2.enemyClassIcons[ctr] = GameController2.waveIcon;
						} else if (type == 1) {
							text = null;
							GameController2.enemyClassIcons[ctr] = null;
						}
					}
					GameController2.enemyClassTexts[ctr] = text;

				}
				KeyInput.setSoftKeys(1);
			}
				break;
			case 125: {
				Cursor.show(GameController2.cheatCommands, null,
						GameController2.mainFont, 0, GameMidlet.screenHeightAdj / 8,
						GameWorld.viewWidth, (GameMidlet.screenHeightAdj << 1) / 3);
				KeyInput.setSoftKeys(3);
			}
				break;
			case 126: {
				Cursor.show(GameController2.buttonLabels,
						GameController2.mainFont);
			}
				break;
			case 127: {
				GameUi.resetFlags();
				if (GameWorld.isEndless) {
					DialogBox.layoutCentered(
							ResourceLoader.getString(570360989),
							ResourceLoader.getString(570360864),
							GameController2.mainFont, GameMidlet.screenWidth
									/ 16,
							GameMidlet.screenHeightAdj / 3,
							(GameMidlet.screenWidth * 7) / 8,
							GameMidlet.screenHeightAdj / 3,
							GameWorld.viewWidth >> 4);

				} else {
					DialogBox.layoutCentered(
							ResourceLoader.getString(570360989),
							ResourceLoader.getString(570361003),
							GameController2.mainFont, GameMidlet.screenWidth
									/ 16,
							GameMidlet.screenHeightAdj / 3,
							(GameMidlet.screenWidth * 7) / 8,
							GameMidlet.screenHeightAdj / 3,
							GameWorld.viewWidth >> 4);
				}
				KeyInput.setSoftKeys(1);
			}
				break;
			}
			return;
		}
	}

	/**
	 * Runs one frame for currentState. It returns 0, or the value of nextState, unless a branch
	 * returns a code of its own: 34 on a pause from state 101, 22 when leaving the session, and
	 * 127 on a new best score.
	 */
	public static int updateState(int actualTick) {
		int nextState = 0;

		// The keys are sampled once at the start, so every branch below sees the same press for
		// this frame.
		boolean backPressed = KeyInput.isPressed(2097152);
		boolean okPressed
		= KeyInput.isPressed(4194304)
				|| KeyInput.isPressed(16);

		// A pause from state 101 stops all sound and returns before the frame counter and the
		// states below run.
		if ((pauseMenuRequested || backPressed) && currentState == 101) {
			Sound.stopAll();

				return 34;
		}
		
		if (currentState == 126 || currentState == 108 || currentState == 112 || currentState == 109) {
		// Scrolls the map toward the cursor tile, with tiles 27 pixels wide. The step is half the
		// distance from the cursor's tile center to the view center, capped at 54 (two tiles). For
		// example, tile 10 gives 283, and with scrollX 0 and viewWidth 240 that is (283 - 120) >>
		// 1 = 81, clamped to 54.
		int dx = ((GameWorld.cursorTileX * 27) + (27>>1) - GameWorld.scrollX - (GameWorld.viewWidth / 2))>>1;
		if (dx > 54) {
			dx = 54;
		}
		if (dx < -54) {
			dx = -54;
		}
		int dy = ((GameWorld.cursorTileY * 27) + (27>>1) - GameWorld.scrollY - (GameWorld.viewHeight / 2))>>1;
		if (dy > 54) {
			dy = 54;
		}
		if (dy < -54) {
			dy = -54;
		}
			GameWorld.scrollMap(dx, dy);
		}
		frameCount++;
		switch (currentState) {
		case 101:
		case 121: {
			applyTick(actualTick);

		}
			break;
		case 120:

		{

			// This screen closes only on back pressed alone. A frame that also has OK pressed is
			// ignored.
			if (okPressed == false && backPressed) {
				GameController2.changeState(101);
				GameUi.resetFlags();
			}
		}

		break;
		case 110:

		{
			if (okPressed) {
				BattleUnits.getInstance();
				// Tiles whose unit type is 32 are unblocked with the true flag, and every other
				// type with false. The unit is then removed.
				if (BattleUnits.getType(GameWorld.currentTileIndex) == 32) {
					GameWorld.unblockCursorTiles(true);
				} else {
					GameWorld.unblockCursorTiles(false);
				}
				BattleUnits.removeUnit(GameWorld.currentTileIndex);
				GameController2.changeState(101);
				GameUi.resetFlags();
				InputHandler.dragInProgress = false;
				// Prevents the pointer release that confirmed this dialog from also acting on the
				// map.
				InputHandler.ignoreNextRelease = true;
			} else if (backPressed) {
				GameController2.changeState(101);
				GameUi.resetFlags();
			}
		}

		break;
		case 111:

		{
			if (backPressed) {
				GameController2.changeState(pendingState);
				Cursor.select(Cursor.savedIndex);
				KeyInput.setSoftKeys(3);
			}
		}

		break;
		case 112:

		{
			if (okPressed) {
				String str = Cursor.getSelectedText();
				// The chosen action is identified by comparing the selected text with the resource
				// strings, so these strings must match the menu item texts.
				if (str.equals(ResourceLoader.getString(570361149))) {
					BattleUnits.getInstance();
					// Upgrades stop at level 4. Pressing OK at that level does nothing.
					if (BattleUnits.getLevel(GameWorld.currentTileIndex) < 4) {
						int cost = BattleUnits.getUpgradeCost(GameWorld.currentTileIndex);
						// When gold is short, state 114 opens. pendingState 112 makes closing that
						// popup return to this menu.
						if (GameWorld.gold < cost) {
							GameController2.changeState(114);
							GameController.pendingState = 112;
							Cursor.active = false;
						} else {
							BattleUnits.upgradeUnit(
									GameWorld.currentTileIndex);
							GameWorld.gold -= (cost);
							Cursor.refresh();
							Commands.post(101,
									50332664);
							Commands.post(101,
									50332663);
						}
					}
				} else if (str
						.equals(ResourceLoader.getString(570361093))) {
					GameController2.changeState(113);
				} else if (str.equals(ResourceLoader.getString(570361053))) {
					// Remembers this menu so that closing the description in state 111 comes back
					// to it.
					GameController.pendingState = currentState;
					InputHandler.removeHandler("build_unit");
					BattleUnits.getInstance();
					GameWorld.unitDescription = MapData
							.getDescription(BattleUnits.getType(
									GameWorld.currentTileIndex));

					GameController2.changeState(111);
				}
			} else if (backPressed) {
				// The back key here only posts to Commands and does not change state directly.
				Commands.post(101,
						50332664);
				Commands.post(101,
						50332663);
			}
		}

		break;
		case 113:
		{
			if (okPressed) {
				BattleUnits.getInstance();
				// The sell price is read and credited before the unit is removed from the tile.
				GameWorld.addGold(BattleUnits.getSellPrice(GameWorld.currentTileIndex));
				BattleUnits.removeUnit(GameWorld.currentTileIndex);
				GameController2.changeState(101);
				GameUi.resetFlags();
				InputHandler.dragInProgress = false;
				InputHandler.ignoreNextRelease = true;
			} else if (backPressed) {
				GameController2.changeState(112);
				Cursor.select(Cursor.savedIndex);
			}
		}

		break;
		case 114: {
			// The popup closes on back, or once a pointer release is seen with the pointer up, so
			// a tap that is still held does not close it.
			if (backPressed || (InputHandler.released && !KeyInput.isPointerDown())) {
				GameController2.changeState(pendingState);
				Cursor.select(Cursor.savedIndex);

			}
		}

		break;
		case 115: {
			if (backPressed || (InputHandler.released && !KeyInput.isPointerDown())) {
				GameController2.changeState(pendingState);
				Cursor.select(Cursor.savedIndex);

			}
		}

		break;
		// Both of these messages always return to state 121 rather than to pendingState.
		case 116:
		case 117: {
			if (backPressed || (InputHandler.released && !KeyInput.isPointerDown())) {
				GameController2.changeState(121);
				GameUi.resetFlags();
			}
		}

		break;
		case 118: {
			if (backPressed || (InputHandler.released && !KeyInput.isPointerDown())) {
				GameController2.changeState(pendingState);
				Cursor.select(Cursor.savedIndex);
			}
		}

		break;
		case 119: {
			if (backPressed || (InputHandler.released && !KeyInput.isPointerDown())) {
				GameController2.changeState(pendingState);
				Cursor.select(Cursor.savedIndex);
			}
		}

		break;
		case 127: {
			// Leaving from state 127 resets the session and asks for the map selection, returning
			// 22.
			if (okPressed) {
				GameUi.resetFlags();
				reset();
				returnToMapSelect = true;
				return 22;
			}
		}

		break;
		case 106: {
			// Once loading is done, startup script 1 runs and nextState 101 is returned. Until
			// then each frame performs one more startSession step.
			if (loadingDone) {
				GameUi.resetFlags();
				GameWorld.startScript(1);
				nextState = 101;
				LoadingScreen.running = false;
			} else {
				startSession();
			}

		}

			break;
		case 107: {
			// Loading advances every frame. loadingDone is set on the frame the bar reaches 100,
			// and the cleanup runs on the frame after.
			GameWorld.advanceLoading(actualTick);
			if (loadingDone) {
				GameUi.resetFlags();
				LoadingScreen.running = false;
			} else {
				if (LoadingScreen.barPercent == 100) {
					loadingDone = true;
				}
			}
		}

		break;
		case 108: {
			if (GameController2.infoPanel != null)
				GameController2.infoPanel
						.advance(actualTick);
			if (okPressed) {
				int idx = Cursor.getSelection();
				int type, price;
				if (GameController2.buildMenuItems == GameController2.towerNames) {
					type = MapData.towerTypes[idx];
					price = MapData.towerCosts[type][0];
				} else {
					type = MapData.heroTypes[idx];
					price = MapData.heroCosts[type - 5][0];
				}
				// Set before the gold check so that the popup in state 114 returns to this build
				// menu.
				GameController.pendingState = 108;
				// The check type < 5 short-circuits, so heroPlaced is only indexed for heroes. A
				// hero that is already placed cannot be bought again.
				if (type < 5 || !BattleUnits.heroPlaced[type - 5])
				{
					if(GameWorld.gold < price){
						GameController2.changeState(114);
						Cursor.active = false;
					}else {
						GameWorld.createTowerPreview(idx);
						Commands.post(108,
								50332664);
						Commands.post(121,
								50332663);
					}

				}
			} else if (backPressed) {

				Commands.post(108,
						50332664);
				Commands.post(
						101,
						50332663);
			}
			if (GridMap.isBackPressed()) {
				GameController.pendingState = currentState;
				InputHandler.removeHandler("build_unit");
				if (GameController2.buildMenuItems == GameController2.heroNames)
					GameWorld.unitDescription = MapData
							.getDescription(MapData.heroTypes[Cursor
							                                    .getSelection()]);
				else if (GameController2.buildMenuItems == GameController2.towerNames) {
					GameWorld.unitDescription = MapData
							.getDescription(MapData.towerTypes[Cursor
							                                   .getSelection()]);
				}
				GameController2.changeState(111);

			}
		}
			break;
		case 109: {
			if (GameController2.infoPanel != null)
				GameController2.infoPanel
						.advance(actualTick);
			if (okPressed) {
				int idx = Cursor.getSelection();
				int cost = GameConstants.blockCosts[idx];
				GameController.pendingState = 109;
				// Blocks are paid with blockPoints, not gold, and a shortfall opens popup 115
				// instead.
				if (GameWorld.blockPoints < cost) {
					 GameController2.changeState(115);
					 Cursor.active = false;
				} else {
					GameWorld.createBlockPreview(idx);
					Commands.post(121,
							50332664);
					Commands
							.post(121,
									50332663);
				}

			} else if (backPressed) {
				Commands.post(101,
						50332664);
				Commands.post(
						101,
						50332663);
			}
			// The description shown in state 111 is taken from the block type of the current
			// selection, and pendingState makes closing it return here.
			if (GridMap.isBackPressed()) {
				GameController.pendingState = currentState;
				InputHandler.removeHandler("build_unit");
				GameWorld.unitDescription = MapData
						.getDescription(MapData.blockTypes[Cursor.getSelection()]);
				GameController2.changeState(111);
			}
		}
			break;
		case 102:

			if (okPressed) {
				Sound.stopAll();
				if (Cursor.getSelectedText().equals(ResourceLoader.getString(570361120))) {
					// A reload is requested only when at least one turn has passed. In both cases
					// the session restarts through state 100.
					if (UnitPool.getInstance().turnIndex > 0) {
						GameWorld.loadPending = true;
					}
					GameWorld.pendingReset = true;
					GameController2.changeState(100);
				} else if (Cursor.getSelectedText()
						.equals(ResourceLoader.getString(570361052))) {
					GameUi.resetFlags();
					sessionActive = true;
					reset();
					GameController2.menuMusicPending = true;
					return 22;
				}
			}
			break;

		case 103: {
			if (okPressed) {
				GameWorld.saveGame(true);
				Sound.stopAll();
				// mapsCleared rises only when the stage just won is the furthest one reached. For
				// example, with mapsCleared 3, winning stage 3 makes it 4, while replaying stage 1
				// changes nothing.
				if (!GameWorld.isTutorial
						&& GameController2.mapsCleared <= GameWorld.stageIndex) {
					GameController2.mapsCleared++;
					// When feature flag 2 is off, reaching a count listed in endlessUnlocks sets
					// milestoneHit once.
					if (GameMidlet.featureFlags[2] == false) {
						for (int i = 0; i < GameConstants.endlessUnlocks.length; i++) {
							if (GameConstants.endlessUnlocks[i] == GameController2.mapsCleared) {
								milestoneHit = true;
								break;
							}
						}
					}
				}
				if (!GameWorld.isTutorial) {
					if (GameWorld.isEndless) {
						// Only a strictly higher score is saved. The method then returns 127 right
						// away, skipping the reset below, so the world stays alive for state 127.
						if (GameWorld.finalScore > endlessBestScores[GameWorld.stageIndex]) {
							endlessBestScores[GameWorld.stageIndex] = GameWorld.finalScore;
							saveScores();
							return 127;
						}
					} else {
						if (GameWorld.finalScore > bestScores[GameWorld.stageIndex]) {
							bestScores[GameWorld.stageIndex] = GameWorld.finalScore;
							saveScores();
							return 127;
						}
					}
				}

				GameUi.resetFlags();
				reset();
				// A tutorial that was not started from the menu clears isTutorial and asks for the
				// map selection. Every tutorial marks itself done and saves the settings.
				if (GameWorld.isTutorial) {
					if (!GameController2.tutorialFromMenu) {
						returnToMapSelect = true;
						GameWorld.isTutorial = false;
					}
					GameController2.tutorialDone = true;
					GameController2.saveSettings();
					return 22;
				}
				returnToMapSelect = true;
				return 22;
			}
		}
			break;
		case 122:

		{

			countdown -= actualTick;
			// Any key, or the countdown falling below zero, ends the message. The wave is then
			// marked cleared and the game saved.
			if (KeyInput.pressedKeys != 0 || countdown < 0) {
				GameWorld.waveTimer = 0;
				GameUi.resetFlags();
				waveCleared = true;

				UnitPool.getInstance();

				GameWorld.saveGame(false);

				if (debugMode) {

					GameWorld.saveCheckpoint();

				}
				GameController2.changeState(101);
			}
		}

		break;
		case 123:

		{
			countdown -= actualTick;
			if (KeyInput.pressedKeys != 0 || countdown < 0) {
				GameController2.changeState(101);
				GameWorld.waveTimer = 0;
				GameUi.resetFlags();
			}
		}

		break;
		case 124: {

			if (GameController2.enemyAnimators[GameController2.enemyIntroIndex] != null)
				GameController2.enemyAnimators[GameController2.enemyIntroIndex]
						.advance(actualTick);

			if (KeyInput.isPressed(16777216)
					|| (InputHandler.released && !KeyInput.isPointerDown())) {
				// Each key press or tap advances to the next enemy. After the last one, the index
				// is set back to 0 and play resumes in state 101 with the world paused.
				if (++GameController2.enemyIntroIndex >= MapData.waveTypeCount) {
					// Keeps the dialog's first line from pointing past the last page. For example,
					// with 10 lines and 4 visible, firstLine is capped at 6.
					DialogBox.firstLine = Math.min(DialogBox.firstLine, DialogBox.lineCount
							- DialogBox.visibleLines);
					running = false;
					GameWorld.paused = true;
					GameController2.changeState(101);
					GameUi.resetFlags();
					GameController2.enemyIntroIndex = 0;

					UnitPool.getInstance().updateAll();

				}
			}

		}

		break;
		case 125: {
			if (okPressed) {

				switch (Cursor.getSelection()) {
				case 0:
					GameWorld.gold += 100;
					break;
				case 1:
					GameWorld.blockPoints += 10;
					break;
				case 2:
					GameWorld.coreHealth++;
					break;
				case 3:
					BattleUnits.getInstance();
					BattleUnits.upgradeAll();
					break;
				case 4:
					// Doubles the value and wraps it after 32, so repeated use goes 4, 8, 16, 32,
					// then 64 becomes 4.
					GameWorld.extraTurns <<= 1;
					if (GameWorld.extraTurns > 32) {
						GameWorld.extraTurns = 4;
					}
					break;
				case 5:
					wavesToSkip += 1;
					waveCleared = true;
					break;
				case 6:
					wavesToSkip += 10;
					waveCleared = true;
					break;
				case 8:
					GameController2.changeState(102);
					break;
				case 9:
					checkpointSlot += 1;
					break;
				case 10:
					checkpointSlot += 10;
					break;
				case 11:
					checkpointSlot -= 1;
					break;
				case 12:
					debugOverlay = !debugOverlay;
					break;
				case 13:
					GameController2.changeState(103);
					break;
				case 14:
					UnitPool.getInstance().turnIndex++;
					GameController2.changeState(122);
					break;
				case 15:
					GameController2.changeState(122);
					UnitPool.getInstance().turnIndex += 5;
					break;
				case 16:
					GameController2.changeState(122);
					UnitPool.getInstance().turnIndex += 10;
					break;
				case 17:
					// Jumps to two waves before the last one and then enters state 122 as if a
					// wave had been cleared.
					UnitPool.getInstance().turnIndex = MapData.waveCount - 2;
					GameController2.changeState(122);
					break;
				}

			} else if (KeyInput.isPressed(1048576)) {
				// With a checkpoint slot chosen, the session is reset and reloaded through state
				// 100. Otherwise play simply resumes.
				if (checkpointSlot > 0) {
					reset();
					GameController2.changeState(100);
					GameWorld.reloadPending = true;
				} else {
					GameController2.changeState(101);
				}

				GameUi.resetFlags();
			}
		}

		break;
		case 126: {
			if (okPressed) {
				// Entry 1 switches the build menu to heroes, and any other entry to towers. The
				// build menu is then reached through the posted commands.
				if (Cursor.getSelection() == 1) {
					GameController2.buildMenuItems = GameController2.heroNames;

				} else {
					GameController2.buildMenuItems = GameController2.towerNames;
				}
				Commands.post(108,
						50332664);
				Commands.post(108,
						50332663);
			} else if (backPressed) {
				Commands.post(101,
						50332664);
				Commands.post(
						101,
						50332663);
			}
		}

		break;

		}
		return nextState;
	}

	/**
	 * Fills the five levels to 100 and sets the core health to 15. That is the value the score in
	 * state 103 rewards with 1000.
	 */
	public static void resetStats() {
		supplyLevel = 100;
		fuelLevel = 100;
		armorLevel = 100;
		energyLevel = 100;
		moraleLevel = 100;
		GameWorld.coreHealth = 15;
		GameWorld.updateHudText();
	}

	public static void saveScores() {
		// 12 normal scores and 4 endless scores at 4 bytes each, plus one byte for mapsCleared,
		// come to 65 bytes.
		int size = 12 * 4 + 4 * 4 + 1;
		byte[] data = new byte[size];
		int off = 0;
		for (int i = 0; i < 12; i++) {
			// Each score is written big-endian. For example, 1480 (0x000005C8) becomes the bytes
			// 00 00 05 C8.
			data[off++] = (byte) (bestScores[i] >> 24);
			data[off++] = (byte) (bestScores[i] >> 16);
			data[off++] = (byte) (bestScores[i] >> 8);
			data[off++] = (byte) (bestScores[i]);
		}
		for (int i = 0; i < 4; i++) {
			data[off++] = (byte) (endlessBestScores[i] >> 24);
			data[off++] = (byte) (endlessBestScores[i] >> 16);
			data[off++] = (byte) (endlessBestScores[i] >> 8);
			data[off++] = (byte) (endlessBestScores[i]);
		}
		// The last byte, at offset 64, holds mapsCleared. That field takes a byte with no cast, so
		// it is byte-typed.
		data[off] = GameController2.mapsCleared;
		SaveStore.write(1, 1, data);
	}

	public static void loadScores() {
		byte[] data = SaveStore.read(1, 1);
		// A missing record, or one of 64 bytes or fewer, is too short to hold the mapsCleared
		// byte. It is replaced by the current values, and a save game is written as well.
		if (data == null || data.length <= 64) {
			saveScores();
			GameWorld.saveGame(true);
			return;
		}
		int off = 0;
		for (int i = 0; i < 12; i++) {
			// Masking each byte with 0xFF stops sign extension, so a byte such as C8 adds 200
			// rather than -56.
			bestScores[i] = ((data[off] & 0xFF) << 24)
					| ((data[off + 1] & 0xFF) << 16)
					| ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
			off += 4;
		}
		for (int i = 0; i < 4; i++) {
			endlessBestScores[i] = ((data[off] & 0xFF) << 24)
					| ((data[off + 1] & 0xFF) << 16)
					| ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
			off += 4;
		}
		GameController2.mapsCleared = data[off];
	}

	public final static void checkInputCombo() {
		// Frames with no key down return at once, so pauses between presses do not reset the
		// progress.
		if (KeyInput.pressedKeys == 0)
			return;

		if (KeyInput.isPressed(inputCombo[comboIndex])) {
			// When the last key matches, the index wraps to 0, debug mode turns on and mapsCleared
			// is set to 12.
			if (++comboIndex >= inputCombo.length) {
				// full sequence entered
				comboIndex = 0;
				debugMode = true;
				GameController2.mapsCleared = 12;
			}
		} else {
			// A wrong key restarts the sequence. If that key is the first one of the sequence, it
			// counts as the first step, leaving the index at 1.
			comboIndex = KeyInput.isPressed(inputCombo[0]) ? 1 : 0;

		}
	}

	/**
	 * Maps an enemy id to its display name. Several ids share one name (11 to 13, and 14 to 16),
	 * and any id not listed gives null.
	 */
	private static String getEnemyName(int enemyType) {
		{
			String res = null;
			if (enemyType == 10) {
				res = ResourceLoader.getString(570360903);
			} else if (enemyType == 11) {
				res = ResourceLoader.getString(570361130);
			} else if (enemyType == 12) {
				res = ResourceLoader.getString(570361130);
			} else if (enemyType == 13) {
				res = ResourceLoader.getString(570361130);
			} else if (enemyType == 18) {
				res = ResourceLoader.getString(570360891);
			} else if (enemyType == 17) {
				res = ResourceLoader.getString(570360979);
			} else if (enemyType == 14) {
				res = ResourceLoader.getString(570360976);
			} else if (enemyType == 15) {
				res = ResourceLoader.getString(570360976);
			} else if (enemyType == 16) {
				res = ResourceLoader.getString(570360976);
			} else if (enemyType == 19) {
				res = ResourceLoader.getString(570361091);
			} else if (enemyType == 20) {
				res = ResourceLoader.getString(570360950);
			} else if (enemyType == 21) {
				res = ResourceLoader.getString(570360850);
			} else if (enemyType == 22) {
				res = ResourceLoader.getString(570360955);
			}
			return res;
		}

	}

}

public final class GameController {
	public static boolean bonusReady = false;
	public static boolean sessionActive;
	public static boolean skipInput;
	private static GameWorld session;
	private static int BOTTOM_HEIGHT = GameMidlet.screenHeightAdj >> 1;
	private static boolean menuOpen = false;
	public static int currentState;
	public static int pendingState;
	public static boolean needsRedraw = false;
	public static boolean running = true;
	private static int countdown;
	public static int scoreBonus;
	public static int credits;
	public static boolean debugOverlay;
	public static int[] bestScores = new int[12];
	public static String[] bestNames = new String[12];
	public static int[] bestScoresAlt = new int[4];
	public static String[] bestNamesAlt = new String[4];
	private static int panelHeight = 0;
	public static int frameCount;
	public static int supplyLevel;
	public static int fuelLevel;
	public static int armorLevel;
	public static int energyLevel;
	public static int moraleLevel;
	public static boolean returnToMenu;
	public static boolean milestoneHit;
	// key sequence checked by checkInputCombo()
	private final static int[] inputCombo = { 1048576, 4096, 8192, 65536,
			262144, 4096 };
	private static int comboIndex = 0;

	private static String[] screenNames;

	private static void applyTick(int deltaMs) {
		GameWorld.tick(deltaMs);
	}

	public static void startSession() {
		try {
			if (session == null) {
				session = GameWorld.getInstance();
			}
			GameWorld.updateLoading();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (LoadingScreen.barPercent == 100) {
			screenNames = new String[] { ResourceLoader.getString(570361001),
					ResourceLoader.getString(570360881), ResourceLoader.getString(570360876),
					ResourceLoader.getString(570360707) };
			needsRedraw = false;
			running = true;
			KeyInput.reset();
			menuOpen = true;
		}

	}

	public static void render() {
		if (currentState != 106 && currentState != 107) {
			Painter.fillScreen(0);
			session.render();
			if (currentState == 124) {
				GameController2.mapBoxes[GameController2.gameTick]
						.collectHitBounds(2);
				int boxHeight = SpriteAnimator.hitBounds[3];
				int selectorH = GameUi.selector.getHeight();
				panelHeight = 20
						+ GameController2.smallFont.getHeight()
						+ GameController2.mainFont
								.getHeight() + selectorH + boxHeight;
				if (GameController2.optionLabels[GameController2.gameTick] == null) {
					panelHeight -= GameController2.mainFont.getHeight();
				}
				int panelY = GameMidlet.halfHeight - (panelHeight >> 1);
				DialogBox.drawFrame(0, panelY, GameMidlet.screenWidth,
						panelHeight);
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
				GameController2.smallFont.drawString(GameController2.tabLabels[GameController2.gameTick],
						GameMidlet.halfWidth, textY, 17);
				textY += (5 + GameController2.smallFont.getHeight());
				if (GameController2.optionLabels[GameController2.gameTick] != null) {
					int iconW = 0;
					int textW = GameController2.mainFont.stringWidth(GameController2.optionLabels[GameController2.gameTick]);
					if (GameController2.iconArray[GameController2.gameTick] != null) {
						iconW = GameController2.iconArray[GameController2.gameTick].getWidth();
					}
					int totalW = iconW + textW + iconW / 3;
					GameController2.mainFont.drawString(GameController2.optionLabels[GameController2.gameTick],
							(GameMidlet.screenWidth - totalW) / 2,
							textY, 20);
					if (GameController2.iconArray[GameController2.gameTick] != null) {
						GameController2.iconArray[GameController2.gameTick]
								.drawAnchored((GameMidlet.screenWidth - totalW) / 2
										+ textW + iconW / 3, textY
										+ (GameController2.mainFont.getHeight() >> 1),
										6);
					}
					textY += (5 + GameController2.mainFont.getHeight());
				}
				if (GameController2.mapBoxes[GameController2.gameTick] != null) {
					GameController2.mapBoxes[GameController2.gameTick].renderAt(
							GameMidlet.halfWidth, textY);
				}

			} else if (GameController2.currentState == 102) {
				Painter.fillScreen(0);
			} else if (GameController2.currentState == 108
					|| GameController2.currentState == 109) {
				if (GameController2.infoPanel.offsetX != 0
						&& GameController2.infoPanel.offsetY != 0) {
					GameController2.infoPanel.render();
				}
			}
		}

	}

	public static void reset() {
		GameWorld.dispose();
		session = null;
		sessionActive = false;
		ResourceLoader.cache.clear();
		GameMidlet.runGc();
	}

	public static void setState(int stateId) {
		while (true) {
			GameController.skipInput = false;
			currentState = stateId;
			switch (stateId) {
			case 100: {
				LoadingScreen.show(ResourceLoader.getString(570361124),
						GameController2.mainFont, BOTTOM_HEIGHT, true);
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
				int d = GameMidlet.screenHeightAdj >> 3;
				int w = GameMidlet.screenWidth;
				int h = GameMidlet.screenHeightAdj - (d << 1);
				Cursor.show(GameController2.choiceItems, screenNames[1],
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
				int r = MathUtil.randomInt(0, 2);
				if (r == 0) {
					GameController2.playSound(184550670, false);
				} else {
					GameController2.playSound(184550576, false);
				}
				int score = ((GameWorld.damageDealt / 50)
						+ (GameWorld.killCount * 50)
						+ ((GameWorld.coreHealth == 15) ? 1000 : 0) - ((GameWorld.lostUnits + GameWorld.leakedEnemies) * 50))
						+ ((GameWorld.gold + GameWorld.blockPoints) * 120 / 100);
				BattleUnits.getInstance();
				score += (BattleUnits.getTotalCost());
				GameWorld.finalScore = score;
				if (GameWorld.finalScore < 0) {
					GameWorld.finalScore = 0;
				}
				KeyInput.setSoftKeys(1);
			}
				break;
			case 106: {
				KeyInput.setSoftKeys(-1);
				Commands.clear();
				currentState = 106;
				menuOpen = false;
				LoadingScreen.barPercent = 2;
			}
				break;
			case 107: {
				UnitPool.getInstance().clear();
				GameUi.resetFlags();

				LoadingScreen.show(ResourceLoader.getString(570361124),
						GameController2.mainFont, BOTTOM_HEIGHT, true);
				DialogBox.show(
						ResourceLoader.getString(570361095), null,
						GameController2.mainFont, GameMidlet.halfWidth >> 4,
						GameMidlet.screenHeightAdj >> 2,
						GameMidlet.screenWidth
								- (GameMidlet.screenWidth >> 4),
						GameMidlet.screenHeightAdj >> 2);
				LoadingScreen.showBackground = true;
				LoadingScreen.barPercent = 0;
				menuOpen = false;
			}
				break;
			case 108: {
				Cursor.show(GameController2.iconLabels,
						GameController2.mainFont);
			}
				break;
			case 109: {
				Cursor.show(GameController2.infoTexts,
						GameController2.mainFont);
			}
				break;
			case 110: {
				int i1 = (GameController2.mainFont.getHeight() * 6);
				DialogBox.layoutCentered(
						ResourceLoader.getString(570361113),
						null,
						GameController2.mainFont,
						GameMidlet.screenWidth / 16,
						GameMidlet.screenHeightAdj
								- i1
								- (GameWorld.pauseButton.getHeight() << 1),
						(GameMidlet.screenWidth * 7) / 8, i1,
						GameWorld.viewWidth >> 4);
				KeyInput.setSoftKeys(3);
			}
				break;
			case 111: {
				int i1 = GameMidlet.screenHeightAdj / 3;
				int i2 = GameMidlet.screenWidth >> 4;
				int i3 = GameMidlet.halfHeight - (i1 >> 1);
				int width = GameMidlet.screenWidth
						- (i2 << 1);
				DialogBox.show(
						GameWorld.unitDescription,
						null, GameController2.mainFont, i2, i3,
						width, i1);

				Cursor.active = false;
				KeyInput.setSoftKeys(2);
			}
				break;
			case 112: {
				BattleUnits.getInstance();
				if (!BattleUnits
						.isMaxLevel(GameWorld.currentTileIndex)) {
					GameController2.tipLabels = GameController2.helpTexts;
				} else {
					GameController2.tipLabels = GameController2.shortPrompts;
				}
				Cursor.show(GameController2.tipLabels,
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
				countdown = 1000;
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
				int i1 = MapData.waveTypeCount;
				GameController2.mapBoxes = null;
				GameController2.tabLabels = null;
				GameController2.optionLabels = null;
				GameController2.iconArray = null;
				GameController2.mapBoxes = new SpriteAnimator[i1];
				GameController2.tabLabels = new String[i1];
				GameController2.optionLabels = new String[i1];
				GameController2.iconArray = new Sprite[i1];
				for (int ctr = 0; ctr < i1; ctr++) {
					int id = MapData.waveTypes[ctr];
					GameController2.mapBoxes[ctr] = UnitPool.getInstance()
							.getAnimator(id);
					SpriteAnimator anim = GameController2.mapBoxes[ctr];
					int fps = -1;
					{
						int tid = id;
						if (tid == 10) {
							fps = 4;
						} else if (tid == 11) {
							fps = 4;
						} else if (tid == 12) {
							fps = 4;
						} else if (tid == 13) {
							fps = 4;
						} else if (tid == 18) {
							fps = 4;
						} else if (tid == 17) {
							fps = 6;
						} else if (tid == 14) {
							fps = 4;
						} else if (tid == 15) {
							fps = 4;
						} else if (tid == 16) {
							fps = 4;
						} else if (tid == 19) {
							fps = 6;
						} else if (tid == 20) {
							fps = 6;
						} else if (tid == 21) {
							fps = 4;
						} else if (tid == 22) {
							fps = 6;
						}
					}
					anim.playSequence(fps, true);
					GameController2.tabLabels[ctr] = getItemName(id);
					int type = GameWorld.getTypeGroup(id);

					String text = null;
					{
						if (type == 0) {
							text = ResourceLoader.getString(570360936);
							GameController2.iconArray[ctr] = null;
						} else if (type == 2) {
							text = ResourceLoader.getString(570361136);
							GameController2.iconArray[ctr] = GameController2.lifeIcon;
						} else if (type == 3) {
							text = ResourceLoader.getString(570360948);
							GameController2.iconArray[ctr] = GameController2.coinSmallIcon;
						} else if (type == 4) {
							text = ResourceLoader.getString(570360874);
							GameController2.iconArray[ctr] = GameController2.infoIcon;
						} else if (type == 5) {
							text = ResourceLoader.getString(570360996);
							GameController2.iconArray[ctr] = GameController2.waveIcon;
						} else if (type == 1) {
							text = null;
							GameController2.iconArray[ctr] = null;
						}
					}
					GameController2.optionLabels[ctr] = text;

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

	public static int updateState(int actualTick) {
		int nextState = 0;

		boolean S = KeyInput.isPressed(2097152);
		boolean A
		= KeyInput.isPressed(4194304)
				|| KeyInput.isPressed(16);

		if ((skipInput || S) && currentState == 101) {
			Sound.stopAll();

				return 34;
		}
		
		if (currentState == 126 || currentState == 108 || currentState == 112 || currentState == 109) {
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
		int state = currentState;
		frameCount++;
		switch (state) {
		case 101:
		case 121: {
			applyTick(actualTick);

		}
			break;
		case 120:

		{

			if (A == false && S) {
				GameController2.changeState(101);
				GameUi.resetFlags();
			}
		}

		break;
		case 110:

		{
			if (A) {
				BattleUnits.getInstance();
				if (BattleUnits.getType(GameWorld.currentTileIndex) == 32) {
					GameWorld.unblockCursorTiles(true);
				} else {
					GameWorld.unblockCursorTiles(false);
				}
				BattleUnits.removeUnit(GameWorld.currentTileIndex);
				GameController2.changeState(101);
				GameUi.resetFlags();
				InputHandler.dragInProgress = false;
				InputHandler.menuOpen = true;
			} else if (S) {
				GameController2.changeState(101);
				GameUi.resetFlags();
			}
		}

		break;
		case 111:

		{
			if (S) {
				GameController2.changeState(pendingState);
				Cursor.select(Cursor.savedIndex);
				KeyInput.setSoftKeys(3);
			}
		}

		break;
		case 112:

		{
			if (A) {
				String str = Cursor.getSelectedText();
				if (str.equals(ResourceLoader.getString(570361149))) {
					BattleUnits.getInstance();
					if (BattleUnits.getLevel(GameWorld.currentTileIndex) < 4) {
						int cost = BattleUnits.getUpgradeCost(GameWorld.currentTileIndex);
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
					GameController.pendingState = currentState;
					InputHandler.removeHandler("build_unit");
					BattleUnits.getInstance();
					GameWorld.unitDescription = MapData
							.getDescription(BattleUnits.getType(
									GameWorld.currentTileIndex));

					GameController2.changeState(111);
				}
			} else if (S) {
				Commands.post(101,
						50332664);
				Commands.post(101,
						50332663);
			}
		}

		break;
		case 113:
		{
			if (A) {
				BattleUnits.getInstance();
				GameWorld.addGold(BattleUnits.getSellPrice(GameWorld.currentTileIndex));
				BattleUnits.removeUnit(GameWorld.currentTileIndex);
				GameController2.changeState(101);
				GameUi.resetFlags();
				InputHandler.dragInProgress = false;
				InputHandler.menuOpen = true;
			} else if (S) {
				GameController2.changeState(112);
				Cursor.select(Cursor.savedIndex);
			}
		}

		break;
		case 114: {
			if (S || (InputHandler.released && !KeyInput.isPointerDown())) {
				GameController2.changeState(pendingState);
				Cursor.select(Cursor.savedIndex);

			}
		}

		break;
		case 115: {
			if (S || (InputHandler.released && !KeyInput.isPointerDown())) {
				GameController2.changeState(pendingState);
				Cursor.select(Cursor.savedIndex);

			}
		}

		break;
		case 116:
		case 117: {
			if (S || (InputHandler.released && !KeyInput.isPointerDown())) {
				GameController2.changeState(121);
				GameUi.resetFlags();
			}
		}

		break;
		case 118: {
			if (S || (InputHandler.released && !KeyInput.isPointerDown())) {
				GameController2.changeState(pendingState);
				Cursor.select(Cursor.savedIndex);
			}
		}

		break;
		case 119: {
			if (S || (InputHandler.released && !KeyInput.isPointerDown())) {
				GameController2.changeState(pendingState);
				Cursor.select(Cursor.savedIndex);
			}
		}

		break;
		case 127: {
			if (A) {
				GameUi.resetFlags();
				reset();
				returnToMenu = true;
				return 22;
			}
		}

		break;
		case 106: {
			if (menuOpen) {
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
			GameWorld.advanceLoading(actualTick);
			if (menuOpen) {
				GameUi.resetFlags();
				LoadingScreen.running = false;
			} else {
				if (LoadingScreen.barPercent == 100) {
					menuOpen = true;
				}
			}
		}

		break;
		case 108: {
			if (GameController2.infoPanel != null)
				GameController2.infoPanel
						.advance(actualTick);
			if (A) {
				int idx = Cursor.getSelection();
				int type, price;
				if (GameController2.iconLabels == GameController2.skillNames) {
					type = MapData.towerTypes[idx];
					price = MapData.towerCosts[type][0];
				} else {
					type = MapData.heroTypes[idx];
					price = MapData.heroCosts[type - 5][0];
				}
				GameController.pendingState = 108;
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
			} else if (S) {

				Commands.post(108,
						50332664);
				Commands.post(
						101,
						50332663);
			}
			if (GridMap.isBackPressed()) {
				GameController.pendingState = currentState;
				InputHandler.removeHandler("build_unit");
				if (GameController2.iconLabels == GameController2.itemNames)
					GameWorld.unitDescription = MapData
							.getDescription(MapData.heroTypes[Cursor
							                                    .getSelection()]);
				else if (GameController2.iconLabels == GameController2.skillNames) {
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
			if (A) {
				int idx = Cursor.getSelection();
				int type = GameConstants.blockCosts[idx];
				GameController.pendingState = 109;
				if (GameWorld.blockPoints < type) {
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

			} else if (S) {
				Commands.post(101,
						50332664);
				Commands.post(
						101,
						50332663);
			}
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

			if (A) {
				Sound.stopAll();
				if (Cursor.getSelectedText().equals(ResourceLoader.getString(570361120))) {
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
					GameController2.mapPending = true;
					return 22;
				}
			}
			break;

		case 103: {
			if (A) {
				GameWorld.saveGame(true);
				Sound.stopAll();
				if (!GameWorld.isTutorial
						&& GameController2.currentWave <= GameWorld.stageIndex) {
					GameController2.currentWave++;
					if (GameMidlet.featureFlags[2] == false) {
						for (int i = 0; i < GameConstants.endlessUnlocks.length; i++) {
							if (GameConstants.endlessUnlocks[i] == GameController2.currentWave) {
								milestoneHit = true;
								break;
							}
						}
					}
				}
				if (!GameWorld.isTutorial) {
					if (GameWorld.isEndless) {
						if (GameWorld.finalScore > bestScoresAlt[GameWorld.stageIndex]) {
							bestScoresAlt[GameWorld.stageIndex] = GameWorld.finalScore;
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
				if (GameWorld.isTutorial) {
					if (!GameController2.hardMode) {
						returnToMenu = true;
						GameWorld.isTutorial = false;
					}
					GameController2.tutorialDone = true;
					GameController2.saveSettings();
					return 22;
				}
				returnToMenu = true;
				return 22;
			}
		}
			break;
		case 122:

		{

			countdown -= actualTick;
			if (KeyInput.pressedKeys != 0 || countdown < 0) {
				GameWorld.waveTimer = 0;
				GameUi.resetFlags();
				needsRedraw = true;

				UnitPool.getInstance();

				GameWorld.saveGame(false);

				if (bonusReady) {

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

			if (GameController2.mapBoxes[GameController2.gameTick] != null)
				GameController2.mapBoxes[GameController2.gameTick]
						.advance(actualTick);

			if (KeyInput.isPressed(16777216)
					|| (InputHandler.released && !KeyInput.isPointerDown())) {
				if (++GameController2.gameTick >= MapData.waveTypeCount) {
					DialogBox.firstLine = Math.min(DialogBox.firstLine, DialogBox.lineCount
							- DialogBox.visibleLines);
					running = false;
					GameWorld.paused = true;
					GameController2.changeState(101);
					GameUi.resetFlags();
					GameController2.gameTick = 0;

					UnitPool.getInstance().updateAll();

				}
			}

		}

		break;
		case 125: {
			if (A) {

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
					GameWorld.extraTurns <<= 1;
					if (GameWorld.extraTurns > 32) {
						GameWorld.extraTurns = 4;
					}
					break;
				case 5:
					scoreBonus += 1;
					needsRedraw = true;
					break;
				case 6:
					scoreBonus += 10;
					needsRedraw = true;
					break;
				case 8:
					GameController2.changeState(102);
					break;
				case 9:
					credits += 1;
					break;
				case 10:
					credits += 10;
					break;
				case 11:
					credits -= 1;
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
					UnitPool.getInstance().turnIndex = MapData.waveCount - 2;
					GameController2.changeState(122);
					break;
				}

			} else if (KeyInput.isPressed(1048576)) {
				if (credits > 0) {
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
			if (A) {
				if (Cursor.getSelection() == 1) {
					GameController2.iconLabels = GameController2.itemNames;

				} else {
					GameController2.iconLabels = GameController2.skillNames;
				}
				Commands.post(108,
						50332664);
				Commands.post(108,
						50332663);
			} else if (S) {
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
		int size = 12 * 4 + 4 * 4 + 1;
		byte[] data = new byte[size];
		int off = 0;
		for (int i = 0; i < 12; i++) {
			data[off++] = (byte) (bestScores[i] >> 24);
			data[off++] = (byte) (bestScores[i] >> 16);
			data[off++] = (byte) (bestScores[i] >> 8);
			data[off++] = (byte) (bestScores[i]);
		}
		for (int i = 0; i < 4; i++) {
			data[off++] = (byte) (bestScoresAlt[i] >> 24);
			data[off++] = (byte) (bestScoresAlt[i] >> 16);
			data[off++] = (byte) (bestScoresAlt[i] >> 8);
			data[off++] = (byte) (bestScoresAlt[i]);
		}
		data[off] = (byte) GameController2.currentWave;
		SaveStore.write(1, 1, data);
	}

	public static void loadScores() {
		byte[] data = SaveStore.read(1, 1);
		if (data == null || data.length <= 64) {
			saveScores();
			GameWorld.saveGame(true);
			return;
		}
		int off = 0;
		for (int i = 0; i < 12; i++) {
			bestScores[i] = ((data[off] & 0xFF) << 24)
					| ((data[off + 1] & 0xFF) << 16)
					| ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
			off += 4;
		}
		for (int i = 0; i < 4; i++) {
			bestScoresAlt[i] = ((data[off] & 0xFF) << 24)
					| ((data[off + 1] & 0xFF) << 16)
					| ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
			off += 4;
		}
		GameController2.currentWave = data[off];
	}

	public final static void checkInputCombo() {
		if (KeyInput.pressedKeys == 0)
			return;

		if (KeyInput.isPressed(inputCombo[comboIndex])) {
			if (++comboIndex >= inputCombo.length) {
				// full sequence entered
				comboIndex = 0;
				bonusReady = true;
				GameController2.currentWave = 12;
			}
		} else {
			comboIndex = KeyInput.isPressed(inputCombo[0]) ? 1 : 0;

		}
	}

	private static String getItemName(int cfg) {
		{
			int tid = cfg;
			String res = null;
			if (tid == 10) {
				res = ResourceLoader.getString(570360903);
			} else if (tid == 11) {
				res = ResourceLoader.getString(570361130);
			} else if (tid == 12) {
				res = ResourceLoader.getString(570361130);
			} else if (tid == 13) {
				res = ResourceLoader.getString(570361130);
			} else if (tid == 18) {
				res = ResourceLoader.getString(570360891);
			} else if (tid == 17) {
				res = ResourceLoader.getString(570360979);
			} else if (tid == 14) {
				res = ResourceLoader.getString(570360976);
			} else if (tid == 15) {
				res = ResourceLoader.getString(570360976);
			} else if (tid == 16) {
				res = ResourceLoader.getString(570360976);
			} else if (tid == 19) {
				res = ResourceLoader.getString(570361091);
			} else if (tid == 20) {
				res = ResourceLoader.getString(570360950);
			} else if (tid == 21) {
				res = ResourceLoader.getString(570360850);
			} else if (tid == 22) {
				res = ResourceLoader.getString(570360955);
			}
			return res;
		}

	}

}

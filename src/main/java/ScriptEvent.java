/*
 * Interprets one script record whose first byte selects an event type and whose remaining bytes
 * are that type's payload. The constructor reads the payload and applies instant effects to the
 * static state in MapData, GameWorld, KeyInput and DialogBox, setting done to 1 for events that
 * finish at once. The others keep their parameters in args and finish later through step(delta).
 * Enemy row records only work after a wave-start record has allocated the wave arrays. The static
 * skipping flag and resumeLabel fast-forward through records until a chosen wave label is read.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ScriptEvent implements GameConstants {
	// A scripted event read from a byte record; step() runs it until done is set.
	private int type;
	public int scriptIndex = -1;
	public byte[][] steps;
	/**
	 * Parameters a waiting event keeps for step: a threshold, a countdown, a unit index with a
	 * factor, a target state, or the dialog's pause flag.
	 */
	private int[] args;
	public int stepIndex;
	/**
	 * 0 while the event is pending and 1 once it has finished.
	 */
	public int done;
	/**
	 * Dialog line string ids, loaded by the first dialog event and shared by all later ones.
	 */
	private static int[] lineIds;
	/**
	 * -1 means there is no target wave label.
	 */
	public static int resumeLabel = -1;
	/**
	 * Cleared by the wave-label event once it reads resumeLabel.
	 */
	public static boolean skipping = false;

	/**
	 * Parses the whole payload here. Any exception, for example from a record shorter than its
	 * type expects or a row read before its wave arrays exist, is caught below, printed with the
	 * type, and leaves done unchanged.
	 */
	public ScriptEvent(byte[] content, int stepIndex) {
		this.stepIndex = stepIndex;
		int chained = 0;

		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(content));
			// read() returns -1 for an empty record, which matches no case, so nothing happens and
			// done stays 0.
			this.type = stream.read();
			// Types 1, 2 and 4 still run during a skip, so unit lists, wave labels and level
			// settings stay current. Every other record is marked done with its payload unread.
			if (skipping && this.type != 2 && this.type != 1 && this.type != 4) {
				this.done = 1;
				stream.close();
				return;
			}

			switch (this.type) {
				case 1:
					// The count is a signed byte; a negative value throws on array creation and is
					// caught below.
					int count = stream.readByte();
					MapData.unitTypes = null;
					MapData.unitTypes = new int[count];
					int heroCount = 0;
					int towerCount = 0;
					int[] heroList = new int[count];
					int[] towerList = new int[count];

					int index;
					// Codes that are neither hero nor tower are kept only in unitTypes. For
					// example, codes 6, 0, 9 give heroTypes {6, 9} and towerTypes {0}.
					for(index = 0; index < count; ++index) {
						int unitType = stream.readByte();
						MapData.unitTypes[index] = unitType;
						if (MapData.isHeroType(unitType)) {
							heroList[heroCount] = unitType;
							++heroCount;
						} else if (MapData.isTowerType(unitType)) {
							towerList[towerCount] = unitType;
							++towerCount;
						}
					}

					// The working lists are sized for the worst case, so they are copied into
					// arrays of exact length.
					MapData.heroTypes = new int[heroCount];

					for(index = 0; index < heroCount; ++index) {
						MapData.heroTypes[index] = heroList[index];
					}

					MapData.towerTypes = new int[towerCount];

					for(index = 0; index < towerCount; ++index) {
						MapData.towerTypes[index] = towerList[index];
					}

					// Block codes are fixed at 30 to 33, the second range MapData.getLabel
					// handles.
					MapData.blockTypes = new int[4];
					MapData.blockTypes[0] = 30;
					MapData.blockTypes[1] = 31;
					MapData.blockTypes[2] = 32;
					MapData.blockTypes[3] = 33;
					GameController2.loadTextTables();
					this.done = 1;
					break;
				case 2:
					MapData.waveLabel = stream.readByte();
					GameWorld.showPauseButton = false;
					if (skipping) {
						// The skip ends when the label read equals the target.
						if (MapData.waveLabel == resumeLabel && resumeLabel != -1) {
							skipping = false;
							resumeLabel = -1;
						}

						// In endless mode, reaching the last label lowers the target by waveCount,
						// so a later pass can match it. With waveCount 10 and target 23, the
						// target becomes 13 and then 3, and it matches label 3 on the third pass.
						if (GameWorld.isEndless && MapData.waveLabel == MapData.waveCount) {
							resumeLabel -= MapData.waveCount;
						}
					}

					this.done = 1;
					break;
				case 3:
					// Row record fields: lane, chained flag, enemy type, count, hit points, core
					// damage, speed and bounty. Field 4 is a signed big-endian short; all others
					// are unsigned bytes.
					MapData.rowBuffer = new int[8];

					for(int i = 0; i < 8; ++i) {
						if (i == 4) {
							MapData.rowBuffer[i] = stream.readShort();
						} else {
							MapData.rowBuffer[i] = stream.readByte() & 255;
						}
					}

					chained = MapData.rowBuffer[1];
					// The first row starts at time 0. An unchained row starts with the previous
					// row, and a chained row starts when the previous one ends. With spawnInterval
					// 500 and a first row of 4, that row ends at 2000, so a chained second row
					// spawns at 2000, 2500 and so on, and an unchained one at 0, 500.
					if (MapData.rowCount == 0) {
						MapData.rowStart[MapData.rowCount] = 0;
					} else if (chained == 0) {
						MapData.rowStart[MapData.rowCount] = MapData.rowStart[MapData.rowCount - 1];
					} else {
						MapData.rowStart[MapData.rowCount] = MapData.rowEnd[MapData.rowCount - 1];
					}

					// Each enemy in the row gets its own slot, spaced spawnInterval apart. Hit
					// points are stored ×10 and speed ×2700, and the 32 slots from the wave-start
					// record bound the total.
					for(int i = 0; i < MapData.rowBuffer[3]; ++i) {
						MapData.enemySpawnTimes[MapData.waveEnemyCount] = MapData.rowStart[MapData.rowCount] + MapData.spawnInterval * i;
						MapData.enemyLanes[MapData.waveEnemyCount] = MapData.rowBuffer[0];
						MapData.enemyTypes[MapData.waveEnemyCount] = MapData.rowBuffer[2];
						MapData.enemyHitPoints[MapData.waveEnemyCount] = MapData.rowBuffer[4] * 10;
						MapData.enemyCoreDamages[MapData.waveEnemyCount] = MapData.rowBuffer[5];
						MapData.enemySpeeds[MapData.waveEnemyCount] = MapData.rowBuffer[6] * 100 * 27;
						MapData.enemyBounties[MapData.waveEnemyCount] = MapData.rowBuffer[7];
						++MapData.waveEnemyCount;
					}

					// This end time becomes the start of the next chained row.
					MapData.rowEnd[MapData.rowCount] = MapData.rowStart[MapData.rowCount] + MapData.spawnInterval * MapData.rowBuffer[3];
					++MapData.rowCount;
					boolean containsKey = false;

					// Only the first row of each enemy type goes into the wave summary, with that
					// row's hit points and count; later rows of the same type leave it as it is.
					for(int i = 0; i < MapData.waveTypeCount; ++i) {
						if (MapData.waveTypes[i] == MapData.rowBuffer[2]) {
							containsKey = true;
							break;
						}
					}

					if (!containsKey) {
						MapData.waveTypes[MapData.waveTypeCount] = MapData.rowBuffer[2];
						MapData.waveTypeHitPoints[MapData.waveTypeCount] = MapData.rowBuffer[4] * 10;
						MapData.waveTypeCounts[MapData.waveTypeCount] = MapData.rowBuffer[3];
						++MapData.waveTypeCount;
					}

					this.done = 1;
					KeyInput.setSoftKeys(-1);
					break;
				case 4:
					// Three leading bytes are skipped, and the rest are read as signed bytes.
					stream.readByte();
					stream.readByte();
					stream.readByte();
					MapData.startGold = stream.readByte();
					GameWorld.blockPoints = stream.readByte();
					MapData.waveCount = stream.readByte();
					// baseReward and interestPercent take the same byte.
					GameWorld.baseReward = GameWorld.interestPercent = stream.readByte();
					GameWorld.blockReward = stream.readByte();
					GameWorld.gold = MapData.startGold;
					// Resets the turn index, sets the hit-point bonuses to 0 and sets the
					// percentage scales to 100.
					UnitPool.getInstance().turnIndex = -1;
					GameWorld.groundHpBonus = 0;
					GameWorld.flyingHpBonus = 0;
					GameWorld.bossHpBonus = 0;
					GameWorld.bountyScale = 100;
					GameWorld.spawnIntervalScale = 100;
					GameWorld.enemySpeedScale = 100;
					GameWorld.abilityScale = 100;
					this.done = 1;
					break;
				case 5:
					// The byte is unsigned, then scaled as a percentage: byte 5 gives 500, and
					// with spawnIntervalScale 90 that becomes 450.
					MapData.spawnInterval = (stream.readByte() & 255) * 100;
					MapData.spawnInterval = MapData.spawnInterval * GameWorld.spawnIntervalScale / 100;
					// Starts a fresh wave: counters are reset and parallel arrays for 32 enemies
					// and 5 distinct types are allocated for the row records to fill.
					MapData.waveEnemyCount = 0;
					MapData.waveTypeCount = 0;
					MapData.rowCount = 0;
					MapData.enemyTypes = new int[32];
					MapData.enemyHitPoints = new int[32];
					MapData.enemyLanes = new int[32];
					MapData.enemyCoreDamages = new int[32];
					MapData.enemySpeeds = new int[32];
					MapData.enemyBounties = new int[32];
					MapData.enemySpawnTimes = new int[32];
					MapData.waveTypes = new int[5];
					MapData.waveTypeHitPoints = new int[5];
					MapData.waveTypeCounts = new int[5];
					this.done = 1;
					KeyInput.setSoftKeys(-1);
					break;
				case 6:
					// Cleared so a type 29 wait finishes only once bossInView is set again.
					GameWorld.bossInView = false;
					// Boss row: the first eight fields are the same as a normal row but all
					// unsigned bytes, followed by ability time and ability period.
					MapData.rowBuffer = new int[10];

					for(int i = 0; i < 10; ++i) {
						MapData.rowBuffer[i] = stream.readByte() & 255;
					}

					chained = MapData.rowBuffer[1];
					if (MapData.rowCount == 0) {
						MapData.rowStart[MapData.rowCount] = 0;
					} else if (chained == 0) {
						MapData.rowStart[MapData.rowCount] = MapData.rowStart[MapData.rowCount - 1];
					} else {
						MapData.rowStart[MapData.rowCount] = MapData.rowEnd[MapData.rowCount - 1];
					}

					for(int i = 0; i < MapData.rowBuffer[3]; ++i) {
						MapData.enemySpawnTimes[MapData.waveEnemyCount] = MapData.rowStart[MapData.rowCount] + MapData.spawnInterval * i;
						MapData.enemyLanes[MapData.waveEnemyCount] = MapData.rowBuffer[0];
						MapData.enemyTypes[MapData.waveEnemyCount] = MapData.rowBuffer[2];
						// Boss hit points use a ×1000 factor. The ability fields are shared
						// statics, so the last boss row with any enemies sets them.
						MapData.enemyHitPoints[MapData.waveEnemyCount] = MapData.rowBuffer[4] * 1000;
						MapData.enemyCoreDamages[MapData.waveEnemyCount] = MapData.rowBuffer[5];
						MapData.enemySpeeds[MapData.waveEnemyCount] = MapData.rowBuffer[6] * 100 * 27;
						MapData.enemyBounties[MapData.waveEnemyCount] = MapData.rowBuffer[7];
						MapData.bossAbilityTime = MapData.rowBuffer[8];
						MapData.bossAbilityPeriod = MapData.rowBuffer[9] * 100;
						++MapData.waveEnemyCount;
					}

					MapData.rowEnd[MapData.rowCount] = MapData.rowStart[MapData.rowCount] + MapData.spawnInterval * MapData.rowBuffer[3];
					++MapData.rowCount;
					containsKey = false;

					for(int i = 0; i < MapData.waveTypeCount; ++i) {
						if (MapData.waveTypes[i] == MapData.rowBuffer[2]) {
							containsKey = true;
							break;
						}
					}

					if (!containsKey) {
						MapData.waveTypes[MapData.waveTypeCount] = MapData.rowBuffer[2];
						MapData.waveTypeHitPoints[MapData.waveTypeCount] = MapData.rowBuffer[4] * 10;
						MapData.waveTypeCounts[MapData.waveTypeCount] = MapData.rowBuffer[3];
						++MapData.waveTypeCount;
					}

					this.done = 1;
					break;
				case 7:
				case 14:
				case 27:
				// Types 7, 14 and 27, and any unknown code, read no payload here; anything they do
				// happens in step.
				default:
					break;
				case 9:
					// Reads and discards optional fields: one short when the flag is false, and
					// two shorts when the next byte is 0, so the payload length depends on these
					// flags.
					if (!stream.readBoolean()) {
						stream.readShort();
					}

					if (stream.readByte() == 0) {
						stream.readShort();
						stream.readShort();
					}

					KeyInput.setSoftKeys(8);
					KeyInput.pressedKeys = 0;
					break;
				case 10:
					GameWorld.dialogOpen = true;
					// Loaded once, on the first dialog event.
					if (lineIds == null) {
						lineIds = ResourceLoader.getIntArray(622789641);
					}

					// nameId selects both the speaker title and the portrait; the next byte
					// indexes lineIds.
					byte nameId = stream.readByte();
					String title = lookupName(nameId);
					DialogBox.setIcon(nameId);
					int lineIndex = stream.readByte();
					String text = ResourceLoader.getString(lineIds[lineIndex]);
					// A third byte of 0 turns on the icon layout; step clears hasIcon when the
					// dialog closes.
					if (stream.readByte() == 0) {
						GameWorld.hasIcon = true;
					}

					// Box height is three font lines, or six lines plus the icon height plus 20
					// pixels when an icon is shown.
					int boxH = GameController2.mainFont.getHeight() * 3;
					if (GameWorld.hasIcon) {
						boxH = GameController2.mainFont.getHeight() * 6 + (GameWorld.dialogIcon == null ? 0 : GameWorld.dialogIcon.getHeight()) + 20;
					}

					// Width is the screen minus a sixteenth, centred: a 240-pixel screen gives a
					// box 225 wide at x 7. The box sits above the bottom edge by twice the pause
					// button height.
					int panelWidth = GameMidlet.screenWidth - (GameMidlet.screenWidth >> 4);
					int panelX = (GameMidlet.screenWidth - panelWidth) / 2;
					DialogBox.show(text, title, GameController2.mainFont, panelX, GameMidlet.screenHeightAdj - boxH - (GameWorld.pauseButton.getHeight() << 1), panelWidth, boxH);
					KeyInput.setSoftKeys(1);
					// args[0] records whether this dialog did the pausing, so closing it unpauses
					// only a game that was running before it opened.
					this.args = new int[1];
					if (!GameWorld.paused) {
						this.args[0] = 1;
					}

					GameWorld.paused = true;
					KeyInput.pressedKeys = 0;
					break;
				case 11:
					int icon = stream.readByte();
					// Codes outside 0 to 8 leave the current dialogIcon unchanged.
					switch(icon) {
						case 0:
							GameWorld.dialogIcon = new Sprite(ResourceLoader.loadResource(33555705));
							break;
						case 1:
							GameWorld.dialogIcon = new Sprite(ResourceLoader.loadResource(33555504));
							break;
						case 2:
							GameWorld.dialogIcon = new Sprite(ResourceLoader.loadResource(33555510));
							break;
						case 3:
							GameWorld.dialogIcon = new Sprite(ResourceLoader.loadResource(33555525));
							break;
						case 4:
							GameWorld.dialogIcon = new Sprite(ResourceLoader.loadResource(33555681));
							break;
						case 5:
							GameWorld.dialogIcon = new Sprite(ResourceLoader.loadResource(33555519));
							break;
						case 6:
							GameWorld.dialogIcon = new Sprite(ResourceLoader.loadResource(33555517));
							break;
						case 7:
							GameWorld.dialogIcon = new Sprite(ResourceLoader.loadResource(33555736));
							break;
						case 8:
							GameWorld.dialogIcon = new Sprite(ResourceLoader.loadResource(33555674));
					}

					this.done = 1;
					break;
				case 16:
				case 17:
				case 19:
				case 24:
				case 28:
					// These wait events keep one signed byte as the threshold that step compares
					// against.
					this.args = new int[1];
					this.args[0] = stream.readByte();
					break;
				case 13:
					// Seven unsigned bytes set the difficulty steps. The hit-point steps are
					// scaled ×1000, ×20 and ×100. The rest are percentages: a byte of 10 gives 110
					// for bounty, speed and ability, and 90 for the spawn interval.
					MapData.groundHpBonusStep = (stream.readByte() & 255) * 1000;
					MapData.flyingHpBonusStep = (stream.readByte() & 255) * 20;
					MapData.bossHpBonusStep = (stream.readByte() & 255) * 100;
					MapData.bountyScaleStep = 100 + (stream.readByte() & 255);
					MapData.spawnIntervalScaleStep = 100 - (stream.readByte() & 255);
					MapData.enemySpeedScaleStep = 100 + (stream.readByte() & 255);
					MapData.abilityScaleStep = 100 + (stream.readByte() & 255);
					this.done = 1;
					break;
				case 23:
					// The target state code that step waits for.
					this.args = new int[1];
					this.args[0] = stream.readByte();
					break;
				case 18:
					// A unit index and a health factor for step.
					this.args = new int[2];
					this.args[0] = stream.readByte();
					this.args[1] = stream.readByte();
					break;
				case 20:
					int sound = stream.readByte();
					boolean looping = stream.readBoolean();
					// A sound index at or beyond the sound table's length is ignored, but the
					// event still finishes.
					if (sound < ResourceLoader.getIntArray(622789626).length) {
						GameController2.playSound(sound, looping);
					}

					this.done = 1;
					break;
				case 21:
					this.args = new int[1];
					// A countdown in the same time units as step's delta.
					this.args[0] = stream.readShort();
					break;
				case 22:
					this.done = 1;
					break;
				case 25:
					KeyInput.setKeyMask(stream.readInt());
					this.done = 1;
					break;
				case 26:
					KeyInput.clearKeyMask(stream.readInt());
					this.done = 1;
					break;
				case 30:
					// Raises the flag and then waits in step until the unit pool reports it is
					// finished.
					GameWorld.waitingInput = true;
					break;
				case 31:
					GameWorld.weatherActive = stream.readBoolean();
					// The particle count is read only when weather is on; otherwise the record
					// ends after the flag.
					if (GameWorld.weatherActive) {
						GameWorld.particleCount = stream.readByte();
					}

					this.done = 1;
			}

			stream.close();
		} catch (Exception ex) {
			System.out.println("Error initialising event " + this.type);
			ex.printStackTrace();
		}

	}

	/**
	 * Called with the elapsed time. Each case checks its own wait condition and sets done when it
	 * holds. Types with no case here finish only if the constructor already set done.
	 */
	public final void step(int delta) {
		switch(this.type) {
			case 3:
				this.done = 1;
				break;
			case 5:
			case 9:
			default:
				break;
			case 6:
				this.done = 1;
				break;
			// Consumes the wave-cleared flag. In debug mode with waves left to skip, the flag is
			// set again and the turn index advanced, so the next wave wait also ends at once. For
			// example, wavesToSkip 3 becomes 2 and the flag stays set.
			case 7:
				if (GameController.waveCleared) {
					GameController.waveCleared = false;
					if (GameController.debugMode) {
						--GameController.wavesToSkip;
						if (GameController.wavesToSkip > 0) {
							GameController.waveCleared = true;
							UnitPool.getInstance().turnIndex++;
						}
					}

					GameController.running = true;
					this.done = 1;
				}
				break;
			case 8:
				GameController2.changeState(103);
				this.done = 1;
				break;
			case 10:
				boolean next = false;
				// Advances on any of three key codes, or when a pointer release was seen and the
				// pointer is no longer down.
				if (KeyInput.isPressed(4194304) || KeyInput.isPressed(32768) || KeyInput.isPressed(16777216) || InputHandler.released && !KeyInput.isPointerDown()) {
					next = true;
				}

				if (next) {
					int newIndex = DialogBox.firstLine + DialogBox.visibleLines;
					// When the visible lines reach the last line, the dialog closes; otherwise it
					// pages forward. With 7 lines and 3 visible, the pages start at 0, 3 and 6,
					// the last one showing 1 line, and the next press closes it.
					if (DialogBox.visibleLines == DialogBox.lineCount - DialogBox.firstLine) {
						GameWorld.dialogOpen = false;
						GameWorld.hasIcon = false;
						DialogBox.active = false;
						KeyInput.heldKeys = 0;
						KeyInput.pressedKeys = 0;
						if (this.args[0] == 1) {
							GameWorld.paused = false;
						}

						GameWorld.waitingInput = false;
						DialogBox.setIcon(-1);
						KeyInput.setSoftKeys(9);
						this.done = 1;
					} else {
						DialogBox.firstLine = newIndex;
						if (DialogBox.lineCount - newIndex < DialogBox.visibleLines) {
							DialogBox.visibleLines = DialogBox.lineCount - newIndex;
						}
					}
				}
				break;
			case 11:
			case 13:
				break;
			case 12:
				GameWorld.showPauseButton = true;
				// In debug skip mode, moves to state 101 and resets UI flags instead of advancing
				// the turn.
				if (GameController.debugMode && GameController.wavesToSkip > 0) {
					GameController2.changeState(101);
					GameUi.resetFlags();
					this.done = 1;
				} else {
					UnitPool.getInstance().nextTurn();
					GameController2.changeState(124);
					this.done = 1;
				}
				break;
			case 14:
				// Finishes once the unit pool's tick counter is no longer negative.
				if (UnitPool.getInstance().timeTicks >= 0) {
					this.done = 1;
				}
				break;
			case 15:
				if (GameController2.currentState == 122) {
					this.done = 1;
				}
				break;
			case 16:
				if (GameWorld.coreHealth <= this.args[0]) {
					this.done = 1;
				}
				break;
			case 17:
				if (GameWorld.gold >= this.args[0]) {
					this.done = 1;
				}
				break;
			case 18:
				// args[1] multiplies the maximum as a whole number, so 0 waits until health is 0
				// or less, and 1 holds whenever health is at most the maximum.
				if (UnitPool.getInstance().getHealth(this.args[0]) <= this.args[1] * UnitPool.getInstance().getMaxHealth(this.args[0])) {
					this.done = 1;
				}
				break;
			case 19:
				break;
			case 20:
			case 22:
			case 25:
			case 26:
				break;
			case 21:
				// Counts down by the elapsed time: 1500 with steps of 50 finishes on the thirtieth
				// step.
				this.args[0] -= delta;
				if (this.args[0] <= 0) {
					this.done = 1;
				}
				break;
			case 23:
				if (GameController2.currentState == this.args[0]) {
					this.done = 1;
				}
				break;
			case 24:
				if (GameWorld.killCount >= this.args[0]) {
					this.done = 1;
				}
				break;
			case 28:
				if (GameWorld.flawlessWaves >= this.args[0]) {
					this.done = 1;
				}
				break;
			case 29:
				if (GameWorld.bossInView) {
					this.done = 1;
				}
				break;
			case 30:
				// Pairs with type 30 in the constructor, which sets waitingInput before this wait
				// begins.
				if (UnitPool.getInstance().finished) {
					this.done = 1;
				}
		}

	}

	/**
	 * Speaker names for dialogs: indexes 0–4 use the same string ids as MapData.getLabel 5–9, the
	 * hero codes. Indexes outside 0–8 return a null reference.
	 */
	private static String lookupName(int index) {
		switch(index) {
			case 0:
				return ResourceLoader.getString(570361056);
			case 1:
				return ResourceLoader.getString(570361075);
			case 2:
				return ResourceLoader.getString(570361092);
			case 3:
				return ResourceLoader.getString(570361110);
			case 4:
				return ResourceLoader.getString(570361135);
			case 5:
				return ResourceLoader.getString(570361039);
			case 6:
				return ResourceLoader.getString(570360950);
			case 7:
				return ResourceLoader.getString(570360955);
			case 8:
				return ResourceLoader.getString(570361153);
			default:
				return null;
		}
	}

	/**
	 * Sets the wave label at which skipping stops; it does not turn skipping on.
	 */
	public static void setResumeLabel(int value) {
		resumeLabel = value;
	}
}

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ScriptEvent implements GameConstants {
	// A scripted event read from a byte record; step() runs it until done is set.
	private int type;
	public int lastValue = -1;
	public byte[][] data;
	private int[] args;
	public int param;
	public int done;
	private static int[] nameIds;
	public static int pending = -1;
	public static boolean active = false;

	public ScriptEvent(byte[] content, int param) {
		this.param = param;
		int units = 0;

		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(content));
			this.type = stream.read();
			if (active && this.type != 2 && this.type != 1 && this.type != 4) {
				this.done = 1;
				stream.close();
				return;
			}

			switch (this.type) {
				case 1:
					int count = stream.readByte();
					MapData.eventIds = null;
					MapData.eventIds = new int[count];
					int eventCount = 0;
					int flagCount = 0;
					int[] eventTmp = new int[count];
					int[] flagTmp = new int[count];

					int eventIndex;
					for(eventIndex = 0; eventIndex < count; ++eventIndex) {
						int eventType = stream.readByte();
						MapData.eventIds[eventIndex] = eventType;
						if (MapData.isEventTypeA(eventType)) {
							eventTmp[eventCount] = eventType;
							++eventCount;
						} else if (MapData.isOtherType(eventType)) {
							flagTmp[flagCount] = eventType;
							++flagCount;
						}
					}

					MapData.eventEvents = new int[eventCount];

					for(eventIndex = 0; eventIndex < eventCount; ++eventIndex) {
						MapData.eventEvents[eventIndex] = eventTmp[eventIndex];
					}

					MapData.eventFlags = new int[flagCount];

					for(eventIndex = 0; eventIndex < flagCount; ++eventIndex) {
						MapData.eventFlags[eventIndex] = flagTmp[eventIndex];
					}

					MapData.pathIds = new int[4];
					MapData.pathIds[0] = 30;
					MapData.pathIds[1] = 31;
					MapData.pathIds[2] = 32;
					MapData.pathIds[3] = 33;
					GameController2.loadTextTables();
					this.done = 1;
					break;
				case 2:
					MapData.currentKey = stream.readByte();
					GameWorld.showBuyButton = false;
					if (active) {
						if (MapData.currentKey == pending && pending != -1) {
							active = false;
							pending = -1;
						}

						if (GameWorld.isEndless && MapData.currentKey == MapData.multiplier) {
							pending -= MapData.multiplier;
						}
					}

					this.done = 1;
					break;
				case 3:
					MapData.rowBuffer = new int[8];

					for(int i = 0; i < 8; ++i) {
						if (i == 4) {
							MapData.rowBuffer[i] = stream.readShort();
						} else {
							MapData.rowBuffer[i] = stream.readByte() & 255;
						}
					}

					units = MapData.rowBuffer[1];
					if (MapData.rowCount == 0) {
						MapData.rowStart[MapData.rowCount] = 0;
					} else if (units == 0) {
						MapData.rowStart[MapData.rowCount] = MapData.rowStart[MapData.rowCount - 1];
					} else {
						MapData.rowStart[MapData.rowCount] = MapData.rowEnd[MapData.rowCount - 1];
					}

					for(int i = 0; i < MapData.rowBuffer[3]; ++i) {
						MapData.entryPosN[MapData.entryCount] = MapData.rowStart[MapData.rowCount] + MapData.unitSize * i;
						MapData.entryFieldJ[MapData.entryCount] = MapData.rowBuffer[0];
						MapData.entryFieldH[MapData.entryCount] = MapData.rowBuffer[2];
						MapData.entryFieldI[MapData.entryCount] = MapData.rowBuffer[4] * 10;
						MapData.entryFieldK[MapData.entryCount] = MapData.rowBuffer[5];
						MapData.entryFieldL[MapData.entryCount] = MapData.rowBuffer[6] * 100 * 27;
						MapData.entryFieldM[MapData.entryCount] = MapData.rowBuffer[7];
						++MapData.entryCount;
					}

					MapData.rowEnd[MapData.rowCount] = MapData.rowStart[MapData.rowCount] + MapData.unitSize * MapData.rowBuffer[3];
					++MapData.rowCount;
					boolean containsKey = false;

					for(int i = 0; i < MapData.keyCount; ++i) {
						if (MapData.keyIds[i] == MapData.rowBuffer[2]) {
							containsKey = true;
							break;
						}
					}

					if (!containsKey) {
						MapData.keyIds[MapData.keyCount] = MapData.rowBuffer[2];
						MapData.keyValues[MapData.keyCount] = MapData.rowBuffer[4] * 10;
						MapData.keyWeights[MapData.keyCount] = MapData.rowBuffer[3];
						++MapData.keyCount;
					}

					this.done = 1;
					KeyInput.setSoftKeys(-1);
					break;
				case 4:
					stream.readByte();
					stream.readByte();
					stream.readByte();
					MapData.lastCounter = stream.readByte();
					GameWorld.blockPoints = stream.readByte();
					MapData.multiplier = stream.readByte();
					int n = stream.readByte();
					GameWorld.baseReward = GameWorld.scoreMultiplier = n;
					GameWorld.coinBase = stream.readByte();
					GameWorld.gold = MapData.lastCounter;
					UnitPool.getInstance().turnIndex = -1;
					GameWorld.bonusA = 0;
					GameWorld.bonusB = 0;
					GameWorld.bonusC = 0;
					GameWorld.scaleA = 100;
					GameWorld.scaleB = 100;
					GameWorld.scaleC = 100;
					GameWorld.scaleD = 100;
					this.done = 1;
					break;
				case 5:
					MapData.unitSize = ((stream.readByte() & 255) + 0) * 100;
					MapData.unitSize = MapData.unitSize * GameWorld.scaleB / 100;
					MapData.entryCount = 0;
					MapData.keyCount = 0;
					MapData.rowCount = 0;
					MapData.entryFieldH = new int[32];
					MapData.entryFieldI = new int[32];
					MapData.entryFieldJ = new int[32];
					MapData.entryFieldK = new int[32];
					MapData.entryFieldL = new int[32];
					MapData.entryFieldM = new int[32];
					MapData.entryPosN = new int[32];
					MapData.keyIds = new int[5];
					MapData.keyValues = new int[5];
					MapData.keyWeights = new int[5];
					this.done = 1;
					KeyInput.setSoftKeys(-1);
					break;
				case 6:
					GameWorld.levelComplete = false;
					GameWorld.levelComplete = false;
					MapData.rowBuffer = new int[10];

					for(int i = 0; i < 10; ++i) {
						MapData.rowBuffer[i] = stream.readByte() & 255;
					}

					units = MapData.rowBuffer[1];
					if (MapData.rowCount == 0) {
						MapData.rowStart[MapData.rowCount] = 0;
					} else if (units == 0) {
						MapData.rowStart[MapData.rowCount] = MapData.rowStart[MapData.rowCount - 1];
					} else {
						MapData.rowStart[MapData.rowCount] = MapData.rowEnd[MapData.rowCount - 1];
					}

					for(int i = 0; i < MapData.rowBuffer[3]; ++i) {
						MapData.entryPosN[MapData.entryCount] = MapData.rowStart[MapData.rowCount] + MapData.unitSize * i;
						MapData.entryFieldJ[MapData.entryCount] = MapData.rowBuffer[0];
						MapData.entryFieldH[MapData.entryCount] = MapData.rowBuffer[2];
						MapData.entryFieldI[MapData.entryCount] = MapData.rowBuffer[4] * 1000;
						MapData.entryFieldK[MapData.entryCount] = MapData.rowBuffer[5];
						MapData.entryFieldL[MapData.entryCount] = MapData.rowBuffer[6] * 100 * 27;
						MapData.entryFieldM[MapData.entryCount] = MapData.rowBuffer[7];
						MapData.entryFlagG = MapData.rowBuffer[8];
						MapData.entryTimeH = MapData.rowBuffer[9] * 100;
						++MapData.entryCount;
					}

					MapData.rowEnd[MapData.rowCount] = MapData.rowStart[MapData.rowCount] + MapData.unitSize * MapData.rowBuffer[3];
					++MapData.rowCount;
					containsKey = false;

					for(int i = 0; i < MapData.keyCount; ++i) {
						if (MapData.keyIds[i] == MapData.rowBuffer[2]) {
							containsKey = true;
							break;
						}
					}

					if (!containsKey) {
						MapData.keyIds[MapData.keyCount] = MapData.rowBuffer[2];
						MapData.keyValues[MapData.keyCount] = MapData.rowBuffer[4] * 10;
						MapData.keyWeights[MapData.keyCount] = MapData.rowBuffer[3];
						++MapData.keyCount;
					}

					this.done = 1;
					break;
				case 7:
				case 14:
				case 27:
				default:
					break;
				case 9:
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
					if (nameIds == null) {
						nameIds = ResourceLoader.getIntArray(622789641);
					}

					byte nameId = stream.readByte();
					String title = lookupName(nameId);
					DialogBox.setIcon(nameId);
					int level = stream.readByte();
					String text = ResourceLoader.getString(nameIds[level]);
					if (stream.readByte() == 0) {
						GameWorld.hasIcon = true;
					}

					int boxH = GameController2.mainFont.getHeight() * 3;
					if (GameWorld.hasIcon) {
						boxH = GameController2.mainFont.getHeight() * 6 + (GameWorld.dialogIcon == null ? 0 : GameWorld.dialogIcon.getHeight()) + 20;
					}

					int panelWidth = GameMidlet.screenWidth - (GameMidlet.screenWidth >> 4);
					int panelX = (GameMidlet.screenWidth - panelWidth) / 2;
					DialogBox.show(text, title, GameController2.mainFont, panelX, GameMidlet.screenHeightAdj - boxH - (GameWorld.pauseButton.getHeight() << 1), panelWidth, boxH);
					KeyInput.setSoftKeys(1);
					this.args = new int[1];
					if (!GameWorld.paused) {
						this.args[0] = 1;
					}

					GameWorld.paused = true;
					KeyInput.pressedKeys = 0;
					break;
				case 11:
					int icon = stream.readByte();
					switch(icon) {
						case 0:
							GameWorld.dialogIcon = new Sprite(ResourceLoader2.loadResource(33555705));
							break;
						case 1:
							GameWorld.dialogIcon = new Sprite(ResourceLoader2.loadResource(33555504));
							break;
						case 2:
							GameWorld.dialogIcon = new Sprite(ResourceLoader2.loadResource(33555510));
							break;
						case 3:
							GameWorld.dialogIcon = new Sprite(ResourceLoader2.loadResource(33555525));
							break;
						case 4:
							GameWorld.dialogIcon = new Sprite(ResourceLoader2.loadResource(33555681));
							break;
						case 5:
							GameWorld.dialogIcon = new Sprite(ResourceLoader2.loadResource(33555519));
							break;
						case 6:
							GameWorld.dialogIcon = new Sprite(ResourceLoader2.loadResource(33555517));
							break;
						case 7:
							GameWorld.dialogIcon = new Sprite(ResourceLoader2.loadResource(33555736));
							break;
						case 8:
							GameWorld.dialogIcon = new Sprite(ResourceLoader2.loadResource(33555674));
					}

					this.done = 1;
					break;
				case 16:
				case 17:
				case 19:
				case 24:
				case 28:
					this.args = new int[1];
					this.args[0] = stream.readByte();
					break;
				case 13:
					MapData.baseX = (stream.readByte() & 255) * 1000;
					MapData.offsetY = (stream.readByte() & 255) * 20;
					MapData.scaleX = (stream.readByte() & 255) * 100;
					MapData.rangeN = 100 + (stream.readByte() & 255);
					MapData.rangeO = 100 - (stream.readByte() & 255);
					MapData.rangeP = 100 + (stream.readByte() & 255);
					MapData.rangeQ = 100 + (stream.readByte() & 255);
					this.done = 1;
					break;
				case 23:
					this.args = new int[1];
					this.args[0] = stream.readByte();
					break;
				case 18:
					this.args = new int[2];
					this.args[0] = stream.readByte();
					this.args[1] = stream.readByte();
					break;
				case 20:
					int sound = stream.readByte();
					boolean looping = stream.readBoolean();
					if (sound < ResourceLoader.getIntArray(622789626).length) {
						GameController2.playSound(sound, looping);
					}

					this.done = 1;
					break;
				case 21:
					this.args = new int[1];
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
					GameWorld.waitingInput = true;
					break;
				case 31:
					GameWorld.weatherActive = stream.readBoolean();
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

	public final void step(int speedValue) {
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
			case 7:
				if (GameController.needsRedraw) {
					GameController.needsRedraw = false;
					if (GameController.bonusReady) {
						--GameController.scoreBonus;
						if (GameController.scoreBonus > 0) {
							GameController.needsRedraw = true;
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
				if (KeyInput.isPressed(4194304) || KeyInput.isPressed(32768) || KeyInput.isPressed(16777216) || InputHandler.released && !KeyInput.isPointerDown()) {
					next = true;
				}

				if (next) {
					int newIndex = DialogBox.firstLine + DialogBox.visibleLines;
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
				GameWorld.showBuyButton = true;
				if (GameController.bonusReady && GameController.scoreBonus > 0) {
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
				this.args[0] -= speedValue;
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
				if (GameWorld.comboCount >= this.args[0]) {
					this.done = 1;
				}
				break;
			case 29:
				if (GameWorld.levelComplete) {
					this.done = 1;
				}
				break;
			case 30:
				if (UnitPool.getInstance().finished) {
					this.done = 1;
				}
		}

	}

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

	public static void setPending(int value) {
		pending = value;
	}
}

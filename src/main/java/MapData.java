import java.io.DataInputStream;

public final class MapData implements GameConstants {
	private static int groupCountPrivate = 0;
	public static int groupSize = 0;
	public static int[][] groupMinA = (int[][])null;
	public static int[][] groupMaxB = (int[][])null;
	public static int[][] groupC = (int[][])null;
	public static int[][] groupD = (int[][])null;
	public static int[] groupIds = null;
	private static int[] groupIdsPrivate = null;
	private static int tableCount = 0;
	public static int tableLength = 0;
	private static int[] tableIdsPrivate = null;
	public static int[][] groupE = (int[][])null;
	public static int[][] tableF = (int[][])null;
	public static int[][] tableG = (int[][])null;
	public static int[] tableCounts = null;
	public static int[][] tableH = (int[][])null;
	public static int[][] tableI = (int[][])null;
	public static int[][] tableJ = (int[][])null;
	public static int[][] tableK = (int[][])null;
	public static int currentKey = 0;
	public static int lastCounter = 0;
	public static int[] eventIds = null;
	public static int[] eventEvents = null;
	public static int[] eventFlags = null;
	public static int[] pathIds = null;
	public static int[] rowBuffer = null;
	public static int multiplier = 1;
	public static int entryCount;
	public static int[] entryFieldH = null;
	public static int[] entryFieldI = null;
	public static int[] entryFieldJ = null;
	public static int[] entryFieldK = null;
	public static int[] entryFieldL = null;
	public static int[] entryFieldM = null;
	public static int[] entryPosN = null;
	public static int entryFlagG;
	public static int entryTimeH;
	public static int[] rowStart = new int[8];
	public static int[] rowEnd = new int[8];
	public static int rowCount;
	public static int keyCount;
	public static int[] keyIds = null;
	public static int[] keyValues = null;
	public static int[] keyWeights = null;
	public static int baseX;
	public static int offsetY;
	public static int scaleX;
	public static int rangeN;
	public static int rangeO;
	public static int rangeP;
	public static int rangeQ;
	public static int unitSize;

	public static void clearBuffers() {
		eventIds = null;
		eventEvents = null;
		eventFlags = null;
		pathIds = null;
		rowBuffer = null;
		entryFieldH = null;
		entryFieldI = null;
		entryFieldJ = null;
		entryFieldK = null;
		entryFieldL = null;
		entryFieldM = null;
		entryPosN = null;
		keyIds = null;
		keyValues = null;
		keyWeights = null;
	}

	public static void loadTables() {
		try {
			DataInputStream stream = ResourceLoader.openStream(50332770);
			tableCount = stream.readInt();
			tableLength = stream.readInt();
			tableIdsPrivate = new int[tableCount];
			tableK = new int[tableCount][tableLength];
			tableJ = new int[tableCount][tableLength];
			tableG = new int[tableCount][tableLength];
			tableF = new int[tableCount][tableLength];
			tableCounts = new int[tableCount];
			tableH = new int[tableCount][tableLength];
			tableI = new int[tableCount][tableLength];
			groupE = new int[tableCount][tableLength];

			for(int i = 0; i < tableCount; ++i) {
				tableIdsPrivate[i] = stream.readInt();

				int j;
				for(j = 0; j < tableLength; ++j) {
					groupE[i][j] = stream.readInt();
				}

				for(j = 0; j < tableLength; ++j) {
					tableG[i][j] = stream.readInt();
				}

				for(j = 0; j < tableLength; ++j) {
					tableF[i][j] = stream.readInt() * 27 / 10;
				}

				for(j = 0; j < tableLength; ++j) {
					tableH[i][j] = stream.readInt();
				}

				for(j = 0; j < tableLength; ++j) {
					tableI[i][j] = stream.readInt();
				}

				for(j = 0; j < tableLength; ++j) {
					tableJ[i][j] = stream.readInt();
				}

				for(j = 0; j < tableLength; ++j) {
					tableK[i][j] = stream.readInt();
				}

				tableCounts[i] = stream.readInt();
			}

			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			DataInputStream stream = ResourceLoader.openStream(50332864);
			groupCountPrivate = stream.readInt();
			groupSize = stream.readInt();
			groupD = new int[groupCountPrivate][groupSize];
			groupIds = new int[groupCountPrivate];
			groupIdsPrivate = new int[groupCountPrivate];
			groupMinA = new int[groupCountPrivate][groupSize];
			groupMaxB = new int[groupCountPrivate][groupSize];
			groupC = new int[groupCountPrivate][groupSize];

			for(int i = 0; i < groupCountPrivate; ++i) {
				groupIdsPrivate[i] = stream.readInt();

				int j;
				for(j = 0; j < groupSize; ++j) {
					groupMinA[i][j] = stream.readInt();
				}

				for(j = 0; j < groupSize; ++j) {
					groupC[i][j] = stream.readInt();
				}

				for(j = 0; j < groupSize; ++j) {
					groupMaxB[i][j] = stream.readInt() * 27 / 10;
				}

				for(j = 0; j < groupSize; ++j) {
					groupD[i][j] = stream.readInt();
				}

				groupIds[i] = stream.readInt();
			}

			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static boolean isEventTypeA(int type) {
		return type == 6 || type == 9 || type == 5 || type == 7 || type == 8;
	}

	public static boolean isOtherType(int type) {
		return type == 1 || type == 2 || type == 3 || type == 4 || type == 0;
	}

	public static String getLabel(int index) {
		switch(index) {
			case 0:
				return ResourceLoader.getString(570361127);
			case 1:
				return ResourceLoader.getString(570361156);
			case 2:
				return ResourceLoader.getString(570361016);
			case 3:
				return ResourceLoader.getString(570361032);
			case 4:
				return ResourceLoader.getString(570361055);
			case 5:
				return ResourceLoader.getString(570361056);
			case 6:
				return ResourceLoader.getString(570361075);
			case 7:
				return ResourceLoader.getString(570361092);
			case 8:
				return ResourceLoader.getString(570361110);
			case 9:
				return ResourceLoader.getString(570361135);
			default:
				switch(index) {
					case 30:
						return ResourceLoader.getString(570361158);
					case 31:
						return ResourceLoader.getString(570361080);
					case 32:
						return ResourceLoader.getString(570360867);
					case 33:
						return ResourceLoader.getString(570361114);
					default:
						return "null";
				}
		}
	}

	public static String getDescription(int index) {
		switch(index) {
			case 0:
				return ResourceLoader.getString(570360964);
			case 1:
				return ResourceLoader.getString(570361034);
			case 2:
				return ResourceLoader.getString(570361145);
			case 3:
				return ResourceLoader.getString(570361085);
			case 4:
				return ResourceLoader.getString(570361023);
			case 5:
				return ResourceLoader.getString(570361021);
			case 6:
				return ResourceLoader.getString(570360999);
			case 7:
				return ResourceLoader.getString(570360861);
			case 8:
				return ResourceLoader.getString(570360988);
			case 9:
				return ResourceLoader.getString(570360938);
			default:
				switch(index) {
					case 30:
						return ResourceLoader.getString(570361049);
					case 31:
						return ResourceLoader.getString(570361059);
					case 32:
						return ResourceLoader.getString(570360927);
					case 33:
						return ResourceLoader.getString(570360937);
					default:
						return "null";
				}
		}
	}
}

/*
 * Holds level-wide data as static fields shared with the script events: hero and tower stat tables
 * filled by loadTables from two binary resources, and per-wave enemy lists, row timings and
 * difficulty steps that ScriptEvent writes. clearBuffers drops the level and wave arrays but keeps
 * the stat tables. isHeroType and isTowerType split unit codes into 5–9 and 0–4. getLabel and
 * getDescription map those codes, plus block codes 30–33, to resource strings.
 */
import java.io.DataInputStream;

public final class MapData implements GameConstants {
	/**
	 * Dimensions of the tower tables, read from the head of the tower resource; every two-level
	 * tower array is indexed [type][level].
	 */
	private static int towerTypeCount = 0;
	public static int towerLevelCount = 0;
	public static int[][] towerCosts = null;
	public static int[][] towerRanges = null;
	public static int[][] towerDamages = null;
	public static int[][] towerAttackIntervals = null;
	public static int[] towerDamageTypes = null;
	private static int[] towerIds = null;
	/**
	 * Dimensions of the hero tables, read from the head of the hero resource; every two-level hero
	 * array is indexed [type][level].
	 */
	private static int heroTypeCount = 0;
	public static int heroLevelCount = 0;
	private static int[] heroIds = null;
	public static int[][] heroCosts = null;
	public static int[][] heroRanges = null;
	public static int[][] heroDamages = null;
	public static int[] heroDamageTypes = null;
	public static int[][] heroSkillPowers = null;
	public static int[][] heroSkillParams = null;
	public static int[][] heroAttackIntervals = null;
	public static int[][] heroSkillCooldowns = null;
	/**
	 * Last wave label read by the wave-label event, compared with ScriptEvent.resumeLabel while
	 * skipping.
	 */
	public static int waveLabel = 0;
	public static int startGold = 0;
	/**
	 * Built by the unit-list event: unitTypes holds every code in read order, and heroTypes and
	 * towerTypes hold the codes split out in that same order.
	 */
	public static int[] unitTypes = null;
	public static int[] heroTypes = null;
	public static int[] towerTypes = null;
	/**
	 * Set by the unit-list event to the fixed block codes 30 to 33.
	 */
	public static int[] blockTypes = null;
	/**
	 * Raw fields of the last enemy row record: 8 for a normal row and 10 for a boss row.
	 */
	public static int[] rowBuffer = null;
	/**
	 * Stays 1 until the level settings record sets it.
	 */
	public static int waveCount = 1;
	/**
	 * Number of filled slots in the parallel enemy arrays below, which are indexed by spawn order
	 * and allocated with 32 slots when a wave starts.
	 */
	public static int waveEnemyCount;
	public static int[] enemyTypes = null;
	public static int[] enemyHitPoints = null;
	public static int[] enemyLanes = null;
	public static int[] enemyCoreDamages = null;
	public static int[] enemySpeeds = null;
	public static int[] enemyBounties = null;
	public static int[] enemySpawnTimes = null;
	/**
	 * Boss ability timing, copied from boss row records; the period is stored ×100.
	 */
	public static int bossAbilityTime;
	public static int bossAbilityPeriod;
	/**
	 * Start and end times of each row in the current wave, sized for 8 rows; rowCount is the next
	 * free index.
	 */
	public static int[] rowStart = new int[8];
	public static int[] rowEnd = new int[8];
	public static int rowCount;
	/**
	 * Count of distinct enemy types in the wave summary arrays, which have 5 slots.
	 */
	public static int waveTypeCount;
	public static int[] waveTypes = null;
	public static int[] waveTypeHitPoints = null;
	public static int[] waveTypeCounts = null;
	/**
	 * Per-wave difficulty steps set by a script record; the scale steps are percentages around
	 * 100.
	 */
	public static int groundHpBonusStep;
	public static int flyingHpBonusStep;
	public static int bossHpBonusStep;
	public static int bountyScaleStep;
	public static int spawnIntervalScaleStep;
	public static int enemySpeedScaleStep;
	public static int abilityScaleStep;
	/**
	 * Gap between spawns within one row, already multiplied by the spawn interval scale.
	 */
	public static int spawnInterval;

	/**
	 * Releases the level and wave arrays; the hero and tower stat tables and the scalar fields are
	 * kept.
	 */
	public static void clearBuffers() {
		unitTypes = null;
		heroTypes = null;
		towerTypes = null;
		blockTypes = null;
		rowBuffer = null;
		enemyTypes = null;
		enemyHitPoints = null;
		enemyLanes = null;
		enemyCoreDamages = null;
		enemySpeeds = null;
		enemyBounties = null;
		enemySpawnTimes = null;
		waveTypes = null;
		waveTypeHitPoints = null;
		waveTypeCounts = null;
	}

	/**
	 * Reads the hero resource, then the tower resource. Each starts with a type count and a level
	 * count, followed by one record per type whose fields must be read in exactly this order to
	 * match the layout. The two reads have separate try blocks, so a failed hero read is printed
	 * and the tower data still loads. A file that fails part way leaves its arrays partly filled.
	 */
	public static void loadTables() {
		try {
			DataInputStream stream = ResourceLoader.openStream(50332770);
			heroTypeCount = stream.readInt();
			heroLevelCount = stream.readInt();
			heroIds = new int[heroTypeCount];
			heroSkillCooldowns = new int[heroTypeCount][heroLevelCount];
			heroAttackIntervals = new int[heroTypeCount][heroLevelCount];
			heroDamages = new int[heroTypeCount][heroLevelCount];
			heroRanges = new int[heroTypeCount][heroLevelCount];
			heroDamageTypes = new int[heroTypeCount];
			heroSkillPowers = new int[heroTypeCount][heroLevelCount];
			heroSkillParams = new int[heroTypeCount][heroLevelCount];
			heroCosts = new int[heroTypeCount][heroLevelCount];

			for(int i = 0; i < heroTypeCount; ++i) {
				heroIds[i] = stream.readInt();

				int j;
				for(j = 0; j < heroLevelCount; ++j) {
					heroCosts[i][j] = stream.readInt();
				}

				for(j = 0; j < heroLevelCount; ++j) {
					heroDamages[i][j] = stream.readInt();
				}

				for(j = 0; j < heroLevelCount; ++j) {
					// Ranges are scaled by 27/10 with integer truncation, so 10 becomes 27 and 3
					// becomes 8.
					heroRanges[i][j] = stream.readInt() * 27 / 10;
				}

				for(j = 0; j < heroLevelCount; ++j) {
					heroSkillPowers[i][j] = stream.readInt();
				}

				for(j = 0; j < heroLevelCount; ++j) {
					heroSkillParams[i][j] = stream.readInt();
				}

				for(j = 0; j < heroLevelCount; ++j) {
					heroAttackIntervals[i][j] = stream.readInt();
				}

				for(j = 0; j < heroLevelCount; ++j) {
					heroSkillCooldowns[i][j] = stream.readInt();
				}

				// One damage type per hero type, read after all the per-level columns.
				heroDamageTypes[i] = stream.readInt();
			}

			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The tower record has the same layout as the hero record, without the skill power, skill
		// parameter and cooldown columns.
		try {
			DataInputStream stream = ResourceLoader.openStream(50332864);
			towerTypeCount = stream.readInt();
			towerLevelCount = stream.readInt();
			towerAttackIntervals = new int[towerTypeCount][towerLevelCount];
			towerDamageTypes = new int[towerTypeCount];
			towerIds = new int[towerTypeCount];
			towerCosts = new int[towerTypeCount][towerLevelCount];
			towerRanges = new int[towerTypeCount][towerLevelCount];
			towerDamages = new int[towerTypeCount][towerLevelCount];

			for(int i = 0; i < towerTypeCount; ++i) {
				towerIds[i] = stream.readInt();

				int j;
				for(j = 0; j < towerLevelCount; ++j) {
					towerCosts[i][j] = stream.readInt();
				}

				for(j = 0; j < towerLevelCount; ++j) {
					towerDamages[i][j] = stream.readInt();
				}

				for(j = 0; j < towerLevelCount; ++j) {
					// Same 27/10 scaling as the hero ranges.
					towerRanges[i][j] = stream.readInt() * 27 / 10;
				}

				for(j = 0; j < towerLevelCount; ++j) {
					towerAttackIntervals[i][j] = stream.readInt();
				}

				towerDamageTypes[i] = stream.readInt();
			}

			stream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Hero codes are 5 to 9; the unit-list event uses this test to pick heroes out of its list.
	 */
	public static boolean isHeroType(int type) {
		return type == 6 || type == 9 || type == 5 || type == 7 || type == 8;
	}

	/**
	 * Tower codes are 0 to 4; the unit-list event tests for a hero first, so a code is never
	 * counted as both.
	 */
	public static boolean isTowerType(int type) {
		return type == 1 || type == 2 || type == 3 || type == 4 || type == 0;
	}

	/**
	 * Maps unit codes 0–9 and block codes 30–33 to resource strings. Any other index returns the
	 * four-letter string "null", not a null reference.
	 */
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

	/**
	 * Uses the same index ranges as getLabel and falls back to the same "null" string.
	 */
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

/**
 * Shared constant tables: five slow percentages and durations, four block costs, and two
 * four-entry endless tables. Implementing classes see them unqualified, and endlessUnlocks and
 * enabled come from static helper methods.
 */
public interface GameConstants {
	int[] slowPercents = new int[]{
	60,
	55,
	50,
	45,
	40
	};
	int[] slowDurations = new int[]{
	3000,
	3000,
	3500,
	3500,
	4000
	};
	int[] blockCosts = new int[]{
	10,
	30,
	50,
	50
	};
	int[] endlessLevels = new int[]{1, 6, 7, 12};
	int[] endlessUnlocks = initEndlessUnlocks();
	boolean enabled = initEnabled();

	static int[] initEndlessUnlocks() {
		return new int[]{1, 5, 7, 12};
	}

	static boolean initEnabled() {
		return true;
	}
}

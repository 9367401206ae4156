/*
 * Static helpers for random integers, integer binary search, and a sleep that clears gameThread if
 * interrupted, which ends the game loop.
 */
import java.util.Random;

public final class MathUtil
{
    private static Random random;
    
    public static int randomInt(int min, int max) {
        if (min == max) {
            return min;
        }
        // Scales a non-negative random value into a half-open range: min 0 and max 10 give 0 to 9.
        return min + (random.nextInt() >>> 1) / (Integer.MAX_VALUE / (max - min) + 1);
    }
    
    /**
     * Expects ascending order and returns a matching index or -1; a negative high searches the
     * whole array.
     */
    public static int binarySearch(final int[] searchIn, final int searchFor, int high) {
        int low = 0;
        if (high < 0) {
            high = searchIn.length - 1;
        }
        while (low <= high) {
            final int mid = low + high >> 1;
            final int midPt = searchIn[mid];
            if (searchFor < midPt) {
                high = mid - 1;
            }
            else if (searchFor > midPt) {
                low = mid + 1;
            }
            else {
                return mid;
            }
        }
        return -1;
    }

    public static void sleep(final long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (Exception ex) {
            GameMidlet.gameThread = null;
        }
    }

    static {
        random = new Random(System.currentTimeMillis());
    }
}

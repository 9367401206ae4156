/**
 * Keeps five countdown slots, with one index shared across three arrays. start arms a slot, and
 * tick subtracts the elapsed milliseconds and reports whether the slot expired on that call. A
 * slot with a nonzero period rearms itself instead of stopping.
 */
public final class Cooldowns
{
    private static boolean[] active;
    private static int[] remaining;
    private static int[] period;

    public static boolean isFirstActive(){
        if(active[0]){
            return true;
        }
        return false;
    }
    
    static {
        Cooldowns.active = new boolean[5];
        Cooldowns.remaining = new int[5];
        Cooldowns.period = new int[5];
    }
    
    public static void start(final int index, final int ms) {
        period[index] = 0;
        remaining[index] = ms;
        active[index] = true;
    }

    public static void startDefault() {
        final int index=1;
        final int ms=250;
        start(index,ms);
        period[index] = ms;
    }
    
    public static boolean tick(final int index, final int ms) {
        boolean fired = false;
        if (active[index]) {
            remaining[index] -= ms;
            if (remaining[index] <= 0) {
                if (period[index] > 0) {
                    // Carries the overshoot into the next cycle: with 50 ms left, a tick of 80 and
                    // a period of 250, the slot is left with 220.
                    remaining[index] += period[index];
                }
                else {
                    active[index] = false;
                }
                fired = true;
            }
        }
        return fired;
    }
}

public final class IntSqrt {
    /**
     * Integer square root by Newton's iteration, run on 4x and halved.
     * @param x the integer from which to take the root
     * @return the integer square root, or 0xFFFF for negative input
     */
    public static final int sqrt(int x) {

        /* sqrt(-x) is undefined*/
        if (x < 0) {
            return 0x0000FFFF;
        }
        if (x == 0)
            return 0;

        // Running on 4x and halving gives the floor root. For 10: 40 converges to 6, and 3 is
        // returned.
        x<<=2;

        int guess = x;
        while (true) {
            int next = (guess + (x/guess))/2;
            if (guess <= next)
                return (next >>> 1);
            guess = next;
        }
    }
}

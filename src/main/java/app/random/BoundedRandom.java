package app.random;

import java.util.Random;

/**
 * Pseudo-random number generator whose bounded values include the upper bound.
 */
public class BoundedRandom extends Random {

    /**
     * Constructor setting a seed value to initialize the generator.
     *
     * @param seed Seed value for the pseudo-random number generator.
     */
    public BoundedRandom(long seed) {
        super(seed);
    }

    /**
     * Generates a bounded random integer within a specified range.
     *
     * @param bound Upper bound of the range to be generated.
     * @return Random integer in the range [0, bound].
     */
    public int nextInt(int bound) {
        // Overrides Random.nextInt(int) to include the bound: a 31-bit value times bound+1,
        // shifted down 31 bits, gives 0..bound.
        return (int)((long)Math.abs(this.nextInt()) * (bound + 1) >>> 31);
    }
}

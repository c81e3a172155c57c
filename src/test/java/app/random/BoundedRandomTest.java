/*
 * Draws 1000 values from nextInt(2) with a fixed seed and checks that both 0 and 2 appear, so the
 * bound itself is included.
 */
package app.random;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoundedRandomTest {
    @Test
    public void boundedValuesReachTheBoundAndNoFurther() {
        BoundedRandom random = new BoundedRandom(1);
        // min starts above the range and max starts at its bottom.
        int min = 2, max = 0;
        for (int i = 0; i < 1000; ++i) {
            int n = random.nextInt(2);
            min = Math.min(min, n);
            max = Math.max(max, n);
        }
        assertEquals(0, min);
        assertEquals(2, max);
    }
}

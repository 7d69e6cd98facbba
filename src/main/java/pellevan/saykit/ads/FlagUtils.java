/*
 * Tests for exactly 1, so 0, 2 and negatives all return false.
 */
package pellevan.saykit.ads;

public abstract class FlagUtils {
    public static final boolean isOne(int value) {
        return value == 1;
    }
}

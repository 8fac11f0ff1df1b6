/*
 * Base of RandomProvider, holding the shared default random source.
 */
package unnamed;

public abstract class RandomBase {
    public static final RandomProvider defaultRandom = new RandomProvider() {
    };

    public RandomBase(int unused) {
    }
}

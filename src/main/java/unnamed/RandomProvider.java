/*
 * Supplies the calling thread's ThreadLocalRandom, so threads don't share one Random instance.
 */
package unnamed;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public abstract class RandomProvider extends RandomBase {
    public Random getRandom() {
        return ThreadLocalRandom.current();
    }

    public RandomProvider() {
        super(0);
    }
}

/*
 * Supplies random Integer values from the shared default random source.
 */
package unnamed;

public final class RandomPortSupplier implements Generator {
    // random value in [65536, Integer.MAX_VALUE]
    @Override
    public final Object generate() {
        // nextInt(2147418112) gives 0 to 2147418111; adding 65536 tops out at exactly 2147483647,
        // so the sum cannot overflow.
        return Integer.valueOf(RandomBase.defaultRandom.getRandom().nextInt(2147418112) + 65536);
    }
}

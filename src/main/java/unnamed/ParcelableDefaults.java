/*
 * Abstract holder of one int constant, DEFAULT_VALUE, set to zero.
 */
package unnamed;

public abstract class ParcelableDefaults extends DefaultsBase {
    public static final int DEFAULT_VALUE = 0;
}

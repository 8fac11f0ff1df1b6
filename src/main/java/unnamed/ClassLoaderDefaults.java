/*
 * Holds a zero DEFAULT_FLAGS constant; loading the class also looks up its class loader once.
 */
package unnamed;

public abstract class ClassLoaderDefaults {
    public static final int DEFAULT_FLAGS = 0;

    static {
        // Result is not used
        ClassLoaderDefaults.class.getClassLoader();
    }
}

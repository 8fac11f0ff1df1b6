/*
 * Reference to a Java class, as Reflection.getOrCreateKotlinClass returns it.
 */
package unnamed;

public final class ClassRef {
    public final Class javaClass;

    public ClassRef(Class javaClass) {
        this.javaClass = javaClass;
    }
}

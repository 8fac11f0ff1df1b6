/*
 * Picks a reflection backend once at class load: the Kotlin reflection factory if it can be loaded
 * and cast, otherwise a plain ReflectionBackend, so factory is never null. getOrCreateKotlinClass
 * returns a new ClassRef on each call.
 */
package unnamed;

public abstract class Reflection {
    public static final ReflectionBackend factory;

    static {
        ReflectionBackend backend;
        try {
            Object newInstance = Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
            backend = (ReflectionBackend) newInstance;
        } catch (ClassCastException | ClassNotFoundException | IllegalAccessException | InstantiationException unused) {
            backend = null;
        }
        factory = backend == null ? new ReflectionBackend() : backend;
    }

    public static ClassRef getOrCreateKotlinClass(Class javaClass) {
        factory.getClass();
        return new ClassRef(javaClass);
    }
}

/*
 * Plain reflection backend that Reflection falls back on.
 */
package unnamed;

public class ReflectionBackend {
}

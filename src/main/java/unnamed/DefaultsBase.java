/*
 * Empty base of ParcelableDefaults.
 */
package unnamed;

public abstract class DefaultsBase {
}

/*
 * Empty base of ArrayCopyUtil.
 */
package unnamed;

public abstract class ArrayUtilsBase {
}

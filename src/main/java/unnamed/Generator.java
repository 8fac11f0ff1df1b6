/*
 * Supplies values, as RandomPortSupplier does.
 */
package unnamed;

public interface Generator {
    Object generate();
}

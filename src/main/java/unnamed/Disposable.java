/*
 * A handle that can be disposed of.
 */
package unnamed;

public interface Disposable {
    void dispose();
}

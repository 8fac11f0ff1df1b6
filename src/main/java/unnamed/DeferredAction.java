/* A step run later whose value, if any, is handed back to the caller. */
package unnamed;

public interface DeferredAction {
    Object run();
}

/*
 * A job that ChildLink.getParent names.
 */
package unnamed;

public interface CoroutineJob {
}

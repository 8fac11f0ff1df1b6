/*
 * Link from a child to its parent job.
 */
package unnamed;

public interface ChildLink {
    CoroutineJob getParent();

    boolean childCancelled(Throwable cause);
}

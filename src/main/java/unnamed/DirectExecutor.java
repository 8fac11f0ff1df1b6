/*
 * Executor that runs tasks synchronously inside execute; the two shared instances differ only in
 * their type byte, which changes nothing since every branch calls run.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    public static final DirectExecutor SAME_THREAD = new DirectExecutor((byte) 0);
    public static final DirectExecutor IMMEDIATE = new DirectExecutor((byte) 1);
    public final byte type;

    public DirectExecutor(byte type) {
        this.type = type;
    }

    // every variant runs the task on the calling thread
    @Override
    public final void execute(Runnable runnable) {
        // Anything the task throws propagates to whoever called execute.
        switch (this.type) {
            case 0:
                runnable.run();
                return;
            case 1:
                runnable.run();
                return;
            default:
                runnable.run();
                return;
        }
    }
}

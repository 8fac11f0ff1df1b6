/*
 * Runs submitted tasks on an underlying dispatcher while capping the number of active worker tasks
 * at parallelism. dispatch always enqueues the task first. If the worker count is below the cap,
 * it claims a slot under lock and hands one queued task, wrapped in a DispatchedTask, to the
 * underlying dispatcher. takeNextTask drains the queue and gives a slot back only when the queue
 * is empty. It rechecks that under the same lock, so a task queued concurrently is not left
 * without a worker.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import sun.misc.Unsafe;

public final class LimitedParallelDispatcher extends DefaultsBase implements LimitableDispatcher {
    public static final AtomicIntegerFieldUpdater runningWorkersUpdater;
    /**
     * Raw offset of runningWorkers$volatile, used for the unlocked volatile reads in dispatch,
     * while the updater changes the same field atomically.
     */
    public static final long runningWorkersOffset;
    public final DefaultsBase dispatcher;
    public final int parallelism;
    public final TaskQueue queue = new TaskQueue();
    private volatile int runningWorkers$volatile;
    public final Object lock = new Object();

    static {
        runningWorkersUpdater = AtomicIntegerFieldUpdater.newUpdater(LimitedParallelDispatcher.class, "runningWorkers$volatile");
        try {
            runningWorkersOffset = UnsafeHolder.unsafe.objectFieldOffset(LimitedParallelDispatcher.class.getDeclaredField("runningWorkers$volatile"));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public LimitedParallelDispatcher(DefaultsBase defaultsBase, int i) {
        this.dispatcher = defaultsBase;
        this.parallelism = i;
        LimitableDispatcher limitableDispatcher = defaultsBase instanceof LimitableDispatcher ? (LimitableDispatcher) defaultsBase : null;
        if (limitableDispatcher == null) {
            int ignored = Constants2.value;
        }
    }

    @Override
    public final void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        this.queue.addTask(runnable);
        Unsafe unsafe = UnsafeHolder.unsafe;
        if (unsafe.getIntVolatile(this, runningWorkersOffset) < this.parallelism) {
            synchronized (this.lock) {
                // Recheck under the lock, since another caller may have taken the last slot after
                // the unlocked read. In that case the queued task waits for a running worker.
                if (unsafe.getIntVolatile(this, runningWorkersOffset) >= this.parallelism) {
                    return;
                }
                runningWorkersUpdater.incrementAndGet(this);
            }
            // The slot is claimed before a task is taken. If the queue is already empty,
            // takeNextTask gives the slot back and returns null.
            Runnable takeNextTask = takeNextTask();
            if (takeNextTask != null) {
                try {
                    DispatchUtils.dispatchTask(this.dispatcher, this, new DispatchedTask(this, takeNextTask, (byte) 0));
                } catch (Throwable th) {
                    // Releases the claimed slot when hand-off fails, so the count does not stay
                    // above the real number of workers.
                    runningWorkersUpdater.decrementAndGet(this);
                    throw th;
                }
            }
        }
    }

    public final Runnable takeNextTask() {
        while (true) {
            Runnable runnable = (Runnable) this.queue.removeTask();
            if (runnable != null) {
                return runnable;
            }
            synchronized (this.lock) {
                // The decrement and size check hold the same lock as the claim in dispatch. A task
                // queued after removeTask returned null is then either claimed by dispatch or
                // picked up here by re-incrementing and looping.
                runningWorkersUpdater.decrementAndGet(this);
                if (this.queue.size() == 0) {
                    return null;
                }
                runningWorkersUpdater.incrementAndGet(this);
            }
        }
    }

    @Override
    public final String toString() {
        return this.dispatcher + ".limitedParallelism(" + this.parallelism + ')';
    }

    /**
     * Rethrows the exception from the field lookup unchanged, without wrapping it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

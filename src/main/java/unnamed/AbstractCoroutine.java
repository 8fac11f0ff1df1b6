/*
 * Base for coroutines that are also their own job. The constructor links to the parent job found
 * in the given context, start launches the body in one of four modes, and resumeWith feeds the
 * body's result into the job's completion. Once the job completes, onCompletionInternal routes the
 * final state to onCompleted or onCancelled, which subclasses override.
 */
package unnamed;

public abstract class AbstractCoroutine extends JobBase implements Resumable, Scope {
    public final CoroutineContext context;

    public AbstractCoroutine(CoroutineContext parentContext, boolean active) {
        super(active);
        initParentJob((CoroutineJob) parentContext.get(JobKeys.JOB));
        this.context = parentContext.plus(this);
    }

    @Override
    public final CoroutineContext d() {
        return this.context;
    }

    @Override
    public final CoroutineContext e() {
        return this.context;
    }

    @Override
    public final String cancellationExceptionMessage() {
        return getClass().getSimpleName().concat(" was cancelled");
    }

    @Override
    public final void onCompletionInternal(Object state) {
        boolean isFailure = state instanceof FailedState;
        if (!isFailure) {
            onCompleted(state);
            return;
        }
        FailedState failed = (FailedState) state;
        Throwable cause = failed.cause;
        // The handled flag is read as a volatile int through Unsafe, and only a value of 1 counts
        // as handled.
        onCancelled(cause, UnsafeAccess.UNSAFE.getIntVolatile(failed, FailedState.HANDLED_OFFSET) == 1);
    }

    public void onCancelled(Throwable cause, boolean handled) {
    }

    public void onCompleted(Object value) {
    }

    @Override
    public final void resumeWith(Object result) {
        Throwable failure = ResultUtils.exceptionOrNull(result);
        if (failure != null) {
            // A failed result becomes a FailedState with handled false; a successful result is
            // passed to makeCompletingOnce unchanged.
            result = new FailedState(failure, false);
        }
        Object state = makeCompletingOnce(result);
        // This marker means the job had already started completing, so a second resume is dropped
        // without calling afterResume.
        if (state == LocationPermissions.completingAlready) {
            return;
        }
        afterResume(state);
    }

    @Override
    public final void handleOnCompletionException(CoroutineFailureException exception) {
        ExceptionHandling.handleCoroutineException(this.context, exception);
    }

    @Override
    public final String nameString() {
        return super.nameString();
    }

    public final void start(StartMode start, AbstractCoroutine receiver, SuspendBlock block) {
        // Modes by ordinal: 0 resumes the intercepted continuation through
        // DispatchUtils.resumeCancellableWith, 1 starts nothing, 2 resumes the intercepted
        // continuation directly, and 3 runs the body right here on the calling thread.
        switch (start.ordinal()) {
            case 0:
                try {
                    DispatchUtils.resumeCancellableWith(LocationPermissions.intercepted(((LambdaContinuation) block).create(this, receiver)), UnitResult.INSTANCE);
                    return;
                } catch (Throwable th) {
                    Throwable cause = th;
                    if (cause instanceof DispatchFailure) {
                        cause = ((DispatchFailure) cause).wrapped;
                    }
                    // In mode 0 a start failure, unwrapped from DispatchFailure, both fails this
                    // coroutine and is rethrown to the caller.
                    resumeWith(ThemeProvider.createFailure(cause));
                    throw throwUnchecked(cause);
                }
            case 1:
                return;
            case 2:
                LocationPermissions.intercepted(((LambdaContinuation) block).create(this, receiver)).resumeWith(UnitResult.INSTANCE);
                return;
            case 3:
                break;
            default:
                throw new CoroutineFailureException();
        }
        Object result;
        try {
            CoroutineContext context = this.context;
            // The body runs with this context installed on the thread, and the finally block
            // restores the old value even when the body throws.
            Object oldValue = ArrayUtilsBase.updateThreadContext(context, null);
            try {
                LocationPermissions.checkArity(2, block);
                result = block.invoke(receiver, this);
            } finally {
                ArrayUtilsBase.restoreThreadContext(context, oldValue);
            }
        } catch (Throwable th) {
            Throwable cause = th;
            if (th instanceof DispatchFailure) {
                cause = ((DispatchFailure) th).wrapped;
            }
            // Unlike mode 0, a throwing body in mode 3 only fails the coroutine and is not
            // rethrown.
            resumeWith(ThemeProvider.createFailure(cause));
            return;
        }
        // COROUTINE_SUSPENDED means the body suspended and completion comes through a later
        // resume; any other returned value completes the coroutine immediately.
        if (result != SuspendMarker.COROUTINE_SUSPENDED) {
            resumeWith(result);
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

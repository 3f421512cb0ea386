/*
 * Runs each submitted task at once on a new, separately started thread, with no pooling or limit
 * on thread count.
 */
package dialog;

import java.util.concurrent.Executor;

/**
 * Runs each task on a new thread.
 */
public final class ThreadExecutor implements Executor {
    @Override
    public final void execute(Runnable runnable) {
        new Thread(runnable).start();
    }
}

/*
 * Runs submitted tasks strictly one after another on a delegate executor, keeping a FIFO queue
 * under a lock. Each task is wrapped in a kind-0 DispatchRunnable whose finally block calls
 * scheduleNext, which hands the next queued task to the delegate.
 */
package dialog;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs submitted tasks one at a time on the delegate executor.
 */
public final class SerialExecutor implements Executor {
    public final Executor delegate;
    /**
     * FIFO of wrapped tasks not yet started; guarded by lock.
     */
    public final ArrayDeque tasks = new ArrayDeque();
    public final Object lock = new Object();
    /**
     * Task now running, or null when idle; execute starts a task immediately only while this is
     * null.
     */
    public Runnable active;

    public SerialExecutor(ThreadExecutor threadExecutor) {
        this.delegate = threadExecutor;
    }

    public final void scheduleNext() {
        synchronized (this.lock) {
            Runnable poll = (Runnable) this.tasks.poll();
            // Set to null when the queue is empty, so the next execute restarts the chain.
            this.active = poll;
            if (poll != null) {
                this.delegate.execute(poll);
            }
        }
    }

    @Override
    public final void execute(Runnable runnable) {
        synchronized (this.lock) {
            // The wrapper calls scheduleNext after the task ends, so tasks run in submission order
            // with no overlap.
            this.tasks.add(new DispatchRunnable(this, 0, runnable));
            if (this.active == null) {
                scheduleNext();
            }
        }
    }
}

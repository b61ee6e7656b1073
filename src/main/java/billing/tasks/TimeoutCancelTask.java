/*
 * When run, cancels a watched future that has not finished yet, then runs an optional follow-up
 * action.
 */
package billing.tasks;

import java.util.concurrent.Future;

public final class TimeoutCancelTask implements Runnable {
    public TimeoutCancelTask(Future future, Runnable timeoutAction) {
        super();
        this.future = future;
        this.timeoutAction = timeoutAction;
    }

    public final Future future;
    public final Runnable timeoutAction;

    @Override
    public final void run() {
        Future future = this.future;
        Runnable action = this.timeoutAction;
        // A future that already completed or was cancelled is left alone, and the action is
        // skipped.
        if (!future.isDone() && !future.isCancelled()) {
            // Passing true interrupts the thread running the task if it has already started.
            future.cancel(true);
            com.google.android.gms.internal.play_billing.Z_2.n("BillingClient", "Async task is taking too long, cancel it!");
            // A null action is allowed; then cancellation happens with no follow-up.
            if (action != null) {
                action.run();
            }
        }
    }
}

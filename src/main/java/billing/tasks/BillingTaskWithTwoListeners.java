/*
 * Captures a client plus a FirstTaskListener and a SecondTaskListener, and runs b_2.g1 with them
 * when called by an executor.
 */
package billing.tasks;

import java.util.concurrent.Callable;

public final class BillingTaskWithTwoListeners implements Callable {
    public BillingTaskWithTwoListeners(com.android.billingclient.api.b_2 billingClient, FirstTaskListener firstListener, SecondTaskListener secondListener) {
        super();
        this.billingClient = billingClient;
        this.firstListener = firstListener;
        this.secondListener = secondListener;
    }

    public final com.android.billingclient.api.b_2 billingClient;
    public final FirstTaskListener firstListener;
    public final SecondTaskListener secondListener;

    @Override
    public final Object call() {
        // The argument order matches the constructor. The null return means the Future tells
        // waiters only that the call finished or threw.
        com.android.billingclient.api.b_2.g1(this.billingClient, this.firstListener, this.secondListener);
        return null;
    }
}

/*
 * Captures a client plus a FirstPairListener and a SecondPairListener, and runs b_2.e1 with them
 * when called by an executor.
 */
package billing.tasks;

import java.util.concurrent.Callable;

public final class BillingTaskWithListenerPair implements Callable {
    public BillingTaskWithListenerPair(com.android.billingclient.api.b_2 billingClient, FirstPairListener firstListener, SecondPairListener secondListener) {
        super();
        this.billingClient = billingClient;
        this.firstListener = firstListener;
        this.secondListener = secondListener;
    }

    public final com.android.billingclient.api.b_2 billingClient;
    public final FirstPairListener firstListener;
    public final SecondPairListener secondListener;

    @Override
    public final Object call() {
        // The listeners are passed first then second, exactly as given to the constructor. The
        // null return leaves the Future with only completion or an exception to report.
        com.android.billingclient.api.b_2.e1(this.billingClient, this.firstListener, this.secondListener);
        return null;
    }
}

/*
 * Wraps a call to b_2.r with a client and a TaskCallback as a Callable. The returned value is
 * always null, so waiters learn only of completion or a thrown exception.
 */
package billing.tasks;

import java.util.concurrent.Callable;

public final class BillingTaskWithCallback implements Callable {
    public BillingTaskWithCallback(com.android.billingclient.api.b_2 billingClient, TaskCallback callback) {
        super();
        this.billingClient = billingClient;
        this.callback = callback;
    }

    public final com.android.billingclient.api.b_2 billingClient;
    public final TaskCallback callback;

    @Override
    public final Object call() {
        com.android.billingclient.api.b_2.r(this.billingClient, this.callback);
        return null;
    }
}

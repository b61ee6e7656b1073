/*
 * Defers a call to b_2.i1 with a client and a TaskListener by wrapping it in a Callable. Each call
 * returns null, so the Future carries no data beyond completion or failure.
 */
package billing.tasks;

import java.util.concurrent.Callable;

public final class BillingTaskWithListener implements Callable {
    public BillingTaskWithListener(com.android.billingclient.api.b_2 billingClient, TaskListener listener) {
        super();
        this.billingClient = billingClient;
        this.listener = listener;
    }

    public final com.android.billingclient.api.b_2 billingClient;
    public final TaskListener listener;

    @Override
    public final Object call() {
        com.android.billingclient.api.b_2.i1(this.billingClient, this.listener);
        return null;
    }
}

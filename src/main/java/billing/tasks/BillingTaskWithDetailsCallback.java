/*
 * Wraps b_2.s with a client and a DetailsCallback as a Callable for an executor. Its value is
 * always null, so anyone waiting on the Future sees only completion or an exception.
 */
package billing.tasks;

import java.util.concurrent.Callable;

public final class BillingTaskWithDetailsCallback implements Callable {
    public BillingTaskWithDetailsCallback(com.android.billingclient.api.b_2 billingClient, DetailsCallback callback) {
        super();
        this.billingClient = billingClient;
        this.callback = callback;
    }

    public final com.android.billingclient.api.b_2 billingClient;
    public final DetailsCallback callback;

    @Override
    public final Object call() {
        com.android.billingclient.api.b_2.s(this.billingClient, this.callback);
        return null;
    }
}

/*
 * Packs a client, a ClientCallback and a g_2 into a Callable that runs b_2.f1 with them in that
 * order. The result is always null, so the Future only reports completion or failure.
 */
package billing.tasks;

import java.util.concurrent.Callable;

public final class BillingTaskWithClientListener implements Callable {
    public BillingTaskWithClientListener(com.android.billingclient.api.b_2 billingClient, ClientCallback callback, com.android.billingclient.api.g_2 listener) {
        super();
        this.billingClient = billingClient;
        this.callback = callback;
        this.listener = listener;
    }

    public final com.android.billingclient.api.b_2 billingClient;
    public final ClientCallback callback;
    public final com.android.billingclient.api.g_2 listener;

    @Override
    public final Object call() {
        com.android.billingclient.api.b_2.f1(this.billingClient, this.callback, this.listener);
        return null;
    }
}

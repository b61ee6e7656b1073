/*
 * Wraps a single call to b_2.h1, with a billing client, extras bundle, activity and result
 * receiver, as a Callable that can be submitted to an executor.
 */
package billing.tasks;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.concurrent.Callable;

public final class BillingTaskWithActivityResult implements Callable {
    public BillingTaskWithActivityResult(com.android.billingclient.api.b_2 billingClient, Bundle extras, Activity activity, ResultReceiver resultReceiver) {
        super();
        this.billingClient = billingClient;
        this.extras = extras;
        this.activity = activity;
        this.resultReceiver = resultReceiver;
    }

    public final com.android.billingclient.api.b_2 billingClient;
    public final Bundle extras;
    public final Activity activity;
    public final ResultReceiver resultReceiver;

    @Override
    public final Object call() {
        // The four captured values are passed in constructor order. Returning null means a waiting
        // Future only signals completion or carries the exception thrown by h1.
        com.android.billingclient.api.b_2.h1(this.billingClient, this.extras, this.activity, this.resultReceiver);
        return null;
    }
}

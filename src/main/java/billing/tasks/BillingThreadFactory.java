/*
 * Creates threads through the JDK default factory and renames each one with a shared prefix and a
 * running number.
 */
package billing.tasks;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class BillingThreadFactory implements ThreadFactory {
    public BillingThreadFactory(com.android.billingclient.api.b_2 billingClient) {
        super();
        // The client is only checked here and never stored; a null argument throws
        // NullPointerException before any field is set.
        Objects.requireNonNull(billingClient);
        this.defaultFactory = Executors.defaultThreadFactory();
        this.threadCounter = new AtomicInteger(1);
    }

    public final ThreadFactory defaultFactory;
    public final AtomicInteger threadCounter;

    @Override
    public final Thread newThread(Runnable runable) {
        AtomicInteger counter = this.threadCounter;
        Thread thread = this.defaultFactory.newThread(runable);
        // getAndIncrement is atomic, so concurrent calls get distinct numbers. The first thread is
        // named PlayBillingLibrary-1, the next PlayBillingLibrary-2.
        thread.setName("PlayBillingLibrary-" + counter.getAndIncrement());
        return thread;
    }
}

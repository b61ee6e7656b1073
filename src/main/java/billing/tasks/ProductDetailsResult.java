/*
 * Pairs a d_2 result with a raw product list. The constructor takes the result first, and it keeps
 * the list reference exactly as it is passed in.
 */
package billing.tasks;

import java.util.List;

public final class ProductDetailsResult {
    public final List products;
    public final com.android.billingclient.api.d_2 result;

    public ProductDetailsResult(com.android.billingclient.api.d_2 result, List products) {
        this.products = products;
        this.result = result;
    }

    public final List getProducts() {
        return this.products;
    }

    public final com.android.billingclient.api.d_2 getResult() {
        return this.result;
    }
}

// Stand-in for the mobile ads SDK (no ad network is reached here): the load callback.
package ads.request;

public interface g_2<T> {
    void onAdFailedToLoad(v_2 loadAdError);

    void onAdLoaded(T ad);
}

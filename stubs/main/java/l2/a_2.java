// Stand-in for the mobile ads SDK (no ad network is reached here): the interstitial ad. Loads always answer
// "no ad", so no instance is ever handed to the app.
package l2;

import android.app.Activity;

import ads.request.g_2;
import ads.request.v_2;

public class a_2 {
    private b_2 callback;

    public static void a(f2.i_2 request, g_2<a_2> loadCallback) {
        loadCallback.onAdFailedToLoad(new v_2(3, "No ad to show for " + request.adUnitId));
    }

    public void setImmersiveMode(boolean immersiveMode) {
    }

    public void setAdEventCallback(b_2 callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (callback != null) callback.onAdFailedToShowFullScreenContent(new ads.request.s_2(0, "No ad loaded"));
    }
}

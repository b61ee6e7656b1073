// Stand-in for the mobile ads SDK (no ad network is reached here): full-screen ad events.
package l2;

import ads.request.s_2;

public interface b_2 {
    void onAdDismissedFullScreenContent();

    void onAdFailedToShowFullScreenContent(s_2 adError);

    void onAdShowedFullScreenContent();
}

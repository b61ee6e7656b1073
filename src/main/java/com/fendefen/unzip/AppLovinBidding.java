/*
 * Manages one interstitial ad that every caller shares through static fields. The SDK
 * initialization callback must set appLovingReady before loadAd does anything. loadAd builds the
 * ad and its listener the first time it is called, then marks a load as in progress. The listener
 * clears that flag and schedules retries with a growing delay when a load fails. showAd and
 * isReady read the same shared state, and clearInterstitial resets it so that the next loadAd
 * starts over.
 */
package com.fendefen.unzip;

import android.app.Activity;
import android.os.Handler;

import com.PinkiePie;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

import java.util.concurrent.TimeUnit;

public class AppLovinBidding implements MaxAdListener {
    /**
     * Set only inside the SDK initialization callback; while it is false, loadAd returns at once
     * and isReady reports false.
     */
    private static boolean appLovingReady = false;
    private static MaxInterstitialAd interstitial;
    /**
     * Counts load failures in a row, sets the retry delay, and is reset to zero when the inner
     * listener sees a successful load.
     */
    private static int retryAttempt;

    /**
     * Stops loads from overlapping: it is set before a load starts and cleared by the inner
     * listener on load, load failure or display failure.
     */
    private static boolean isLoadingAd = false;

    /**
     * Destroying the ad and nulling the field makes the next loadAd build a new instance with a
     * new listener.
     */
    public static void clearInterstitial() {
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
    }

    public static void init(Activity context) {
        AppLovinSdk.getInstance(context).setMediationProvider("max");
        AppLovinSdk.SdkInitializationListener listener = new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                // Every later call on this class is gated on this flag.
                appLovingReady = true;
                PinkiePie.DianePie();
            }
        };
    }

    public static boolean isReady() {
        // Short-circuit order matters: interstitial.isReady() is reached only when the ad exists.
        return (appLovingReady && interstitial != null && interstitial.isReady());
    }

    public static void loadAd(Activity context) {
        if (!appLovingReady || isLoadingAd)
            return;

        // The ad and its listener are built once and reused on later calls until clearInterstitial
        // runs.
        if(interstitial == null) {
            interstitial = new MaxInterstitialAd("YOUR_AD_UNIT_ID", context);
            interstitial.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    // Reset retry attempt
                    isLoadingAd = false;
                    retryAttempt = 0;
                }
                @Override
                public void onAdLoadFailed(String adUnitId, MaxError error) {
                    // Retry with exponentially higher delays, up to 64 seconds
                    isLoadingAd = false;
                    retryAttempt++;
                    // The exponent is capped at 6, so attempt 1 waits 2000 ms, attempt 3 waits
                    // 8000 ms, and attempt 6 or later waits 64000 ms.
                    long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

                    // A no-argument Handler binds to the calling thread's Looper, so the retry
                    // runs on that thread after the delay.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PinkiePie.DianePie();
                        }
                    }, delayMillis);
                }
                @Override
                public void onAdDisplayed(MaxAd ad){

                }
                @Override
                public void onAdClicked(MaxAd ad) { }
                @Override
                public void onAdHidden(MaxAd ad) {
                    PinkiePie.DianePie();
                }
                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    isLoadingAd = false;
                    PinkiePie.DianePie();
                }
            });
        }
        // Set before the call below, so a loadAd or showAd that comes in now sees a load in
        // progress.
        isLoadingAd = true;
        PinkiePie.DianePie();
    }

    public static boolean showAd(Activity context) {
        if(isReady())
        {
            PinkiePie.DianePie();
            return true;
        }else{
            // Skipped while a load is pending, so no second request overlaps it.
            if(!isLoadingAd)
                PinkiePie.DianePie();
        }
        return false;
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
    }
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Retry with exponentially higher delays, up to 64 seconds
        retryAttempt++;
        // Uses the same capped backoff as the inner listener, 2^min(6, retryAttempt) seconds, with
        // the shared counter.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PinkiePie.DianePie();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayed(MaxAd ad){

    }
    @Override
    public void onAdClicked(MaxAd ad) {}
    @Override
    public void onAdHidden(MaxAd ad) {
        PinkiePie.DianePie();
    }
    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        PinkiePie.DianePie();
    }
}

/*
 * Keeps one preloaded full-screen ad in static state and reports ad events to the Dart side over a
 * method channel. init builds the channel, optionally replaces the default unit id and starts the
 * first load. loadAd lets only one request run at a time. Its callbacks either store the ad and
 * reset the retry counter, or clear it and schedule a retry with a growing delay. showAd displays
 * the stored ad or starts a load, and after the ad is dismissed or fails to show it is dropped and
 * the next one is loaded. Because every field is static, this state is shared by all callers and
 * activities.
 */
package com.fendefen.unzip;

import ads_mobile_sdk.b01;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import ads.request.g_2;
import ads.request.s_2;
import ads.request.v_2;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.TimeUnit;

public class AdmobBidding {

    // ================= Ads Channel =================
    private static MethodChannel _adsChannel;

    public static MethodChannel getAdsChannel() {
        return _adsChannel;
    }

    // ================= Interstitial Members =================
    private static l2.a_2 interstitial;
    /**
     * True while a load request is outstanding; loadAd returns early while it is set, so calls
     * from init, showAd and the callbacks never start parallel loads.
     */
    private static boolean isLoadingAd = false;
    /**
     * Number of consecutive failed loads; it drives the backoff exponent and is reset to 0 when a
     * load succeeds.
     */
    private static int retryAttempt = 0;

    /**
     * Default unit id, used unless init is given a non-empty one.
     */
    private static String adUnitId = "ca-app-pub-0000000000000000/0000000000";

    // ================= Getters & Setters =================
    public static l2.a_2 getInterstitial() {
        return interstitial;
    }

    public static int getRetryAttempt() {
        return retryAttempt;
    }

    public static void setInterstitial(l2.a_2 interstitial) {
        AdmobBidding.interstitial = interstitial;
    }

    public static void setLoadingAd(boolean loadingAd) {
        isLoadingAd = loadingAd;
    }

    public static void setRetryAttempt(int retryAttempt) {
        AdmobBidding.retryAttempt = retryAttempt;
    }

    // ================= Init & Load Interstitial =================
    public static void init(Activity context, String adUnitId) {

        // Recreated on each init call, replacing any earlier channel; this reads
        // MainActivity.engine, so init must run after that engine exists.
        _adsChannel = new MethodChannel(
                MainActivity.engine.getDartExecutor().getBinaryMessenger(),
                "com.fendefen.zip/ads"
        );

        // A null or empty argument keeps the previous id, whether that is the default or one set
        // by an earlier init.
        if (adUnitId != null && !adUnitId.isEmpty()) {
            AdmobBidding.adUnitId = adUnitId;
        }

        // preload interstitial
        loadAd(context);
    }

    public static boolean isReady() {
        return interstitial != null;
    }

    public static void loadAd(Activity context) {

        if (isLoadingAd) return;
        isLoadingAd = true;

        // The request is built from the current adUnitId, so a change made in init applies from
        // the next load on.
        f2.i_2.a_2 adRequest = new f2.i_2.a_2(adUnitId);

        l2.a_2.a(
                adRequest.x(),
                new g_2<l2.a_2>() {

                    @Override
                    public void onAdFailedToLoad(v_2 loadAdError) {

                        // The flag is cleared before the retry is scheduled; otherwise the delayed
                        // loadAd would return at its guard and loading would stop for good.
                        setLoadingAd(false);
                        setInterstitial(null);

                        // The counter is raised before the delay is computed, so the first failure
                        // waits 2^1 = 2 s; on the ninth failure min(6, 9) = 6 gives 2^6 = 64 s,
                        // which is the cap.
                        setRetryAttempt(getRetryAttempt() + 1);

                        // Exponential backoff (2,4,8,16,32,64 sec)
                        long delay = TimeUnit.SECONDS.toMillis(
                                (long) Math.pow(2, Math.min(6, getRetryAttempt()))
                        );

                        // The retry runs on the main looper and reuses the Activity captured by
                        // this loadAd call.
                        new Handler(Looper.getMainLooper()).postDelayed(
                                () -> loadAd(context),
                                delay
                        );
                    }

                    @Override
                    public void onAdLoaded(l2.a_2 ad) {

                        setLoadingAd(false);
                        setInterstitial(ad);
                        getInterstitial().setImmersiveMode(true);

                        // Resetting here makes the next run of failures start again at a 2-second
                        // delay.
                        setRetryAttempt(0);

                        getInterstitial().setAdEventCallback(new l2.b_2() {

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Clearing the ad before loading means isReady and showAd report
                                // no ad while its replacement is requested.
                                setInterstitial(null);
                                loadAd(context); // preload next ad
                                notifyAdEvent("ad_closed");

                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(
                                    s_2 adError) {
                                // A failure to show only clears the ad and reloads; no event is
                                // sent to Dart.
                                setInterstitial(null);
                                loadAd(context);
                            }

                            @Override
                            public void onAdShowedFullScreenContent() {
                                notifyAdEvent("ad_shown");
                            }
                        });
                    }
                }
        );
    }

    // ================= Notify Flutter =================
    /**
     * Notify Flutter UI
     */
    private static void notifyDart(String method) {
        // Events are dropped, not queued, while init has not yet created the channel.
        if (_adsChannel == null) return;

        // Posted to the main looper because Flutter method channels must be invoked on the
        // platform main thread.
        new Handler(Looper.getMainLooper()).post(() ->
                _adsChannel.invokeMethod(method, null)
        );
    }

    /**
     * Show ad if available.
     * Returns true if shown, false if not ready.
     */
    // Show ad if available, otherwise preload
    public static boolean showAd(Activity context) throws b01 {
        // Returns true as soon as show is called; the ad_shown event arrives later through the
        // event callback, and the field is cleared only on dismissal or show failure.
        if (interstitial != null) {
            interstitial.show(context);
            return true;
        } else {
            if (!isLoadingAd) loadAd(context);
            return false;
        }
    }

    /**
     * Public entry point for event names; it forwards to notifyDart.
     */
    public static void notifyAdEvent(String event) {
        notifyDart(event);
    }
}

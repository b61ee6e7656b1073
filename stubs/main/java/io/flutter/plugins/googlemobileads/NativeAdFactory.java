// Stand-in for the google_mobile_ads plugin's factory interface for native ad views.
package io.flutter.plugins.googlemobileads;

import adcontent.NativeAdContent;

import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

import java.util.Map;

public interface NativeAdFactory {
    NativeAdView createNativeAd(NativeAdContent nativeAd, Map<String, Object> customOptions);
}

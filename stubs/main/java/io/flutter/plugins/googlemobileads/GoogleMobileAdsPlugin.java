// Stand-in for the google_mobile_ads plugin: it keeps the registered native ad factories by
// engine and id, as the plugin does before Dart asks it for a native ad.
package io.flutter.plugins.googlemobileads;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.HashMap;

public class GoogleMobileAdsPlugin {
    private static final Map<FlutterEngine, Map<String, NativeAdFactory>> factories = new WeakHashMap<>();

    public static synchronized boolean registerNativeAdFactory(FlutterEngine engine, String factoryId, NativeAdFactory factory) {
        return factories.computeIfAbsent(engine, e -> new HashMap<>()).putIfAbsent(factoryId, factory) == null;
    }

    public static synchronized NativeAdFactory unregisterNativeAdFactory(FlutterEngine engine, String factoryId) {
        Map<String, NativeAdFactory> byId = factories.get(engine);
        return byId == null ? null : byId.remove(factoryId);
    }

    /** The factory Dart names by factoryId when it loads a native ad. */
    public static synchronized NativeAdFactory getNativeAdFactory(FlutterEngine engine, String factoryId) {
        Map<String, NativeAdFactory> byId = factories.get(engine);
        return byId == null ? null : byId.get(factoryId);
    }
}

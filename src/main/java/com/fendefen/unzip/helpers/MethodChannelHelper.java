/*
 * Process-wide singleton that tracks the Flutter engines currently alive and hands out method
 * channels bound to the most recently registered one. Engines are added through setFlutterEngine
 * and dropped through removeFlutterEngine. When the current engine goes away, the last remaining
 * one in registration order takes over. Each channel getter builds a new MethodChannel on the
 * current engine's binary messenger on every call and returns null when there is no engine. The
 * two static builders turn item lists held in NativeState into JSON strings for sending.
 */
package com.fendefen.unzip.helpers;

import com.fendefen.unzip.NativeState;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//Helper class to store our flutter engine.
public class MethodChannelHelper {

    ///Flutter Engine for method channel handling.
    FlutterEngine flutterEngine;
    private static MethodChannelHelper INSTANCE;
    /**
     * Engines are kept in registration order without duplicates. The last element is the newest
     * and becomes current when the current engine is removed.
     */
    private final ArrayList<FlutterEngine> liveEngines = new ArrayList<>();

    private MethodChannelHelper() {
    }

    public static String buildContentListJSON() {
        JSONObject json = new JSONObject();
        NativeState ns = NativeState.getInstance();
        try {
            json.put("listeningOn", ns.listeningOn);
            if (ns.newItems != null && ns.newItems.size() > 0) {
                JSONArray array = new JSONArray();
                for (JSONObject obj : ns.newItems)
                    array.put(obj);
                // newItems is stored as the array's JSON text rather than as a nested array, so
                // the receiver must decode that value a second time.
                json.put("newItems", array.toString());
                // Items are cleared once serialized, so each is sent in at most one payload. A
                // second call with nothing new returns only listeningOn.
                if(ns.newItems != null)
                    ns.newItems.clear();
            }
        } catch (Exception ignored) {
        }
        return json.toString();
    }

    public static String buildRemovedItemJSON() {
        JSONObject json = new JSONObject();
        NativeState ns = NativeState.getInstance();
        try {
            json.put("listeningOn", ns.listeningOn);
            if (ns.removedItems != null && ns.removedItems.size() > 0) {
                JSONArray array = new JSONArray();
                for (String obj : ns.removedItems)
                    array.put(obj);
                // Unlike newItems, removedItems is left intact, so repeat calls resend the same
                // entries.
                json.put("removedItems", array.toString());
            }
        } catch (Exception ignored) {
        }
        return json.toString();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized MethodChannelHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new MethodChannelHelper();
        }
        return INSTANCE;
    }

    public MethodChannel getFileQueryChannel() {
        if (flutterEngine != null)
            return new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/file_queries");
        return null;
    }
    public MethodChannel getUIChannel() {
        if (flutterEngine != null)
            return new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.7z/updates");
        return null;
    }

    /** Recent-file results go out on the file-query channel. */
    public MethodChannel getRecentChannel() {
        return getFileQueryChannel();
    }

    public MethodChannel getThemeChannel() {
        if (flutterEngine != null)
            return new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/theme");
        return null;
    }

    public synchronized FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    public MethodChannel getSearchChannel() {
        if (flutterEngine != null)
            return new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fendefen.unzip/search");
        return null;
    }


    public synchronized void removeFlutterEngine(FlutterEngine engine) {
        liveEngines.remove(engine);
        if (flutterEngine == engine) {
            // Take engines A, B and C registered in that order, with C current. Removing C makes B
            // current, while removing A leaves C current.
            flutterEngine = liveEngines.isEmpty() ? null : liveEngines.get(liveEngines.size() - 1);
        }
    }

    public synchronized void setFlutterEngine(FlutterEngine flutterEngine) {
        if (flutterEngine == null) return;
        // Removing before adding moves an already registered engine to the end, so re-registering
        // makes it newest without duplicating it.
        liveEngines.remove(flutterEngine);
        liveEngines.add(flutterEngine);
        this.flutterEngine = flutterEngine;
    }
}

/*
 * Robolectric test that launches the app in a Host and checks startup as a whole. It backdates one
 * cache folder, launches, and then checks three things: the formats and native state channels
 * return JSON, each listed channel name accepts a call, and the stale folder is removed while the
 * fresh one stays.
 */
package com.fendefen.unzip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

import standin.host.Host;

/** Job 1: the app starts in its host, its channels answer and old cache files are cleared. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startAnswersChannelsAndClearsOldCache() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File old = new File(cache, "open/old"), fresh = new File(cache, "open/fresh");
        assertTrue(old.mkdirs() && fresh.mkdirs());
        // Backdates old by two days: 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms before now. The
        // fresh folder keeps its current time.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000));

        // Launch comes after the folders are made, so that any clearing done at startup already
        // sees both of them.
        Host host = Host.launch(null);

        JSONArray all = new JSONArray((String) host.call("com.fendefen.unzip/formats", "get_all", Map.of()).value);
        assertTrue(all.length() > 0);
        assertNotNull(new org.json.JSONObject((String) host.call("com.fendefen.unzip/native_state", "get", Map.of()).value));
        String[] channels = {"storage", "search", "document_tree", "files", "extract", "browse", "archive", "jobs", "content",
                "permissions", "theme", "notifications", "gdpr", "file_queries", "file_actions", "passwords", "sub_dir_count"};
        // The channel name is the assertion message, so a failure names the channel that gave no
        // handler.
        for (String channel : channels)
            assertTrue(channel, host.messenger().send("com.fendefen.unzip/" + channel, new io.flutter.plugin.common.MethodCall("none", Map.of()), new NoReply()));
        for (String channel : new String[]{"com.fendefen.zip/ads", "com.fendefen.zip/nativePreferences", "com.fendefen.7z/updates"})
            assertTrue(channel, host.messenger().send(channel, new io.flutter.plugin.common.MethodCall("none", Map.of()), new NoReply()));
        // Cache clearing is awaited by polling for up to 5000 ms instead of being checked at once,
        // because the folder may still exist right after launch.
        assertTrue(host.runUntil(() -> !old.exists(), 5000));
        assertTrue(fresh.exists());
        // After startup no background service should remain running.
        assertFalse(host.servicesRunning());
    }

    /** A reply that goes nowhere, for calls that only show a handler is set. */
    static class NoReply implements io.flutter.plugin.common.MethodChannel.Result {
        @Override
        public void success(Object result) {
        }

        @Override
        public void error(String code, String message, Object details) {
        }

        @Override
        public void notImplemented() {
        }
    }
}

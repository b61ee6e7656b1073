package com.fendefen.unzip;

import static org.junit.Assert.assertNotNull;

import io.flutter.plugin.common.BinaryMessenger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import standin.host.Host;

/** Launches MainActivity in the host before each test, as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    static final String UI = "com.fendefen.7z/updates";
    Host host;
    File dir;

    @Before
    public void launch() throws Exception {
        host = Host.launch(null);
        dir = Files.createTempDirectory("files").toFile();
    }

    @After
    public void close() {
        host.close();
    }

    /** Arguments of a call, from key and value pairs. */
    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    Object call(String channel, String method, Object... pairs) {
        Host.Reply reply = host.call("com.fendefen.unzip/" + channel, method, args(pairs));
        assertNotNull(channel + " " + method + " answered", reply.done ? "" : null);
        return reply.value;
    }

    /** Sends a call from Dart without running the host loop, as calls made in quick succession arrive. */
    void send(String channel, String method, Object... pairs) {
        host.messenger().send("com.fendefen.unzip/" + channel, new io.flutter.plugin.common.MethodCall(method, args(pairs)), new AppStartTest.NoReply());
    }

    /** The last update of a job once the services have nothing left to do. */
    JSONObject settled(String id) {
        host.runUntil(() -> !host.servicesRunning(), 20000);
        JSONObject last = null;
        for (BinaryMessenger.Sent sent : host.messenger().sent)
            if (sent.method.equals("updateJobDetails") && json(sent.arguments).optString("ID").equals(id)) last = json(sent.arguments);
        return last;
    }

    /** The last update the UI got of a job once it finished. */
    JSONObject finished(String method, String id) throws Exception {
        BinaryMessenger.Sent sent = host.waitForSent(UI, method, a -> {
            JSONObject job = json(a);
            return job.optString("ID").equals(id) && !job.optBoolean("InProgress");
        }, 20000);
        assertNotNull(id + " finished", sent);
        return new JSONObject((String) sent.arguments);
    }

    static JSONObject json(Object text) {
        try {
            return new JSONObject((String) text);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    File file(String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

// The start: launches MainActivity in the host and plays the Dart side from the terminal. Each
// line is "<channel> <method> <JSON arguments>"; the reply is printed, and so is every call the
// app makes back to Dart ("<- channel method arguments"). Other lines do the device's part:
//   intent VIEW|SEND|SEND_MULTIPLE <path or URI>...   deliver an intent to the running activity
//   launch VIEW|SEND|SEND_MULTIPLE <path or URI>...   start the app afresh with that intent
//   result <path or URI> | result cancel              answer the pending activity result
//   permission grant|deny                             answer the pending permission request
//   tap <action title>                                tap a notification's action
//   nativead <factory id> <headline> | <body>         load a native ad through a registered factory
//   wait <seconds>                                    let the host loop run
package standin.host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import adcontent.NativeAdContent;

import com.fendefen.unzip.MainActivity;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final String END = "\u0000end";
    private static final Map<String, Host.Reply> pending = new HashMap<>();
    private static Host host;

    @Test
    public void run() throws Exception {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        // The device's shared storage lives in target/storage, so it is the same from run to run.
        File storage = new File("target/storage").getAbsoluteFile();
        storage.mkdirs();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        launch(null);
        System.out.println("started; storage is " + android.os.Environment.getExternalStorageDirectory());
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            // Replies that came after their call stopped waiting.
            for (Map.Entry<String, Host.Reply> late : new ArrayList<>(pending.entrySet()))
                if (late.getValue().done) {
                    pending.remove(late.getKey());
                    System.out.println("reply to " + late.getKey() + ": " + late.getValue());
                }
            if (line == null) {
                host.loop();
                continue;
            }
            if (line.equals(END)) break;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                System.out.println(play(line));
            } catch (Exception e) {
                System.out.println("error " + e);
            }
        }
        host.close();
    }

    /** Starts the app, as the launcher or an intent does when it is not running. */
    private static void launch(Intent intent) {
        if (host != null) host.close();
        host = Host.launch(intent);
        host.onSent = sent -> System.out.println("<- " + sent);
    }

    private static String play(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "intent":
            case "launch": {
                String[] targets = words.length > 2 ? words[2].split("\\s+") : new String[0];
                Intent intent = new Intent("android.intent.action." + words[1]);
                if (words[1].equals("VIEW")) intent.setData(uri(targets[0]));
                else if (words[1].equals("SEND")) intent.putExtra(Intent.EXTRA_STREAM, uri(targets[0]));
                else {
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (String t : targets) uris.add(uri(t));
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                if (words[0].equals("launch")) launch(intent);
                else host.deliverIntent(intent);
                return words[0].equals("launch") ? "launched" : "delivered";
            }
            case "result":
                if (words[1].equals("cancel")) return "answered " + host.answerActivityResult(Activity.RESULT_CANCELED, null);
                return "answered " + host.answerActivityResult(Activity.RESULT_OK, new Intent().setData(uri(words[1])));
            case "permission":
                return "answered " + host.answerPermission(words[1].equals("grant"));
            case "tap":
                return "tapped " + host.tapNotificationAction(line.substring(4).trim());
            case "nativead": {
                String[] texts = words[2].split("\\|", 2);
                NativeAdView view = GoogleMobileAdsPlugin.getNativeAdFactory(MainActivity.engine, words[1])
                        .createNativeAd(new NativeAdContent(texts[0].trim(), texts.length > 1 ? texts[1].trim() : null, null), new HashMap<>());
                TextView headline = (TextView) view.getHeadlineView(), body = (TextView) view.getBodyView();
                return String.format("headline \"%s\" body \"%s\" text colour #%08X", headline.getText(), body.getText(), headline.getCurrentTextColor());
            }
            case "wait":
                host.runUntil(() -> false, (long) (Double.parseDouble(words[1]) * 1000));
                return "waited";
            default:
                Object arguments = words.length > 2 ? toJava(new JSONTokener(words[2]).nextValue()) : null;
                Host.Reply reply = host.call(words[0], words[1], arguments, 3000);
                if (reply.done) return reply.toString();
                pending.put(words[0] + " " + words[1], reply);
                return "(no reply yet)";
        }
    }

    private static Uri uri(String target) {
        return target.contains("://") ? Uri.parse(target) : Uri.fromFile(new File(target));
    }

    /** JSON arguments as the Flutter codec hands them to Java: maps, lists, strings, numbers. */
    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}

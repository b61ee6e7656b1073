// Stand-in for the device and the Flutter host around MainActivity under Robolectric: it installs
// the device's missing parts, launches the activity, plays the Dart side's calls, and runs the
// host loop (started services run, activity results and permission requests are answered, the
// main looper idles, and with it Robolectric delivers broadcasts to BackgroundReceiver).
package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.fendefen.unzip.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

import standin.device.Device;

public class Host {
    /** A reply of the app to one call from Dart. */
    public static final class Reply {
        public volatile boolean done;
        public Object value;
        public String error;
        public boolean notImplemented;

        @Override
        public String toString() {
            return notImplemented ? "not implemented" : error != null ? "error " + error : String.valueOf(value);
        }
    }

    public final Application application = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** A started service: one instance per class, its intents handled one at a time, as IntentService does. */
    private static final class Running {
        ServiceController<? extends Service> controller;
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        final AtomicInteger pending = new AtomicInteger();
        /** Set once the service calls stopSelf(): IntentService's looper quits and the intents still queued are dropped. */
        volatile boolean stopped;
    }

    private final Map<String, Running> services = new HashMap<>();
    private int sentShown;
    /** Told of every call the app makes to Dart, as the host loop sees it. */
    public Consumer<BinaryMessenger.Sent> onSent = sent -> { };

    private Host(Intent intent) {
        // The app leaves its Room databases open, as on a device; CloseGuard's reports are noise here.
        dalvik.system.CloseGuard.setEnabled(false);
        Device.install(application);
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        activity = controller.setup().get();
    }

    /** Launches MainActivity, as the launcher or an intent starts it. */
    public static Host launch(Intent intent) {
        return new Host(intent == null ? new Intent(Intent.ACTION_MAIN) : intent);
    }

    public BinaryMessenger messenger() {
        return MainActivity.engine.getDartExecutor().getBinaryMessenger();
    }

    /** Sends a call from Dart and runs the host loop until the app replies or the time is up. */
    public Reply call(String channel, String method, Object arguments, long timeoutMillis) {
        Reply reply = new Reply();
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                reply.value = value;
                reply.done = true;
            }

            @Override
            public void error(String code, String message, Object details) {
                reply.error = code + ": " + message;
                reply.done = true;
            }

            @Override
            public void notImplemented() {
                reply.notImplemented = true;
                reply.done = true;
            }
        };
        if (!messenger().send(channel, new MethodCall(method, arguments), result)) reply.notImplemented = reply.done = true;
        runUntil(() -> reply.done, timeoutMillis);
        return reply;
    }

    public Reply call(String channel, String method, Object arguments) {
        return call(channel, method, arguments, 10000);
    }

    /** Runs the host loop until the condition holds or the time is up; returns the condition. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            loop();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the host loop until the app has sent a matching call to Dart; returns it, or null. */
    public BinaryMessenger.Sent waitForSent(String channel, String method, Predicate<Object> arguments, long timeoutMillis) {
        BinaryMessenger.Sent[] found = {null};
        runUntil(() -> {
            for (BinaryMessenger.Sent s : messenger().sent)
                if (s.channel.equals(channel) && s.method.equals(method) && arguments.test(s.arguments)) found[0] = s;
            return found[0] != null;
        }, timeoutMillis);
        return found[0];
    }

    /** One pass of the host loop. */
    public void loop() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) startService(started);
        for (Map.Entry<String, Running> service : new ArrayList<>(services.entrySet())) {
            if (service.getValue().pending.get() == 0) {
                services.remove(service.getKey());
                service.getValue().worker.shutdown();
                service.getValue().controller.destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<BinaryMessenger.Sent> sent = messenger().sent;
        while (sentShown < sent.size()) onSent.accept(sent.get(sentShown++));
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        Running service = services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            Running created = new Running();
            try {
                created.controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return created;
        });
        service.pending.incrementAndGet();
        service.worker.execute(() -> {
            try {
                if (!service.stopped) ReflectionHelpers.callInstanceMethod(service.controller.get(), "onHandleIntent", ClassParameter.from(Intent.class, intent));
                service.stopped = shadowOf(service.controller.get()).isStoppedBySelf();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                service.pending.decrementAndGet();
            }
        });
    }

    /** True while a service the app started is still at work. */
    public boolean servicesRunning() {
        return !services.isEmpty();
    }

    /** Delivers an intent to the running activity, as the system does for a singleTop activity. */
    public void deliverIntent(Intent intent) {
        controller.newIntent(intent);
        loop();
    }

    /** Answers the activity's newest pending request for a result, as a picker or settings page would. */
    public boolean answerActivityResult(int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) return false;
        // The all-files settings page grants the access when the user leaves it with OK.
        if (resultCode == Activity.RESULT_OK && String.valueOf(request.intent.getAction()).endsWith("ALL_FILES_ACCESS_PERMISSION"))
            shadowOf(application.getSystemService(android.app.AppOpsManager.class)).setMode(android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                    android.os.Process.myUid(), application.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        loop();
        return true;
    }

    /** Answers the activity's newest permission request. */
    public boolean answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return false;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (grant) shadowOf(application).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        loop();
        return true;
    }

    /** Taps a notification's action, as the user would; an activity target reaches the running activity. */
    public boolean tapNotificationAction(String title) {
        android.app.NotificationManager manager = application.getSystemService(android.app.NotificationManager.class);
        for (android.app.Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.actions == null) continue;
            for (android.app.Notification.Action action : notification.actions) {
                if (!title.contentEquals(action.title)) continue;
                PendingIntent pending = action.actionIntent;
                if (shadowOf(pending).isActivityIntent()) deliverIntent(shadowOf(pending).getSavedIntent());
                else application.sendBroadcast(shadowOf(pending).getSavedIntent());
                loop();
                return true;
            }
        }
        return false;
    }

    /** Closes the activity and stops what it started. */
    public void close() {
        runUntil(() -> !servicesRunning(), 10000);
        controller.pause().stop().destroy();
    }
}

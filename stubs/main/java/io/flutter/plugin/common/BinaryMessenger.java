// Stand-in for the Flutter engine's messenger. It routes a call from the played Dart side to the
// handler set for its channel, and records every call the app makes to Dart.
package io.flutter.plugin.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BinaryMessenger {
    /** One call the app made to Dart. */
    public static final class Sent {
        public final String channel;
        public final String method;
        public final Object arguments;

        Sent(String channel, String method, Object arguments) {
            this.channel = channel;
            this.method = method;
            this.arguments = arguments;
        }

        @Override
        public String toString() {
            return channel + " " + method + " " + arguments;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    public final List<Sent> sent = new CopyOnWriteArrayList<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    void record(String channel, String method, Object arguments) {
        sent.add(new Sent(channel, method, arguments));
    }

    /** Delivers a call from Dart; returns false when no handler is set for the channel. */
    public boolean send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) return false;
        handler.onMethodCall(call, result);
        return true;
    }
}

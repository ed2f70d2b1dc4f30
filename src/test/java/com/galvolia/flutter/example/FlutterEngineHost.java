package com.galvolia.flutter.example;

import android.app.Activity;
import android.content.Context;

import com.galvolia.api.Galvolia;
import com.galvolia.calls.api.GalvoliaCall;
import com.galvolia.flutter.GalvoliaFlutterBase;
import com.galvolia.flutter.GalvoliaFlutterPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Flutter engine's part, and what a Dart app sends: the messenger keeps the plugin's handlers
 * by channel name and delivers Dart's messages to them; what the plugin sends goes to the Dart
 * side, which records it as an event and replies as a Dart event API does.
 */
public class FlutterEngineHost implements BinaryMessenger {
    /**
     * The prefix of event channels. What follows it is the event name recorded in events.
     */
    public static final String EVENTS = "galvolia.com/GalvoliaListenerFlutter.";
    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final MessageCodec<Object> codec = GalvoliaFlutterBase.getCodec();
    /** Events that reached Dart: the event name and its decoded arguments. */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();
    public boolean print = false;

    // Host side: the plugin registers handlers and sends events.
    @Override public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        // A null handler unregisters the channel, as BinaryMessenger specifies.
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override public void send(String channel, ByteBuffer message, BinaryReply reply) {
        // The message is decoded from a copy, so the plugin's buffer is left as it was.
        Object args = codec.decodeMessage(transfer(message));
        // Event channels are reduced to the event name, and other channels keep their full name.
        String name = channel.startsWith(EVENTS) ? channel.substring(EVENTS.length()) : channel;
        events.add(new Object[] {name, args});
        if (print) System.out.println("event  " + name + " " + describe(args));
        // Every reply is an empty list, the success reply of the Dart event API.
        if (reply != null) reply.reply(transfer(codec.encodeMessage(new ArrayList<>())));
    }

    /** The bytes as the engine hands them over: a fresh buffer of what was written. */
    static ByteBuffer transfer(ByteBuffer buffer) {
        if (buffer == null) return null;
        ByteBuffer source = buffer.duplicate();
        // A buffer still being written has its position at the end, for example 12 after 12 bytes,
        // and that position is the length. A wrapped or already rewound buffer has position 0, so
        // its limit is the length. duplicate leaves the source buffer's position alone.
        int length = source.position() > 0 ? source.position() : source.limit();
        byte[] bytes = new byte[length];
        source.rewind();
        source.get(bytes);
        // A direct buffer, rewound so that the receiver reads from byte 0.
        ByteBuffer copy = ByteBuffer.allocateDirect(length).put(bytes);
        copy.rewind();
        return copy;
    }

    // Dart side.
    public boolean has(String api, String method) {
        return handlers.containsKey("galvolia.com/" + api + "." + method);
    }

    /** Sends the argument list on the method's channel and returns the decoded reply list. */
    public List<?> reply(String api, String method, Object... args) {
        String channel = "galvolia.com/" + api + "." + method;
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) throw new IllegalStateException("no handler on " + channel);
        Object[] result = new Object[1];
        // Only a reply given before onMessage returns is seen. A later reply leaves the result
        // null.
        handler.onMessage(transfer(codec.encodeMessage(new ArrayList<>(Arrays.asList(args)))),
                reply -> result[0] = codec.decodeMessage(transfer(reply)));
        if (print) System.out.println(api + "." + method + describe(Arrays.asList(args)) + " -> " + describe(result[0]));
        return (List<?>) result[0];
    }

    /** The result of a successful call; an error reply fails. */
    public Object call(String api, String method, Object... args) {
        List<?> reply = reply(api, method, args);
        // A one-element list is success. Any other size is an error reply, such as the three
        // elements checked in FlutterUiTest.
        if (reply.size() != 1) throw new AssertionError(api + "." + method + " replied with error " + reply);
        return reply.get(0);
    }

    /** Waits, running the main looper, until the event has reached Dart; returns its arguments. */
    public List<?> await(String event) {
        return await(event, null);
    }

    /** The same for an event whose first argument, if given, is first. */
    public List<?> await(String event, Object first) {
        // Waits up to 5 s of real time, idling the main looper and sleeping 10 ms between scans.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Returns the oldest match, so a test that needs a newer event clears events first.
            for (Object[] e : events)
                if (e[0].equals(event) && (first == null || first.equals(((List<?>) e[1]).get(0)))) return (List<?>) e[1];
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
        // The failure lists the event names that arrived instead.
        throw new AssertionError("no event " + event + "; got " + describe(names()));
    }

    /**
     * Ends a call left in progress, as the engine reports it, since the SDK's state outlives a
     * test in the sandbox.
     */
    public static void endCall() {
        GalvoliaCall.Call call = GalvoliaCall.getInstance().getCall();
        if (call == null) return;
        Galvolia.on_call(call.getCallId(), 0, 64, null, 0, 0, 0);
        // Idling runs what the report posted to the main looper before the next test starts.
        ShadowLooper.idleMainLooper();
    }

    public List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object[] e : events) names.add((String) e[0]);
        return names;
    }

    /** Values as text, data classes with their getters. */
    public static String describe(Object value) {
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object o : (List<?>) value) items.add(describe(o));
            return "(" + String.join(", ", items) + ")";
        }
        // Only the plugin's own classes are taken apart. Everything else, null included, goes
        // through String.valueOf.
        if (value == null || !value.getClass().getName().startsWith("com.galvolia.flutter.")) return String.valueOf(value);
        List<String> fields = new ArrayList<>();
        for (Method m : value.getClass().getMethods()) {
            // Only getters declared on the class itself are used, which leaves out getClass from
            // Object.
            if (!m.getName().startsWith("get") || m.getDeclaringClass() != value.getClass()) continue;
            try {
                Object v = m.invoke(value);
                // Null fields are left out.
                if (v != null) fields.add(m.getName().substring(3) + "=" + describe(v));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Fields are sorted because getMethods returns methods in no particular order.
        fields.sort(null);
        return value.getClass().getSimpleName() + "{" + String.join(", ", fields) + "}";
    }

    /** The engine's plugin binding, and the activity binding that passes on permission results. */
    public FlutterPluginBinding attach(GalvoliaFlutterPlugin plugin, Context context) {
        FlutterPluginBinding binding = new FlutterPluginBinding(context, this);
        plugin.onAttachedToEngine(binding);
        return binding;
    }

    public static class ActivityBinding implements ActivityPluginBinding {
        private final Activity activity;
        private final List<RequestPermissionsResultListener> listeners = new CopyOnWriteArrayList<>();

        public ActivityBinding(Activity activity) {
            this.activity = activity;
        }

        @Override public Activity getActivity() {
            return activity;
        }

        @Override public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            listeners.add(listener);
        }

        @Override public void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            listeners.remove(listener);
        }

        /** What the engine's activity does with a permission result: offers it to each listener. */
        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean handled = false;
            for (RequestPermissionsResultListener l : listeners)
                handled |= l.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return handled;
        }
    }
}

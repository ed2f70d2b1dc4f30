// Stand-in for the flutter_tts plugin's FlutterTtsPlugin (not served by any registry): only the members the glue calls.
// Its channel to Dart is a BiConsumer (method, arguments); calls made before the engine is ready wait in a queue.
package com.eyedeadevelopment.fluttertts;

import android.speech.tts.TextToSpeech;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.BiConsumer;

public final class FlutterTtsPlugin {
    /** The last audio focus change reported to the plugin. */
    public static int audioFocusChange;

    public final BiConsumer<String, Object> channel;
    public final Queue<Runnable> pendingMethodCalls = new ArrayDeque<>();
    public boolean isTtsInitialized;
    public MethodChannel.Result speakResult;
    public MethodChannel.Result synthResult;
    public MethodChannel.Result engineResult;

    public FlutterTtsPlugin(BiConsumer<String, Object> channel) {
        this.channel = channel;
    }

    /** Sends a method call to Dart. */
    public static void invokeMethod(FlutterTtsPlugin plugin, String method, Object arguments) {
        plugin.channel.accept(method, arguments);
    }

    /** The engine chosen by setEngine has started: answers that call. */
    public static void onSetEngineInit(FlutterTtsPlugin plugin, int status) {
        plugin.isTtsInitialized = status == TextToSpeech.SUCCESS;
        plugin.engineResult.success(plugin.isTtsInitialized ? 1 : 0);
    }

    /** Runs a method call (one that waited for the engine). */
    public static void runMethodCall(FlutterTtsPlugin plugin, MethodCall call, MethodChannel.Result result) {
        plugin.onMethodCall(call, result);
    }

    /** Completes the pending speak call. */
    public static void completeSpeak(FlutterTtsPlugin plugin, int value) {
        plugin.speakResult.success(value);
        plugin.speakResult = null;
    }

    /** Completes the pending synthesize-to-file call. */
    public static void completeSynthesize(FlutterTtsPlugin plugin, int value) {
        plugin.synthResult.success(value);
        plugin.synthResult = null;
    }

    /** Runs a method call now if the engine is ready, else queues it. */
    public static void runOrQueueMethodCall(FlutterTtsPlugin plugin, MethodCall call, MethodChannel.Result result) {
        if (plugin.isTtsInitialized) {
            plugin.onMethodCall(call, result);
        } else {
            plugin.pendingMethodCalls.add(() -> runMethodCall(plugin, call, result));
        }
    }

    public static void onAudioFocusChange(int focusChange) {
        audioFocusChange = focusChange;
    }

    /** The first engine has started: queued calls run, and Dart hears whether it may speak. */
    public static void onInit(FlutterTtsPlugin plugin, int status) {
        plugin.isTtsInitialized = status == TextToSpeech.SUCCESS;
        while (plugin.isTtsInitialized && !plugin.pendingMethodCalls.isEmpty()) {
            plugin.pendingMethodCalls.poll().run();
        }
        invokeMethod(plugin, "tts.init", plugin.isTtsInitialized);
    }

    /**
     * Only speak, synthesizeToFile and setEngine are handled; every other method gets
     * notImplemented here, unlike flutter_tts, which also handles calls such as stop and
     * setLanguage.
     */
    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "speak":
                speakResult = result;
                invokeMethod(this, "speak.onStart", call.arguments);
                break;
            case "synthesizeToFile":
                synthResult = result;
                break;
            case "setEngine":
                engineResult = result;
                break;
            default:
                result.notImplemented();
        }
    }
}

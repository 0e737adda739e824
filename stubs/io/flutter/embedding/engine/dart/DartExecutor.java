// Stand-in for the Flutter engine's Dart executor, the Dart side's end of the method channels: it
// delivers a call on a channel name to the handler set on that channel, and hands each call that a
// plug-in invokes on to whatever plays the Dart app.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class DartExecutor {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private BiConsumer<String, MethodCall> dartApp;

    public void setDartApp(BiConsumer<String, MethodCall> dartApp) {
        this.dartApp = dartApp;
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** A call from Dart: a channel without a handler answers notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }

    /** A call from a plug-in to Dart. */
    public void invokeDart(String channel, MethodCall call) {
        // With no Dart app set, the call is dropped with no reply; Flutter would send it to the
        // running Dart side.
        if (dartApp != null) {
            dartApp.accept(channel, call);
        }
    }
}

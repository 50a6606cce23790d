// Stand-in for the Flutter embedding (a host program, not served): the messenger between the
// Kotlin code and the Dart side. It keeps the handlers by channel name; the Dart side (the start's
// example and the tests) calls methods through invokeMethod and listens to events through listen.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class here; Flutter's BinaryMessenger is an interface carrying ByteBuffer messages, while this
 * hands Java objects to handlers with no codec.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();

    /** Dart side: calls a method on a channel; the reply arrives on result. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new MethodCall(method, arguments), result);
    }

    /** Dart side: starts listening to an event channel. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onListen(arguments, sink);
    }

    /** Dart side: stops listening to an event channel. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }
}

package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Flutter's BinaryMessenger. Channels register their handlers here by name, and the
 * Dart side reaches them through invokeMethod, listen and cancel, without a codec in between.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodCallHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** What Dart's MethodChannel.invokeMethod does: the handler's answer arrives in result. */
    public void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result) {
        methodCallHandlers.get(channel).onMethodCall(new MethodCall(method, arguments), result);
    }

    /** What Dart's receiveBroadcastStream().listen does: events arrive in sink. */
    public void listen(String channel, EventChannel.EventSink sink) {
        streamHandlers.get(channel).onListen(null, sink);
    }

    /** What cancelling Dart's subscription does. */
    public void cancel(String channel) {
        streamHandlers.get(channel).onCancel(null);
    }
}

/*
 * Drives MainActivity through its Flutter messenger as the Dart code would: call sends a method
 * call and idles the main looper so the reply is in before it returns, and every event on the scan
 * stream is kept in events in arrival order.
 */
package com.fendevio.agri_cloud;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Plays the app's Dart side: listens on the scan stream and calls methods by name. */
final class DartSide implements MethodChannel.Result {
    static final String METHODS = "com.fendevio.agri_cloud";
    static final String EVENTS = "com.fendevio.agri_cloud/scan";

    final BinaryMessenger messenger;
    final List<Object> events = new ArrayList<>();
    private Object answer;

    DartSide(MainActivity activity) {
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.listen(EVENTS, events::add);
    }

    /** Calls method with "key=value" arguments, lets the main looper run, returns the answer. */
    Object call(String method, String... arguments) {
        Map<String, Object> map = new HashMap<>();
        for (String argument : arguments) {
            // Splits at the first '=' only, so Base64 values with '=' padding stay whole; an
            // argument without '=' throws.
            String[] keyValue = argument.split("=", 2);
            map.put(keyValue[0], keyValue[1]);
        }
        // Reset first, so a call no result method answers returns "no answer".
        answer = "no answer";
        messenger.invokeMethod(METHODS, method, map, this);
        shadowOf(getMainLooper()).idle();
        return answer;
    }

    @Override
    public void success(Object result) {
        answer = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        answer = "error " + errorCode + ": " + errorMessage;
    }

    @Override
    public void notImplemented() {
        answer = "notImplemented";
    }
}

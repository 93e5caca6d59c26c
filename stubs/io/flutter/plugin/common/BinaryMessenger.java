// Stand-in for Flutter's engine: no registry serves it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * The link to the Dart side. Channels register their handlers here under their names and hand it
 * each push; the host's side sends Dart's calls with {@link #call} and sees pushes in
 * {@link #onPush}.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Dart calls a method on a channel; with no handler on it, no reply comes. */
    public void call(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(call, result);
        }
    }

    /** A channel pushes a call to the Dart side; the host overrides this to take it. */
    public void onPush(String channel, MethodCall call) {
    }
}

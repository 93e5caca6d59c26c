/*
 * Acts as the Flutter host for KefuPlugin: it attaches the plugin to a messenger and a Robolectric
 * activity, then replays a text file of calls over the "ease_kefu" channel. Each line's first word
 * becomes the method name, and any JSON object after it becomes the argument map. Every line is
 * printed as sent, followed by the reply the plugin gave while the call ran. Anything the plugin
 * pushes back toward Dart is printed by the messenger's onPush as it happens, so pushes appear
 * between a line and its reply.
 */
package vip.winbull.kefu_plugin;

import android.app.Activity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The host's part, as Flutter does it: attaches KefuPlugin to the engine and to an activity, then
 * sends each call of the file named by -Dcalls over "ease_kefu" and prints the reply and each push.
 * A line is a method name, then optionally a JSON object of arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class KefuPluginExample {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so the plugin is handed an
        // activity that is already running.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onPush receives each call the plugin sends toward Dart and prints it immediately.
        BinaryMessenger messenger = new BinaryMessenger() {
            @Override
            public void onPush(String channel, MethodCall call) {
                System.out.println("  push " + call.method + ": " + call.arguments);
            }
        };
        KefuPlugin plugin = new KefuPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
        plugin.onAttachedToActivity(() -> activity);

        // The "calls" system property picks the file, falling back to example/calls.txt. That path
        // is resolved against the working directory. The whole file is read before the first call
        // is sent.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty()) continue;
            // The line is split at the first run of whitespace into at most two parts. For
            // example, login {"userName":"a"} gives "login" and the JSON text, while a bare name
            // gives one part and leaves arguments null.
            String[] parts = line.split("\\s+", 2);
            Map<String, Object> arguments = null;
            if (parts.length > 1) {
                JSONObject json = new JSONObject(parts[1]);
                arguments = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    // JSONObject.NULL is turned into a Java null, so the plugin sees null rather
                    // than the JSON sentinel. Nested objects and arrays are passed on as the
                    // JSONObject or JSONArray that org.json returns.
                    arguments.put(key, json.isNull(key) ? null : json.get(key));
                }
            }
            System.out.println("> " + line);
            // A one-element array lets the anonymous Result write the reply back, since it can
            // only capture effectively final locals. The looper is never idled here, so an answer
            // the plugin gives only after call returns is printed as "no reply".
            String[] reply = {"no reply"};
            messenger.call("ease_kefu", new MethodCall(parts[0], arguments), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    reply[0] = "reply: " + result;
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply[0] = "error: " + errorCode + " " + errorMessage;
                }

                @Override
                public void notImplemented() {
                    reply[0] = "notImplemented";
                }
            });
            System.out.println("  " + reply[0]);
        }
    }
}

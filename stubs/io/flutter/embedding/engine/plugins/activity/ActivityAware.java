// Stand-in for Flutter's engine: no registry serves it.
package io.flutter.embedding.engine.plugins.activity;

/** A plug-in that is told of the activity that the engine is attached to. */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}

// Stand-in for Flutter's engine: no registry serves it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** The activity side of an attached plug-in. */
public interface ActivityPluginBinding {
    Activity getActivity();
}

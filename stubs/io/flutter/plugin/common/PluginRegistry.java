// Stand-in for Flutter's engine: no registry serves it.
package io.flutter.plugin.common;

public interface PluginRegistry {
    /** The older plug-in registration's handle; nothing of it is called here. */
    interface Registrar {
    }
}

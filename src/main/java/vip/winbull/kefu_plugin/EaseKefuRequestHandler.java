/*
 * Keeps one Flutter Registrar in a static field, so a value passed to the static setter is seen by
 * every instance's getter.
 */
package vip.winbull.kefu_plugin;

import io.flutter.plugin.common.PluginRegistry;

public class EaseKefuRequestHandler {

    private static PluginRegistry.Registrar registrar = null;

    public static void setRegistrar(PluginRegistry.Registrar registrar) {
        EaseKefuRequestHandler.registrar = registrar;
    }

    public PluginRegistry.Registrar getRegistrar() {
        return registrar;
    }
}

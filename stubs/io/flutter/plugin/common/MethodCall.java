// Stand-in for Flutter's engine: no registry serves it.
package io.flutter.plugin.common;

import java.util.Map;

/** A method name with its arguments, as Dart's standard codec delivers them. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key in the argument map; null when there are no arguments. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}

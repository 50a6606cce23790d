// Stand-in for the Flutter embedding (a host program, not served): one method call from Dart.
package io.flutter.plugin.common;

/**
 * Lacks Flutter's argument(key) and arguments() accessors, so callers read the fields directly.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}

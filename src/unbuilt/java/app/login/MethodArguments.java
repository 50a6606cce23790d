/*
 * Checks that Flutter method-call arguments form a Map, and answers the call with an error when
 * they do not.
 */
package app.login;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public abstract class MethodArguments {
    public static final Map asMap(String methodName, Object arguments, MethodChannel.Result result) {
        h4.h_2.e(result, "<this>");
        if (!(arguments instanceof Map)) {
            arguments = null;
        }
        Map map = (Map) arguments;
        // Null or non-Map arguments produce an error reply and a null return. Callers must stop at
        // that point and not reply again.
        if (map == null) {
            result.error("INVALID_ARGUMENTS", "Arguments must be a map for ".concat(methodName), null);
        }
        return map;
    }
}

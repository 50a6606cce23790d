/*
 * Checks that a Flutter method call's arguments are a map. Otherwise it sends an INVALID_ARGUMENTS
 * error naming the method and returns null, so a caller must stop on null and not reply again.
 */
package com.pelvafen.client.presentation.flutter;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class PlatformChannelHandlerKt {
    public static final Map<String, Object> requireMapArgs(MethodChannel.Result result, Object args, String methodName) {
        Intrinsics.checkNotNullParameter(result, "<this>");
        Intrinsics.checkNotNullParameter(methodName, "methodName");
        Map<String, Object> map = args instanceof Map ? (Map) args : null;
        if (map == null) {
            result.error("INVALID_ARGUMENTS", "Arguments must be a map for ".concat(methodName), null);
        }
        return map;
    }
}

/*
 * Maps the three routing modes to and from lowercase config strings. toConfigValue gives each
 * constant its fixed string, and the companion's fromConfigValue parses a string back, so every
 * constant survives a round trip.
 */
package com.pelvafen.client.platform.models;

import java.util.Locale;

import kotlin.NoWhenBranchMatchedException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public enum RoutingMode {
    ALL,
    IPFILTER,
    CUSTOM;

    public static final Companion Companion = new Companion(null);

    public final String toConfigValue() {
        String configValue;
        switch (this) {
            case ALL:
                configValue = "all";
                break;
            case IPFILTER:
                configValue = "ipfilter";
                break;
            case CUSTOM:
                configValue = "custom";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        return configValue;
    }

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final RoutingMode fromConfigValue(String value) {
            Intrinsics.checkNotNullParameter(value, "value");
            String lowerCase = value.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            // Matching ignores case under the root locale, so "IPFilter" gives IPFILTER. Any
            // unrecognized string falls back to ALL rather than failing, just as "all" itself
            // does.
            return lowerCase.equals("ipfilter") ? RoutingMode.IPFILTER : lowerCase.equals("custom") ? RoutingMode.CUSTOM : RoutingMode.ALL;
        }
    }
}

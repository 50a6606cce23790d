package com.pelvafen.client.platform.models;

import java.util.Locale;

import kotlin.NoWhenBranchMatchedException;

import l3.h_2;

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

        public /* synthetic */ Companion(l3.e_2 marker) {
            this();
        }

        public final RoutingMode fromConfigValue(String value) {
            h_2.e("value", value);
            String lowerCase = value.toLowerCase(Locale.ROOT);
            h_2.d("toLowerCase(...)", lowerCase);
            return lowerCase.equals("ipfilter") ? RoutingMode.IPFILTER : lowerCase.equals("custom") ? RoutingMode.CUSTOM : RoutingMode.ALL;
        }
    }
}

/*
 * Enumerates VPN permission outcomes, each carrying a fixed lowercase snake_case string that
 * getValue returns unchanged.
 */
package com.pelvafen.client.platform;

/**
 * VPN 授权状态
 */
public enum VPNPermissionStatus {
    NOT_DETERMINED("not_determined"),
    DENIED("denied"),
    AUTHORIZED("authorized"),
    RESTRICTED("restricted");

    private final String value;

    VPNPermissionStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

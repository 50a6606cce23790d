/*
 * Lists the lifecycle phases a VPN interface can be in.
 */
package com.pelvafen.client.platform;

/**
 * VPN 接口状态
 */
public enum VPNInterfaceState {
    INACTIVE,
    CREATING,
    ACTIVE,
    REBUILDING,
    DESTROYING,
    ERROR
}

package com.pelvafen.client.keepalive;

/** 保活器通过此接口获知 VPN 连接状态。 */
public interface VpnConnectedProvider {
	boolean isVpnConnected();
}

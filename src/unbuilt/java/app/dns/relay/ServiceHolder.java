package app.dns.relay;

import com.pelvafen.client.vpn.MobileVpnService;

public final class ServiceHolder {
    /**
     * Holds the service reference for later use.
     */
    public final MobileVpnService service;

    public ServiceHolder(MobileVpnService mobileVpnService) {
        this.service = mobileVpnService;
    }

}

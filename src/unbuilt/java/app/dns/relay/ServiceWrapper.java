package app.dns.relay;

import com.pelvafen.client.vpn.MobileVpnService;

/**
 * Holds the service for callers that receive it from ServiceProvider.
 */
public final class ServiceWrapper {

    public final MobileVpnService service;

    public ServiceWrapper(MobileVpnService mobileVpnService) {
        this.service = mobileVpnService;
    }
}

/*
 * Yields one value from the service each time it is invoked, picked by kind. Kind 0 gives the
 * app's label as a String, loaded through the package manager on every call; any other value gives
 * a new ServiceWrapper around the service. No result is cached.
 */
package app.dns.relay;

import android.content.Context;

import com.pelvafen.client.vpn.MobileVpnService;

public final class ServiceProvider implements g4.a_2 {

    public final int kind;

    public final MobileVpnService service;

    public ServiceProvider(MobileVpnService mobileVpnService, int i) {
        this.kind = i;
        this.service = mobileVpnService;
    }

    @Override // g4.a_2
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                MobileVpnService mobileVpnService = MobileVpnService.instance;
                Context context = this.service;
                return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            }
            default: {
                MobileVpnService mobileVpnService = MobileVpnService.instance;
                return new ServiceWrapper(this.service);
            }
        }
    }
}

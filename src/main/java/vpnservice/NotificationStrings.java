/*
 * Wraps MobileVpnService so notification code can reach its resources through getContext, which
 * returns the service itself as the Context.
 */
package vpnservice;

import android.content.Context;
import com.pelvafen.client.vpn.MobileVpnService;

/**
 * Holds the service, whose resources give the notification texts.
 */
public final class NotificationStrings {

    public final MobileVpnService service;

    public NotificationStrings(MobileVpnService mobileVpnService) {
        this.service = mobileVpnService;
    }

    public Context getContext() {
        return this.service;
    }
}

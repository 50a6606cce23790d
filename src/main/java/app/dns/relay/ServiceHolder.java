package app.dns.relay;

import com.pelvafen.client.MainActivity;
import com.pelvafen.client.connection.models.ServerInfo;
import com.pelvafen.client.keepalive.KeepaliveEventEmitter;
import com.pelvafen.client.keepalive.ServerIdProvider;
import com.pelvafen.client.keepalive.VpnConnectedProvider;
import com.pelvafen.client.presentation.flutter.PlatformChannelHandler;
import com.pelvafen.client.vpn.MobileVpnService;

import java.util.Map;

/**
 * The service as the keepalive manager sees it: the current server, whether the VPN is connected,
 * and the Flutter event channel of the running MainActivity.
 */
public final class ServiceHolder implements ServerIdProvider, VpnConnectedProvider, KeepaliveEventEmitter {
    /**
     * Holds the service reference for later use.
     */
    public final MobileVpnService service;

    public ServiceHolder(MobileVpnService mobileVpnService) {
        this.service = mobileVpnService;
    }

    @Override
    public String getCurrentServerId() {
        ServerInfo server = this.service.getEngine().getState().getValue().getConnectedServer();
        return server == null ? null : server.getId();
    }

    @Override
    public boolean isVpnConnected() {
        return this.service.getEngine().getState().getValue().isConnected();
    }

    @Override
    public void sendEvent(String eventName, Map<String, ?> payload) {
        // Read at each event, so a recreated activity's handler is the one used.
        PlatformChannelHandler handler = MainActivity.Companion.getPlatformChannelHandler();
        if (handler != null) {
            handler.sendEvent(eventName, payload);
        }
    }
}

/*
 * Stand-in for the socket protection of the VPN device (a device, not had under Robolectric):
 * VpnService.protect(DatagramSocket) reaches DatagramSocket.getFileDescriptor$(), which only
 * Android's libcore has. Here each socket the app protects is recorded and counts as protected;
 * prepare() stays Robolectric's.
 */
package standin;

import android.net.VpnService;

import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Replaces only protect(DatagramSocket); every other VpnService method keeps ShadowVpnService's
 * behaviour.
 */
@Implements(VpnService.class)
public class ShadowProtectVpnService extends ShadowVpnService {
    /**
     * Static and shared by all instances, so it keeps sockets across tests until cleared;
     * copy-on-write lets a test read it while app threads add.
     */
    public static final List<DatagramSocket> PROTECTED = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        PROTECTED.add(socket);
        // Always true, so the app goes on as if the socket were kept out of the tunnel; no
        // descriptor is touched.
        return true;
    }
}

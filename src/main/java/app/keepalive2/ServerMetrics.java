package app.keepalive2;

import java.util.ArrayList;

// Collects the SR entries of one group while a snapshot is assembled.
public final class ServerMetrics {
    public final int serverId;
    public final ArrayList entries;

    /**
     * Entries start empty and are appended in SR key order.
     */
    public ServerMetrics(int serverId) {
        this.serverId = serverId;
        this.entries = new ArrayList();
    }
}

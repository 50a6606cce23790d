/*
 * Holds one keepalive request: six strings for domain, type, OEM name, device, server and server
 * list version, plus two optional metric objects, PathMetrics and PathMetricsTs. The mask
 * constructor turns each absent string into "" and each absent metric into null. The
 * eight-argument constructor passes the six strings to h4.h_2.e and stores all eight values as
 * given. equals, hashCode and toString cover all eight fields.
 */
package app.keepalive2;

public final class KeepaliveRequest {
    public static final KeepaliveRequestCompanion Companion = new KeepaliveRequestCompanion();
    public final String domain;
    public final String type;
    public final String oemName;
    public final String deviceId;
    public final String serverId;
    public final String serverlistVersion;
    public final PathMetrics pathMetrics;
    public final PathMetricsTs pathMetricsTs;

    // Deserialization constructor: fields whose bit is missing in seenFields get their defaults
    public KeepaliveRequest(int seenFields, String domain, String type, String oemName, String deviceId,
            String serverId, String serverlistVersion, PathMetrics pathMetrics, PathMetricsTs pathMetricsTs) {
        // Bits 1 to 0x20 select the six strings in declaration order, 0x40 selects pathMetrics and
        // 0x80 selects pathMetricsTs. Example: mask 0x3F keeps every string and leaves both
        // metrics null, while mask 0xFF keeps all eight.
        if ((seenFields & 1) == 0) {
            this.domain = "";
        } else {
            this.domain = domain;
        }
        if ((seenFields & 2) == 0) {
            this.type = "";
        } else {
            this.type = type;
        }
        if ((seenFields & 4) == 0) {
            this.oemName = "";
        } else {
            this.oemName = oemName;
        }
        if ((seenFields & 8) == 0) {
            this.deviceId = "";
        } else {
            this.deviceId = deviceId;
        }
        if ((seenFields & 0x10) == 0) {
            this.serverId = "";
        } else {
            this.serverId = serverId;
        }
        if ((seenFields & 0x20) == 0) {
            this.serverlistVersion = "";
        } else {
            this.serverlistVersion = serverlistVersion;
        }
        if ((seenFields & 0x40) == 0) {
            this.pathMetrics = null;
        } else {
            this.pathMetrics = pathMetrics;
        }
        if ((seenFields & 0x80) == 0) {
            this.pathMetricsTs = null;
        } else {
            this.pathMetricsTs = pathMetricsTs;
        }
    }

    public KeepaliveRequest(
        String domain,
        String type,
        String oemName,
        String deviceId,
        String serverId,
        String serverlistVersion,
        PathMetrics pathMetrics,
        PathMetricsTs pathMetricsTs
    ) {
        // Only the six strings go through h4.h_2.e. pathMetrics and pathMetricsTs are not passed
        // to it, so either may be null.
        h4.h_2.e(domain, "domain");
        h4.h_2.e(type, "type");
        h4.h_2.e(oemName, "oemName");
        h4.h_2.e(deviceId, "deviceId");
        h4.h_2.e(serverId, "serverId");
        h4.h_2.e(serverlistVersion, "serverlistVersion");
        this.domain = domain;
        this.type = type;
        this.oemName = oemName;
        this.deviceId = deviceId;
        this.serverId = serverId;
        this.serverlistVersion = serverlistVersion;
        this.pathMetrics = pathMetrics;
        this.pathMetricsTs = pathMetricsTs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KeepaliveRequest)) {
            return false;
        }
        KeepaliveRequest other = (KeepaliveRequest) o;
        // Fields are compared in declaration order, and the first differing field ends the check.
        if (!h4.h_2.a(domain, other.domain)) {
            return false;
        }
        if (!h4.h_2.a(type, other.type)) {
            return false;
        }
        if (!h4.h_2.a(oemName, other.oemName)) {
            return false;
        }
        if (!h4.h_2.a(deviceId, other.deviceId)) {
            return false;
        }
        if (!h4.h_2.a(serverId, other.serverId)) {
            return false;
        }
        if (!h4.h_2.a(serverlistVersion, other.serverlistVersion)) {
            return false;
        }
        if (!h4.h_2.a(pathMetrics, other.pathMetrics)) {
            return false;
        }
        if (!h4.h_2.a(pathMetricsTs, other.pathMetricsTs)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Strings fold in through androidx.activity.h_2.f with 31. A null metric contributes 0 to
        // its step, so null metrics hash without error.
        int result = domain.hashCode() * 31;
        result = androidx.activity.h_2.f(type, result, 31);
        result = androidx.activity.h_2.f(oemName, result, 31);
        result = androidx.activity.h_2.f(deviceId, result, 31);
        result = androidx.activity.h_2.f(serverId, result, 31);
        result = androidx.activity.h_2.f(serverlistVersion, result, 31);
        result = (result + (pathMetrics == null ? 0 : pathMetrics.hashCode())) * 31;
        return result + (pathMetricsTs != null ? pathMetricsTs.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // Null metrics print as "null".
        return "KeepaliveRequest(domain=" + domain + ", type=" + type + ", oemName=" + oemName + ", deviceId="
                + deviceId + ", serverId=" + serverId + ", serverlistVersion=" + serverlistVersion
                + ", pathMetrics=" + pathMetrics + ", pathMetricsTs=" + pathMetricsTs + ")";
    }
}

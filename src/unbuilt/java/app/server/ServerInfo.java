/*
 * Mutable description of one server: identity, names, address, auto flag, latency figures, status,
 * last check time and salt. Three constructors fill the same fields: a full one, one that swaps
 * flagged arguments for defaults, and one used by ServerInfoSerializer that checks which decoded
 * fields were present. applyPingResult updates the three mutable fields after construction. toMap
 * and writeToParcel export the state in two different shapes, and equals and hashCode cover all
 * twelve fields.
 */
package app.server;

import android.os.Parcel;
import android.os.Parcelable;

import e5.p0_2;

import java.util.LinkedHashMap;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import parcel.ParcelableCreator;

public final class ServerInfo implements Parcelable {
    public static final ServerInfoCompanion Companion = new ServerInfoCompanion();
    public static final Parcelable.Creator<ServerInfo> CREATOR = new ParcelableCreator(17);
    /**
     * There is one slot per serialized element in descriptor order. Only index 8 (status) holds a
     * dedicated serializer; the other slots are null here and are supplied by
     * ServerInfoSerializer.a.
     */
    public static final a5.a_2[] fieldSerializers = {null, null, null, null, null, null, null, null,
            ServerStatus.Companion.serializer(), null, null, null};
    public final boolean isAuto;
    /**
     * lastCheck, ping and pingUs are mutable and take part in equals and hashCode, so changing
     * them alters both; avoid mutating an instance that is used as a hash key.
     */
    public long lastCheck;
    public final String name;
    public final String nameEn;
    public final int serverPort;
    public final String serverName;
    public final String serverId;
    public final String ip;
    public final String salt;
    public int ping;
    public int pingUs;
    public final ServerStatus status;

    public ServerInfo(String serverId, String name, String nameEn, String serverName, int serverPort, boolean isAuto, int ping, int pingUs, ServerStatus status, long lastCheck, String ip, String salt) {
        // Among the reference arguments only ip may be null; the others fail fast, and a null
        // serverId is reported under the name id.
        Intrinsics.checkNotNullParameter(serverId, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(nameEn, "nameEn");
        Intrinsics.checkNotNullParameter(serverName, "serverName");
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(salt, "salt");
        this.serverId = serverId;
        this.name = name;
        this.nameEn = nameEn;
        this.serverName = serverName;
        this.serverPort = serverPort;
        this.isAuto = isAuto;
        this.ping = ping;
        this.pingUs = pingUs;
        this.status = status;
        this.lastCheck = lastCheck;
        this.ip = ip;
        this.salt = salt;
    }

    // Bits in "defaults" mark arguments to replace by their default values; pingUs always starts at 0.
    public ServerInfo(String serverId, String name, String nameEn, String serverName, int serverPort, boolean isAuto, int ping, ServerStatus status, long lastCheck, String ip, String salt, int defaults) {
        // Bit 128 is unused because pingUs is not a parameter. Example: defaults 32 | 256 = 288
        // gives isAuto false and status Unknown and keeps every other argument, while bit 512
        // would stamp lastCheck with the current time.
        this(serverId, name, nameEn, serverName, serverPort, (defaults & 32) != 0 ? false : isAuto, (defaults & 64) != 0 ? 0 : ping, 0, (defaults & 256) != 0 ? ServerStatus.Unknown : status, (defaults & 512) != 0 ? System.currentTimeMillis() : lastCheck, (defaults & 1024) != 0 ? null : ip, (defaults & 2048) != 0 ? "" : salt);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final String getDisplayName() {
        String name = this.name;
        // Falls back to nameEn when the p4.h_2.v0 check on name holds; otherwise name is returned
        // as is.
        return p4.h_2.v0(name) ? this.nameEn : name;
    }

    public final String getName() {
        return this.name;
    }

    public final String getServerId() {
        return this.serverId;
    }

    public final int getServerPort() {
        return this.serverPort;
    }

    public final String getServerName() {
        return this.serverName;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ServerInfo)) {
            return false;
        }
        ServerInfo serverInfo = (ServerInfo) other;
        return Intrinsics.areEqual(this.serverId, serverInfo.serverId) && Intrinsics.areEqual(this.name, serverInfo.name) && Intrinsics.areEqual(this.nameEn, serverInfo.nameEn) && Intrinsics.areEqual(this.serverName, serverInfo.serverName) && this.serverPort == serverInfo.serverPort && this.isAuto == serverInfo.isAuto && this.ping == serverInfo.ping && this.pingUs == serverInfo.pingUs && this.status == serverInfo.status && this.lastCheck == serverInfo.lastCheck && Intrinsics.areEqual(this.ip, serverInfo.ip) && Intrinsics.areEqual(this.salt, serverInfo.salt);
    }

    public final LinkedHashMap toMap() {
        ServerStatus status = this.status;
        String statusName = status.name();
        Locale locale = Locale.ROOT;
        // Locale.ROOT keeps the lowercased status independent of the device locale, so the
        // constant Unknown always maps to unknown.
        String lowerCase = statusName.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        // Keys here differ from the serializer names (serverName and serverPort versus server_name
        // and server_port). pingUs, lastCheck and salt are left out, and isdefault is always
        // false.
        t3.f_2[] pairs = {
                new t3.f_2("id", this.serverId),
                new t3.f_2("name", this.name),
                new t3.f_2("name_en", this.nameEn),
                new t3.f_2("serverName", this.serverName),
                new t3.f_2("serverPort", Integer.valueOf(this.serverPort)),
                new t3.f_2("isauto", Boolean.valueOf(this.isAuto)),
                new t3.f_2("ping", Integer.valueOf(this.ping)),
                new t3.f_2("status", lowerCase),
                new t3.f_2("isdefault", Boolean.FALSE)
        };
        LinkedHashMap map = u3.t_2.i0(pairs);
        String str = this.ip;
        // ip is added only when non-null, and because it is a new key put after the pairs, it
        // comes last in iteration order.
        if (str != null) {
            map.put("ip", str);
        }
        return map;
    }

    public final void applyPingResult(PingResult pingResult) {
        Intrinsics.checkNotNullParameter(pingResult, "pingResult");
        // A failed ping zeroes both figures but still records checkedAt, so lastCheck advances on
        // failure as well.
        this.ping = pingResult.success ? pingResult.ping : 0;
        this.pingUs = pingResult.success ? pingResult.pingUs : 0;
        this.lastCheck = pingResult.checkedAt;
    }

    @Override
    public final int hashCode() {
        // Folds fields in equals order with multiplier 31; a null ip adds 0, and salt is added
        // last without a further multiply.
        int result = this.serverId.hashCode() * 31;
        result = androidx.activity.h_2.f(this.name, result, 31);
        result = androidx.activity.h_2.f(this.nameEn, result, 31);
        result = androidx.activity.h_2.f(this.serverName, result, 31);
        result = androidx.activity.h_2.d(this.serverPort, result, 31);
        result = (Boolean.hashCode(this.isAuto) + result) * 31;
        result = androidx.activity.h_2.d(this.ping, result, 31);
        result = androidx.activity.h_2.d(this.pingUs, result, 31);
        result = (this.status.hashCode() + result) * 31;
        result = (Long.hashCode(this.lastCheck) + result) * 31;
        String str = this.ip;
        result = (result + (str == null ? 0 : str.hashCode())) * 31;
        return this.salt.hashCode() + result;
    }

    @Override
    public final String toString() {
        return androidx.activity.h_2.n(new StringBuilder("ServerInfo(id=").append(this.serverId).append(", name=").append(this.name)
                .append(", nameEn=").append(this.nameEn).append(", serverName=").append(this.serverName).append(", serverPort=").append(this.serverPort)
                .append(", isAuto=").append(this.isAuto).append(", ping=").append(this.ping).append(", pingUs=").append(this.pingUs)
                .append(", status=").append(this.status).append(", lastCheck=").append(this.lastCheck).append(", ip=").append(this.ip)
                .append(", salt="), this.salt, ")");
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        // Twelve values are written in field order; the reader must consume them in the same order
        // and with the same types.
        dest.writeString(this.serverId);
        dest.writeString(this.name);
        dest.writeString(this.nameEn);
        dest.writeString(this.serverName);
        dest.writeInt(this.serverPort);
        // Booleans go out as 1 or 0, status as its constant name, and ip may be written as null.
        dest.writeInt(this.isAuto ? 1 : 0);
        dest.writeInt(this.ping);
        dest.writeInt(this.pingUs);
        dest.writeString(this.status.name());
        dest.writeLong(this.lastCheck);
        dest.writeString(this.ip);
        dest.writeString(this.salt);
    }

    // Bits in "seen" mark the fields present in the decoded input; the first five are required.
    public ServerInfo(int seen, String serverId, String name, String nameEn, String serverName, int serverPort, boolean isAuto, int ping, int pingUs, ServerStatus status, long lastCheck, String ip, String salt) {
        // The mask 31 covers bits 0 to 4, the five required fields. Example: seen 30 lacks id, and
        // 30 & 31 is 30, so p0_2.e is called with the mask, 31 and the descriptor; the throw null
        // after it means construction never completes.
        if (31 != (seen & 31)) {
            p0_2.e(seen, 31, ServerInfoSerializer.descriptor);
            throw null;
        }
        this.serverId = serverId;
        this.name = name;
        this.nameEn = nameEn;
        this.serverName = serverName;
        this.serverPort = serverPort;
        // Each absent optional field gets the same default as in the defaults constructor, plus 0
        // for pingUs when bit 128 is missing.
        if ((seen & 32) == 0) {
            this.isAuto = false;
        } else {
            this.isAuto = isAuto;
        }
        if ((seen & 64) == 0) {
            this.ping = 0;
        } else {
            this.ping = ping;
        }
        if ((seen & 128) == 0) {
            this.pingUs = 0;
        } else {
            this.pingUs = pingUs;
        }
        this.status = (seen & 256) == 0 ? ServerStatus.Unknown : status;
        // A missing last_check becomes the time of decoding rather than a stored value.
        this.lastCheck = (seen & 512) == 0 ? System.currentTimeMillis() : lastCheck;
        if ((seen & 1024) == 0) {
            this.ip = null;
        } else {
            this.ip = ip;
        }
        this.salt = (seen & 2048) == 0 ? "" : salt;
    }
}

/*
 * Holds the parsed keepalive configuration: four strings, a KeepaliveEndpoint and an
 * AuthCredentials. The mask constructor fills absent strings with "", an absent endpoint with new
 * KeepaliveEndpoint() and absent credentials with new AuthCredentials().
 * KeepaliveManager.loadConfig uses the six-argument constructor to build the normalised copy it
 * caches.
 */
package app.keepalive2;

/**
 * Decrypted keepalive configuration file.
 */
public final class KeepaliveConfigFile {
    public static final KeepaliveConfigFileCompanion Companion = new KeepaliveConfigFileCompanion();
    public final String domain;
    public final String type;
    public final String oemName;
    public final String deviceId;
    public final KeepaliveEndpoint keepalive;
    public final AuthCredentials credentials;

    // Deserialization constructor: fields whose bit is missing in seenFields get their defaults
    public KeepaliveConfigFile(int seenFields, String domain, String type, String oemName, String deviceId,
            KeepaliveEndpoint keepalive, AuthCredentials credentials) {
        // Bit map: 1 domain, 2 type, 4 oemName, 8 deviceId, 0x10 keepalive, 0x20 credentials.
        // Example: mask 0x10 keeps only keepalive, and credentials become all-empty, which
        // loadConfig treats as incomplete.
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
            this.keepalive = new KeepaliveEndpoint();
        } else {
            this.keepalive = keepalive;
        }
        if ((seenFields & 0x20) == 0) {
            this.credentials = new AuthCredentials();
        } else {
            this.credentials = credentials;
        }
    }

    /**
     * oemName and credentials pass through h4.h_2.e before assignment, and the other four
     * arguments are stored as given.
     */
    public KeepaliveConfigFile(String domain, String type, String oemName, String deviceId, KeepaliveEndpoint keepalive, AuthCredentials credentials) {
        h4.h_2.e(oemName, "oemName");
        h4.h_2.e(credentials, "credentials");
        this.domain = domain;
        this.type = type;
        this.oemName = oemName;
        this.deviceId = deviceId;
        this.keepalive = keepalive;
        this.credentials = credentials;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KeepaliveConfigFile)) {
            return false;
        }
        KeepaliveConfigFile other = (KeepaliveConfigFile) o;
        // Fields are compared in declaration order with h4.h_2.a, returning false at the first
        // mismatch.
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
        if (!h4.h_2.a(keepalive, other.keepalive)) {
            return false;
        }
        if (!h4.h_2.a(credentials, other.credentials)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // domain seeds the hash. The next three strings go through androidx.activity.h_2.f with
        // the running result and 31, then keepalive and credentials are added, with a multiply by
        // 31 between them.
        int result = domain.hashCode() * 31;
        result = androidx.activity.h_2.f(type, result, 31);
        result = androidx.activity.h_2.f(oemName, result, 31);
        result = androidx.activity.h_2.f(deviceId, result, 31);
        result = (keepalive.hashCode() + result) * 31;
        return credentials.hashCode() + result;
    }

    @Override
    public final String toString() {
        return "KeepaliveConfigFile(domain=" + domain + ", type=" + type + ", oemName=" + oemName + ", deviceId="
                + deviceId + ", keepalive=" + keepalive + ", credentials=" + credentials + ")";
    }
}

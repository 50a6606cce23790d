/*
 * Holds an endpoint string and an integer interval that default to "" and 600, with value equality
 * over both.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;

public final class KeepaliveEndpoint {
    public static final KeepaliveEndpointCompanion Companion = new KeepaliveEndpointCompanion();
    public final String endpoint;
    public final int interval;

    // Used by deserialization: bits of seen mark the fields that were present.
    public KeepaliveEndpoint(String endpoint, int seen, int interval) {
        this.endpoint = (seen & 1) == 0 ? "" : endpoint;
        if ((seen & 2) == 0) {
            this.interval = 600;
        } else {
            this.interval = interval;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KeepaliveEndpoint)) {
            return false;
        }
        KeepaliveEndpoint other = (KeepaliveEndpoint) o;
        String otherEndpoint = other.endpoint;
        if (!Intrinsics.areEqual(this.endpoint, otherEndpoint)) {
            return false;
        }
        return interval == other.interval;
    }

    @Override
    public final int hashCode() {
        // endpoint must be non-null here; the hash is 31 * endpoint hash + interval.
        int result = endpoint.hashCode() * 31;
        return Integer.hashCode(interval) + result;
    }

    @Override
    public final String toString() {
        return "KeepaliveEndpoint(endpoint=" + endpoint + ", interval=" + interval + ")";
    }

    /**
     * Uses the same defaults as the deserialization constructor, which the serializer also treats
     * as defaults when it skips fields.
     */
    public KeepaliveEndpoint() {
        this("", 600);
    }

    public KeepaliveEndpoint(String endpoint, int interval) {
        this.endpoint = endpoint;
        this.interval = interval;
    }
}

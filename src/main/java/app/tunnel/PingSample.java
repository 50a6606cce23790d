/*
 * Immutable pair of ping readings with value equality over both fields.
 */
package app.tunnel;

public final class PingSample {
    public final int ping;
    public final int pingUs;

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PingSample)) {
            return false;
        }
        PingSample pingSample = (PingSample) obj;
        // Both readings must match exactly.
        return this.ping == pingSample.ping && this.pingUs == pingSample.pingUs;
    }

    public final int hashCode() {
        // Integer.hashCode returns the value itself, so ping 2 and pingUs 1500 hash to 2*31+1500 =
        // 1562.
        return (Integer.hashCode(this.ping) * 31) + Integer.hashCode(this.pingUs);
    }

    public final String toString() {
        return "OldPing(ping=" + this.ping + ", pingUs=" + this.pingUs + ')';
    }

    public PingSample(int ping, int pingUs) {
        this.ping = ping;
        this.pingUs = pingUs;
    }
}

/*
 * Immutable result that pairs a probe header with the echo tick in microseconds and the current,
 * minimum and maximum delays. It compares field by field and prints the delays unsigned.
 */
package net.alletec;

import java.util.Objects;

public final class TickResult {
    public final ProbeHeader pkt;
    public final long echoTickUs;
    public final int curDelayUs;
    public final int minDelayUs;
    public final int maxDelayUs;

    public TickResult(ProbeHeader pkt, long echoTickUs, int curDelayUs, int minDelayUs, int maxDelayUs) {
        this.pkt = pkt;
        this.echoTickUs = echoTickUs;
        this.curDelayUs = curDelayUs;
        this.minDelayUs = minDelayUs;
        this.maxDelayUs = maxDelayUs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TickResult)) {
            return false;
        }
        TickResult other = (TickResult) o;
        ProbeHeader otherPkt = other.pkt;
        // Objects.equals also accepts null headers, so two results with a null pkt can still be
        // equal.
        if (!Objects.equals(this.pkt, otherPkt)) {
            return false;
        }
        if (echoTickUs != other.echoTickUs) {
            return false;
        }
        if (curDelayUs != other.curDelayUs) {
            return false;
        }
        if (minDelayUs != other.minDelayUs) {
            return false;
        }
        return maxDelayUs == other.maxDelayUs;
    }

    @Override
    public final int hashCode() {
        // The header's own hash starts the chain, so results holding equal headers and equal
        // numbers hash alike.
        int pktHash = pkt.hashCode() * 31;
        int echoHash = (Long.hashCode(echoTickUs) + pktHash) * 31;
        int curHash = (Integer.hashCode(curDelayUs) + echoHash) * 31;
        int minHash = (Integer.hashCode(minDelayUs) + curHash) * 31;
        return Integer.hashCode(maxDelayUs) + minHash;
    }

    @Override
    public final String toString() {
        // Delays are printed as unsigned values.
        return "TickResult(pkt=" + pkt + ", echoTickUs=" + echoTickUs + ", curDelayUs=" + (curDelayUs & 0xFFFFFFFFL)
                + ", minDelayUs=" + (minDelayUs & 0xFFFFFFFFL) + ", maxDelayUs=" + (maxDelayUs & 0xFFFFFFFFL) + ")";
    }
}

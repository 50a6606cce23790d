/*
 * Identifies one in-flight relayed query by upstream key and relay TXID, and serves as the TxTable
 * map key; equals and hashCode both cover the two fields.
 */
package app.sytetec;

import java.util.Objects;

public final class TxKey {
    public final String upstream;
    public final int txid;

    public TxKey(String upstream, int txid) {
        this.upstream = upstream;
        this.txid = txid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TxKey)) return false;
        TxKey other = (TxKey) o;
        if (!Objects.equals(this.upstream, other.upstream)) return false;
        if (txid != other.txid) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // This dereferences upstream, so a key must have a non-null upstream; UpstreamQueryTask
        // takes it from a cached socket entry.
        return 31 * this.upstream.hashCode() + Integer.hashCode(txid);
    }

    @Override
    public String toString() {
        return "TxKey(upstream=" + upstream + ", txid=" + txid + ')';
    }
}

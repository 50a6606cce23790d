/*
 * Pending relayed queries keyed by TxKey and guarded by lock; each expires timeoutMs (5000) after
 * it is recorded.
 */
package app.sytetec;

import java.util.HashMap;

public final class TxTable {
    public final Object lock;
    public final HashMap<TxKey, PendingQuery> entries;
    public int nextTxid;
    public final long timeoutMs;

    public TxTable() {
        this.timeoutMs = 5000L;
        this.lock = new Object();
        this.entries = new HashMap<>();
    }
}

/*
 * Resumes a suspended VpnManager.awaitVpnState call: each time it resumes, it stores the incoming
 * result, flags the label and calls awaitVpnState again with itself as the continuation. The
 * timing, status, retry and lastService fields are not read or written here.
 */
package app.vpn2;

import app.server.VpnConnectionState;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ConnectionInfoContinuation extends ContinuationImpl
{
    public long deadline;
    public long startTime;
    public long elapsed;
    public VpnConnectionState status;
    public int retryCount;
    public VpnManager lastService;
    public final VpnManager service;
    public Object result;
    public int label;

    public ConnectionInfoContinuation(VpnManager vpnManager, ContinuationImpl $completion)
    {
        super($completion);
        this.service = vpnManager;
    }

    @Override
    public final Object invokeSuspend(Object $result)
    {
        this.result = $result;
        // Sign bit marks the continuation as resumed
        this.label |= 0x8000_0000;
        // Null and 0L fill the other arguments. Whatever awaitVpnState returns, including the
        // suspension marker, goes straight back to the caller.
        return this.service.awaitVpnState(null, 0L, this);
    }
}

/*
 * Resumes the static VpnManager.awaitDisconnected with its VpnManager and itself. Each time it
 * resumes, it stores the incoming result and flags the label before re-entering. The timing and
 * lastService fields are not touched here.
 */
package app.vpn2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ServerListContinuation extends ContinuationImpl
{
    public VpnManager lastService;
    public long startTime;
    public long deadline;
    public long elapsed;
    public final VpnManager service;
    public Object result;
    public int label;

    public ServerListContinuation(VpnManager vpnManager, ContinuationImpl $completion)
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
        return VpnManager.awaitDisconnected(this.service, this);
    }
}

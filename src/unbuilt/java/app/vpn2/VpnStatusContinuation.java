/*
 * Resumes VpnManager.fetchDisconnectState: it records the resume result, flags the label and
 * re-enters that method with itself as the continuation.
 */
package app.vpn2;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class VpnStatusContinuation extends ContinuationImpl
{
    public final VpnManager service;
    public Object result;
    public int label;

    public VpnStatusContinuation(VpnManager vpnManager, ContinuationImpl $completion)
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
        Object state = this.service.fetchDisconnectState(this);
        // The suspension marker goes up unwrapped so the caller suspends as well; any real value
        // is wrapped in a new t3.h_2.
        if (state == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return state;
        }
        return new t3.h_2(state);
    }
}

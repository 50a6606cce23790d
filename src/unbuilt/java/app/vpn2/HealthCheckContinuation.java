/*
 * Resumes VpnManager.fetchConfigForDomain: each time it resumes, it stores the result, flags the
 * label and re-enters that method with two null arguments and itself as the continuation.
 */
package app.vpn2;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class HealthCheckContinuation extends ContinuationImpl
{
    public final VpnManager service;
    public Object result;
    public int label;

    public HealthCheckContinuation(VpnManager vpnManager, ContinuationImpl $completion)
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
        Object config = this.service.fetchConfigForDomain(null, null, this);
        // The suspension marker is passed up unwrapped so the caller suspends too; any other value
        // is wrapped in a new t3.h_2.
        if (config == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return config;
        }
        return new t3.h_2(config);
    }
}

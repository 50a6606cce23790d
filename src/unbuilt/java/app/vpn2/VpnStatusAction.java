/*
 * A coroutine body that returns the current VpnConnectionState from the state flow of the
 * VpnManager's SdwanClient command channel. create copies the scope receiver into a new instance,
 * and invoke runs it without suspending. If reading the state throws, the error is logged against
 * the scope and Idle.INSTANCE is returned, so a failure looks the same as an idle VPN.
 */
package app.vpn2;

import app.server.Idle;
import app.server.VpnConnectionState;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.EmptyMap;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.StateFlow;
import routing.Logger2;

public final class VpnStatusAction extends SuspendLambda implements Function2
{
    public final VpnManager service;
    public Object scope;

    public VpnStatusAction(VpnManager vpnManager, Continuation $completion)
    {
        super(2, $completion);
        this.service = vpnManager;
    }

        @Override
    public final Continuation create(Object $receiver, Continuation $completion)
    {
        VpnStatusAction action = new VpnStatusAction(this.service, $completion);
        action.scope = $receiver;
        return action;
    }

        @Override
    public final Object invoke(Object $receiver, Object $completion)
    {
        return ((VpnStatusAction) this.create(((CoroutineScope) $receiver), (Continuation) $completion))
                   .invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result)
    {
        CoroutineSingletons suspendedMarker = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure($result);
        CoroutineScope scope = (CoroutineScope) this.scope;
        try {
            // getValue gives the value at call time without waiting for a change. The cast expects
            // the flow to hold VpnConnectionState values.
            return (VpnConnectionState) ((StateFlow) this.service.getVpnComponent().commandChannel.stateFlow).getValue();
        } catch (Exception e) {
            Logger2.logInfoWithMetadata(scope, "Failed to get VPN status", EmptyMap.INSTANCE, e);
            // Any Exception here, including a failed cast, maps to Idle rather than propagating.
            return Idle.INSTANCE;
        }
    }
}

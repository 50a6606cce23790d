/*
 * A coroutine body, run in a CoroutineScope, that reports whether HeaderParser.getVpnService()
 * returns a non-null value. create copies the scope receiver into a fresh instance, and invoke
 * runs that instance through invokeSuspend straight away. If the check throws an Exception, it is
 * logged against the scope and the answer is false rather than an error.
 */
package app.vpn2;

import app.vpn.util.HeaderParser;
import com.pelvafen.client.vpn.MobileVpnService;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.EmptyMap;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import routing.Logger2;

public final class HealthCheckAction extends SuspendLambda implements Function2
{
    public Object scope;

    public HealthCheckAction(int $arity, Continuation $completion)
    {
        super($arity, $completion);
    }

        @Override
    public final Continuation create(Object $receiver, Continuation $completion)
    {
        // Arity 2 matches Function2: the scope receiver plus the continuation.
        HealthCheckAction action = new HealthCheckAction(2, $completion);
        action.scope = $receiver;
        return action;
    }

        @Override
    public final Object invoke(Object $receiver, Object $completion)
    {
        return ((HealthCheckAction) this.create(((CoroutineScope) $receiver), (Continuation) $completion))
                   .invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result)
    {
        CoroutineSingletons suspendedMarker = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume result is rethrown before any check runs.
        ResultKt.throwOnFailure($result);
        CoroutineScope scope = (CoroutineScope) this.scope;
        boolean healthy = false;
        try {
            MobileVpnService instance = MobileVpnService.instance;
            HeaderParser vpnService = HeaderParser.getVpnService();
            if (vpnService != null) {
                healthy = true;
            }
        } catch (Exception e) {
            Logger2.logInfoWithMetadata(scope, "Health check failed", EmptyMap.INSTANCE, e);
        }

        // Returns a boxed Boolean. Nothing in the body suspends, so the suspension marker is never
        // returned even though it is fetched.
        return healthy;
    }
}

/*
 * Builds the exclusions from the current StateRegistry snapshot by mapping it through a FragHeader
 * tied to the session with the value 2. It runs as a suspend lambda on a CoroutineScope, and that
 * scope is also the context used for logging. An Exception during mapping is logged and turned
 * into an empty list, so such a failure never reaches the caller as an exception.
 */
package app.tunnel;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import logging.Logger;
import owner.HeaderParser;
import app.tunnel2.StateRegistry;

public final class IngressExclusionsCollector extends SuspendLambda implements Function2 {
    public Object scope;
    public final TunnelSession session;

    public IngressExclusionsCollector(final TunnelSession session, final Continuation continuation) {
        super(2, continuation);
        this.session = session;
    }

    @Override
    public final Continuation create(final Object scope, final Continuation continuation) {
        final IngressExclusionsCollector ingressExclusionsCollector = new IngressExclusionsCollector(this.session, continuation);
        ingressExclusionsCollector.scope = scope;
        return ingressExclusionsCollector;
    }

    @Override
    public final Object invoke(final Object o, final Object o2) {
        return ((IngressExclusionsCollector) this.create((CoroutineScope) o, (Continuation) o2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        final CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(o);
        final CoroutineScope coroutineScope = (CoroutineScope) this.scope;
        Object exclusions;
        try {
            exclusions = HeaderParser.mapItems(StateRegistry.snapshot(), new FragHeader(this.session, 2));
            return exclusions;
        }
        catch (Exception t) {
            final String message = t.getMessage();
            String s;
            // getMessage can be null, so the logged error field falls back to "unknown"; e.g. a
            // NullPointerException with no message logs error=unknown.
            if (message == null) {
                s = "unknown";
            }
            else {
                s = message;
            }
            Logger.logWithFields(coroutineScope, "Failed to collect SR ingress exclusions", MapsKt.mapOf(new Pair("error", s)), null);
            exclusions = EmptyList.INSTANCE;
            return exclusions;
        }
    }
}

/*
 * A predicate over a ConnectionState, run as a suspend lambda that never suspends: it returns a
 * boxed true for ActiveState or AllFailedOutcome and false for every other state.
 */
package app.tunnel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import app.tunnel2.ActiveState;
import app.tunnel2.AllFailedOutcome;
import app.tunnel2.ConnectionState;

public final class EventTypeCheck extends SuspendLambda implements Function2 {
    public Object state;

    public EventTypeCheck(final int arity, final Continuation continuation) {
        super(arity, continuation);
    }

    @Override
    public final Continuation create(final Object state, final Continuation continuation) {
        // The copy is always built with arity 2, whatever arity this instance was given.
        final EventTypeCheck eventTypeCheck = new EventTypeCheck(2, continuation);
        eventTypeCheck.state = state;
        return eventTypeCheck;
    }

    @Override
    public final Object invoke(final Object o, final Object o2) {
        // invoke casts the first argument to ConnectionState and the second to Continuation, then
        // returns the Boolean directly.
        return ((EventTypeCheck) this.create((ConnectionState) o, (Continuation) o2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        final CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(o);
        final ConnectionState connectionState = (ConnectionState) this.state;
        // A null state fails both instanceof tests and yields false.
        return connectionState instanceof ActiveState || connectionState instanceof AllFailedOutcome;
    }
}

/*
 * Delivers one host and ServerStatus pair to every listener in the list, in iteration order, as a
 * suspend lambda run on a CoroutineScope. Each listener is called with (host, status). An
 * Exception from one listener is logged through the scope and the loop moves on, so one failing
 * callback does not stop the rest. invoke runs the body immediately and returns Unit.
 */
package app.tunnel;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import logging.Logger;
import app.server.ServerStatus;

import java.util.Iterator;
import java.util.List;

public final class StatusNotifyContinuation extends SuspendLambda implements Function2 {
    public Object context;
    public final List listeners;
    public final String host;
    public final ServerStatus status;

    public StatusNotifyContinuation(final List list, final String str, final ServerStatus serverStatus, final Continuation continuation) {
        super(2, continuation);
        this.listeners = list;
        this.host = str;
        this.status = serverStatus;
    }

    @Override
    public final Continuation create(final Object obj, final Continuation continuation) {
        final StatusNotifyContinuation statusNotifyContinuation = new StatusNotifyContinuation(this.listeners, this.host, this.status, continuation);
        statusNotifyContinuation.context = obj;
        return statusNotifyContinuation;
    }

    @Override
    public final Object invoke(final Object o, final Object o2) {
        final StatusNotifyContinuation statusNotifyContinuation = (StatusNotifyContinuation) this.create((CoroutineScope) o, (Continuation) o2);
        statusNotifyContinuation.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        final CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(o);
        final CoroutineScope coroutineScope = (CoroutineScope) this.context;
        final String host = this.host;
        final ServerStatus status = this.status;
        final Iterator iterator = this.listeners.iterator();
        while (iterator.hasNext()) {
            // The cast sits outside the try, so an element that is not a Function2 throws out of
            // the loop and skips the remaining listeners.
            final Function2 function2 = (Function2) iterator.next();
            try {
                function2.invoke(host, status);
            }
            catch (Exception ex) {
                // ex.getMessage may be null, giving a message that ends in "null"; the exception
                // itself is still passed to the logger.
                Logger.error(coroutineScope, "Status callback error: " + ex.getMessage(), ex);
            }
        }
        return Unit.INSTANCE;
    }
}

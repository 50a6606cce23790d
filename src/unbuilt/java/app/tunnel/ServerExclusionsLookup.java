/*
 * Reads the current group of the active session and returns a Pair of its id and its exclusions
 * list, as a one-argument suspend lambda that never suspends. With no active session or no current
 * group, the pair is (null, empty list). A group whose exclusions are null still gives its id,
 * paired with an empty list.
 */
package app.tunnel;

import net.evmevik.SRGroup;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function1;

import java.util.List;

public final class ServerExclusionsLookup extends SuspendLambda implements Function1 {
    public final TunnelSession session;

    public ServerExclusionsLookup(final TunnelSession session, final Continuation continuation) {
        super(1, continuation);
        this.session = session;
    }

    @Override
    public final Continuation create(final Continuation continuation) {
        return new ServerExclusionsLookup(this.session, continuation);
    }

    @Override
    public final Object invoke(final Object o) {
        return ((ServerExclusionsLookup) this.create((Continuation) o)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        final CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(o);
        final SessionController activeSession = this.session.activeSession;
        // id stays null unless both the active session and its current group exist.
        Integer id = null;
        if (activeSession != null) {
            final SRGroup group = activeSession.session.currentGroup;
            if (group != null) {
                id = group.id;
            }
        }
        // EmptyList is the default, so the second component is never null.
        List exclusions = EmptyList.INSTANCE;
        if (activeSession != null) {
            final SRGroup group = activeSession.session.currentGroup;
            if (group != null) {
                final List groupExclusions = group.exclusions;
                if (groupExclusions != null) {
                    exclusions = groupExclusions;
                }
            }
        }
        return new Pair(id, exclusions);
    }
}

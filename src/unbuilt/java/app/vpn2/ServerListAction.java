/*
 * A coroutine body that fetches the sorted server list from the VpnManager's connection manager,
 * logs how many entries it has and returns it. create and invoke copy the scope into a fresh
 * instance and run invokeSuspend at once; no step suspends. Any Exception, including a failed cast
 * of the connection manager to ServerManager, is logged and replaced by Kotlin's shared empty
 * list, so callers always get a List.
 */
package app.vpn2;

import app.tunnel.ServerManager;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.collections.EmptyMap;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import routing.Logger2;

import java.util.List;

public final class ServerListAction extends SuspendLambda implements Function2
{
    public final VpnManager service;
    public Object scope;

    public ServerListAction(VpnManager vpnManager, Continuation $completion)
    {
        super(2, $completion);
        this.service = vpnManager;
    }

    @Override
    public final Continuation create(Object $receiver, Continuation $completion)
    {
        ServerListAction action = new ServerListAction(this.service, $completion);
        action.scope = $receiver;
        return action;
    }

    @Override
    public final Object invoke(Object $receiver, Object $completion)
    {
        return ((ServerListAction) this.create(((CoroutineScope) $receiver), (Continuation) $completion))
                   .invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result)
    {
        CoroutineSingletons suspendedMarker = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure($result);
        CoroutineScope scope = (CoroutineScope) this.scope;
        List servers;
        try {
            // The list from getSortedServers is returned as the same reference, not copied here.
            servers = ((ServerManager) this.service.getConnectionManager()).getSortedServers();
            // A null list throws NullPointerException here and ends in the catch, which yields the
            // empty list.
            int serverCount = servers.size();
            Logger2.logWarningMetadata(scope, "Retrieved server list", MapsKt.mapOf(
                new Pair("server_count", new Integer(serverCount))
            ));
            return servers;
        } catch (Exception e) {
            Logger2.logInfoWithMetadata(scope, "Failed to get server list", EmptyMap.INSTANCE, e);
            // EmptyList.INSTANCE is read-only, so callers must not add to the fallback list.
            return EmptyList.INSTANCE;
        }
    }
}

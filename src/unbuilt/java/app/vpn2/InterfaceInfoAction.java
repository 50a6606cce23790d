/*
 * A coroutine body that builds an InterfaceInfo from a physical interface name, a physical IP and
 * a tunnel IP. It reads the current VpnConnectionState from the SdwanClient command channel's
 * state flow. When that state is Connected, it takes the tunnel IP from the state and uses the
 * SdwanClient's currentState and currentRegion values as interface name and IP. In every other
 * case it asks NetworkInfoHelper for the live physical interface. create and invoke copy the scope
 * into a fresh instance and run invokeSuspend directly. Any Exception is logged and yields an
 * InterfaceInfo with all three parts null.
 */
package app.vpn2;

import app.network.NetworkInfoHelper;
import app.server.Connected;
import app.server.VpnConnectionState;
import app.tunnel.SdwanClient;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.EmptyMap;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.StateFlow;
import model.InterfaceInfo;
import routing.Logger2;

public final class InterfaceInfoAction extends SuspendLambda implements Function2
{
    public final VpnManager service;
    public Object scope;

    public InterfaceInfoAction(VpnManager vpnManager, Continuation $completion)
    {
        super(2, $completion);
        this.service = vpnManager;
    }

    @Override
    public final Continuation create(Object $receiver, Continuation $completion)
    {
        InterfaceInfoAction info = new InterfaceInfoAction(this.service, $completion);
        info.scope = $receiver;
        return info;
    }

    @Override
    public final Object invoke(Object $receiver, Object $completion)
    {
        return ((InterfaceInfoAction) this.create(((CoroutineScope) $receiver), (Continuation) $completion))
                   .invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result)
    {
        VpnManager manager = this.service;
        CoroutineSingletons suspendedMarker = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure($result);
        CoroutineScope scope = (CoroutineScope) this.scope;
        try {
            // Only the flow's latest value is read; this does not wait for a state change.
            VpnConnectionState state = (VpnConnectionState) ((StateFlow) manager.getVpnComponent().commandChannel.stateFlow).getValue();
            String tunnelIP = null;
            // For every state other than Connected, tunnelIP stays null and is logged as "none".
            if (state instanceof Connected) {
                tunnelIP = ((Connected) state).tunnelIP;
            }

            boolean isConnected = state instanceof Connected;

            NetworkInfoHelper networkHelper = NetworkInfoHelper.INSTANCE;
            Pair pair = null;
            if (isConnected) {
                // While connected, prefer the interface info recorded before the tunnel came up
                SdwanClient sdwanClient = manager.getVpnComponent();
                String stateCode = sdwanClient.currentState;
                // A null value becomes "unknown" so the check below treats a missing name and a
                // missing IP the same way.
                if (stateCode == null) {
                    stateCode = "unknown";
                }

                String regionCode = sdwanClient.currentRegion;
                if (regionCode == null) {
                    regionCode = "unknown";
                }
                pair = new Pair(stateCode, regionCode);

                // If either recorded value is missing, both are dropped and a fresh detection pair
                // is used. For example, a name with a null region becomes (name, "unknown") and
                // falls back.
                if (Intrinsics.areEqual(stateCode, "unknown") || Intrinsics.areEqual(regionCode, "unknown")) {
                    Logger2.logError(scope, "No recorded interface info available, falling back to current detection", null);
                    pair = networkHelper.getPhysicalInterfaceInfo(manager.context);
                } else {
                    Logger2.logDebugMetadata(scope, "Using recorded physical interface info", MapsKt.mapOf(new Pair("interface_name", stateCode), new Pair("interface_ip", regionCode), new Pair("source", "recorded_before_connection")));
                }
            } else {
                pair = networkHelper.getPhysicalInterfaceInfo(manager.context);
            }

            // A part that is not a String throws ClassCastException, which the catch below turns
            // into the all-null result.
            String interfaceName = (String) pair.getFirst();
            String interfaceIP = (String) pair.getSecond();
            Logger2.logDebugMetadata(scope, "Interface info retrieved", MapsKt.mapOf(
                new Pair("physical_interface", interfaceName),
                new Pair("physical_ip", interfaceIP),
                new Pair("tunnel_ip", tunnelIP == null ? "none" : tunnelIP),
                new Pair("vpn_state", state.getClass().getSimpleName()),
                new Pair("method", isConnected ? "recorded" : "current_detection")
            ));
            return new InterfaceInfo(interfaceName, interfaceIP, tunnelIP);
        } catch (Exception e) {
            // Any Exception on the way, such as a missing component or a bad cast, is logged and
            // replaced by an empty InterfaceInfo rather than propagating.
            Logger2.logInfoWithMetadata(scope, "Failed to get interface info", EmptyMap.INSTANCE, e);
            return new InterfaceInfo(null, null, null);
        }
    }
}

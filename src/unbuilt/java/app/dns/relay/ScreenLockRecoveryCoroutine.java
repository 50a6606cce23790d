/*
 * Coroutine body that tells the UI a VPN reconnect is needed after a screen lock. It reads the
 * engine's current connection state, builds a six-field map describing the lock and picks a
 * message by trigger reason. It then emits a screen_lock_recovery event through the engine's event
 * sink and logs the send. invokeSuspend runs straight through without suspending and returns
 * t3.u_2.a whether or not the send succeeded; an exception in the send is logged with the trigger
 * reason rather than thrown. create copies the three constructor values into a fresh instance
 * holding the given scope, and invoke runs that copy.
 */
package app.dns.relay;

import com.pelvafen.client.vpn.MobileVpnService;

import app.server.VpnConnectionState;

import java.util.Map;

import routing.Logger2;

public final class ScreenLockRecoveryCoroutine extends z3.i implements g4.p {
    // Fields
    public Object scope;

    public final MobileVpnService service;
    public final long lockDurationMs;
    public final String triggerReason;

    public ScreenLockRecoveryCoroutine(long j, MobileVpnService mobileVpnService, String str, x3.c_2 continuation) {
        super(2, continuation);
        this.service = mobileVpnService;
        this.lockDurationMs = j;
        this.triggerReason = str;
    }

    @Override
    public final x3.c_2 create(Object obj, x3.c_2 continuation) {
        ScreenLockRecoveryCoroutine screenLockRecoveryCoroutine = new ScreenLockRecoveryCoroutine(
                this.lockDurationMs,
                this.service,
                this.triggerReason,
                continuation);
        // The scope is stored on the copy so invokeSuspend can log against it.
        screenLockRecoveryCoroutine.scope = obj;
        return screenLockRecoveryCoroutine;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ScreenLockRecoveryCoroutine) create((r4.a0_2) obj, (x3.c_2) obj2)).invokeSuspend(t3.u_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        final MobileVpnService moblileVpnService = this.service;
        final String triggerReason = this.triggerReason;
        final long lockDurationMs = this.lockDurationMs;

        y3.a_2 suspended = y3.a_2.COROUTINE_SUSPENDED;
        q0.d_2.X(result);
        r4.a0_2 coroutineScope = (r4.a0_2) this.scope;

        try {
            MobileVpnService mobileVpnService2 = MobileVpnService.instance;
            // The state is read once here, and only its status goes into the event fields.
            VpnConnectionState vpnConnectionState = (VpnConnectionState) (
                    (u4.y_2) moblileVpnService.getEngine().commandChannel.stateFlow
            ).f();

            // Message defaults to the generic text for unknown trigger reasons
            String notificationMessage = "Screen lock recovery detected, VPN reconnection required";

            t3.f_2[] pairArr2 = new t3.f_2[6];
            pairArr2[0] = new t3.f_2("lock_duration_ms", new Long(lockDurationMs));
            // Minutes are fractional: 150000 ms gives 2.5.
            pairArr2[1] = new t3.f_2("lock_duration_minutes", new Double(lockDurationMs / 60000.0));
            pairArr2[2] = new t3.f_2("current_state", vpnConnectionState.getStatus());
            pairArr2[3] = new t3.f_2("was_connected_before_lock", moblileVpnService.unusedFlag);
            pairArr2[4] = new t3.f_2("trigger_reason", triggerReason);
            pairArr2[5] = new t3.f_2("recovery_trigger", "screen_unlock_detection");
            Map fields = u3.t_2.h0(pairArr2);

            String tr = triggerReason;
            // hashCode followed by equals selects on the exact string; an unknown reason, or a
            // hash match with a different string, keeps the default message. For example,
            // lock_duration_exceeded with 150000 ms gives "Screen locked for 2.5 minutes, VPN
            // reconnection required".
            switch (tr.hashCode()) {
                case -186340090:
                    if (!tr.equals("state_changed")) break;
                    notificationMessage = "VPN state changed from connected to disconnected/error during lock, reconnection required";
                    break;
                case 591050634:
                    if (!tr.equals("lock_duration_exceeded")) break;
                    notificationMessage = "Screen locked for " + (lockDurationMs / 60000.0) + " minutes, VPN reconnection required";
                    break;
                case 1824916286:
                    if (!tr.equals("duration_and_state")) break;
                    notificationMessage = "Screen locked for " + (lockDurationMs / 60000.0) + " minutes and VPN state changed, reconnection required";
                    break;
            }

            // The same field map travels with the event, so the UI gets the lock details alongside
            // the message.
            moblileVpnService.getEngine().getEventSink().emit(
                    "screen_lock_recovery",
                    notificationMessage,
                    fields
            );

            Logger2.info(
                    coroutineScope,
                    "Sent screen lock recovery reconnect notification to UI",
                    u3.t_2.h0(
                            new t3.f_2("reason", "screen_lock_recovery"),
                            new t3.f_2("trigger_reason", triggerReason),
                            new t3.f_2("lock_duration_minutes", new Double(lockDurationMs / 60000.0))
                    )
            );
        } catch (Exception e) {
            // A null trigger reason fails at hashCode and ends here, so no event is emitted; a
            // null exception message is logged as unknown.
            Logger2.error(
                    coroutineScope,
                    "Failed to send screen lock recovery notification",
                    u3.t_2.h0(
                            new t3.f_2("error", e.getMessage() != null ? e.getMessage() : "unknown"),
                            new t3.f_2("trigger_reason", triggerReason)
                    ),
                    e
            );
        }

        return t3.u_2.a;
    }
}

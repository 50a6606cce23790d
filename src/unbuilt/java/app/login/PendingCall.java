/*
 * Saved state for a suspended initializeVpnBackend call on a fixed handler. invokeSuspend stores
 * the resumed value and calls that method again with this frame.
 */
package app.login;

public final class PendingCall extends z3.c_2 {
    public int state;
    public final VpnMethodChannelHandler vpnHandler;

    public VpnMethodChannelHandler handler;
    public Object suspendResult;

    public PendingCall(VpnMethodChannelHandler vpnMethodChannelHandler, z3.c_2 continuation) {
        super(continuation);
        this.vpnHandler = vpnMethodChannelHandler;
    }

    @Override
    public final Object invokeSuspend(Object suspendResult) {
        this.suspendResult = suspendResult;
        // Sets the sign bit while keeping the low bits: a state of 1 becomes 0x80000001.
        this.state |= Integer.MIN_VALUE;
        return this.vpnHandler.initializeVpnBackend(this);
    }
}

/*
 * Saved state for a suspended forceResetConnection call: the handler, the reply and the resumed
 * value. invokeSuspend re-enters forceResetConnection, passing nulls and this frame.
 */
package app.login;

import io.flutter.plugin.common.MethodChannel;

public final class ChannelResumeO extends z3.c_2 {
    public VpnMethodChannelHandler vpnHandler;
    public MethodChannel.Result callResult;
    public Object suspendResult;
    public int state;

    public ChannelResumeO(x3.c_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object suspendResult) {
        this.suspendResult = suspendResult;
        // Sets the sign bit while keeping the low bits: a state of 2 becomes 0x80000002.
        this.state |= Integer.MIN_VALUE;
        return VpnMethodsKt.forceResetConnection(null, null, null, this);
    }
}

/*
 * Saved state for a suspended VpnMethodsKt.connect call: the handler, the reply and the resumed
 * value. invokeSuspend re-enters connect with only this frame.
 */
package app.login;

import io.flutter.plugin.common.MethodChannel;

public final class ChannelResumeL extends z3.c_2 {
    public VpnMethodChannelHandler vpnHandler;
    public MethodChannel.Result callResult;
    public Object suspendResult;
    public int state;

    public ChannelResumeL(x3.c_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object suspendResult) {
        this.suspendResult = suspendResult;
        // Sets the sign bit while keeping the low bits: a state of 1 becomes 0x80000001.
        this.state |= Integer.MIN_VALUE;
        return VpnMethodsKt.connect(null, null, null, this);
    }
}

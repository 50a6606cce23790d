/*
 * Saved state for a suspended clearKeepalive call: the handler, the reply, one string and the
 * resumed value. invokeSuspend re-enters clearKeepalive with only this frame.
 */
package app.login;

import io.flutter.plugin.common.MethodChannel;

public final class ChannelResumeA extends z3.c_2 {
    public VpnMethodChannelHandler vpnHandler;
    public MethodChannel.Result callResult;
    public String firstString;
    public Object suspendResult;
    public int state;

    public ChannelResumeA(x3.c_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object suspendResult) {
        this.suspendResult = suspendResult;
        // Sets the sign bit and keeps the low bits, so a state of 1 becomes 0x80000001.
        this.state |= Integer.MIN_VALUE;
        return ChannelHandlers.clearKeepalive(null, null, null, this);
    }
}

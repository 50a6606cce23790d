/*
 * Saved state for a suspended reloadServerList call: the handler, the reply, three strings kept
 * across the suspension, and the resumed value. invokeSuspend re-enters reloadServerList with only
 * this frame.
 */
package app.login;

import io.flutter.plugin.common.MethodChannel;

public final class ChannelResumeJ extends z3.c_2 {
    public VpnMethodChannelHandler vpnHandler;
    public MethodChannel.Result callResult;
    public String firstString;
    public String secondString;
    public String thirdString;
    public Object suspendResult;
    public int state;

    public ChannelResumeJ(x3.c_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object suspendResult) {
        this.suspendResult = suspendResult;
        // Sets the sign bit while keeping the low bits: a state of 1 becomes 0x80000001.
        this.state |= Integer.MIN_VALUE;
        return ChannelHandlers.reloadServerList(null, null, null, this);
    }
}

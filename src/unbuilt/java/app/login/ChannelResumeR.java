/*
 * Saved state for a suspended checkHealth call: the handler, the reply, two t3.f_2 arrays, a name,
 * an index and a count kept across the suspension. invokeSuspend re-enters checkHealth with only
 * this frame.
 */
package app.login;

import io.flutter.plugin.common.MethodChannel;

public final class ChannelResumeR extends z3.c_2 {
    public VpnMethodChannelHandler vpnHandler;
    public MethodChannel.Result callResult;
    public t3.f_2[] pairs;
    public t3.f_2[] extraPairs;
    public String name;
    public int index;
    public int count;
    public Object suspendResult;
    public int state;

    public ChannelResumeR(x3.c_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object suspendResult) {
        this.suspendResult = suspendResult;
        // Sets the sign bit while keeping the low bits: a state of 1 becomes 0x80000001.
        this.state |= Integer.MIN_VALUE;
        return VpnMethodsKt.checkHealth(null, null, this);
    }
}

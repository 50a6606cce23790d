/*
 * Saved state for a suspended handleMethodCall on a fixed VPN handler: the method call, its reply
 * and the resumed value. invokeSuspend re-enters handleMethodCall with null call and result,
 * passing this frame.
 */
package app.login;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public final class PluginCallResume extends z3.c_2 {
    public MethodCall call;
    public MethodChannel.Result callResult;
    public Object suspendResult;
    public int state;
    public final VpnMethodChannelHandler vpnHandler;

    public PluginCallResume(VpnMethodChannelHandler vpnMethodChannelHandler, z3.c_2 continuation) {
        super(continuation);
        this.vpnHandler = vpnMethodChannelHandler;
    }

    @Override
    public final Object invokeSuspend(Object suspendResult) {
        this.suspendResult = suspendResult;
        // Sets the sign bit while keeping the low bits: a state of 1 becomes 0x80000001.
        this.state |= Integer.MIN_VALUE;
        return VpnMethodChannelHandler.handleMethodCall(this.vpnHandler, null, null, this);
    }
}

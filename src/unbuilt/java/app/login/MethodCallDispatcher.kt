/*
 * Forwards a Flutter method call and its reply object unchanged to the handler's handleMethodCall.
 */
package app.login

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal suspend fun dispatchMethodCall(handler: VpnMethodChannelHandler, call: MethodCall, result: MethodChannel.Result) {
    handler.handleMethodCall(call, result)
}

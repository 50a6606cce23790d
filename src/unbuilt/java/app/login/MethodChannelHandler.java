/*
 * One handler class that fills three Flutter callback roles, chosen by whichever entry point the
 * caller uses and by the object passed in as target. Method calls split on the variant: variant 0
 * hands each call to a coroutine on the VPN handler's scope, and any other variant runs WeCom
 * authorization with a single call in flight and a timeout posted on a main-thread handler. The
 * other entry points forward a keyboard framework response, run a view visit against a class
 * array, and turn committed input content into a clip payload.
 */
package app.login;

import android.content.ClipData;
import android.content.ClipDescription;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;

import com.tencent.wework.api.IWWAPI;
import com.tencent.wework.api.model.WWAuthMessage;

import app.keepalive.TaggedHolder;
import app.wecom.PendingTimeout;
import app.wecom.WeComApiClient;
import app.wecom.WeComAuthCallback;
import app.wecom.WeComAuthError;
import app.wecom.WeComAuthHandler;

import app.animation.s0_2;

import io.flutter.embedding.android.KeyChannelResponder;
import io.flutter.embedding.android.KeyboardManager;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.util.ViewUtils;

import java.util.Map;

public final class MethodChannelHandler implements MethodChannel.MethodCallHandler, KeyEventChannel.EventResponseHandler, ViewUtils.ViewVisitor {
    /**
     * Read only by onMethodCall: 0 selects VPN dispatch, and any other value selects WeCom
     * authorization.
     */
    public final int variant;
    /**
     * Its type depends on the entry point used: VpnMethodChannelHandler, WeComAuthHandler,
     * key-event callback, Class array or m.u_2.
     */
    public final Object target;

    public MethodChannelHandler(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    // Flag bit 1 asks for read permission on the committed content before it is passed on.
    public boolean commitContent(TaggedHolder contentHolder, int flags, Bundle bundle) {
        int sdkInt = Build.VERSION.SDK_INT;
        // On API 25 and up, when flag bit 1 is set, a() is called on the content first, and any
        // exception from it makes the commit return false.
        if (sdkInt >= 25 && (flags & 1) != 0) {
            try {
                ((i0.g_2) contentHolder.value).a();
            } catch (Exception e) {
                return false;
            }
            Object contentInfo = ((i0.g_2) contentHolder.value).e();
            // Works on a copy, so the caller's bundle is not changed when the content info is
            // added.
            Bundle extras = bundle == null ? new Bundle() : new Bundle(bundle);
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", (Parcelable) contentInfo);
            bundle = extras;
        }
        i0.g_2 inputContent = (i0.g_2) contentHolder.value;
        ClipDescription description = inputContent.c();
        Uri contentUri = inputContent.f();
        // The clip carries a single item, the content URI, under the content's own description.
        ClipData clipData = new ClipData(description, new ClipData.Item(contentUri));
        e0.d_2 builder;
        // Both branches set the same clip and the same source value 2; API 31 and up use
        // TaggedHolder, and older versions fill e0.e_2 fields directly.
        if (sdkInt >= 31) {
            builder = new TaggedHolder(clipData, 2);
        } else {
            e0.e_2 compatBuilder = new e0.e_2();
            builder = compatBuilder;
            compatBuilder.c = clipData;
            compatBuilder.d = 2;
        }
        builder.o(inputContent.b());
        builder.m(bundle);
        // Returns true exactly when s0_2.f gives null for the built payload.
        return s0_2.f((m.u_2) this.target, builder.b()) == null;
    }

    @Override
    public void onFrameworkResponse(boolean z) {
        // Passes the framework's handled flag straight to the target callback.
        KeyChannelResponder.a((KeyboardManager.Responder.OnKeyEventHandledCallback) this.target, z);
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // Variant 0 forwards calls to the VPN handler; the other variant serves WeCom authorization.
        switch (this.variant) {
            case 0:
                h4.h_2.e(methodCall, "call");
                h4.h_2.e(result, "result");
                VpnMethodChannelHandler vpnMethodChannelHandler = (VpnMethodChannelHandler) this.target;
                // Returns without replying; the result object goes to MethodCallDispatcher, which
                // runs on the VPN handler's scope.
                r4.b0_2.t(vpnMethodChannelHandler.scope, null, new MethodCallDispatcher(vpnMethodChannelHandler, methodCall, result, null), 3);
                break;
            default:
                h4.h_2.e(methodCall, "call");
                h4.h_2.e(result, "result");
                // Only "wecomAuthorize" is served here, and every other method gets
                // notImplemented.
                if (!h4.h_2.a(methodCall.method, "wecomAuthorize")) {
                    result.notImplemented();
                } else {
                    Object arguments = methodCall.arguments;
                    if (!(arguments instanceof Map)) {
                        arguments = null;
                    }
                    Map<?, ?> map = (Map) arguments;
                    if (map == null) {
                        // Arguments that are not a Map are replaced by u3.q_2.b instead of being
                        // rejected, and the field checks below then decide the outcome.
                        map = u3.q_2.b;
                    }
                    WeComAuthHandler authHandler = (WeComAuthHandler) this.target;
                    Object corpIdValue = map.get("corpId");
                    // Each value is kept only if it is a String; any other type counts as missing.
                    String corpId = corpIdValue instanceof String ? (String) corpIdValue : null;
                    Object agentIdValue = map.get("agentId");
                    String agentId = agentIdValue instanceof String ? (String) agentIdValue : null;
                    Object schemeValue = map.get("scheme");
                    String scheme = schemeValue instanceof String ? (String) schemeValue : null;
                    Object stateValue = map.get("state");
                    if (!(stateValue instanceof String)) {
                        stateValue = null;
                    }
                    String state = (String) stateValue;
                    // corpId, agentId and scheme must be non-empty, but state only has to be
                    // non-null. So state "" is accepted, while corpId "" gets the missing-fields
                    // error.
                    if (!(corpId == null || corpId.length() == 0) && !(agentId == null || agentId.length() == 0) && !(scheme == null || scheme.length() == 0) && state != null) {
                        // Only one authorization can be in flight. A second call is rejected here,
                        // and the first call's pending result is left untouched.
                        if (authHandler.pendingResult != null) {
                            result.error("wecom_auth_failed", "another WeCom authorization is in progress", null);
                        } else {
                            WeComApiClient client = authHandler.client;
                            // The install check runs before pendingResult is stored, so this error
                            // leaves no pending state behind.
                            if (!client.getApi().isWWAppInstalled()) {
                                result.error("wecom_sdk_not_installed", "WeCom (WeChat Work) is not installed", null);
                            } else {
                                // Stored before the message is sent, so any call arriving after
                                // this point is rejected by the check above.
                                authHandler.pendingResult = result;
                                client.corpId = corpId;
                                client.agentId = agentId;
                                client.scheme = scheme;
                                // Re-register the API when the callback scheme changed.
                                if (!h4.h_2.a(client.registeredScheme, scheme)) {
                                    // The old API is detached and cleared only if some scheme was
                                    // registered before, and errors from detach are ignored.
                                    if (client.registeredScheme != null) {
                                        try {
                                            IWWAPI api = client.api;
                                            if (api != null) {
                                                api.detach();
                                            }
                                        } catch (Throwable ignored) {
                                        }
                                        client.api = null;
                                    }
                                    client.getApi().registerApp(client.scheme);
                                    // Recording the scheme makes a later call with the same scheme
                                    // skip this whole block. For example, two calls with scheme
                                    // "x" register only once.
                                    client.registeredScheme = client.scheme;
                                }
                                WeComAuthHandler listener = client.authHandler;
                                WWAuthMessage.Req req = new WWAuthMessage.Req();
                                // Each request field is assigned from the client and then passed
                                // to checkValue.
                                WeComApiClient.checkValue(req.sch = client.scheme);
                                WeComApiClient.checkValue(req.appId = client.corpId);
                                WeComApiClient.checkValue(req.agentId = client.agentId);
                                // state goes into the request as given and is not kept on the
                                // client.
                                req.state = state;
                                // A false return reports an error only if the client has a
                                // listener, and the timeout below is still scheduled in either
                                // case.
                                if (!client.getApi().sendMessage(req, new WeComAuthCallback(client)) && listener != null) {
                                    listener.finishWithError(new WeComAuthError("failed to dispatch WeCom auth"));
                                }
                                // Schedule the authorization timeout on the main handler.
                                TaggedHolder mainHandler = authHandler.mainHandler;
                                // The delayed task is built around authHandler and posted with a
                                // delay of authHandler.timeoutMillis.
                                androidx.activity.d_2 timeoutTask = new androidx.activity.d_2(4, new androidx.activity.e_2(2, authHandler));
                                // getClass() throws if mainHandler is null, so the post never runs
                                // on a missing handler.
                                mainHandler.getClass();
                                ((Handler) mainHandler.value).postDelayed(timeoutTask, authHandler.timeoutMillis);
                                // Keeps the handler and the task together in pendingTimeout.
                                authHandler.pendingTimeout = new PendingTimeout(mainHandler, timeoutTask);
                            }
                        }
                    } else {
                        // Sent when any of corpId, agentId or scheme is missing or empty, or state
                        // is missing.
                        result.error("wecom_auth_failed", "missing corpId/agentId/scheme/state", null);
                    }
                }
                break;
        }
    }

    @Override
    public boolean run(View view) {
        // Delegates the visit to ViewUtils.b, with the target used as a Class array.
        return ViewUtils.b((Class[]) this.target, view);
    }
}

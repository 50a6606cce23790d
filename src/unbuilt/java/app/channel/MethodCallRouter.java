/*
 * Answers Flutter method-channel calls for MainActivity, with the selector fixed at construction
 * deciding which set of methods an instance serves. Selector 0 serves showToast, minimizeApp and
 * installApk, each replying success(true) or a named error code; any other selector serves only
 * initializeBackend. That path builds a VpnMethodChannelHandler once, stores it on the activity
 * for reuse, and then launches a coroutine on the activity lifecycle's scope that is given the
 * pending result. Unknown method names get notImplemented.
 */
package app.channel;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleCoroutineScopeImpl;

import com.pelvafen.client.MainActivity;

import app.common.Logger;
import routing.RoutingConfigManager;
import app.coroutines.CoroutineBuilders;
import app.coroutines.CoroutineErrorHandler;
import app.coroutines.android.HandlerDispatcher;
import app.coroutines.internal.FilterModeNames;
import app.login.VpnMethodChannelHandler;
import app.plugin.PluginHost;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Lazy;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import org.koin.android.ext.android.AndroidKoinScopeExtKt;

public final class MethodCallRouter implements MethodChannel.MethodCallHandler {
    /**
     * 0 selects the toast, minimize and install handler; every other value selects backend
     * initialisation.
     */
    public final int selector;
    public final MainActivity activity;

    public MethodCallRouter(MainActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity mainActivity;
        Object arguments;
        switch (this.selector) {
            case 0:
                mainActivity = this.activity;
                String method = call.method;
                // A null method name cannot match any case, so it is rejected before hashCode is
                // called on it.
                if (method == null) {
                    result.notImplemented();
                    return;
                }
                // Dispatch on the hash codes of "showToast", "minimizeApp" and "installApk".
                int hashCode = method.hashCode();
                // Each hash match is confirmed with equals, because different strings can share a
                // hash; a hash hit with a different name still ends in notImplemented.
                if (hashCode != -1913642710) {
                    if (hashCode != 677170851) {
                        if (hashCode != 900412033 || !method.equals("installApk")) {
                            result.notImplemented();
                            return;
                        }

                        Logger.logWarning(mainActivity, "APK installation requested");
                        arguments = call.arguments;

                        try {
                            Map argumentMap;
                            // Arguments that are not a Map, or a filePath that is missing or not a
                            // String, all end as INVALID_ARGUMENTS.
                            if (arguments instanceof Map) {
                                argumentMap = (Map) arguments;
                            } else {
                                argumentMap = null;
                            }

                            Object filePathValue;
                            if (argumentMap != null) {
                                filePathValue = argumentMap.get("filePath");
                            } else {
                                filePathValue = null;
                            }

                            String filePath;
                            if (filePathValue instanceof String) {
                                filePath = (String) filePathValue;
                            } else {
                                filePath = null;
                            }

                            if (filePath == null) {
                                result.error("INVALID_ARGUMENTS", "File path is required", null);
                                return;
                            }

                            File apkFile = new File(filePath);
                            // Only existence is checked here; later failures, such as FileProvider
                            // rejecting a path outside its configured roots, throw and are
                            // reported as INSTALL_FAILED.
                            if (!apkFile.exists()) {
                                result.error("FILE_NOT_FOUND", "APK file not found: " + filePath, null);
                                return;
                            }

                            // The authority is the package name plus ".fileprovider", so it has to
                            // match the provider declared for this package or getUriForFile
                            // throws.
                            Uri apkUri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", apkFile);
                            Intent intent = new Intent("android.intent.action.VIEW");
                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                            // 268435456 is FLAG_ACTIVITY_NEW_TASK and 1 is
                            // FLAG_GRANT_READ_URI_PERMISSION, which lets the installer read the
                            // content URI.
                            intent.addFlags(268435456);
                            intent.addFlags(1);
                            // Checking for a handler first avoids ActivityNotFoundException and
                            // gives the caller NO_HANDLER instead.
                            if (intent.resolveActivity(mainActivity.getPackageManager()) != null) {
                                mainActivity.startActivity(intent);
                                result.success(true);
                            } else {
                                result.error("NO_HANDLER", "No application can handle APK installation", null);
                            }
                        } catch (Exception e) {
                            result.error("INSTALL_FAILED", "Failed to install APK: " + e.getMessage(), null);
                        }
                        return;
                    }

                    if (!method.equals("minimizeApp")) {
                        result.notImplemented();
                        return;
                    }

                    try {
                        // Passing true moves the whole task back even when this activity is not
                        // the task root.
                        mainActivity.moveTaskToBack(true);
                        result.success(true);
                    } catch (Exception e) {
                        Logger.logInfo(mainActivity, "Failed to move app to background", e);
                        result.error("MINIMIZE_FAILED", "Failed to minimize app: " + e.getMessage(), null);
                    }
                    return;
                }

                if (!method.equals("showToast")) {
                    result.notImplemented();
                    return;
                }

                arguments = call.arguments;
                try {
                    Map argumentMap;
                    if (arguments instanceof Map) {
                        argumentMap = (Map) arguments;
                    } else {
                        argumentMap = null;
                    }

                    Object value;
                    if (argumentMap != null) {
                        value = argumentMap.get("message");
                    } else {
                        value = null;
                    }

                    String text;
                    if (value instanceof String) {
                        text = (String) value;
                    } else {
                        text = null;
                    }

                    // A missing or non-String message falls back to "Unknown message" rather than
                    // failing.
                    String message = text;
                    if (text == null) {
                        message = "Unknown message";
                    }

                    if (argumentMap != null) {
                        value = argumentMap.get("duration");
                    } else {
                        value = null;
                    }

                    if (value instanceof String) {
                        text = (String) value;
                    } else {
                        text = null;
                    }

                    if (text == null) {
                        text = "short";
                    }

                    // Only the exact string "long" gives 1 (Toast.LENGTH_LONG); "short", a missing
                    // value or anything else, such as "LONG", gives 0 (LENGTH_SHORT).
                    int toastLength = text.equals("long") ? 1 : 0;
                    // The toast is posted to the UI thread and success is returned at once,
                    // without waiting for it to appear.
                    mainActivity.runOnUiThread(new MessageRunnable(mainActivity, message, toastLength));
                    result.success(true);
                } catch (Exception e) {
                    Logger.logInfo(mainActivity, "Failed to show toast", e);
                    result.error("TOAST_FAILED", "Failed to show toast: " + e.getMessage(), null);
                }
                return;
            default:
                mainActivity = this.activity;
                // areEqual tolerates a null method name, which simply falls to notImplemented.
                if (!Intrinsics.areEqual(call.method, "initializeBackend")) {
                    result.notImplemented();
                    return;
                }

                Logger.logWarning(mainActivity, "Backend initialization requested");
                VpnMethodChannelHandler handler = mainActivity.platformChannelHandler;
                // A handler stored by an earlier call is reused, so channels are set up once per
                // activity; after a failed setup the field stays null and a later call tries
                // again.
                if (handler == null) {
                    FlutterEngine flutterEngine = mainActivity.getFlutterEngine();
                    if (flutterEngine == null) {
                        Logger.logInfo(mainActivity, "FlutterEngine is null, cannot setup PlatformChannelHandler", null);
                        handler = null;
                    } else {
                        try {
                            // PluginHost is resolved from the activity's Koin scope and the
                            // routing manager from the activity's lazy delegate, which initialises
                            // it on first access.
                            PluginHost pluginHost = (PluginHost) AndroidKoinScopeExtKt.getKoinScope(mainActivity).get(Reflection.getOrCreateKotlinClass(PluginHost.class), null, null);
                            RoutingConfigManager routingConfigManager = (RoutingConfigManager) ((Lazy) mainActivity.routingConfigManagerDelegate).getValue();
                            handler = new VpnMethodChannelHandler(pluginHost, mainActivity, routingConfigManager);
                            BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
                            handler.setupChannels(binaryMessenger);
                            // Stored only after setupChannels returns, so a throw leaves no
                            // half-built handler on the activity.
                            mainActivity.platformChannelHandler = handler;
                            Logger.logWarning(mainActivity, "PlatformChannelHandler initialized");
                        } catch (Exception e) {
                            Logger.logInfo(mainActivity, "Failed to setup PlatformChannelHandler", e);
                            handler = null;
                        }
                    }
                }

                if (handler != null) {
                    Lifecycle lifecycle = mainActivity.getLifecycle();

                    // Reuse the lifecycle's coroutine scope, creating and registering it once if missing.
                    LifecycleCoroutineScopeImpl scope;
                    scopeLookup:
                    while (true) {
                        // Reads the lifecycle's shared scope reference and uses any scope already
                        // stored there.
                        AtomicReference scopeRef = lifecycle.getInternalScopeRef();
                        scope = (LifecycleCoroutineScopeImpl) scopeRef.get();
                        if (scope != null) {
                            break;
                        }

                        // A fresh scope pairs a new job with the main dispatcher's immediate
                        // variant; it is kept only if it wins the compareAndSet below.
                        CoroutineErrorHandler job = CoroutineBuilders.supervisorJob();
                        CoroutineContext context = Logger.combineContext(job, ((HandlerDispatcher) FilterModeNames.mainDispatcher).immediate);
                        scope = new LifecycleCoroutineScopeImpl(lifecycle, context);
                        do {
                            // Only the thread whose compareAndSet succeeds registers its scope
                            // with the lifecycle; a loser sees a non-null reference, leaves the
                            // inner loop, and the outer loop picks up the winner's scope while its
                            // own is dropped.
                            if (scopeRef.compareAndSet(null, scope)) {
                                scope.register();
                                break scopeLookup;
                            }
                        } while (scopeRef.get() == null);
                    }

                    // The MethodChannel result is handed to the AttachResult block, so this branch
                    // does not reply itself; the reply comes from that coroutine.
                    CoroutineBuilders.launch(scope, null, new AttachResult(handler, result, null), 3);
                    return;
                }

                // Reached when the engine is null or setup threw, so the caller gets INIT_FAILED.
                Logger.logInfo(mainActivity, "Failed to setup PlatformChannelHandler", null);
                result.error("INIT_FAILED", "Handler creation failed", null);
        }
    }
}

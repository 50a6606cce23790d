/*
 * Checks and requests the two system grants the VPN flow needs: VPN consent through
 * VpnService.prepare, and battery-optimization exemption through PowerManager. Results come back
 * as VPNPermissionResult values with a user-facing message rather than as exceptions. Outcomes of
 * requests started from the activity arrive through handleActivityResult, keyed by request codes
 * 1001 and 1002; MainActivity also checks 1002.
 */
package com.pelvafen.client.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.PowerManager;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import static com.pelvafen.client.infrastructure.logging.LoggingExtensionsKt.logError;
import static com.pelvafen.client.infrastructure.logging.LoggingExtensionsKt.logInfo;

public final class PermissionManager {
    public final Context context;
    public final String packageName;
    /**
     * The PowerManager is looked up on the first isBatteryOptimizationIgnored call and reused
     * after that.
     */
    public final Lazy<PowerManager> powerManagerProvider;

    public PermissionManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.powerManagerProvider = LazyKt.lazy(() -> (PowerManager) context.getSystemService(Context.POWER_SERVICE));
        // Read once. It forms the package: URI of the exemption request and is the argument passed
        // to isIgnoringBatteryOptimizations.
        String packageName = context.getPackageName();
        Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
        this.packageName = packageName;
    }

    /**
     * Never throws: every failure becomes a non-granted result with a user-facing message.
     */
    public final VPNPermissionResult checkVPNPermissionStatus() {
        try {
            // VpnService.prepare returns null once the user has granted VPN consent
            VPNPermissionStatus vpnPermissionStatus = VpnService.prepare(this.context) == null ? VPNPermissionStatus.AUTHORIZED : VPNPermissionStatus.NOT_DETERMINED;
            // NOT_DETERMINED yields the request-needed result, AUTHORIZED the granted one, and any
            // other status the unknown-state one.
            return vpnPermissionStatus != VPNPermissionStatus.NOT_DETERMINED ? vpnPermissionStatus != VPNPermissionStatus.AUTHORIZED ? new VPNPermissionResult(false, vpnPermissionStatus, "VPN权限状态未知", null) : new VPNPermissionResult(true, vpnPermissionStatus, "VPN权限已授权", null) : new VPNPermissionResult(false, vpnPermissionStatus, "需要请求VPN权限才能建立连接", null);
        } catch (SecurityException e) {
            // A SecurityException maps to RESTRICTED and any other exception to DENIED. Both
            // results keep the exception message as their detail.
            logInfo(this, "VPN permission restricted by system policy", e);
            return new VPNPermissionResult(false, VPNPermissionStatus.RESTRICTED, "VPN功能被系统限制，请检查设备管理策略", e.getMessage());
        } catch (Exception e) {
            logInfo(this, "Error checking VPN permission status", e);
            return new VPNPermissionResult(false, VPNPermissionStatus.DENIED, "检查VPN权限状态时发生错误", e.getMessage());
        }
    }

    /**
     * There are three outcomes. An app that is already exempt returns at once. Otherwise the
     * system request screen is started for a result, and if starting it throws, a dialog points to
     * the settings instead.
     */
    public final void requestBatteryOptimizationExemption(Activity activity) {
        // If the app is already exempt, neither the intent nor the dialog is shown.
        if (isBatteryOptimizationIgnored()) {
            return;
        }
        Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        // The package: URI names this app as the one asking for the exemption.
        intent.setData(Uri.parse("package:" + this.packageName));
        try {
            // The outcome reaches the activity's onActivityResult with request code 1002.
            activity.startActivityForResult(intent, 1002);
        } catch (Exception e) {
            logError(this, "Direct battery optimization intent not supported, showing dialog", e);
            // The channel calls this off the main thread; the dialog must be built on it.
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle("电池优化设置").setMessage("为确保VPN连接稳定，请在电池优化设置中将本应用加入白名单").setPositiveButton("去设置", new BatterySettingsClickListener(activity, this)).setNegativeButton("取消", new DismissClickListener()).show());
        }
    }

    public final boolean isBatteryOptimizationIgnored() {
        // The value is queried fresh on each call, so it reflects a change the user made in
        // settings since the last call.
        return this.powerManagerProvider.getValue().isIgnoringBatteryOptimizations(this.packageName);
    }

    /**
     * Outcome of the VPN consent dialog (1001) or the battery exemption request (1002), as the
     * Activity receives it; the state is read again from the system rather than from resultCode.
     */
    public final void handleActivityResult(int requestCode, int resultCode) {
        // resultCode is only logged. For example, a cancelled dialog still logs the granted status
        // when consent had already been given.
        if (requestCode == 1001) {
            VPNPermissionResult result = checkVPNPermissionStatus();
            logInfo(this, "VPN permission dialog result: " + result.status.getValue() + " (resultCode=" + resultCode + ")", (Throwable) null);
        } else if (requestCode == 1002) {
            logInfo(this, "Battery optimization request result: ignored=" + isBatteryOptimizationIgnored() + " (resultCode=" + resultCode + ")", (Throwable) null);
        }
    }
}

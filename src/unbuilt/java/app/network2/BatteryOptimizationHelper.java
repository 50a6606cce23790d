package app.network2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.PowerManager;

import androidx.activity.e_2;

import app.base.LazySettings;
import app.jvm.Intrinsics;

import routing.Logger2;

public final class BatteryOptimizationHelper {
    public final Context context;
    public final String packageName;
    public final LazySettings powerManagerProvider;

    public BatteryOptimizationHelper(Context context) {
        Intrinsics.e(context, "context");
        this.context = context;
        this.powerManagerProvider = new LazySettings(new e_2(1, this));
        String packageName = context.getPackageName();
        Intrinsics.d(packageName, "getPackageName(...)");
        this.packageName = packageName;
    }

    /**
     * Never throws: every failure becomes a non-granted result with a user-facing message.
     */
    public final VpnPermissionResult checkVpnPermission() {
        try {
            // VpnService.prepare returns null once the user has granted VPN consent
            VpnPermissionStatus vpnPermissionStatus = VpnService.prepare(this.context) == null ? VpnPermissionStatus.AUTHORIZED : VpnPermissionStatus.NOT_DETERMINED;
            int iOrdinal = vpnPermissionStatus.ordinal();
            // Ordinal 0 yields the request-needed result, ordinal 2 the granted one, and any other
            // ordinal the unknown-state one. Reordering VpnPermissionStatus changes which branch
            // runs.
            return iOrdinal != 0 ? iOrdinal != 2 ? new VpnPermissionResult(false, vpnPermissionStatus, "VPN权限状态未知", null) : new VpnPermissionResult(true, vpnPermissionStatus, "VPN权限已授权", null) : new VpnPermissionResult(false, vpnPermissionStatus, "需要请求VPN权限才能建立连接", null);
        } catch (SecurityException e) {
            Logger2.logInfo(this, "VPN permission restricted by system policy", e);
            return new VpnPermissionResult(false, VpnPermissionStatus.RESTRICTED, "VPN功能被系统限制，请检查设备管理策略", e.getMessage());
        } catch (Exception e2) {
            Logger2.logInfo(this, "Error checking VPN permission status", e2);
            return new VpnPermissionResult(false, VpnPermissionStatus.DENIED, "检查VPN权限状态时发生错误", e2.getMessage());
        }
    }

    public final void requestBatteryOptimizationExemption(Activity activity) {
        // If the app is already exempt, neither the intent nor the dialog is shown.
        if (((PowerManager) this.powerManagerProvider.getValue()).isIgnoringBatteryOptimizations(this.packageName)) {
            return;
        }
        Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        intent.setData(Uri.parse("package:" + this.packageName));
        try {
            // The outcome reaches the activity's onActivityResult with request code 1002.
            activity.startActivityForResult(intent, 1002);
        } catch (Exception e) {
            Logger2.logError(this, "Direct battery optimization intent not supported, showing dialog", e);
            new AlertDialog.Builder(activity).setTitle("电池优化设置").setMessage("为确保VPN连接稳定，请在电池优化设置中将本应用加入白名单").setPositiveButton("去设置", new BatterySettingsClickListener(activity, this)).setNegativeButton("取消", new DismissClickListener()).show();
        }
    }
}

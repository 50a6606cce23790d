package app.network2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import routing.Logger2;

/**
 * Positive button of the fallback dialog, which is shown only after the per-package exemption
 * request could not be launched.
 */
public final class BatterySettingsClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final BatteryOptimizationHelper permissionManager;

    public BatterySettingsClickListener(Activity activity, BatteryOptimizationHelper batteryOptimizationHelper) {
        this.activity = activity;
        this.permissionManager = batteryOptimizationHelper;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        BatteryOptimizationHelper batteryOptimizationHelper = this.permissionManager;
        Activity activity = this.activity;
        // Opens the general battery optimization list instead of that request; any failure is
        // logged and the click does nothing more.
        try {
            activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        } catch (Exception e) {
            Logger2.logError(batteryOptimizationHelper, "Failed to open battery optimization settings", e);
        }
    }
}

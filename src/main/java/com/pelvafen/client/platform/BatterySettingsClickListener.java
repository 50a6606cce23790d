/*
 * Dialog button handler that opens the system battery optimization settings screen through an
 * implicit intent on the given activity, whichever button was pressed.
 */
package com.pelvafen.client.platform;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import static com.pelvafen.client.infrastructure.logging.LoggingExtensionsKt.logError;

public final class BatterySettingsClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final PermissionManager permissionManager;

    public BatterySettingsClickListener(Activity activity, PermissionManager permissionManager) {
        this.activity = activity;
        this.permissionManager = permissionManager;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        PermissionManager permissionManager = this.permissionManager;
        Activity activity = this.activity;
        try {
            // If no activity handles the intent, or starting it fails in any other way, the
            // exception is logged under permissionManager instead of escaping from the click.
            activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        } catch (Exception e) {
            logError(permissionManager, "Failed to open battery optimization settings", e);
        }
    }
}

package ui.insets;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import app.animation.DisconnectedState;

import runtime.Intrinsics;

public final class WindowInsetsProvider {

    public static final WindowInsetsProvider instance = new WindowInsetsProvider();

    public final DisconnectedState getInsets(Context context) {
        String paramName = "context";
        Intrinsics.checkNotNullParameter(context, paramName);
        WindowManager windowManager = (WindowManager) context.getSystemService(WindowManager.class);
        WindowMetrics currentWindowMetrics = windowManager.getCurrentWindowMetrics();
        WindowInsets windowInsets = currentWindowMetrics.getWindowInsets();
        Intrinsics.checkNotNullExpressionValue(windowInsets, "context.getSystemService…indowMetrics.windowInsets");
        DisconnectedState insetsCompat = DisconnectedState.wrap(windowInsets, null);
        return insetsCompat;
    }
}

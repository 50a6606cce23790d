/*
 * Reads the current window's insets through WindowManager and converts them to the AndroidX
 * WindowInsetsCompat type.
 */
package ui.insets;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.internal.Intrinsics;

public final class WindowInsetsProvider {

    public static final WindowInsetsProvider instance = new WindowInsetsProvider();

    public final WindowInsetsCompat getInsets(Context context) {
        String paramName = "context";
        Intrinsics.checkNotNullParameter(context, paramName);
        // getCurrentWindowMetrics is available from API level 30, so this path needs a device at
        // that level or above.
        WindowManager windowManager = (WindowManager) context.getSystemService(WindowManager.class);
        WindowMetrics currentWindowMetrics = windowManager.getCurrentWindowMetrics();
        WindowInsets windowInsets = currentWindowMetrics.getWindowInsets();
        Intrinsics.checkNotNullExpressionValue(windowInsets, "context.getSystemService…indowMetrics.windowInsets");
        // No view is passed, so the conversion does not use any view's root insets.
        WindowInsetsCompat insetsCompat = WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null);
        return insetsCompat;
    }
}

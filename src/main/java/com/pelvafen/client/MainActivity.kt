/*
 * Hosts the Flutter UI and owns the one PlatformChannelHandler that native code reaches through
 * the companion field. configureFlutterEngine builds the handler from Koin's VPNServiceInterface
 * and binds it to the engine's messenger. onActivityResult forwards every result to the handler.
 * onDestroy cleans the handler up and clears the field, so later events find no handler to reach.
 */
package com.pelvafen.client

import android.content.Intent
import com.pelvafen.client.domain.interfaces.VPNServiceInterface
import com.pelvafen.client.presentation.flutter.PlatformChannelHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * The Flutter host activity: builds the channel handler with itself as context (the permission and
 * battery requests need an Activity) and forwards activity results to it.
 */
class MainActivity : FlutterActivity(), KoinComponent {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Both get() calls resolve from Koin, so Koin must already be running;
        // MainApplication.onCreate starts it, and that runs before any activity is created.
        val handler = PlatformChannelHandler(get<VPNServiceInterface>(), this, get())
        handler.configureFlutter(flutterEngine.dartExecutor.binaryMessenger)
        // The field is set only after configureFlutter has run, so a reader never sees a handler
        // that has no messenger yet.
        platformChannelHandler = handler
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        platformChannelHandler?.handleActivityResult(requestCode, resultCode)
        // Request code 1002 is the code PermissionManager.requestBatteryOptimizationExemption
        // starts its intent with. After the handler has logged the result, it is asked for a fresh
        // battery status as well.
        if (requestCode == BATTERY_OPTIMIZATION_REQUEST_CODE) {
            platformChannelHandler?.checkBatteryOptimizationStatus()
        }
    }

    override fun onDestroy() {
        platformChannelHandler?.cleanup()
        platformChannelHandler = null
        super.onDestroy()
    }

    companion object {
        private const val BATTERY_OPTIMIZATION_REQUEST_CODE = 1002

        /** Read by ConnectionManager (traffic events) and ServerManagerImpl (ping_results). */
        @Volatile
        @JvmStatic
        var platformChannelHandler: PlatformChannelHandler? = null
    }
}

package com.pelvafen.client.platform

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService
import timber.log.Timber
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = PermissionManager(context)
    private val logged = mutableListOf<String>()

    /** An Activity on which no settings screen can be opened, as on devices without it. */
    class NoSettingsActivity : Activity() {
        override fun startActivityForResult(intent: Intent, requestCode: Int) =
            if (requestCode >= 0) throw ActivityNotFoundException(intent.action) else super.startActivityForResult(intent, requestCode)
    }

    private fun setIgnoring(ignored: Boolean) =
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, ignored)

    @After
    fun tearDown() = Timber.uprootAll()

    @Test
    fun vpnPermissionFollowsPrepare() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val needed = manager.checkVPNPermissionStatus()
        assertFalse(needed.granted)
        assertEquals("not_determined", needed.status.value)

        ShadowVpnService.setPrepareResult(null)
        val granted = manager.checkVPNPermissionStatus()
        assertTrue(granted.granted)
        assertEquals(VPNPermissionStatus.AUTHORIZED, granted.status)
    }

    @Test
    fun batteryCheckAndRequestFollowPowerManager() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        setIgnoring(true)
        assertTrue(manager.isBatteryOptimizationIgnored())
        manager.requestBatteryOptimizationExemption(activity)
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        setIgnoring(false)
        assertFalse(manager.isBatteryOptimizationIgnored())
        manager.requestBatteryOptimizationExemption(activity)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1002, started.requestCode)
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", started.intent.action)
        assertEquals("package:" + context.packageName, started.intent.dataString)
    }

    @Test
    fun batteryRequestFallsBackToDialogOpeningSettingsList() {
        setIgnoring(false)
        val activity = Robolectric.buildActivity(NoSettingsActivity::class.java).setup().get()
        // The channel calls it from an IO thread: the dialog must still be built on the main thread.
        thread { manager.requestBatteryOptimizationExemption(activity) }.join()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun activityResultsRereadTheSystemState() {
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { logged += message }
        })
        ShadowVpnService.setPrepareResult(null)
        setIgnoring(true)
        manager.handleActivityResult(1001, Activity.RESULT_CANCELED)
        manager.handleActivityResult(1002, Activity.RESULT_CANCELED)
        manager.handleActivityResult(7, Activity.RESULT_OK)
        assertEquals(
            listOf(
                "VPN permission dialog result: authorized (resultCode=0)",
                "Battery optimization request result: ignored=true (resultCode=0)",
            ),
            logged,
        )
    }
}

/*
 * Checks the VPN error handling: the notification posted for an error, the retry cap, how error
 * codes map to categories and localized messages, and how timed-out operations map to codes and
 * expected durations. Robolectric shadows of the notification manager and the main looper show
 * what the handler posted and scheduled. Tests that change the default locale restore it after
 * each test.
 */
package com.pelvafen.client.infrastructure.error

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.core.app.NotificationCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ErrorHandlerTest {
    /**
     * Captured at construction so `restoreLocale` can reset the locale after any test changes it.
     */
    private val defaultLocale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    @Test
    fun handleVPNErrorPostsTheUserMessageOnTheErrorChannel() {
        // English is set so the notification text can be compared exactly.
        Locale.setDefault(Locale.ENGLISH)
        val context = RuntimeEnvironment.getApplication()
        ErrorHandler(context).handleVPNError(
            VPNServiceError.TimeoutError("Operation 'authentication' timed out", "authentication", 14000L, 14000L,
                VPNErrorCode.AUTH_TOKEN_EXPIRED)
        )

        val manager = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val notification = manager.getNotification(2001)
        assertEquals("vpn_error_channel", notification.channelId)
        assertEquals(android.R.drawable.ic_dialog_alert, notification.smallIcon.resId)
        // The 14,000 ms timeout appears in the text as "14s".
        assertEquals("Authentication token has expired, please login again (timeout: 14s)",
            notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
    }

    @Test
    fun retriesStopAtTheCapForConnectionAndReconnectionFailures() {
        val handler = ErrorHandler(RuntimeEnvironment.getApplication())
        val retried = mutableListOf<String>()
        // The test expects attempt 2 to be retried and attempt 3 not, so 3 is at the cap for both
        // connection and reconnection failures.
        handler.handleVPNError(VPNServiceError.ConnectionFailed("down", "srv", 2, null, VPNErrorCode.NETWORK_UNREACHABLE), { retried += "connect 2" })
        handler.handleVPNError(VPNServiceError.ConnectionFailed("down", "srv", 3, null, VPNErrorCode.NETWORK_UNREACHABLE), { retried += "connect 3" })
        handler.handleVPNError(VPNServiceError.ReconnectionFailed("down", 3, "timeout"), { retried += "reconnect 3" })
        // Advancing the main looper by 5 s runs any retry posted with a delay; without it, no
        // callback would run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf("connect 2"), retried)
    }

    @Test
    fun serverCodeKeepsItsCategoryAndTextAndAnUnlistedCodeNamesItsNumber() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
        val rejected = VPNServiceError.AuthenticationFailed("PASS", "2105", true, "SDWAN", VPNErrorCode.AUTH_INVALID_CREDENTIALS)
        val map = rejected.toMap()
        // The code from AUTH_INVALID_CREDENTIALS comes out as 2000 in category "Authentication",
        // with the server code "2105" kept as a string.
        assertEquals(listOf(2000, "Authentication", "2105", "AUTHENTICATION_FAILED"),
            listOf(map["error_code"], map["error_category"], map["server_error_code"], map["type"]))
        assertEquals("用户名或密码错误", rejected.getUserFriendlyMessage())

        Locale.setDefault(Locale.ENGLISH)
        val already = VPNServiceError.ConnectionFailed("Already connected to a server", "srv", VPNErrorCode.ALREADY_EXISTS)
        // An ALREADY_EXISTS code with no listed message falls back to naming its number, here 5.
        assertEquals("Unknown error (error code: 5)", already.getUserFriendlyMessage())
    }

    @Test
    fun timeoutOperationsMapToTheirCodeAndExpectedDuration() {
        val manager = TimeoutManager()
        // The operation name is trimmed and compared without case, so " DNS " maps to the DNS
        // failure code with a 10,000 ms expected duration.
        val dns = manager.createTimeoutError(" DNS ", 12000L)
        assertEquals(listOf<Any>(VPNErrorCode.NETWORK_DNS_FAILURE, 12000L, 10000L),
            listOf(dns.errorCode, dns.timeoutDuration, dns.expectedDuration))
        val unknown = manager.createTimeoutError("upload", 31000L)
        // An unmatched operation gets NETWORK_TIMEOUT with a 30,000 ms expected duration.
        assertEquals(listOf<Any>(VPNErrorCode.NETWORK_TIMEOUT, 30000L), listOf(unknown.errorCode, unknown.expectedDuration))
    }
}

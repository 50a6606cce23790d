/*
 * Dispatches on an integer tag to one of several small actions, each casting the single payload to
 * the type that action needs and returning a value, Unit or null. Tags 0 to 8 have their own
 * branches, and every other value, negatives included, falls through to the log-directory branch.
 * A payload of the wrong type for its tag throws ClassCastException at the cast. The class is
 * itself a zero-argument function, so it can be passed wherever such a lambda is expected.
 */
package androidx.activity

import android.content.Context
import android.os.PowerManager
import arrays.ArrayWrapper
import auth.AuthCallback
import auth.AuthFailure
import app.network2.BatteryOptimizationHelper
import app.sytetec.RuleHolder
import java.io.File
import routing.Logger2
import app.logs.LogFileManager
import org.koin.core.scope.Scope
import share.ContextProvider
import app.tunnel.DefaultTag
import app.tunnel.IwanTag
import app.tunnel.SrTag
import app.vpn2.VpnManager
import vpnstate.Dependencies

/** Runs one of several small actions on [payload], selected by [tag]. */
class TaggedInvoker(
    @JvmField val tag: Int,
    @JvmField val payload: Any,
) : () -> Any? {
    override fun invoke(): Any? = when (tag) {
        0 -> {
            (payload as ComponentActivity).reportFullyDrawn()
            // This branch returns null rather than Unit.
            null
        }

        1 -> {
            (payload as BatteryOptimizationHelper)
                .context.getSystemService(Context.POWER_SERVICE) as PowerManager
        }

        2 -> {
            // Uses a fixed code and message, and whatever onFailure returns becomes the result.
            val err = AuthFailure(
                code = "wecom_auth_failed",
                message = "WeCom authorization timed out",
            )
            (payload as AuthCallback).onFailure(err)
        }

        3 -> {
            // Returns the payload unchanged once it passes the Throwable cast.
            payload as Throwable
        }

        // Appends a fixed suffix to the package name, so com.example.app gives
        // com.example.app.flutter.share_provider.
        4 -> {
            (payload as ContextProvider).provideContext().packageName + ".flutter.share_provider"
        }

        5 -> {
            (payload as Dependencies).context
                .getSharedPreferences("vpn_state_prefs", Context.MODE_PRIVATE)
        }

        6 -> {
            val scope = payload as Scope
            // Resolves RuleHolder from the Koin scope and returns whatever rules.get() yields.
            scope.get<RuleHolder>().rules.get()
        }

        7 -> {
            val component = (payload as VpnManager).vpnComponent
            // Reading the owner and acting on it both happen under lifecycleLock.
            synchronized(component.lifecycleLock) {
                when (val owner = component.connectionState) {
                    is IwanTag -> {
                        val currentSnapshot = component.snapshot
                        // An iWAN owner without a snapshot only logs, and otherwise the connection
                        // restarts.
                        if (currentSnapshot == null) {
                            Logger2.logDebug(
                                component,
                                "refreshDnsEngineLifecycle ignored: no installed snapshot",
                            )
                        } else {
                            Logger2.logInfo(
                                component,
                                "Refreshing DNS engine lifecycle after domain-filter change (iWAN)",
                            )
                            component.restartConnection()
                        }
                    }

                    is SrTag -> {
                        val currentRouting = component.routeTable
                        if (currentRouting == null) {
                            Logger2.logDebug(
                                component,
                                "refreshDnsEngineLifecycle ignored: SR owner has no active runtime",
                            )
                        } else {
                            Logger2.logInfo(
                                component,
                                "Refreshing DNS engine lifecycle after domain-filter change (SR)",
                            )
                            // Applies the SR DNS lifecycle with strict DNS turned off.
                            component.applyDnsLifecycleForSr(enforceStrictDns = false)
                        }
                    }

                    is DefaultTag -> {
                        // Logs the owner's simple class name alongside the warning.
                        Logger2.logWarning(
                            component,
                            "refreshDnsEngineLifecycle ignored: no active owner",
                            mapOf("owner" to owner.javaClass.simpleName),
                        )
                    }
                }
                // The synchronized block yields Unit, which becomes this branch's result.
                Unit
            }
        }

        8 -> ArrayWrapper(payload as Array<Any?>)

        else -> {
            val mgr = payload as LogFileManager
            // Uses baseDir if set, then logs under the external files dir if that dir exists, else
            // filesDir/logs, so a null baseDir and a missing external dir give filesDir/logs.
            mgr.baseDir ?: mgr.context.getExternalFilesDir(null)
                ?.takeIf { it.exists() }
                ?.let { File(it, "logs") }
                ?: File(mgr.context.filesDir, "logs")
        }
    }
}

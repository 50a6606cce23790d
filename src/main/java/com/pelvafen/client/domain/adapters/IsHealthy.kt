/*
 * Reports health as whether MobileVpnService says it is running. Any exception is logged and
 * turned into false instead of being propagated.
 */
package com.pelvafen.client.domain.adapters

import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope

internal suspend fun VPNServiceAdapter.isHealthy(scope: CoroutineScope): Boolean {
    return try {
        val isHealthy = MobileVpnService.isServiceRunning()

        isHealthy
    } catch (exception: Exception) {
        scope.logError("Health check failed", emptyMap(), exception)
        false
    }
}

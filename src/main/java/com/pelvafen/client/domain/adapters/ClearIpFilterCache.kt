/*
 * Resets the adapter's cached IP filter state so that the next reloadIpFilter call cannot skip as
 * unchanged. It logs before and after the reset, and wraps the outcome in a Result.
 */
package com.pelvafen.client.domain.adapters

import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import kotlinx.coroutines.CoroutineScope

/**
 * The domain argument is only logged. The whole cache is cleared no matter which domain it held.
 */
internal suspend fun VPNServiceAdapter.clearIpFilterCache(scope: CoroutineScope, domain: String): Result<Unit> {
    return try {
        scope.logInfo("Clearing IP filter cache", mapOf("domain" to domain))
        // With domain and version nulled, the equality check in reloadIpFilter fails on the next
        // call, so even an identical domain and version pair is read again.
        ipFilterDomain = null
        ipFilterVersion = null
        currentInclusiveRules = emptyList()
        currentExclusiveRules = emptyList()
        scope.logInfo("IP filter cache cleared successfully", mapOf(
            "domain" to domain,
            "inclusive_rules_cleared" to true,
            "exclusive_rules_cleared" to true,
            "version_cleared" to true
        ))
        Result.success(Unit)
    } catch (exception: Exception) {
        scope.logError("Exception during IP filter cache clearing", mapOf("domain" to domain, "error" to (exception.message ?: "unknown")), exception)
        Result.failure(exception)
    }
}

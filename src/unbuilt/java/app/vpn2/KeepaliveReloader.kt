/*
 * Forwards a keepalive reload request to the running VPN service's KeepaliveManager. The values
 * are taken from an untyped parameter map. Success is reported as soon as reloadConfig returns
 * without throwing.
 */
package app.vpn2

import kotlinx.coroutines.CoroutineScope
import routing.Logger2

class KeepaliveReloader(private val params: Map<String, Any>, private val service: FilterManager) {

    suspend fun run(scope: CoroutineScope): Result<Map<String, Any>> {
        // A missing or non-String value becomes an empty string and is passed on without checks;
        // only service_type falls back to "keepalive".
        val domain = params["domain"] as? String ?: ""
        val version = params["version"] as? String ?: ""
        val filePath = params["file_path"] as? String ?: ""
        val serviceType = params["service_type"] as? String ?: "keepalive"

        // device_uuid is optional and stays empty when it is absent or not a String.
        var deviceUuid = ""
        (params["device_uuid"] as? String)?.let { deviceUuid = it }

        return try {

            // This sits inside try, so a failure to obtain the service is logged and returned.
            val vpnService = service.ensureVpnService()
            // A null manager returns a failure without logging, unlike the exception path.
            val keepaliveManager = vpnService.keepaliveManager
                ?: return Result.failure(Exception("KeepaliveManager not available"))

            keepaliveManager.reloadConfig(
                filePath = filePath,
                domain = domain,
                serviceType = serviceType,
                version = version,
                deviceUuid = deviceUuid
            )
            Result.success(mapOf(
                "success" to true,
                "message" to "keepalive reloaded successfully",
                "domain" to domain,
                "version" to version
            ))

        } catch (e: Exception) {
            Logger2.error(scope, "Exception during keepalive reload", mapOf("error" to (e.message ?: "unknown")), e)
            Result.failure(e)
        }
    }
}

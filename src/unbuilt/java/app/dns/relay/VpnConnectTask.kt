/*
 * Runs one connect request for a VPN service: it checks permission, refuses unless the service
 * state is StoppedState, decodes the server JSON into ServerInfo and asks the service engine to
 * connect. A failed Result is logged and published through SdwanClient as a VPNServiceError. Any
 * exception thrown along the way, including a decode error or a permission check that throws, goes
 * to the outer catch, which logs the server JSON without its salt key and publishes a
 * ConnectionFailed error.
 */
package app.dns.relay

import app.server.ServerInfo
import app.tunnel.SdwanClient
import com.pelvafen.client.infrastructure.error.VPNServiceError
import com.pelvafen.client.vpn.MobileVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import routing.Logger2

/**
 * Handles a connect request: checks the permission, checks the service state,
 * decodes [serverInfoJson], connects via the tunnel engine, and reports
 * success or failure.
 */
class VpnConnectTask(
    private val service: MobileVpnService,
    private val serverInfoJson: String,
    private val relayScope: CoroutineScope,
) {
    suspend fun run() {
        try {
            Logger2.info(relayScope, "VPN connection requested")

            MobileVpnService.checkVpnPermission(service)

            // Any state other than stopped ends the request here: an error is published to the
            // engine and no connection is attempted.
            if (service.stateFlow.value !is StoppedState) {
                SdwanClient.publishError(
                    service.engine,
                    VPNServiceError.PermissionDenied()
                )
                return
            }

            // A malformed string throws here, so it is handled by the outer catch rather than by
            // onFailure.
            val serverInfo = Json.decodeFromString<ServerInfo>(serverInfoJson)
            val result = service.engine.connect(serverInfo)

            result.onFailure { exception ->
                Logger2.error(
                    scope = relayScope,
                    message = "VPN connection failed",
                    details = mapOf(
                        "server_id" to serverInfo.serverId,
                        "error" to (exception.message ?: "unknown")
                    ),
                    throwable = exception
                )
                // A failure that is already a VPNServiceError is published as it is; anything else
                // is wrapped in ConnectionFailed along with its message.
                val vpnError = if (exception is VPNServiceError) {
                    exception
                } else {
                    VPNServiceError.ConnectionFailed(30, "Connection failed: ${exception.message}", null, null)
                }
                SdwanClient.publishError(service.engine, vpnError)
            }.onSuccess {
                Logger2.info(
                    scope = relayScope,
                    message = "VPN connected",
                    details = mapOf("server" to serverInfo.displayName)
                )
            }
        } catch (e: Exception) {
            // Two-step safe fallback:
            //   1. Try to decode and strip `salt` from a generic JsonObject for display.
            //   2. If THAT fails, leave a sentinel so we still log something useful.
            val sanitizedJson = try {
                // Parses the raw JSON again as a generic element so the log can leave out salt;
                // for example {"id":1,"salt":"x"} becomes {"id":1}. Input that is malformed or is
                // not a JSON object throws here and yields the sentinel string instead.
                val jsonElement = Json.decodeFromString<JsonElement>(serverInfoJson)
                jsonElement.jsonObject.filterKeys { it != "salt" }
                    .entries.joinToString(prefix = "{", postfix = "}", separator = ",") {
                        "\"${it.key}\":${it.value}"
                    }
            } catch (ex: Exception) {
                "[unparsable serverInfo]"
            }

            Logger2.error(
                scope = relayScope,
                message = "Failed to handle connect request",
                details = mapOf("server_json" to sanitizedJson),
                throwable = e
            )
            SdwanClient.publishError(
                service.engine,
                VPNServiceError.ConnectionFailed(30, "Connect request failed: ${e.message}", null, null)
            )
        }
    }
}

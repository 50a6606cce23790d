/*
 * Authenticates against an SR ingress once and wraps the outcome in a Result. It picks an MTU from
 * the routing configuration or the ingress, then runs a UdpQueryJob under a 3-second timeout. An
 * unsuccessful AuthenticationResult becomes a VPNServiceError.AuthenticationFailed built with the
 * tunnel's error helpers. A timeout becomes the timeout error from the tunnel's current state, and
 * any other Exception is returned unchanged as the failure.
 */
package app.tunnel

import app.error.ErrorCode
import app.transport.AuthenticationResult
import app.transport.TunnelClient
import com.pelvafen.client.infrastructure.error.VPNServiceError
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import net.evmevik.SREntry

/**
 * Main authentication job.
 */
internal class AuthenticateJob(
    private val tunnel: TunnelSession,
    private val session: SREntry,
    private val socketFactory: app.network.UdpSession,
    private val queryClient: TunnelClient,
    private val host: String
) {
    /**
     * Executes full authentication flow.
     */
    suspend operator fun invoke(): Result<AuthenticationResult> {
        return try {
            // Get MTU configuration
            var selectedMtu = 1392

            val routingConfig = tunnel.settings.routingConfiguration()
            val mtuMode = routingConfig.mtuMode
            val userMtu = routingConfig.customMtu

            // If user selected Custom mode and MTU is in valid range, use it;
            // otherwise fall back to system MTU (clamped to valid range).
            val systemMtu = session.ingress.mtu

            // The custom MTU is used only when the mode is exactly "custom" and the value lies in
            // 576..9000; for example, a custom 9500 falls through to the ingress MTU.
            if (mtuMode == "custom" && userMtu in 576..9000) {
                selectedMtu = userMtu
            } else {
                // The ingress MTU is accepted only in 576..1500, otherwise 1392 is used: 1400 is
                // kept, while 1600 or 0 gives 1392.
                selectedMtu = if (systemMtu in 576..1500) systemMtu else 1392
            }

            // Single attempt with a 3-second timeout
            val result = withTimeout(3000L) {
                UdpQueryJob(socketFactory, session, selectedMtu, queryClient, host).invoke()
            }

            if (result.success) {
                Result.success(result)
            } else {
                // With no error code, the raw code is mapped from AUTH_INVALID_CREDENTIALS; with
                // no message, a fixed SR failure text is used.
                Result.failure(VPNServiceError.AuthenticationFailed(
                    message = result.errorMessage ?: "SR ingress authentication failed",
                    errorCodeText = result.errorCode?.toString(),
                    authError = tunnel.isAuthError(result.errorMessage),
                    protocol = "SR",
                    rawErrorCode = tunnel.mapErrorCode(result.errorCode ?: ErrorCode.AUTH_INVALID_CREDENTIALS.value)
                ))
            }
        } catch (e: TimeoutCancellationException) {
            // This catch must come before the generic one, because TimeoutCancellationException is
            // itself an Exception. Both the limit and the reported delay are the fixed 3000 ms,
            // with the entry id and ingress host:port as context.
            Result.failure(tunnel.stateHolder.value.createTimeoutError(
                timeoutMillis = 3000L,
                context = mapOf(
                    "sr_entry_id" to session.id,
                    "ingress" to "${session.ingress.serverName}:${session.ingress.serverPort}"
                ),
                actualDelayMillis = 3000L
            ))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}

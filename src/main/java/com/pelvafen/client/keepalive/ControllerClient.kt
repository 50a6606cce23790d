/*
 * Sends a keepalive request to a controller endpoint as an HTTP POST and decodes the JSON reply.
 * sendKeepalive serializes the request once to UTF-8 bytes and passes those same bytes to
 * sendRequest on each attempt, so the signed payload and the sent body match. sendRequest sets
 * bearer and HMAC headers and writes the body. It then turns a 401 into UnauthorizedError and any
 * other non-200 status into HttpStatusError. sendKeepalive retries once after any failure except
 * UnauthorizedError, which propagates at once.
 */
@file:JvmName("ControllerClientDefaults")

package com.pelvafen.client.keepalive

import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.keepalive.ControllerClientKt.readBytesLimited
import com.pelvafen.client.keepalive.KeepaliveModelsKt.getKeepaliveJson
import kotlinx.serialization.decodeFromString
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Counts retries, not attempts: the loop over 0..MAX_RETRIES makes two attempts in total.
 */
private const val MAX_RETRIES = 1

class ControllerClient {

    fun sendKeepalive(
        endpoint: String,
        credentials: AuthCredentials,
        request: KeepaliveRequest
    ): KeepaliveResponse {
        val bodyBytes = getKeepaliveJson().encodeToString(KeepaliveRequest.serializer(), request).toByteArray(Charsets.UTF_8)

        var lastException: Exception? = null
        for (attempt in 0..MAX_RETRIES) {
            try {
                return sendRequest(endpoint, credentials, bodyBytes)
            } catch (e: UnauthorizedError) {
                // Rethrown immediately so an auth failure reaches the caller without a second
                // attempt.
                throw e
            } catch (e: Exception) {
                lastException = e
                // Logs only when another attempt follows; the final failure is thrown, not logged.
                if (attempt < MAX_RETRIES) {
                    logWarn(
                        "Keepalive request failed, retrying",
                        mapOf("retry" to attempt + 1, "error" to (e.message ?: "unknown"))
                    )
                }
            }
        }
        throw lastException ?: IOException("Keepalive failed after $MAX_RETRIES retries")
    }

    private fun sendRequest(
        url: String,
        credentials: AuthCredentials,
        bodyBytes: ByteArray
    ): KeepaliveResponse {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-Mobile-Api-Version", "2")
            conn.setRequestProperty("Authorization", "Bearer ${credentials.accessToken}")

            // Unix time in seconds, passed to the signature header builder.
            val ts = System.currentTimeMillis() / 1000
            val authHeaders = HmacAuthKt.buildHMACAuthHeaders(
                "POST",
                url,
                bodyBytes,
                credentials.appId,
                credentials.appSecret,
                ts
            )
            // Applied after the fixed headers; setRequestProperty replaces any earlier value for
            // the same key.
            for ((k, v) in authHeaders) {
                conn.setRequestProperty(k, v)
            }

            conn.outputStream.use { out ->
                out.write(bodyBytes)
                out.flush()
            }

            val statusCode = conn.responseCode

            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw UnauthorizedError("unauthorized: status code $statusCode")
            }

            if (statusCode != HttpURLConnection.HTTP_OK) {
                // The error body is read only to log its size, capped at 1048576 bytes. A missing
                // stream or a failed read counts as zero bytes, so the status error is still
                // thrown.
                val errBody = try {
                    conn.errorStream?.use { readBytesLimited(it, 1048576) }
                } catch (_: Exception) {
                    null
                } ?: ByteArray(0)
                logWarn(
                    "Unexpected keepalive response status",
                    mapOf("status_code" to statusCode, "body_size" to errBody.size)
                )
                throw HttpStatusError("unexpected status code: $statusCode")
            }

            val responseBytes = conn.inputStream.use { readBytesLimited(it, 1048576) }
            return getKeepaliveJson().decodeFromString<KeepaliveResponse>(String(responseBytes, Charsets.UTF_8))
        } finally {
            // Runs on success and on every thrown error.
            conn.disconnect()
        }
    }
}

/*
 * Fetches a JSON server list over HTTP GET and turns it into ServerInfo records tagged with a
 * version string. fetchServerList runs on the IO dispatcher and calls performHttpRequest up to
 * three times, pausing between failures. Each request reads the body and passes it to
 * parseServerListResponse, which picks the list array, fills in defaults and returns a
 * ServerListWithVersion. The only state is the constructor settings and the JSON decoder. The
 * skip-SSL flag affects only logging here.
 */
package com.pelvafen.client.connection

import com.pelvafen.client.connection.models.ServerInfo
import com.pelvafen.client.connection.models.ServerStatus
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Server list provider that handles fetching and parsing server list from remote endpoints
 */
class ServerListProvider(
    private val baseUrl: String,
    private val timeout: Long = 25000L,
    private val skipSslVerification: Boolean = false
) {
    
    companion object {
        /**
         * Used when an item's serverPort is zero or negative, e.g. 0 becomes 8000 while 443 stays
         * 443.
         */
        private const val DEFAULT_PORT = 8000
        private const val MAX_RETRIES = 3
        /**
         * Waited only between attempts, so three failures add at most 4000 ms of pauses.
         */
        private const val RETRY_DELAY = 2000L // 2 seconds
    }
    
    /**
     * Unknown keys are ignored so extra fields in the payload do not break decoding, and lenient
     * mode accepts loosely formatted JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }
    
    init {
        logInfo("ServerListProvider initialized", mapOf(
            "base_url" to baseUrl,
            "timeout" to timeout,
            "skip_ssl_verification" to skipSslVerification
        ))
        
        // Warn when SSL verification bypass is requested
        if (skipSslVerification) {
            // Only calls a method that logs a warning, and no connection setting is changed.
            configureTrustAllSSL()
        }
    }
    
    /**
     * SSL verification bypass is not applied; only a warning is logged
     */
    private fun configureTrustAllSSL() {
        logWarn("SSL verification bypass blocked in release build")
    }
    
    /**
     * Parse server list response supporting multiple formats
     */
    internal fun parseServerListResponse(responseData: String): ServerListWithVersion {
        return try {
            // Parse as a JSON object first to check the format
            val jsonElement = json.decodeFromString<Map<String, JsonElement>>(responseData)
            // When "version" is absent, the hash code of the raw response text is used, so
            // identical payloads yield the same version.
            val version = jsonElement["version"]?.let { 
                json.decodeFromJsonElement(kotlinx.serialization.serializer<String>(), it)
            } ?: responseData.hashCode().toString()
            
            // Try different formats
            val serverList = when {
                // If both "serverlist" and "data" are present, "serverlist" wins because it is
                // checked first, and the format field logged below applies the same precedence.
                jsonElement.containsKey("serverlist") -> {
                    logDebug("Found serverlist format")
                    json.decodeFromJsonElement<List<ServerListItem>>(jsonElement["serverlist"]!!)
                }
                jsonElement.containsKey("data") -> {
                    logDebug("Found data format")
                    json.decodeFromJsonElement<List<ServerListItem>>(jsonElement["data"]!!)
                }
                else -> {
                    // Listing the keys that were found makes an unexpected payload shape visible
                    // in the error message.
                    throw Exception("No serverlist or data array found. Available keys: ${jsonElement.keys.joinToString(", ")}")
                }
            }
            
            // An empty array counts as a parse failure, so a returned ServerListWithVersion never
            // has an empty servers list.
            if (serverList.isEmpty()) {
                throw Exception("Empty server list received")
            }
            
            logInfo("Parsed server list response", mapOf(
                "format" to (if (jsonElement.containsKey("serverlist")) "serverlist" else "data"),
                "version" to version,
                "server_count" to serverList.size
            ))
            
            // Convert ServerListItem to ServerInfo
            val servers = serverList.map { item ->
                ServerInfo(
                    item.id.toString(),
                    item.name,
                    item.name_en,
                    item.serverName,
                    if (item.serverPort > 0) item.serverPort else DEFAULT_PORT,
                    item.isauto,
                    0, // No pings at startup
                    ServerStatus.Unknown,
                    System.currentTimeMillis()
                )
            }
            
            ServerListWithVersion(servers, version)
            
        } catch (e: Exception) {
            logError("Failed to parse server list response", e)
            // Every failure, including the missing-key and empty-list cases, is rethrown as a
            // plain Exception with a prefixed message, e.g. "Failed to parse server list response:
            // Empty server list received". The original exception object is not attached.
            throw Exception("Failed to parse server list response: ${e.message}")
        }
    }
    
    /**
     * Perform HTTP request to fetch server list
     */
    private suspend fun performHttpRequest(): ServerListWithVersion = withTimeout(timeout) {
        val url = URL(baseUrl)
        logDebug("Making HTTP request to: $url")
        
        val connection = url.openConnection() as HttpURLConnection
        
        try {
            connection.apply {
                requestMethod = "GET"
                // Connect and read each get half the overall budget, so the default 25000 ms gives
                // 12500 ms to each, while withTimeout bounds the whole call at 25000 ms.
                connectTimeout = (timeout / 2).toInt()
                readTimeout = (timeout / 2).toInt()
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Mobile-Android/1.0")
            }
            
            val responseCode = connection.responseCode
            
            // Only status 200 is accepted, and any other code, including other 2xx codes, throws
            // and counts as a failed attempt.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                val responseText = BufferedReader(InputStreamReader(inputStream)).use { reader ->
                    reader.readText()
                }
                
                logDebug("Received response", mapOf("response_length" to responseText.length))
                parseServerListResponse(responseText)
                
            } else {
                throw Exception("HTTP request failed with code: $responseCode")
            }
        } finally {
            // Runs on success, on parse failure and on a non-200 status alike.
            connection.disconnect()
        }
    }
    
    /**
     * Fetch server list from remote endpoint with retry logic
     */
    suspend fun fetchServerList(): ServerListWithVersion = withContext(Dispatchers.IO) {
        logInfo("Fetching server list from remote endpoint")
        
        var lastException: Exception? = null
        
        // A timeout from withTimeout is a TimeoutCancellationException, which is an Exception, so
        // it is caught here and retried like any other failure. With the default timeout the worst
        // case is 3 × 25000 + 4000 = 79000 ms.
        repeat(MAX_RETRIES) { attempt ->
            try {
                val result = performHttpRequest()
                logInfo("Successfully fetched server list", mapOf(
                    "server_count" to result.servers.size,
                    "version" to result.version,
                    "attempt" to (attempt + 1)
                ))
                // Returns from withContext directly, which ends the loop on the first success.
                return@withContext result
                
            } catch (e: Exception) {
                lastException = e
                logWarn("Server list fetch attempt ${attempt + 1} failed: ${e.message}")
                
                // Skips the delay after the last attempt so the final failure is reported at once.
                if (attempt < MAX_RETRIES - 1) {
                    logDebug("Retrying in ${RETRY_DELAY}ms...")
                    delay(RETRY_DELAY)
                }
            }
        }
        
        // All retries failed
        logError("All server list fetch attempts failed", lastException)
        // Every failed attempt sets lastException, so the fallback message would be reached only
        // if MAX_RETRIES were zero.
        throw lastException ?: Exception("Failed to fetch server list after $MAX_RETRIES attempts")
    }
    
    /**
     * Get configured base URL
     */
    fun getBaseUrl(): String = baseUrl
}

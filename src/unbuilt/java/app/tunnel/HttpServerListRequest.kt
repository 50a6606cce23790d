/*
 * Performs one GET to the configured base URL, accepts only status 200, reads the whole body as
 * text and passes it with the config to ServerListProvider.parseServerList. The connection is
 * disconnected in the finally block whether parsing returns or any step throws.
 */
package app.tunnel

import kotlinx.coroutines.CoroutineScope
import routing.Logger2
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class HttpServerListRequest(
    private val scope: CoroutineScope,
    private val config: ServerListConfig
) {
    suspend operator fun invoke(): ServerListWithVersion {
        val url = URL(config.baseUrl)
        Logger2.debug(scope, "Making HTTP request to: $url")
        
        val connection = url.openConnection() as HttpURLConnection
        
        try {
            connection.requestMethod = "GET"
            // Connect and read each get half of the overall timeout
            connection.connectTimeout = (config.timeoutMs / 2).toInt()
            // For example, timeoutMs 10000 gives 5000 ms each; integer division drops an odd
            // millisecond before the Int conversion.
            connection.readTimeout = (config.timeoutMs / 2).toInt()
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "Mobile-Android/1.0")
            
            // Reading responseCode sends the request and blocks for the status line, so connect
            // and read timeouts apply here; any other code, including other 2xx codes, throws.
            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw Exception("HTTP request failed with code: $responseCode")
            }
            
            // The reader uses the platform default charset, and use closes the stream even if
            // reading fails.
            val response = BufferedReader(InputStreamReader(connection.inputStream)).use { reader ->
                reader.readText()
            }
            
            Logger2.debugWithData(scope, "Received response", mapOf("response_length" to response.length))
            return ServerListProvider.parseServerList(config, response)
            
        } finally {
            // Runs on both the return and the throw paths.
            connection.disconnect()
        }
    }
}

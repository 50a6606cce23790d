/*
 * Provides a pass-through encryptor that reports no peer encryption, a factory for JCA engine
 * objects chosen by kind, and a heartbeat sender. sendWithRetry serializes the request to UTF-8
 * JSON once, then calls postRequest up to twice, and rethrows an unauthorized error at once.
 * postRequest sends a POST with 5-second timeouts, a bearer token and headers signed over the
 * endpoint, body, app id, secret and epoch seconds. It maps 200 to a parsed response, 401 to
 * UnauthorizedError and any other status to HttpStatusError. Companion helpers build a line Path,
 * walk TLV attribute bytes, read big-endian integers and render address bytes as dotted decimals.
 */
package app.keepalive

import app.keepalive2.AuthCredentials
import app.keepalive2.HeartbeatRequest
import app.keepalive2.HeartbeatResponse
import app.keepalive2.KeepaliveSerializers
import app.protocol.Attribute
import app.protocol.PeerEncryption
import app.retry.Backoff
import app.retry.RetryPolicy
import app.trace.FileUtils
import app.transport.Encryptor
import app.util.KeepaliveUtils
import com.pelvafen.client.keepalive.HttpStatusError
import com.pelvafen.client.keepalive.UnauthorizedError
import app.transport.d_2
import l.n_2
import l.z_2
import routing.Logger2
import android.content.pm.PackageManager
import android.graphics.Path
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.Signature
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException

// kind selects the variant; h() uses it to pick the JCA engine type to create
class KeepaliveClient(@JvmField val kind: Int) : Encryptor, d_2, z_2 {

    /**
     * The second argument is ignored, so this behaves exactly like the primary constructor.
     */
    constructor(kind: Int, unused: Any?) : this(kind)

    /**
     * Default kind 5 matches no case in h, so such instances create Signature engines.
     */
    constructor() : this(5) {
        RetryPolicy()
        Backoff()
    }

    // Pass-through: this variant performs no encryption
    override fun encrypt(data: ByteArray): ByteArray {
        // The same array instance is returned, so changes to the result also change the caller's
        // input.
        return data
    }

    /**
     * Also an identity function, so any encrypt and decrypt pair round-trips the bytes exactly.
     */
    override fun decrypt(data: ByteArray): ByteArray {
        return data
    }

    /**
     * Menu close callbacks are accepted and ignored.
     */
    override fun c(menu: n_2, allMenusAreClosing: Boolean) {}

    /**
     * Reports NONE, which agrees with the identity encrypt and decrypt.
     */
    override fun encryption(): PeerEncryption {
        return PeerEncryption.NONE
    }

    /**
     * Returns false for every submenu.
     */
    override fun g(subMenu: n_2): Boolean {
        return false
    }

    /**
     * Kinds 10 to 15 give Cipher, KeyAgreement, KeyFactory, KeyPairGenerator, Mac and
     * MessageDigest; any other kind gives Signature. A null provider uses the default provider
     * lookup. The result is typed Any, so callers must cast it to the engine that matches kind.
     */
    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun h(algorithm: String, provider: Provider?): Any {
        return when (kind) {
            10 -> if (provider == null) Cipher.getInstance(algorithm) else Cipher.getInstance(algorithm, provider)
            11 -> if (provider == null) KeyAgreement.getInstance(algorithm) else KeyAgreement.getInstance(algorithm, provider)
            12 -> if (provider == null) KeyFactory.getInstance(algorithm) else KeyFactory.getInstance(algorithm, provider)
            13 -> if (provider == null) KeyPairGenerator.getInstance(algorithm) else KeyPairGenerator.getInstance(algorithm, provider)
            14 -> if (provider == null) Mac.getInstance(algorithm) else Mac.getInstance(algorithm, provider)
            15 -> if (provider == null) MessageDigest.getInstance(algorithm) else MessageDigest.getInstance(algorithm, provider)
            else -> if (provider == null) Signature.getInstance(algorithm) else Signature.getInstance(algorithm, provider)
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and the
     * signatures field it returns may be null.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun packageSignatures(manager: PackageManager, packageName: String): Array<android.content.pm.Signature>? {
        // 64 is PackageManager.GET_SIGNATURES
        return manager.getPackageInfo(packageName, 64).signatures
    }
    
    /**
     * The body is encoded once, so both attempts send identical bytes. postRequest still signs
     * each attempt with its own timestamp.
     */
    fun sendWithRetry(endpoint: String, auth: AuthCredentials, req: HeartbeatRequest): HeartbeatResponse {
        val body = KeepaliveSerializers.posturAckSerializer.encodeToString(HeartbeatRequest.serializer(), req).toByteArray(Charsets.UTF_8)
        
        // Holds the latest failure, so the caller sees the exception from the final attempt.
        var lastError: Exception? = null
        
        // One initial attempt plus one retry; an unauthorized response is never retried
        for (attempt in 0..1) {
            try {
                return postRequest(endpoint, auth, body)
            } catch (e: UnauthorizedError) {
                throw e
            } catch (e: Exception) {
                lastError = e
                // Logs only when another attempt follows. A failure on attempt 0 logs retry 1; a
                // failure on attempt 1 goes straight to the throw below.
                if (attempt < 1) {
                    Logger2.log(this, "Keepalive request failed, retrying", mapOf("retry" to attempt + 1, "error" to (e.message ?: "unknown")), null)
                }
            }
        }
        
        // Each pass that fails without returning sets lastError, so this rethrows the second
        // attempt's exception.
        throw lastError ?: IOException("Keepalive failed after 1 retries")
    }
    
    /**
     * Makes one attempt; the finally block disconnects on success and on every exception.
     */
    fun postRequest(endpoint: String, auth: AuthCredentials, body: ByteArray): HeartbeatResponse {
        val url = URL(endpoint)
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            // A stalled attempt can wait about 5 s to connect plus 5 s for a read, and
            // sendWithRetry can double that.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("X-Mobile-Api-Version", "3")
            connection.setRequestProperty("Authorization", "Bearer ${auth.accessToken}")
            
            // Uses whole seconds, for example 1700000000123 ms becomes 1700000000.
            val timestamp = System.currentTimeMillis() / 1000
            val signedHeaders = KeepaliveUtils.signedHeaders(
                endpoint,
                body,
                auth.appId,
                auth.appSecret,
                timestamp
            )
            // These are set after the fixed headers, so a signed key with the same name replaces
            // that value.
            signedHeaders.forEach { (key, value) ->
                connection.setRequestProperty(key, value)
            }
            
            connection.outputStream.use { it.write(body); it.flush() }
            
            // Blocks until the status line arrives, after the body written above has been sent.
            val status = connection.responseCode
            // A distinct exception type lets sendWithRetry skip the retry for 401.
            if (status == 401) throw UnauthorizedError("unauthorized: status code $status")
            // Only 200 counts as success, so 201 or 204 take the error path.
            if (status == 200) {
                val bytes = connection.inputStream.use { KeepaliveUtils.readAll(it) }
                return KeepaliveUtils.parseResponse(bytes.toString(Charsets.UTF_8))
            }
            
            // The error body is only measured for logging, so read failures count as empty
            val bytes = try {
                connection.errorStream?.use { KeepaliveUtils.readAll(it) } ?: byteArrayOf()
            } catch (e: Exception) {
                byteArrayOf()
            }
            Logger2.log(this, "Unexpected keepalive response status", mapOf("status_code" to status, "body_size" to bytes.size), null)
            // sendWithRetry's generic handler catches this and retries once.
            throw HttpStatusError("unexpected status code: $status")
        } finally {
            connection.disconnect()
        }
    }
    
    companion object {
        /**
         * Creates a path representing a line between two points.
         * 
         * @param x1 the x-coordinate of the starting point
         * @param y1 the y-coordinate of the starting point
         * @param x2 the x-coordinate of the ending point
         * @param y2 the y-coordinate of the ending point
         * @return a [Path] object representing the line segment
         */
        @JvmStatic
        fun createLine(x1: Float, y1: Float, x2: Float, y2: Float): Path {
            // moveTo starts the contour at the first point, so the path holds one segment and no
            // line from the origin.
            val path = Path()
            path.moveTo(x1, y1)
            path.lineTo(x2, y2)
            return path
        }

        /**
         * 解析属性字节数组，返回属性列表
         * @param data 属性字节数组
         * @return 属性列表
         */
        @JvmStatic
        fun parseAttributes(data: ByteArray): ArrayList<Attribute> {
            val attrs = ArrayList<Attribute>()
            var offset = 0
            // The loop runs while at least three bytes remain after offset. An empty or short
            // array yields an empty list, and readTlv supplies each next offset.
            while (offset < data.size - 2) {
                try {
                    val (attr, newOffset) = FileUtils.readTlv(data, offset)
                    attrs.add(attr)
                    offset = newOffset
                } catch (e: Exception) {
                    // Any failure is wrapped with the offset of the record that failed.
                    throw IllegalArgumentException("Failed to parse TLV attribute at offset $offset", e)
                }
            }
            return attrs
        }
        
        /**
         * 读取无符号整数值
         * @param attr 属性对象
         * @return 无符号整数值
         */
        @JvmStatic
        fun readUnsigned(attr: Attribute): Int {
            // Reads big-endian, for example [0x01, 0x02] gives 258. A 4-byte value whose top bit
            // is set comes back as a negative Int.
            return when (attr.value.size) {
                // Masking with 0xFF undoes sign extension, so byte -1 becomes 255.
                1 -> attr.value[0].toInt() and 0xFF
                2 -> (attr.value[0].toInt() and 0xFF shl 8) or (attr.value[1].toInt() and 0xFF)
                4 -> (attr.value[0].toInt() and 0xFF shl 24) or (attr.value[1].toInt() and 0xFF shl 16) or
                        (attr.value[2].toInt() and 0xFF shl 8) or (attr.value[3].toInt() and 0xFF)
                else -> throw IllegalArgumentException("Unsupported integer size: ${attr.value.size}")
            }
        }
        
        /**
         * 格式化地址属性值
         * @param attr 地址属性对象
         * @return 格式化后的地址字符串
         */
        @JvmStatic
        fun formatAddress(attr: Attribute): String? {
            if (attr.value.size < 4) return null
            return attr.value.drop(4).joinToString(".") { "%d".format(it.toInt() and 0xFF) }
        }
    }
}

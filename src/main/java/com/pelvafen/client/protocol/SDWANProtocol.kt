/*
 * Runs the client side of a UDP tunnel login and keeps the session it produces.
 * authenticateWithSocket moves to the IO dispatcher and hands the blocking exchange to
 * AuthRetryTask. That task sends signed OPEN packets on the caller's socket, reads signed replies
 * through receivePacket and turns them into an AuthenticationResult in handleAuthResponse; finish
 * then records the session in stateMachine, keyManager and encryptionService. Tunnel, gateway, DNS
 * and MTU values from an OPEN_ACK are kept in volatile fields for the getters. A successful login
 * must come before cleanup for a CLOSE to go out, because CLOSE reuses the socket, target and
 * session id that finish remembers.
 */
package com.pelvafen.client.protocol

import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.protocol.SDWANProtocolKt.findAuthVerifyRejectSuffix
import com.pelvafen.client.protocol.models.EncryptionMethod
import com.pelvafen.client.protocol.models.PacketHeader
import com.pelvafen.client.protocol.models.PacketType
import com.pelvafen.client.protocol.models.ProtocolState
import com.pelvafen.client.protocol.models.ProtocolStateMachine
import com.pelvafen.client.protocol.models.SDWANPacket
import com.pelvafen.client.protocol.models.TLVAttribute
import com.pelvafen.client.protocol.models.TLVAttributeType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Locale

/**
 * SDWAN protocol client: OPEN / OPEN_ACK / OPEN_REJECT authentication, the session it yields (state,
 * session id and token, tunnel addresses, payload encryption), the UDP ping packet and CLOSE.
 *
 * The tree's only full version is app/transport/TunnelClient.java (another version, left unbuilt): this
 * is that class in Kotlin, because its callers need suspend members with default and named arguments,
 * and built on the live protocol pieces (PasswordEncryption, TLVParser, PacketSignature, KeyManager,
 * AuthVerifyCounter, findAuthVerifyRejectSuffix). The send, receive and retry loop that TunnelClient
 * starts as AuthRetryTask is missing from the tree and is written here from its callers.
 */
class SDWANProtocol(private val serverAddress: String, private val serverPort: Int) {

    /** Read by callers both as a property and as getStateMachine(). */
    @get:JvmName("stateMachine")
    val stateMachine = ProtocolStateMachine()

    /**
     * Derives the session key in finish from username and password, is handed to the XOR and AES
     * services, and is cleared by cleanup.
     */
    private val keyManager = KeyManager()
    /**
     * Builds and serialises the OPEN attributes, and parses and decodes the OPEN_ACK attributes.
     */
    private val tlvParser = TLVParser()

    /**
     * Written from the ENCRYPT attribute of an OPEN_ACK, and finish picks the payload service from
     * it rather than from the encryption that was requested. Without that attribute it keeps its
     * last value, which is NONE at first. These fields are volatile because authentication writes
     * them on an IO thread while the getters may be called from other threads.
     */
    @Volatile private var encryptionMethod = EncryptionMethod.NONE
    /**
     * Starts as NoEncryption and is replaced by finish after a successful login.
     */
    @Volatile private var encryptionService: EncryptionService = NoEncryption()
    /**
     * Set only when the OPEN_ACK carries a valid attribute of that kind; otherwise each of these
     * keeps whatever it held before.
     */
    @Volatile private var tunnelIP: String? = null
    @Volatile private var gatewayIP: String? = null
    @Volatile private var dnsIP: String? = null
    /**
     * Null when the OPEN_ACK had no MTU, an MTU that could not be parsed, or one outside 576 to
     * 9000.
     */
    @Volatile private var mtu: Int? = null

    // The socket and target of the authenticated session, where CLOSE goes.
    @Volatile private var sessionSocket: DatagramSocket? = null
    /**
     * Null makes sendPacketWithSocket fall back to serverAddress.
     */
    @Volatile private var sessionTargetIp: String? = null

    fun getStateMachine(): ProtocolStateMachine = stateMachine
    /**
     * Connected means the state machine is in DATA, which finish sets on a successful login.
     */
    fun isConnected(): Boolean = stateMachine.state == ProtocolState.DATA
    fun getSessionInfo(): Pair<UShort, UInt> = stateMachine.getSessionInfo()
    fun getEncryptionMethod(): EncryptionMethod = encryptionMethod
    fun getEncryptionService(): EncryptionService = encryptionService
    fun getTunnelIP(): String? = tunnelIP
    fun getGatewayIP(): String? = gatewayIP
    fun getDnsIP(): String? = dnsIP
    fun getMtu(): Int? = mtu

    /**
     * Authenticates on [socket]. A fast login sends one OPEN; otherwise up to MAX_AUTH_ATTEMPTS.
     * [option] is TunnelClient's unnamed flag in the same place; nothing in the tree tells what it
     * switched, so it is only logged.
     */
    suspend fun authenticateWithSocket(
        socket: DatagramSocket,
        username: String,
        password: String,
        mtu: Short,
        encryption: EncryptionMethod = EncryptionMethod.XOR,
        targetIP: String? = null,
        option: Boolean = false,
        fast: Boolean = true,
    ): AuthenticationResult = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO because the exchange blocks on socket send and receive for up to
        // two seconds per attempt.
        logInfo("Starting SDWAN authentication", mapOf(
            "server" to "$serverAddress:$serverPort",
            "encryption" to encryption.name,
            "option" to option,
            "fast" to fast
        ))
        // fast gives a single attempt; otherwise MAX_AUTH_ATTEMPTS, so a silent server costs about
        // 5 × 2000 ms = 10 s before the timeout result comes back.
        AuthRetryTask(socket, username, password, mtu, encryption, targetIP, if (fast) 1 else MAX_AUTH_ATTEMPTS).run()
    }

    /** PING_REQUEST: no encryption, session id 0xFFFF, token 0xFFFFFFFF, signature, no body. */
    fun buildPingRequestPacket(): ByteArray =
        PacketSignature.buildSignedPacket(PacketHeader(PacketType.PING_REQUEST, EncryptionMethod.NONE, 0xFFFFu, 0xFFFFFFFFu), ByteArray(0))

    /**
     * Checks a ping reply: exactly 24 bytes, PING_RESPONSE, session id 0xFFFF, token 0xFFFFFFFF and a
     * valid signature. Throws IllegalArgumentException otherwise.
     */
    fun parsePingResponsePacket(response: ByteArray) {
        // A valid reply is an 8-byte header followed by its 16-byte signature and nothing more, so
        // any other length is refused before the header is parsed.
        if (response.size < 24) {
            throw IllegalArgumentException("Invalid ping response size: expected at least 24 bytes, got ${response.size}")
        }
        if (response.size != 24) {
            throw IllegalArgumentException("Invalid ping response size: expected 24 bytes, got ${response.size}")
        }
        // The header is read from the front of the buffer; the signature check at the end is made
        // against this parsed header.
        val header = PacketHeader.fromByteArray(response)
        if (header.type != PacketType.PING_RESPONSE) {
            throw IllegalArgumentException("Invalid packet type: expected PING_RESPONSE, got ${header.type}")
        }
        if (header.sessionID != 0xFFFF.toUShort()) {
            throw IllegalArgumentException("Invalid ping response SID: expected 0xffff, got 0x${header.sessionID.toString(16)}")
        }
        if (header.token != 0xFFFFFFFFu) {
            throw IllegalArgumentException("Invalid ping response Token: expected 0xffffffff, got 0x${header.token.toString(16)}")
        }
        // the 16 bytes after the header must be the header's signature
        if (!PacketSignature.verifySignature(header, response.copyOfRange(8, 24))) {
            throw IllegalArgumentException("Ping response signature verification failed")
        }
    }

    /**
     * Sends to targetIp when one is given, else to serverAddress, and always to serverPort. A
     * targetIp that cannot be resolved falls back to serverAddress with a warning. If
     * serverAddress cannot be resolved either, the exception reaches the caller; in AuthRetryTask
     * that ends the whole login.
     */
    fun sendPacketWithSocket(socket: DatagramSocket, data: ByteArray, targetIp: String?) {
        val address = if (targetIp != null) {
            try {
                InetAddress.getByName(targetIp)
            } catch (e: Exception) {
                logWarn("Failed to use resolved IP, falling back to serverAddress", mapOf(
                    "target_ip" to targetIp,
                    "server_address" to serverAddress,
                    "error" to (e.message ?: "unknown")
                ))
                InetAddress.getByName(serverAddress)
            }
        } else {
            InetAddress.getByName(serverAddress)
        }
        socket.send(DatagramPacket(data, data.size, address, serverPort))
    }

    /**
     * Sends CLOSE when the session is in DATA state, then marks it CLOSED and clears the session and
     * keys. A failed CLOSE send does not stop the remaining steps; any other exception stops them
     * and is ignored.
     */
    fun cleanup() {
        try {
            // Order matters: CLOSE needs the session id and token, so it must go out before
            // clearSession wipes them.
            if (stateMachine.state == ProtocolState.DATA) {
                // runCatching keeps a failed send, such as an unresolvable host, from skipping the
                // state change and the key clearing that follow.
                runCatching { sendClosePacket() }
            }
            stateMachine.setState(ProtocolState.CLOSED, "Disconnected")
            stateMachine.clearSession()
            keyManager.clearKeys()
        } catch (e: Exception) {
            // Ignored
        }
    }

    private fun sendClosePacket() {
        // No CLOSE is sent unless finish has remembered a socket.
        val socket = sessionSocket ?: return
        val (sessionId, token) = stateMachine.getSessionInfo()
        // CLOSE is signed with an empty body and carries the session's id, token and current
        // encryption method.
        val packet = PacketSignature.buildSignedPacket(
            PacketHeader(PacketType.CLOSE, encryptionService.getMethod(), sessionId, token), ByteArray(0))
        sendPacketWithSocket(socket, packet, sessionTargetIp)
    }

    /**
     * The OPEN send, receive and retry loop. Each attempt sends an OPEN with a fresh AUTH_VERIFY and
     * waits AUTH_RECEIVE_TIMEOUT_MS for a signed reply; a reply ends the loop, silence or an unsigned
     * packet moves on to the next attempt.
     */
    private inner class AuthRetryTask(
        private val socket: DatagramSocket,
        private val username: String,
        private val password: String,
        private val mtu: Short,
        private val encryption: EncryptionMethod,
        private val targetIP: String?,
        private val attempts: Int,
    ) {
        fun run(): AuthenticationResult {
            // Reset before every login, so state from a previous session does not carry into this
            // one.
            stateMachine.reset()
            stateMachine.setState(ProtocolState.INIT, "Authentication started")
            // The caller's socket timeout is saved here and restored in finally, so the two-second
            // wait applies only while authenticating.
            val previousTimeout = socket.soTimeout
            socket.soTimeout = AUTH_RECEIVE_TIMEOUT_MS
            try {
                for (attempt in 1..attempts) {
                    // Each attempt takes a fresh AUTH_VERIFY. A late reply to an earlier OPEN that
                    // arrives during a later attempt echoes the old value, and the login ends with
                    // the 6006 mismatch.
                    val authVerify = AuthVerifyCounter.INSTANCE.next().toUInt()
                    val openPacket = buildOpenPacket(authVerify)
                    stateMachine.setState(ProtocolState.AUTH, "OPEN sent")
                    // Latency covers both the send and the wait, because it is measured from just
                    // before the send.
                    val startTime = System.currentTimeMillis()
                    sendPacketWithSocket(socket, openPacket, targetIP)
                    // Null means the two-second wait ran out, or the datagram failed parsing or
                    // the signature check; in every such case the next attempt starts.
                    val response = receivePacket(socket)
                    if (response == null) {
                        logWarn("No valid authentication response", mapOf("attempt" to attempt, "max_attempts" to attempts))
                        continue
                    }
                    val latencyMs = (System.currentTimeMillis() - startTime).toInt()
                    // The first signed reply ends the loop whatever its type; a wrong type gives a
                    // failed result, not a retry.
                    return finish(handleAuthResponse(response, latencyMs, authVerify))
                }
            } catch (e: Exception) {
                logError("Authentication exchange failed", e)
                return finish(AuthenticationResult(false, null, null, "Authentication failed: ${e.message}", null, null, 0))
            } finally {
                socket.soTimeout = previousTimeout
            }
            // Reached only when every attempt received nothing usable.
            return finish(AuthenticationResult(false, null, null, "Authentication timeout - no response from server", null, null, 0))
        }

        /**
         * The password is encrypted with the username before it goes into the attributes. The
         * session id and token are zero because no session exists yet.
         */
        private fun buildOpenPacket(authVerify: UInt): ByteArray {
            val encryptedPassword = PasswordEncryption.INSTANCE.encryptPassword(password, username)
            val attributes = tlvParser.buildOpenPacketAttributes(username, encryptedPassword, mtu.toUShort(), encryption, authVerify)
            val header = PacketHeader(PacketType.OPEN, encryption, 0u, 0u)
            return PacketSignature.buildSignedPacket(header, tlvParser.buildAttributes(attributes))
        }

        /**
         * Every result passes through here. A failure moves the state machine to AUTH_FAIL and
         * leaves the keys, the encryption service and the session socket untouched.
         */
        private fun finish(result: AuthenticationResult): AuthenticationResult {
            if (!result.success) {
                stateMachine.setState(ProtocolState.AUTH_FAIL, result.errorMessage ?: "Authentication failed")
                return result
            }
            // The session key comes from the credentials, not from anything in the reply.
            keyManager.generateSessionKey(username, password)
            // The service follows the server's ENCRYPT attribute; any method other than XOR or AES
            // gets NoEncryption.
            encryptionService = when (encryptionMethod) {
                EncryptionMethod.XOR -> XOREncryption(keyManager)
                EncryptionMethod.AES -> AESEncryption(keyManager)
                else -> NoEncryption()
            }
            // The result holds the id and token as signed types, and toUShort and toUInt restore
            // the bit patterns. For example, a session id of 0xFFFF travels as -1 and comes back
            // as 0xFFFF.
            stateMachine.setSessionInfo(result.sessionID.toUShort(), result.token.toUInt())
            stateMachine.setState(ProtocolState.DATA, "OPEN_ACK received")
            // Remembered so that cleanup sends CLOSE on the same socket and to the same target.
            sessionSocket = socket
            sessionTargetIp = targetIP
            return result
        }
    }

    /** Reads one datagram; any receive or parse failure, or a bad signature, yields null. */
    private fun receivePacket(socket: DatagramSocket): SDWANPacket? = try {
        // DatagramSocket cuts a datagram longer than the 4096-byte buffer down to 4096 bytes, and
        // copyOf trims the array to the received length.
        val buffer = ByteArray(4096)
        val datagramPacket = DatagramPacket(buffer, buffer.size)
        socket.receive(datagramPacket)
        val data = buffer.copyOf(datagramPacket.length)
        val packet = SDWANPacket.fromByteArray(data)
        // A packet that parses but fails its signature check is treated like no packet at all.
        if (PacketSignature.validatePacketSignature(data, packet.header)) packet else null
    } catch (e: Exception) {
        null
    }

    /**
     * Both reply kinds may echo the AUTH_VERIFY that was sent. An echo that differs fails the
     * login with 6006; a missing echo is accepted.
     */
    private fun handleAuthResponse(responsePacket: SDWANPacket, latencyMs: Int, authVerify: UInt): AuthenticationResult {
        val packetHeader = responsePacket.header
        return when (packetHeader.type) {
            // An exception escaping the rejection handling gives code 2000 with a generic message.
            PacketType.OPEN_REJECT -> try {
                val errorPair = parseRejection(responsePacket)
                logWarn("Authentication rejected by server", mapOf("error_message" to errorPair.message))
                val echoed = errorPair.authVerifyEcho
                if (echoed != null && echoed != authVerify) {
                    authVerifyMismatch("OPENREJ", authVerify, echoed)
                } else {
                    AuthenticationResult(false, null, null, errorPair.message, errorPair.code, null, 0)
                }
            } catch (e: Exception) {
                logError("Failed to process OPENREJECT packet", e)
                AuthenticationResult(false, null, null, "Authentication rejected by server", 2000, null, 0)
            }
            PacketType.OPEN_ACK -> try {
                // The payload is whatever follows the signature in the re-serialised packet.
                val payload = PacketSignature.extractSignature(responsePacket.toByteArray(), packetHeader).second
                val attributes = tlvParser.parseAttributes(payload)
                val echo = attributes.firstOrNull { it.type == TLVAttributeType.AUTH_VERIFY }
                    ?.let { tlvParser.extractIntValue(it).toUInt() }
                if (echo != null && echo != authVerify) {
                    authVerifyMismatch("OPENACK", authVerify, echo)
                } else {
                    // Attributes are applied only after the echo check passes, so a mismatched ACK
                    // changes no tunnel settings.
                    applyAttributes(attributes)
                    AuthenticationResult(true, packetHeader.sessionID.toShort(), packetHeader.token.toInt(), null, null, latencyMs, 0)
                }
            } catch (e: Exception) {
                logError("Failed to process OPENACK packet", e)
                AuthenticationResult(false, null, null, "Failed to process OPENACK packet: ${e.message}", null, null, 0)
            }
            else -> {
                // A signed packet of any other type still ends the exchange, as a failure.
                logWarn("Invalid packet type for authentication response", mapOf(
                    "expected" to "OPEN_ACK/OPEN_REJECT",
                    "actual" to packetHeader.type.toString()
                ))
                AuthenticationResult(false, null, null, "Invalid authentication response packet type", null, null, 0)
            }
        }
    }

    private fun authVerifyMismatch(packet: String, sent: UInt, got: UInt): AuthenticationResult {
        // String.format does not accept UInt, so the values go in as Int with the same bits. %08x
        // then prints 0x80000001 as 80000001 and zero-pads shorter values to eight digits.
        val errorMsg = String.format("AUTHVERIFY echo mismatch: sent=0x%08x, got=0x%08x", sent.toInt(), got.toInt())
        logWarn("$packet AUTHVERIFY echo mismatch", mapOf("detail" to errorMsg))
        return AuthenticationResult(false, null, null, errorMsg, 6006, null, 0)
    }

    private fun applyAttributes(attributes: List<TLVAttribute>) {
        // Attributes are applied in order, so a repeated attribute overwrites the earlier one;
        // unknown types are ignored.
        for (attribute in attributes) {
            when (attribute.type) {
                TLVAttributeType.MTU -> try {
                    val parsedMtu = tlvParser.extractIntValue(attribute)
                    // For example, 1500 is kept, while 500 or 9216 sets mtu to null.
                    if (parsedMtu !in 576..9000) {
                        logWarn("MTU from OPENACK out of valid range, using default MTU", mapOf(
                            "original_mtu" to parsedMtu.toString(), "min_mtu" to "576", "max_mtu" to "9000", "default_mtu" to "1400"))
                        mtu = null
                    } else {
                        mtu = parsedMtu
                        logInfo("MTU from OPENACK parsed and validated", mapOf("mtu" to parsedMtu.toString()))
                    }
                } catch (e: IllegalArgumentException) {
                    logWarn("Failed to parse MTU from OPENACK, using default MTU", mapOf("error" to (e.message ?: "unknown")))
                    mtu = null
                }
                // ?.let returns Unit after the assignment, so the elvis branch logs only when
                // extractIPAddress gives null.
                TLVAttributeType.IP -> tlvParser.extractIPAddress(attribute)?.let { tunnelIP = it }
                    ?: logWarn("Invalid IP attribute: size=${attribute.value.size}, expected 4 bytes")
                TLVAttributeType.DNS -> tlvParser.extractIPAddress(attribute)?.let { dnsIP = it }
                    ?: logWarn("Invalid DNS attribute: size=${attribute.value.size}, expected 4 bytes, skipping")
                TLVAttributeType.GATEWAY -> tlvParser.extractIPAddress(attribute)?.let { gatewayIP = it }
                    ?: logWarn("Invalid GATEWAY attribute: size=${attribute.value.size}, expected 4 bytes")
                TLVAttributeType.ENCRYPT -> {
                    // Only the first byte is read; an empty value gives NONE.
                    val peerEncrypt = attribute.value.firstOrNull()
                    encryptionMethod = peerEncrypt?.let { EncryptionMethod.fromValue(it) } ?: EncryptionMethod.NONE
                    logInfo("OPENACK peer encryption parsed", mapOf("peer_encrypt" to encryptionMethod.name, "raw" to peerEncrypt.toString()))
                }
                else -> {}
            }
        }
    }

    /** Code, message and AUTH_VERIFY echo of an OPEN_REJECT. */
    private data class KeyEntry(val code: Int, val message: String, val authVerifyEcho: UInt?)

    /**
     * After the signature comes the reason text, optionally followed by a TLV suffix carrying the
     * AUTH_VERIFY echo and an ERR_MSG that replaces the text.
     */
    private fun parseRejection(packet: SDWANPacket): KeyEntry {
        try {
            val payload = packet.data
            // A payload of 16 bytes or fewer has no reason text and yields code 0.
            if (payload.size <= 16) {
                return KeyEntry(0, "Unknown rejection reason", null)
            }
            // The reason text starts after the first 16 bytes.
            val reason = payload.copyOfRange(16, payload.size)
            val found = findAuthVerifyRejectSuffix(reason)
            // When a suffix is found, its ERR_MSG takes precedence over the text before it;
            // without a suffix the whole reason is the message.
            val messageBytes = if (found != null) found.errMsg ?: reason.copyOfRange(0, found.start) else reason
            val filledEcho = found?.echo?.toUInt()
            val info = String(messageBytes, Charsets.UTF_8).trim()
            // Empty text still keeps any echo, so the echo check in handleAuthResponse applies.
            if (info.isEmpty()) {
                return KeyEntry(0, "Unknown rejection reason", filledEcho)
            }
            // lookupErrorCode returns 2999 when no keyword matches, and the raw text then follows
            // a fixed prefix. For example, ERR_PASS matches PASS, giving 2105 and the message
            // Authentication failed, Invalid password (ERR_PASS).
            val lastCode = lookupErrorCode(info)
            if (lastCode != 2999) {
                return KeyEntry(lastCode, describeAuthError(lastCode, info), filledEcho)
            }
            return KeyEntry(2999, "Authentication failed, $info", filledEcho)
        } catch (e: Exception) {
            // After any failure the result has code 0 and no echo, so no echo comparison is made.
            logError("Failed to parse OPENREJECT packet", e)
        }
        return KeyEntry(0, "Failed to parse rejection reason", null)
    }

    companion object {
        /**
         * Used as the socket read timeout for each OPEN attempt.
         */
        private const val AUTH_RECEIVE_TIMEOUT_MS = 2000
        private const val MAX_AUTH_ATTEMPTS = 5

        // keyword fragments checked in order; first match wins
        private val ERROR_MAP = listOf(
            "TOOLONG" to 2100, "FREEIP" to 2111, "PPPOECLNT" to 2108, "PPOECLNT" to 2108, "CLNT" to 2108,
            "PPPOE_INSTAL" to 2112, "PPOE_INSTAL" to 2112, "PPPOEINSTALL" to 2112, "PPOEINSTALL" to 2112,
            "PPPOE" to 2112, "PPOE" to 2112, "FAIL" to 2116, "NAME" to 2102, "PASS" to 2105, "ABLED" to 2103,
            "PIRED" to 2104, "FULL" to 2115, "EMPTY" to 2115, "POOL" to 2106, "NO_ENTRY" to 2107,
            "ENTRY" to 2107, "BIND" to 2109, "NULL" to 2110, "POLL" to 2101
        )

        /**
         * Matching is by substring on trimmed, upper-cased text, so the order decides overlaps.
         * PPPOE_INSTALL_FAIL hits PPPOE_INSTAL (2112) before FAIL (2116), and PASSWORD FAIL gives
         * 2116 rather than 2105.
         */
        fun lookupErrorCode(reason: String): Int {
            val upperCase = reason.trim().uppercase(Locale.ROOT)
            return ERROR_MAP.firstOrNull { upperCase.contains(it.first) }?.second ?: 2999
        }

        /**
         * Codes outside the table give Unknown OpenACK error; the server's text is always appended
         * in parentheses.
         */
        fun describeAuthError(code: Int, reason: String): String {
            val data = when (code) {
                2100 -> "Username too long"
                2101, 2106, 2110 -> "Invalid resource pool"
                2102 -> "Invalid username"
                2103 -> "Account disabled"
                2104 -> "Account expired"
                2105 -> "Invalid password"
                2107 -> "Maximum access users reached"
                2108 -> "PPPoE client not found"
                2109 -> "IP binding failed"
                2111 -> "No available IP in resource pool"
                2112 -> "Please check whether the server license is valid or has exceeded its limit"
                2113 -> "Invalid username or password"
                2114 -> "Invalid resource pool ID"
                2115 -> "Resource pool full or empty"
                2116 -> "PPPoE installation failed"
                else -> "Unknown OpenACK error"
            }
            return "Authentication failed, $data ($reason)"
        }
    }
}

package com.pelvafen.client.protocol

import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import com.pelvafen.client.protocol.models.PacketHeader
import com.pelvafen.client.protocol.models.PacketType
import com.pelvafen.client.protocol.models.ProtocolState
import com.pelvafen.client.protocol.models.ProtocolStateMachine
import com.pelvafen.client.protocol.models.SDWANPacket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Manages the ECHO_REQUEST/ECHO_RESPONSE heartbeat of the SDWAN protocol connection
 * and reports timeouts through [HeartbeatTimeoutCallback].
 */
class HeartbeatManager(
    private val socket: DatagramSocket,
    private val serverAddress: String,
    private val serverPort: Int,
    private val stateMachine: ProtocolStateMachine,
    private val encryptionService: EncryptionService,
    private val timeoutCallback: HeartbeatTimeoutCallback? = null
) {
    companion object {
        /**
         * Initial value for minDelay. The first measured delay below 5,000,000 µs replaces it, so
         * the minimum only reflects real samples once one is shorter than 5 s.
         */
        private const val INITIAL_MIN_DELAY_MICROS = 5000000L // 5 seconds
        private const val HEARTBEAT_INTERVAL_MS = 2000L // 2 seconds
        /**
         * Ten loop passes at the 2 s interval add up to about 20 s, which matches
         * HEARTBEAT_TIMEOUT_MS, so both checks fire at roughly the same time.
         */
        private const val MISSED_HEARTBEAT_THRESHOLD = 10
        private const val HEARTBEAT_TIMEOUT_MS = 20000L // 20 seconds
    }
    
    // Adaptive timing fields (microseconds)
    private val currentDelay = AtomicLong(0L)
    /**
     * All three delay values are in microseconds and are sent as 4-byte Ints, so they must stay
     * below Int.MAX_VALUE (about 2147 s) to go out unchanged.
     */
    private val minDelay = AtomicLong(INITIAL_MIN_DELAY_MICROS)
    private val maxDelay = AtomicLong(0L)
    
    // Connection state tracking
    @Volatile
    private var isRunning = false
    @Volatile
    private var lastReceiveTime = 0L
    @Volatile
    private var lastSendTime = 0L
    @Volatile
    private var lastSendTimeMicros = 0L
    
    // Statistics
    private val missedHeartbeats = AtomicInteger(0)
    private val responseCount = AtomicLong(0L)
    
    // Network latency measurement
    private val smoothedLatency = AtomicLong(-1L) // -1 indicates no measurement yet
    private val consecutiveEchoMiss = AtomicInteger(0)
    
    // Coroutine management
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var heartbeatJob: Job? = null
    
    // Resolved server address used for sending
    private var cachedServerAddress: InetAddress? = null
    
    fun start() {
        if (isRunning) {
            logWarn("HeartbeatManager already running - ignoring start request")
            return
        }
        
        logInfo("Starting HeartbeatManager", mapOf(
            "server" to "$serverAddress:$serverPort",
            "encryption_method" to encryptionService.getMethod().name
        ))
        
        // Set before the job is launched so a second start() call returns early, and after the
        // server is resolved so a failed lookup leaves start() usable. The loop also checks it
        // before each send.
        cachedServerAddress = InetAddress.getByName(serverAddress)
        isRunning = true
        
        // Reset missed heartbeat counter
        resetHeartbeatMissedCount()
        
        // Initialize receive time to current time for timeout detection
        lastReceiveTime = System.currentTimeMillis()
        
        // Start heartbeat loop
        heartbeatJob = scope.launch {
            try {
                // Initial immediate ECHO request
                if (!isRunning) return@launch
                
                val now = System.currentTimeMillis()
                val sendTimeMicros = getCurrentTimeMicros()
                sendEchoRequest(now, sendTimeMicros)
                
                while (true) {
                    // Counted as missed until an ECHO_RESPONSE resets it
                    missedHeartbeats.incrementAndGet()
                    
                    val missedCount = consecutiveEchoMiss.incrementAndGet()
                    // Each pass without a reply raises this count. On the third such pass, about 4
                    // s after the last reply, the shown latency drops to 0 instead of keeping a
                    // stale value.
                    if (missedCount >= 3) { // Require 3 consecutive misses before clearing
                        smoothedLatency.set(0)
                    }
                    
                    delay(HEARTBEAT_INTERVAL_MS)
                    
                    val currentTime = System.currentTimeMillis()
                    val timeSinceLastReceive = currentTime - lastReceiveTime
                    
                    // Nothing received within the timeout window
                    if (timeSinceLastReceive > HEARTBEAT_TIMEOUT_MS) {
                        logWarn("Heartbeat timeout detected - triggering reconnection", mapOf(
                            "time_since_last_receive_ms" to timeSinceLastReceive,
                            "timeout_threshold_ms" to HEARTBEAT_TIMEOUT_MS,
                            "last_receive_time" to lastReceiveTime,
                            "current_time" to currentTime,
                            "current_delay_micros" to currentDelay.get(),
                            "min_delay_micros" to minDelay.get(),
                            "max_delay_micros" to maxDelay.get(),
                            "note" to "pa_mobile DATA_TIME_INTVAL timeout mechanism"
                        ))
                        
                        // onHeartbeatFailure calls stop(), which cancels this same job. The break
                        // still leaves the loop if cancellation has not yet taken effect.
                        onHeartbeatTimeout()
                        break
                    }
                    
                    // Additional missed heartbeat counting
                    val missed = missedHeartbeats.get()
                    if (missed >= MISSED_HEARTBEAT_THRESHOLD) {
                        logWarn("Too many missed heartbeats - triggering reconnection", mapOf(
                            "missed_count" to missed,
                            "max_threshold" to MISSED_HEARTBEAT_THRESHOLD,
                            "interval_ms" to HEARTBEAT_INTERVAL_MS,
                            "time_since_last_receive_ms" to timeSinceLastReceive,
                            "note" to "iOS-style missed heartbeat detection after delay"
                        ))
                        
                        onHeartbeatTimeout()
                        break
                    }
                    
                    // stop() from another thread clears isRunning during the delay. This prevents
                    // one more request from being sent after stopping.
                    if (!isRunning) break
                    
                    val sendTime = System.currentTimeMillis()
                    val nextSendTimeMicros = getCurrentTimeMicros()
                    sendEchoRequest(sendTime, nextSendTimeMicros)
                }
            } catch (e: CancellationException) {
                logDebug("Heartbeat loop cancelled")
            } catch (e: Exception) {
                logError("Heartbeat loop error", mapOf(
                    "error" to (e.message ?: "unknown"),
                    "error_type" to e.javaClass.simpleName
                ), e)
                // Send failures are rethrown by sendEchoRequest and end up here. That closes the
                // state machine and notifies the callback just like a timeout.
                onHeartbeatError(e)
            }
        }
    }
    
    fun stop() {
        if (!isRunning) {
            logDebug("HeartbeatManager already stopped")
            return
        }
        
        logInfo("Stopping HeartbeatManager")
        
        isRunning = false
        // The scope itself stays alive, so start() can launch a new job later and the failure
        // callback can still be launched after this.
        heartbeatJob?.cancel()
        heartbeatJob = null
        
        // Reset all state
        resetHeartbeatMissedCount()
        responseCount.set(0L)
        currentDelay.set(0L)
        minDelay.set(INITIAL_MIN_DELAY_MICROS)
        maxDelay.set(0L)
        lastSendTime = 0L
        // After stop, lastReceiveTime is 0, so isHealthy() returns false until start() sets it
        // again.
        lastReceiveTime = 0L
        cachedServerAddress = null
        smoothedLatency.set(-1L)
        consecutiveEchoMiss.set(0)
    }
    
    fun cleanup() {
        stop()
        // After this the scope cannot launch anything, so start() is not usable again and pending
        // callbacks are cancelled.
        scope.cancel()
    }
    
    fun getSmoothedLatencyMs(): Long = smoothedLatency.get()
    
    /**
     * Applies the same two limits as the loop, but only reads them. It never triggers a reconnect.
     */
    fun isHealthy(): Boolean {
        val timeSinceLastReceive = System.currentTimeMillis() - lastReceiveTime
        return timeSinceLastReceive <= HEARTBEAT_TIMEOUT_MS && missedHeartbeats.get() < MISSED_HEARTBEAT_THRESHOLD
    }
    
    /**
     * Sends ECHO_REQUEST packet; captures send timestamp for delay RTT calculation
     */
    private suspend fun sendEchoRequest(sendTimeMillis: Long, sendTimeMicros: Long) {
        val sessionInfo = stateMachine.getSessionInfo()
        val sessionId = sessionInfo.first
        val token = sessionInfo.second
        
        val header = PacketHeader(
            PacketType.ECHO_REQUEST,
            encryptionService.getMethod(),
            sessionId,
            token
        )
        
        // Build ECHO_REQUEST body with previous delay statistics
        val body = buildEchoRequestPayload(sendTimeMillis, sendTimeMicros)
        // The packet is built before the try block, so build failures are not logged here but
        // still reach the loop's error handler.
        val requestPacket = PacketSignature.buildSignedPacket(header, body)
        
        try {
            // Use cached address or resolve if needed
            val targetAddress = cachedServerAddress ?: InetAddress.getByName(serverAddress)
            val datagramPacket = DatagramPacket(
                requestPacket, 
                requestPacket.size, 
                targetAddress, 
                serverPort
            )
            
            socket.send(datagramPacket)
            // Updated only after a successful send, so RTT is always measured from the last
            // request that actually went out.
            lastSendTime = sendTimeMillis
            lastSendTimeMicros = sendTimeMicros
        } catch (e: Exception) {
            logError("Failed to send ECHO_REQUEST", mapOf(
                "error" to (e.message ?: "unknown"),
                "error_type" to e.javaClass.simpleName,
                "server_address" to serverAddress,
                "server_port" to serverPort
            ), e)
            throw e
        }
    }
    
    /**
     * Builds raw binary payload for ECHO_REQUEST: 8-byte timestamp + 12-byte delay stats
     */
    private fun buildEchoRequestPayload(sendTimeMillis: Long, sendTimeMicros: Long): ByteArray {
        // ECHO_REQUEST structure:
        // - 8 bytes: current timestamp (little-endian Long in microseconds)
        // - 4 bytes: currentDelay (little-endian Int)
        // - 4 bytes: minDelay (little-endian Int) 
        // - 4 bytes: maxDelay (little-endian Int)
        // - Total: 20 bytes
        
        val buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
        
        // Current timestamp in microseconds
        buffer.putLong(sendTimeMicros)
        
        // Previous delay statistics (4 bytes each)
        buffer.putInt(currentDelay.get().toInt())
        // These are the statistics from earlier replies, not from the request being built now.
        buffer.putInt(minDelay.get().toInt()) 
        buffer.putInt(maxDelay.get().toInt())
        
        return buffer.array()
    }
    
    /**
     * Get current time in microseconds
     */
    private fun getCurrentTimeMicros(): Long {
        // The resolution is milliseconds, so every RTT is a multiple of 1000 µs, for example
        // 23000.
        return System.currentTimeMillis() * 1000L // Convert milliseconds to microseconds
    }
    
    /**
     * Handles ECHO_RESPONSE packet and updates network latency statistics
     */
    fun processEchoResponse(packet: SDWANPacket): Boolean {
        try {
            val payload = packet.data
            
            // Update connection state tracking
            stateMachine.updateHeartbeat()
            
            // RTT calculation using microsecond precision
            val now = getCurrentTimeMicros() // Current time in microseconds
            // With no request sent since stop, the delay falls back to 50 ms so the statistics
            // still get a value.
            val newDelay = if (lastSendTimeMicros > 0) {
                now - lastSendTimeMicros
            } else {
                // Default fallback: 50ms = 50000 microseconds
                50000L
            }
            
            missedHeartbeats.get()
            
            // This refreshes the window used by the loop's timeout check and by isHealthy().
            lastReceiveTime = System.currentTimeMillis()
            
            // Update adaptive delay statistics
            updateDelayStatistics(newDelay)
            
            responseCount.incrementAndGet()

            // Consecutive miss count reset when reply arrives
            consecutiveEchoMiss.set(0)

            // Convert microseconds to milliseconds for UI display
            val latencyMs = newDelay / 1000L
            // Example: 23000 µs gives 23 ms. 500 µs gives 0 ms, which is raised to 1 so a live
            // link never shows the 0 used for "replies stopped".
            smoothedLatency.set(latencyMs.coerceAtLeast(1L)) // Ensure minimum 1ms
            
            // Resetting here keeps the missed count at most one pass ahead of the last reply.
            resetHeartbeatMissedCount()
            
            return true
        } catch (e: Exception) {
            logError("Failed to process heartbeat response", mapOf(
                "error" to (e.message ?: "unknown"),
                "packet_type" to packet.header.type.name,
                "session_id" to packet.header.sessionID,
                "token" to packet.header.token
            ), e)
            return false
        }
    }
    
    /**
     * Update adaptive delay statistics
     */
    private fun updateDelayStatistics(newDelay: Long) {
        // Reads and writes are separate atomic steps, so concurrent responses can interleave. Each
        // value is still one real sample.
        currentDelay.set(newDelay)
        
        // Update maximum delay
        if (newDelay > maxDelay.get()) {
            maxDelay.set(newDelay)
        }
        
        // Update minimum delay  
        if (newDelay < minDelay.get()) {
            minDelay.set(newDelay)
        }
    }
    
    /**
     * Reset heartbeat missed count
     */
    private fun resetHeartbeatMissedCount() {
        // getAndSet makes sure a reset is logged only when misses were actually pending.
        val previousCount = missedHeartbeats.getAndSet(0)
        if (previousCount > 0) {
            logInfo("Heartbeat missed count reset", mapOf(
                "previous_missed_count" to previousCount,
                "new_missed_count" to 0,
                "max_missed_threshold" to MISSED_HEARTBEAT_THRESHOLD,
                "reset_timestamp" to System.currentTimeMillis()
            ))
        }
    }
    
    /**
     * Handle heartbeat timeout
     */
    private fun onHeartbeatTimeout() {
        onHeartbeatFailure("Heartbeat timeout detected")
    }
    
    /**
     * Handle heartbeat error
     */
    private fun onHeartbeatError(error: Exception) {
        onHeartbeatFailure("Heartbeat error: ${error.message}")
    }
    
    /**
     * Closes the protocol state, stops the heartbeat and notifies the callback
     */
    private fun onHeartbeatFailure(reason: String) {
        // Update state machine to indicate network error
        stateMachine.setState(ProtocolState.CLOSED, reason)
        
        // Stop heartbeat loop
        stop()

        // Notify via callback instead of throwing exceptions
        timeoutCallback?.let { callback ->
            scope.launch {
                try {
                    callback.onHeartbeatTimeout(reason)
                } catch (e: Exception) {
                    // Callback failures are ignored
                }
            }
        }
    }
}

package app.transport

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import logging.error
import logging.info
import logging.warn

/**
 * Heartbeat loop: sends an echo request every 2 s and calls [HeartbeatManager.fail] when nothing
 * has been received for more than 20 s or when 10 or more echo requests are counted as missed.
 */
suspend fun HeartbeatManager.heartbeatLoopCoroutine(scope: CoroutineScope) {
    if (!running) return
    try {
        val sendTime = System.currentTimeMillis()
        // Microsecond timestamp from the monotonic clock; it is passed with the echo request,
        // while sendTime is wall-clock.
        val sendNanos = System.nanoTime() / 1000

        // The missed counter rises on every send, so after ten sends with no reset the loop fails
        // the session.
        HeartbeatManager.sendEchoRequest(this, sendNanos)
        // Increment missed counter
        missedCount.incrementAndGet()

        // From the third counted send on, clear the latency values
        if (retryCount.incrementAndGet() >= 3) {
            // Once three or more sends have been counted, the latency values drop to zero and no
            // stale figure is reported.
            latencyMs.set(0L)
            latencyMicros.set(0L)
        }

        // Wait before the first timeout check
        delay(2000L)

        while (true) {
            val currentTime = System.currentTimeMillis()
            // lastResponseTime is compared with wall-clock time, so it must be kept in
            // System.currentTimeMillis units.
            val timeSinceLastReceive = currentTime - lastResponseTime

            // Nothing received for more than 20 s
            if (timeSinceLastReceive > 20000L) {
                scope.warn(
                    "Heartbeat timeout detected - triggering reconnection",
                    mapOf(
                        "time_since_last_receive_ms" to timeSinceLastReceive,
                        "timeout_threshold_ms" to 20000L,
                        "last_receive_time" to lastResponseTime,
                        "current_time" to currentTime,
                        "current_delay_micros" to lastLatency.get(),
                        "min_delay_micros" to minLatency.get(),
                        "max_delay_micros" to maxLatency.get(),
                        "note" to "pa_mobile DATA_TIME_INTVAL timeout mechanism"
                    ),
                    null
                )

                // After fail the loop returns at once and sends no more echo requests.
                fail("Heartbeat timeout detected")
                return
            }

            // Too many missed heartbeats
            val currentMissedCount = missedCount.get()
            // With a send every 2000 ms and no resets, the tenth send reaches this check about 20
            // s after the first.
            if (currentMissedCount >= 10) {
                scope.warn(
                    "Too many missed heartbeats - triggering reconnection",
                    mapOf(
                        "missed_count" to currentMissedCount,
                        "max_threshold" to 10,
                        "interval_ms" to 2000L,
                        "time_since_last_receive_ms" to timeSinceLastReceive,
                        "note" to "iOS-style missed heartbeat detection after delay"
                    ),
                    null
                )

                fail("Heartbeat timeout detected")
                return
            }

            // The running flag is checked only here, after both timeout checks, so a stop takes
            // effect at the next pass at the latest.
            if (!running) break

            // Send next heartbeat
            val nextSendTime = System.currentTimeMillis()
            val nextSendNanos = System.nanoTime() / 1000

            HeartbeatManager.sendEchoRequest(this, nextSendNanos)
            missedCount.incrementAndGet()  // Increment after send, before delay

            // Same retry check as before the loop
            if (retryCount.incrementAndGet() >= 3) {
                latencyMs.set(0L)
                latencyMicros.set(0L)
            }

            // Wait echo interval
            delay(2000L)
        }
    } catch (e: CancellationException) {
        // Cancellation is logged and fail is not called; a cancelled loop does not count as a
        // heartbeat failure.
        scope.info("Heartbeat loop cancelled")
    } catch (e: Exception) {
        scope.error(
            "Heartbeat loop error",
            mapOf(
                "error" to (e.message ?: "unknown"),
                "error_type" to e.javaClass.simpleName
            ),
            e
        )
        // Any other exception ends the loop and fails the session like a timeout does.
        fail("Heartbeat error: ${e.message}")
    }
}

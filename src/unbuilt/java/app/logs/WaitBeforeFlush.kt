package app.logs

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Wait Before Flush
 *
 * ## Purpose
 * Runs [AwaitQueueDrained] for the given logger file manager, giving it at most 5000 ms.
 *
 * @param logger Instance used to write log files and track core logging state
 * @return true if the queue is empty afterwards, false if not, or null if the timeout expires
 */
internal class WaitBeforeFlush(
    private val logger: LogFileManager
) {
    suspend operator fun invoke(): Boolean? {
        // Null means 5000 ms passed before draining finished, so the queue may still hold entries.
        return withTimeoutOrNull(5000L) {
            AwaitQueueDrained(logger)()
        }
    }
}

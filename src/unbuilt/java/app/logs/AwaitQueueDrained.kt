package app.logs

import kotlinx.coroutines.cancelAndJoin

/**
 * Await queue drained
 *
 * ## Purpose
 * Stops the writer and flush jobs, drains the remaining entries and reports whether the queue is empty.
 */
internal class AwaitQueueDrained(
    private val logger: LogFileManager
) {
    suspend operator fun invoke(): Boolean {
        // Both jobs are stopped first, so no loop runs alongside the final drainQueue.
        logger.writeJob?.cancelAndJoin()
        logger.flushJob?.cancelAndJoin()
        logger.drainQueue()
        return logger.pendingEntries.isEmpty()
    }
}

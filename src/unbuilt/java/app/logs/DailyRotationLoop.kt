package app.logs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Daily Rotation Loop
 *
 * ## Purpose
 * Deletes old log files once a day while the scope is active.
 */
internal class DailyRotationLoop(
    private val logger: LogFileManager
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            // 86,400,000 ms is 24 hours; the first deletion happens only after a full day.
            delay(86_400_000) 
            logger.deleteOldLogs()
        }
    }
}

package app.logs

import app.log.LogHolder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Writer Loop
 *
 * ## Purpose
 * Writes queued entries to the log file every 100 ms while the scope is active;
 * after an error it waits 1000 ms before the next attempt.
 * @param logger Instance used to write log files and track core logging state
 *
 * @param scope CoroutineScope whose active state controls the loop
 */
internal class WriterLoop(
    private val logger: LogFileManager
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            try {
                // File writes run on Dispatchers.IO, keeping blocking I/O off the caller's
                // dispatcher.
                withContext(Dispatchers.IO) {
                    DrainBlock(logger)()
                }

                delay(100)

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                LogHolder.instance.web(e, "Error in file writer")
                // Waits 1000 ms after other errors so a lasting failure is not retried every 100
                // ms.
                delay(1000)
            }
        }
    }
}

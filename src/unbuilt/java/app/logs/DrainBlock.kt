/*
 * Writes one batch of up to 50 pending log entries to the current file while holding the logger's
 * lock, first switching to a new file when the current one has reached the size limit. It returns
 * how many entries were written, or 0 when nothing was written; if the write fails, the batch is
 * handed back through prependEntries.
 */
package app.logs

import app.log.LogHolder
import kotlinx.coroutines.sync.withLock
import java.io.FileWriter
import java.io.IOException

internal class DrainBlock(
    private val logger: LogFileManager
) {
    suspend operator fun invoke(): Int {
        // The dispatcher field serves as the lock here, so concurrent drains cannot take entries
        // from the queue at the same time.
        val mutex = logger.dispatcher
        mutex.withLock {
            if (logger.pendingEntries.isEmpty()) return 0

            var file = logger.currentFile ?: return 0

            // The size check runs before writing, so a batch can push a file past maxFileSize and
            // the next call rotates it.
            if (file.length() >= logger.maxFileSize) {
                try {
                    logger.currentFile = logger.createLogFile()
                    logger.deleteOldLogs()
                } catch (e: Exception) {
                    LogHolder.instance.web(e, "Failed to rotate log file")
                    return 0
                }
                file = logger.currentFile ?: return 0
            }

            // Drain up to 50 entries
            val batch = mutableListOf<LogEntry>()
            while (batch.size < 50) {
                val entry = logger.pendingEntries.pollFirst() ?: break
                batch.add(entry)
            }

            if (batch.isEmpty()) return 0

            try {
                FileWriter(file, true).use { writer ->
                    for (entry in batch) {
                        writer.write(logger.formatEntry(entry))
                        writer.write("\n")
                    }
                    writer.flush()
                }
                return batch.size
            } catch (e: SecurityException) {
                logger.prependEntries(batch)
                val filePath = file.absolutePath
                logger.initialized = false
            } catch (e: IOException) {
                logger.prependEntries(batch)
            } catch (e: Exception) {
                logger.prependEntries(batch)
            }

            return 0
        }
    }
}

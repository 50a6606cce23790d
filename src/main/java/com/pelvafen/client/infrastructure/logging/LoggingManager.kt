/*
 * Routes Timber log calls into timestamped files in an app-specific directory, alongside a console
 * tree. setupLogging plants the trees and, when file logging is requested, creates the directory
 * and a new file, then starts a background coroutine that drains a concurrent queue in batches;
 * FileLoggingTree fills that queue through addLogEntry. Files rotate once they pass 10 MB, and a
 * pruning pass keeps the five newest matching files; it runs on each rotation and every 24 hours.
 * exportLogs joins the files as plain text or parses each line back into JSON. shutdown cancels
 * both jobs, flushes one last batch and cancels the scope.
 */
package com.pelvafen.client.infrastructure.logging

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import timber.log.Timber

/**
 * Centralized logging manager with file output and cleanup
 */
class LoggingManager private constructor(private val context: Context) {
    
    companion object {
        private const val LOG_DIRECTORY_NAME = "logs"
        private const val LOG_FILE_PREFIX = "pelvafen"
        private const val LOG_FILE_EXTENSION = ".log"
        /**
         * Counts only files matching LOG_FILE_PREFIX and LOG_FILE_EXTENSION, so export files
         * (named export_<millis>.<format>) are never counted or pruned.
         */
        private const val MAX_LOG_FILES = 5
        /**
         * Checked before each batch is written, with a strict greater-than, so a file can exceed
         * this by the size of one batch.
         */
        private const val MAX_LOG_FILE_SIZE = 10 * 1024 * 1024L // 10MB
        private const val LOG_CLEANUP_INTERVAL = 24 * 60 * 60 * 1000L // 24 hours
        
        /**
         * Volatile lets the unlocked first read in getInstance see an instance published by
         * another thread.
         */
        @Volatile
        private var INSTANCE: LoggingManager? = null
        
        /**
         * The first caller's context wins and later context arguments are ignored; only the
         * application context is kept, so a passed Activity is not retained.
         */
        fun getInstance(context: Context): LoggingManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: LoggingManager(context.applicationContext).also { INSTANCE = it }
            }
        }
        
        /**
         * Initialize logging with optional file output
         * @param enableFileLogging Whether to enable file logging
         */
        fun initialize(context: Context, isDebug: Boolean = true, enableFileLogging: Boolean = true) {
            // Each call plants new Timber trees, so calling this twice on the same instance
            // duplicates console and file output.
            getInstance(context).setupLogging(isDebug, enableFileLogging)
        }
        
        /**
         * Clean up logging resources
         */
        fun cleanup() {
            // shutdown runs outside the lock; its coroutine scope is cancelled for good, so after
            // this getInstance builds a fresh manager instead of reviving the old one.
            INSTANCE?.let {
                it.shutdown()
                synchronized(this) {
                    INSTANCE = null
                }
            }
        }
        
        /**
         * Resolves the log directory.
         * Always returns a directory path, with fallback to internal storage
         */
        private fun LoggingManager.Companion.resolveLogDirectory(manager: LoggingManager): File {
            // getExternalFilesDir returns null when shared storage is unavailable, and the == true
            // comparison treats that null as missing.
            val externalDir = manager.context.getExternalFilesDir(null)
            
            return if (externalDir?.exists() == true) {
                // Try external storage first
                File(externalDir, LOG_DIRECTORY_NAME)
            } else {
                // Fallback to internal storage
                File(manager.context.filesDir, LOG_DIRECTORY_NAME)
            }
        }
    }

    // Core components
    private val logQueue = ConcurrentLinkedQueue<LogEntry>()
    /**
     * SupervisorJob keeps a failure in the writer job from cancelling the cleanup job, and the
     * reverse.
     */
    private val fileWriterScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Lazy, so the directory is resolved on first use; setupFileLogging, exports and
     * getLogDirectoryPath all share this one choice.
     */
    private val logDirectory: File by lazy { resolveLogDirectory(this) }
    
    // Optimized date formatters with thread-local storage for performance
    private val timestampFormat = ThreadLocal.withInitial {
        // SimpleDateFormat is not thread-safe, and formatting happens on IO threads, so each
        // thread gets its own instance.
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
    }
    
    private val dateFormat = ThreadLocal.withInitial {
        // Second resolution: two files created within the same second share one name, and
        // createNewLogFile then reuses the existing file.
        SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
    }
    
    // State management
    private var currentLogFile: File? = null
    /**
     * Gates addLogEntry; it becomes true only after setupFileLogging succeeds and false again
     * after a SecurityException while writing or on shutdown.
     */
    private var isFileLoggingEnabled = false
    
    // Background jobs
    private var fileWriterJob: Job? = null
    private var cleanupJob: Job? = null

    /**
     * Setup logging with optional file output
     */
    fun setupLogging(isDebug: Boolean, enableFileLogging: Boolean) {
        // Plant console logger
        if (isDebug) {
            // Exactly one console tree is planted, chosen by isDebug.
            Timber.plant(AppDebugTree())
        } else {
            Timber.plant(AppReleaseTree())
        }
        
        // Set up file logging if enabled
        if (enableFileLogging) {
            // Must run before the check below, because it is what sets isFileLoggingEnabled.
            setupFileLogging()
        }
        
        // Plant file logging tree if enabled
        if (isFileLoggingEnabled) {
            // Planted only after the file exists and the writer is running, so queued entries
            // always have a destination.
            Timber.plant(FileLoggingTree())
            // Passes through the file tree as well, making it the first line of the new file.
            Timber.i("Log files stored in: ${logDirectory.absolutePath}")
        }
        
        // Start periodic cleanup
        startPeriodicCleanup()
    }

    /**
     * Setup file logging
     */
    private fun setupFileLogging() {
        // Any failure here, including createNewFile throwing when the directory could not be made,
        // leaves file logging off and plants no file tree.
        try {
            // Ensure log directory exists
            if (!logDirectory.exists()) {
                logDirectory.mkdirs()
            }
            
            // Create new log file
            currentLogFile = createNewLogFile()
            // Set before the writer starts so that the writer's first pass already has a file.
            isFileLoggingEnabled = true
            
            // Start background file writer
            startFileWriter()
            
        } catch (e: Exception) {
            Timber.e(e, "Failed to setup file logging")
            isFileLoggingEnabled = false
        }
    }

    /**
     * Create a new log file with timestamp
     */
    private fun createNewLogFile(): File {
        val dateStr = dateFormat.get()?.format(Date()) ?: "unknown"
        val logFileName = "${LOG_FILE_PREFIX}_$dateStr$LOG_FILE_EXTENSION"
        val logFile = File(logDirectory, logFileName)
        
        // Create file if it doesn't exist
        if (!logFile.exists()) {
            // Skipped when the name already exists, in which case new entries are appended to that
            // file.
            logFile.createNewFile()
        }
        
        return logFile
    }

    /**
     * Start background file writer
     */
    private fun startFileWriter() {
        // Cancels any earlier writer so that repeated setup never leaves two consumers draining
        // the same queue.
        fileWriterJob?.cancel()
        fileWriterJob = fileWriterScope.launch {
            while (isActive) {
                try {
                    processLogQueue()
                    // With at most 50 entries per pass every 100 ms, throughput is about 500
                    // entries per second; anything beyond that waits in the queue.
                    delay(100) // Process logs every 100ms
                } catch (e: Exception) {
                    Timber.e(e, "Error in file writer")
                    // Longer pause after a failure so that a persistent error does not spin the
                    // loop.
                    delay(1000) // Wait longer on error
                }
            }
        }
    }

    /**
     * Start periodic cleanup
     */
    private fun startPeriodicCleanup() {
        cleanupJob?.cancel()
        cleanupJob = fileWriterScope.launch {
            while (isActive) {
                // The delay comes first, so the first timed pruning happens 24 hours after setup;
                // rotations prune in between.
                delay(LOG_CLEANUP_INTERVAL)
                cleanupOldLogFiles()
            }
        }
    }

    /**
     * Process log queue and write to file
     */
    private suspend fun processLogQueue() {
        // Switches to IO even when called from runBlocking in shutdown.
        withContext(Dispatchers.IO) {
            // Works on a snapshot of the current file; with no file, entries stay queued.
            var logFile = currentLogFile ?: return@withContext
            val entries = mutableListOf<LogEntry>()
            
            // Collect entries from queue
            while (entries.size < 50 && logQueue.isNotEmpty()) {
                val entry = logQueue.poll()
                entry?.let { entries.add(it) }
            }
            
            if (entries.isEmpty()) return@withContext
            
            try {
                // Check file size and rotate if necessary; the batch goes into the new file
                if (logFile.length() > MAX_LOG_FILE_SIZE) {
                    rotateLogFile()
                    // If rotation failed, currentLogFile still holds the old file, and writing
                    // continues there.
                    logFile = currentLogFile ?: logFile
                }
                
                try {
                    // Write entries to file
                    FileWriter(logFile, true).use { writer ->
                        entries.forEach { entry ->
                            writer.write(formatLogEntry(entry))
                            // Entries are newline-separated, but an entry carrying a stack trace
                            // spans several lines, which parseLogLine later treats as separate
                            // lines.
                            writer.write("\n")
                        }
                        writer.flush()
                    }
                } catch (e: SecurityException) {
                    // Stops all further queueing; this batch was already polled and is lost, as it
                    // is on an IOException.
                    isFileLoggingEnabled = false
                } catch (e: IOException) {
                    Log.w("Mobile-LoggingManager", "I/O error writing to log file", e)
                    // Don't disable logging for transient I/O errors
                }
                
            } catch (e: Exception) {
                // Covers failures from length() or rotation; the polled batch is dropped here too.
                Log.e("Mobile-LoggingManager", "Unexpected error in log processing", e)
            }
        }
    }

    /**
     * Rotate log file when it gets too large
     */
    private fun rotateLogFile() {
        // Called only from the writer, so rotation never races another rotation.
        try {
            // Create new log file
            currentLogFile = createNewLogFile()
            
            // Clean up old files
            cleanupOldLogFiles()
            
        } catch (e: Exception) {
            Timber.e(e, "Failed to rotate log file")
        }
    }

    /**
     * Clean up old log files
     */
    private fun cleanupOldLogFiles() {
        try {
            // listFiles returns null when the directory is missing or cannot be read, which ends
            // the pass quietly.
            val logFiles = logDirectory.listFiles { file ->
                file.name.startsWith(LOG_FILE_PREFIX) && file.name.endsWith(LOG_FILE_EXTENSION)
            } ?: return
            
            // Sort by last modified (newest first)
            logFiles.sortedByDescending { it.lastModified() }
                .drop(MAX_LOG_FILES) // Keep only MAX_LOG_FILES
                .forEach { file ->
                    if (file.delete()) {
                        // This message goes through Timber, so it is queued into the log file like
                        // any other entry.
                        Timber.d("Deleted old log file: ${file.name}")
                    }
                }
                
        } catch (e: Exception) {
            Timber.e(e, "Failed to cleanup old log files")
        }
    }

    /**
     * Format log entry for file output
     */
    private fun formatLogEntry(entry: LogEntry): String {
        val timestamp = timestampFormat.get()?.format(Date(entry.timestamp)) ?: "unknown"
        // Example: level WARN and tag Net produce "[<timestamp>] WARN  [Net plus 17 spaces]
        // message"; longer levels or tags are not truncated, and parseLogLine absorbs the padding.
        return "[$timestamp] ${entry.level.padEnd(5)} [${entry.tag.padEnd(20)}] ${entry.message}"
    }

    /**
     * Add log entry to queue
     */
    internal fun addLogEntry(level: String, tag: String, message: String) {
        // Entries are silently dropped before setup succeeds and after shutdown.
        if (!isFileLoggingEnabled) return
        
        val entry = LogEntry(
            System.currentTimeMillis(),
            level,
            tag,
            message
        )
        
        // The queue is unbounded, and offer never blocks the logging thread.
        logQueue.offer(entry)
    }

    /**
     * Get log directory path
     */
    fun getLogDirectoryPath(): String = logDirectory.absolutePath

    /**
     * Get list of log files
     */
    fun getLogFiles(): List<File> {
        // Newest first, the reverse of the order exportLogs uses.
        return try {
            logDirectory.listFiles { file ->
                file.name.startsWith(LOG_FILE_PREFIX) && file.name.endsWith(LOG_FILE_EXTENSION)
            }?.sortedByDescending { it.lastModified() }?.toList() ?: emptyList()
        } catch (e: Exception) {
            Timber.e(e, "Failed to get log files")
            emptyList()
        }
    }

    /**
     * Export logs for sharing
     * @param format Export format: "text" for human-readable, "json" for structured data
     */
    suspend fun exportLogs(format: String = "text"): String {
        return withContext(Dispatchers.IO) {
            // Stays empty on every failure path, so callers see an empty string rather than an
            // exception.
            var result = ""
            try {
                if (!logDirectory.exists()) {
                    logError("Log directory does not exist: ${logDirectory.absolutePath}")
                    return@withContext ""
                }
                
                // The format string is used as the extension, so "text" yields
                // export_<millis>.text; any value other than "json" gets text content.
                val exportFileName = "export_${System.currentTimeMillis()}.$format"
                
                val exportFile = try {
                    // Falls back to the log directory when Downloads is missing or throws; the
                    // export file there does not match the .log filter, so later exports skip it.
                    val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    if (downloadDir?.exists() == true) {
                        File(downloadDir, exportFileName)
                    } else {
                        File(logDirectory, exportFileName)
                    }
                } catch (e: Exception) {
                    logWarn("Failed to access Downloads directory, using app directory", e)
                    File(logDirectory, exportFileName)
                }
                
                // Collect all log files
                val logFiles = logDirectory.listFiles { file ->
                    file.name.startsWith(LOG_FILE_PREFIX) && file.name.endsWith(LOG_FILE_EXTENSION)
                }?.sortedBy { it.lastModified() }?.toTypedArray() ?: emptyArray()
                
                if (logFiles.isEmpty()) {
                    logWarn("No log files found for export")
                    return@withContext ""
                }
                
                // Only the exact string "json" selects JSON output.
                if (format == "json") {
                    // JSON format for structured data
                    exportLogsAsJson(logFiles, exportFile)
                } else {
                    // Text format for human-readable logs
                    exportLogsAsText(logFiles, exportFile)
                }
                
                logInfo("Logs exported successfully", mapOf(
                    "file_count" to logFiles.size,
                    "export_path" to exportFile.absolutePath,
                    "format" to format
                ))
                
                result = exportFile.absolutePath
                
            } catch (e: Exception) {
                // Both export helpers rethrow their failures, so those failures end up here and
                // the result stays empty.
                logError("Failed to export logs", e)
            }
            result
        }
    }
    
    /**
     * Shutdown logging system
     */
    fun shutdown() {
        // Jobs are cancelled first so that the flush below is the only consumer of the queue; the
        // scope is cancelled only after that.
        try {
            // Cancel jobs immediately
            fileWriterJob?.cancel()
            cleanupJob?.cancel()
            
            // Flush remaining logs synchronously with timeout
            runBlocking {
                try {
                    // Blocks the calling thread for up to five seconds; a single processLogQueue
                    // call writes at most 50 entries, and whatever remains is cleared below.
                    withTimeout(5000) { // 5 second timeout
                        processLogQueue()
                    }
                } catch (e: Exception) {
                    android.util.Log.w("Mobile-LoggingManager", "Error flushing logs during shutdown", e)
                }
            }
            
            // Cancel scope completely
            fileWriterScope.cancel()
            
            // Clear references
            logQueue.clear()
            // From here on, addLogEntry drops every entry.
            isFileLoggingEnabled = false
            
        } catch (e: Exception) {
            // Ignore errors during shutdown
        }
    }

    /**
     * File logging tree for Timber
     */
    inner class FileLoggingTree : Timber.Tree() {
        
        /**
         * VERBOSE and ASSERT, along with any other priority, are recorded as INFO; a null tag
         * becomes "Unknown".
         */
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            val level = when (priority) {
                Log.DEBUG -> "DEBUG"
                Log.INFO -> "INFO"
                Log.WARN -> "WARN"
                Log.ERROR -> "ERROR"
                else -> "INFO"
            }

            // Timber has already appended the stack trace after a newline, so one entry can span
            // several lines in the file.
            addLogEntry(level, tag ?: "Unknown", message)
        }
    }

    /**
     * Reads every line of every file into memory; each line becomes one JSON entry, so a stack
     * trace turns into several entries.
     */
    private fun exportLogsAsJson(logFiles: Array<File>, exportFile: File) {
        try {
            val logEntries = mutableListOf<Map<String, Any>>()
            
            logFiles.forEach { file ->
                file.readLines().forEach { line ->
                    parseLogLine(line)?.let { entry ->
                        logEntries.add(entry)
                    }
                }
            }
            
            // org.json wraps each map in a JSONObject; toString(2) indents with two spaces.
            val jsonArray = JSONArray(logEntries)
            exportFile.writeText(jsonArray.toString(2), Charsets.UTF_8)
            
            logInfo("JSON export completed", mapOf("entries" to logEntries.size))
        } catch (e: Exception) {
            logError("Failed to export logs as JSON", e)
            // Rethrown so that exportLogs returns an empty string instead of a path.
            throw e
        }
    }
    
    /**
     * Writes each file's name as a header, then its raw lines, then a blank line before the next
     * file.
     */
    private fun exportLogsAsText(logFiles: Array<File>, exportFile: File) {
        try {
            exportFile.bufferedWriter(Charsets.UTF_8).use { writer ->
                logFiles.forEach { file ->
                    // Add file header
                    writer.appendLine("=== ${file.name} ===")
                    
                    // Add file content
                    file.readLines().forEach { line ->
                        writer.appendLine(line)
                    }
                    
                    // Add separator between files
                    writer.appendLine()
                }
            }
            
            logInfo("Text export completed")
        } catch (e: Exception) {
            logError("Failed to export logs as text", e)
            throw e
        }
    }
    
    
    /**
     * Example: "[t] ERROR [Sync] upload failed - Error: timeout" gives level "error", module
     * "Sync", message "upload failed" and error "timeout". A tag containing "]" or an empty
     * message fails the match.
     */
    private fun parseLogLine(line: String): Map<String, Any>? {
        return try {
            // Matches lines written by formatLogEntry: [timestamp] LEVEL [tag] message
            val logLineRegex = Regex("^\\[([^\\]]+)\\]\\s+(\\w+)\\s+\\[([^\\]]+)\\]\\s+(.+)$")
            val matchResult = logLineRegex.find(line)
            if (matchResult != null) {
                val groups = matchResult.groupValues
                val timestamp = groups[1]
                val level = groups[2]
                val module = groups[3]
                val message = groups[4]
                
                // The limit of 2 splits only at the first " - Error: " and leaves any later ones
                // inside the error text.
                val (cleanMessage, errorDetail) = if (message.contains(" - Error: ")) {
                    val parts = message.split(" - Error: ", limit = 2)
                    parts[0] to parts[1]
                } else {
                    message to null
                }
                
                val entry = mutableMapOf<String, Any>(
                    "timestamp" to timestamp,
                    "level" to level.trim().lowercase(),
                    "module" to module.trim(),
                    "message" to cleanMessage
                )
                
                errorDetail?.let { entry["error"] = it }
                entry
            } else {
                // Unmatched lines, such as stack trace continuations, are stamped with the export
                // time, not the time they were written.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                mapOf(
                    "timestamp" to dateFormat.format(Date()),
                    "level" to "info",
                    "module" to "unknown",
                    "message" to line
                )
            }
        } catch (e: Exception) {
            // The line is omitted from the JSON output when parsing throws.
            logError("Failed to parse log line: $line", e)
            null
        }
    }

}

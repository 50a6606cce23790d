/*
 * Keeps the app's log in rotating files under the app's private storage and can export them.
 * Queued LogEntry objects are formatted into lines and appended in batches by drainQueue. Under a
 * Mutex, drainQueue drops the current file once it reaches the size limit, sets up the directory
 * lazily on first use, pulls a size-bounded batch from the deque and appends it; lines that do not
 * fit go back to the head of the deque, in order, for the next round. Both export methods drain
 * the queue first, then read every file the LogFileFilter accepts and report the result through a
 * callback. The companion object keeps a single shared instance.
 */
package app.logs

import android.content.Context
import app.log.LogHolder
import net.alletec.CipherThreadLocal
import routing.Logger2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque
import org.json.JSONArray

/**
 * 日志文件管理器
 * 负责日志文件的创建、轮转、清理等操作
 */
class LogFileManager(private val context: Context) {

    /** 自定义日志目录，为空时使用默认目录 */
    private val baseDir: File? = null
    /**
     * Limits both a file's size and the byte size of one batch; 10 * 1024 * 1024 = 10,485,760
     * bytes.
     */
    private val maxFileSize = 10 * 1024 * 1024L // 10MB
    /**
     * Because baseDir is always null here, this resolves to filesDir/logs; the directory is
     * created only later, by createLogFile.
     */
    private val logDir: File by lazy {
        val dir = baseDir ?: File(context.filesDir, "logs")
        dir
    }

    // 待写入的日志队列
    // 使用异步批量写入机制，避免每次 Log 操作都触发磁盘 IO。
    private val pendingEntries = ConcurrentLinkedDeque<LogEntry>()
    private var writeJob: Job? = null
    /** 刷新任务 */
    private var flushJob: Job? = null
    /**
     * SupervisorJob keeps one failed export coroutine from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Guards currentFile and initialized, which are only read or changed inside drainQueue's
     * locked block.
     */
    private val mutex = Mutex()

    // SimpleDateFormat 线程复用，避免每次调用都创建新实例
    private val fileNameFormat = CipherThreadLocal({ SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()) }, 2)
    private val entryTimeFormat = CipherThreadLocal({ SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()) }, 3)

    private val maxLogFiles = 5

    private var currentFile: File? = null

    private var initialized = false

    /**
     * On the first call the directory setup already creates currentFile, so the fallback
     * createLogFile only runs after a rotation has cleared it.
     */
    private fun getOrCreateCurrentFile(): File? {
        // 延迟初始化，只在第一次写入日志时创建
        if (!initialized) {
            initializeLogDir()
            initialized = true
        }
        return currentFile ?: createLogFile().also { currentFile = it }
    }

    /**
     * Clearing currentFile is the whole rotation: the next getOrCreateCurrentFile creates a new
     * file, and the old one stays on disk.
     */
    private fun rotateIfNeeded() {
        val file = currentFile
        if (file != null && file.exists() && file.length() >= maxFileSize) {
            currentFile = null
        }
    }

    /**
     * 将队列中的日志异步写入文件
     * 使用 Mutex 确保串行写入，避免文件操作冲突
     */
    private suspend fun drainQueue() {
        // Each pass writes at most one batch; the loop ends when the deque is empty or a pass
        // writes nothing.
        while (pendingEntries.isNotEmpty()) {
            // 返回本轮写入的条数，0 表示无需继续
            val written = withContext(Dispatchers.IO) {
                mutex.withLock {
                    rotateIfNeeded()
                    val file = getOrCreateCurrentFile() ?: return@withLock 0
                    val batch = collectPendingEntries()
                    if (batch.isEmpty()) return@withLock 0
                    writeEntriesToFile(batch, file)
                    batch.size
                }
            }

            if (written == 0) {
                break
            }
        }
    }

    /** 导出日志文件为 JSON 格式 */
    fun exportLogsAsJson(callback: (File?) -> Unit) {
        // The callback runs on an IO thread, not on the caller's thread.
        scope.launch(Dispatchers.IO) {
            drainQueue() // 确保缓存写入文件
            // A null from listFiles, for example when the directory does not exist yet, is treated
            // like no files, and the callback gets null.
            val files = logDir.listFiles(LogFileFilter()) ?: emptyArray()
            if (files.isEmpty()) {
                callback(null)
                return@launch
            }

            // The millisecond timestamp keeps repeated exports from overwriting each other.
            val exportFile = File(logDir, "logs_export_${System.currentTimeMillis()}.json")
            try {
                exportJson(files, exportFile)
            } catch (e: Exception) {
                callback(null)
                return@launch
            }
            callback(exportFile)
        }
    }

    /** 导出日志文件为文本格式 */
    fun exportLogsAsText(callback: (File?) -> Unit) {
        scope.launch(Dispatchers.IO) {
            drainQueue() // 确保缓存写入文件
            val files = logDir.listFiles(LogFileFilter()) ?: emptyArray()
            if (files.isEmpty()) {
                callback(null)
                return@launch
            }

            val exportFile = File(logDir, "logs_export_${System.currentTimeMillis()}.txt")
            try {
                exportText(files, exportFile)
            } catch (e: Exception) {
                callback(null)
                return@launch
            }
            callback(exportFile)
        }
    }

    /** 延迟初始化日志目录，只在第一次写入日志时执行 */
    private fun initializeLogDir() {
        try {
            // 延迟清理旧日志文件
            deleteOldLogs()
            // 创建新的日志文件
            currentFile = createLogFile()
        } catch (e: Exception) {
            Logger2.logError(this, "Failed to initialize log directory", e)
        }
    }

    /** 删除旧的日志文件，保留最新的 maxLogFiles 个 */
    private fun deleteOldLogs() {
        try {
            // Runs only once per instance, from initializeLogDir, before the new file for this
            // session is created.
            val logFiles = logDir.listFiles(LogFileFilter()) ?: return
            
            // 按修改时间排序
            val sortedFiles = logFiles.sortedByDescending { it.lastModified() }
            
            // 删除超出限制的文件
            if (sortedFiles.size > maxLogFiles) {
                // Files are sorted newest first, so with seven files the two oldest are deleted; a
                // failed delete is skipped silently.
                val filesToDelete = sortedFiles.drop(maxLogFiles)
                for (file in filesToDelete) {
                    if (file.delete()) {
                        LogHolder.logger.debug("Deleted old log file: ${file.name}")
                    }
                }
            }
        } catch (e: Exception) {
            LogHolder.logger.error(e, "Failed to cleanup old log files")
        }
    }

    /** 创建新的日志文件，支持日期分片 */
    private fun createLogFile(): File {
        if (!logDir.exists()) {
            logDir.mkdirs()
        }
        // Names look like applog_yyyyMMdd_HHmmss.log; two files created in the same second get -1,
        // -2 and so on through this loop.
        val timestamp = fileNameFormat.get()?.format(Date()) ?: "unknown"
        val baseName = "applog_$timestamp"
        var file: File

        // 尝试创建带序列号的文件
        var counter = 0
        do {
            val suffix = if (counter == 0) "" else "-$counter"
            file = File(logDir, "$baseName$suffix.log")
            counter++
        } while (file.exists())

        // createNewFile returns false if the file appeared between the exists check and this call.
        if (!file.createNewFile()) {
            throw IOException("Failed to create log file: ${file.absolutePath}")
        }

        return file
    }

    /** 将 LogEntry 格式化为日志行 */
    private fun formatEntry(entry: LogEntry): String {
        val time = entryTimeFormat.get()?.format(Date(entry.timestamp)) ?: "unknown"
        // Padding lines up the columns but does not shorten a level longer than 5 or a module
        // longer than 20 characters; parseLogLine expects this exact layout.
        return "[${time}] ${entry.level.padEnd(5)} [${entry.module.padEnd(20)}] ${entry.message}"
    }

    /** 从队列中按预估大小拉取一批待写入日志 */
    private suspend fun collectPendingEntries(): ArrayList<LogEntry> {
        val batch = ArrayList<LogEntry>(32)
        var batchSize = 0

        while (true) {
            val entry = pendingEntries.poll() ?: break
            // Counts the UTF-8 bytes of the line plus one for the newline that appendLine adds.
            val lineSize = formatEntry(entry).toByteArray().size + 1

            // The first entry is always accepted, even if it is larger than the limit, so a batch
            // is never empty while entries remain. With 4 MB lines, two are taken (8 MB) and the
            // third would reach 12 MB, so it is returned to the deque.
            if (batch.isNotEmpty() && batchSize + lineSize > maxFileSize) {
                // addFirst puts it back at the head, so the entry keeps its place ahead of later
                // entries.
                pendingEntries.addFirst(entry)
                break
            }

            batch.add(entry)
            batchSize += lineSize
        }

        return batch
    }

    private fun writeEntriesToFile(entries: List<LogEntry>, file: File) {
        FileOutputStream(file, true).use { outputStream ->
            BufferedWriter(OutputStreamWriter(outputStream, Charsets.UTF_8), 8 * 1024).use { writer ->
                var writtenSize = 0L

                entries.forEachIndexed { index, entry ->
                    val lineSize = formatEntry(entry).toByteArray().size + 1
                    // Room left in the file: the limit minus its current length and the bytes this
                    // call has already counted.
                    val safeCutoff = maxFileSize - (file.length() + writtenSize)

                    // The writtenSize > 0 check means the first line of each call is written even
                    // if it runs past the limit; after that, the rest of the batch waits for a
                    // later file.
                    if (lineSize > safeCutoff && writtenSize > 0) {
                        // 放不下的日志放回队列，留待下一个文件
                        prependEntries(ArrayList(entries.subList(index, entries.size)))
                        return
                    }

                    try {
                        writer.appendLine(formatEntry(entry))
                        writtenSize += lineSize
                    } catch (e: IOException) {
                        Logger2.logError(this@LogFileManager, "Failed to append line", e)
                        return
                    }
                }
            }
        }
    }

    private fun prependEntries(batch: ArrayList<LogEntry>) {
        // Walking backwards with addFirst keeps the order: [a, b, c] is pushed as c, b, a, so a is
        // at the head again.
        val iterator = batch.listIterator(batch.size)
        while (iterator.hasPrevious()) {
            pendingEntries.addFirst(iterator.previous())
        }
    }

    /** 导出为 JSON 格式 */
    private fun exportJson(files: Array<File>, exportFile: File) {
        try {
            val allEntries = mutableListOf<Map<String, String>>()
            files.forEach { file ->
                file.readLines().forEach { line ->
                    parseLogLine(line)?.let { allEntries.add(it) }
                }
            }
            // org.json wraps each Map in a JSONObject; toString(2) indents the output by two
            // spaces.
            val jsonArray = JSONArray(allEntries)
            exportFile.writeText(jsonArray.toString(2))
            Logger2.logInfo(this, "JSON export completed", mapOf("entries" to allEntries.size))
        } catch (e: Exception) {
            Logger2.logError(this, "Failed to export logs as JSON", e)
            // Rethrown so that exportLogsAsJson catches it and passes null to its callback.
            throw e
        }
    }

    /** 导出为文本格式 */
    private fun exportText(files: Array<File>, exportFile: File) {
        try {
            exportFile.bufferedWriter().use { writer ->
                files.forEach { file ->
                    writer.appendLine("=== ${file.name} ===")
                    // readLines loads each whole file into memory before writing it out.
                    file.readLines().forEach { line ->
                        writer.appendLine(line)
                    }
                    writer.appendLine()
                }
            }
            Logger2.logInfo(this, "Text export completed")
        } catch (e: Exception) {
            Logger2.logError(this, "Failed to export logs as text", e)
            throw e
        }
    }

    /** 解析日志行为 JSON 对象 */
    private fun parseLogLine(line: String): Map<String, String>? {
        return try {
            // 简单解析格式: [timestamp] LEVEL [module] message
            val regex = Regex("^\\[([^\\]]+)\\]\\s+(\\w+)\\s+\\[([^\\]]+)\\]\\s+(.+)$")
            val matchResult = regex.find(line)
            if (matchResult != null) {
                val (timestamp, level, module, message) = matchResult.destructured
                // Only the first " - Error: " splits the text (limit 2); anything after it,
                // including further separators, becomes the error.
                val hasError = message.contains(" - Error: ")
                val errorMessage = when {
                    hasError -> message.split(" - Error: ", limit = 2)[1]
                    else -> null
                }
                val baseMessage = when {
                    hasError -> message.split(" - Error: ", limit = 2)[0]
                    else -> message
                }
                mutableMapOf(
                    "timestamp" to timestamp,
                    "level" to level.trim().lowercase(),
                    "module" to module.trim(),
                    "message" to baseMessage
                ).apply {
                    errorMessage?.let { this["error"] = it }
                }
            } else {
                // 无法解析的行作为未知类型
                mapOf(
                    "timestamp" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Date()),
                    "level" to "info",
                    "module" to "unknown",
                    "message" to line
                )
            }
        } catch (e: Exception) {
            Logger2.logError(this, "Failed to parse log line: $line", e)
            null
        }
    }

    companion object {
        @Volatile private var instance: LogFileManager? = null

        /** 获取单例实例 */
        @JvmStatic
        fun getInstance(context: Context): LogFileManager {
            // Double-checked locking: the @Volatile read skips the lock once the instance is set.
            // Later calls ignore their context argument.
            return instance ?: synchronized(this) {
                instance ?: LogFileManager(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /** 获取单例实例（无上下文） */
        @JvmStatic
        fun getInstance(): LogFileManager? {
            // Returns null until the version with a context has been called at least once.
            return instance
        }
    }
}

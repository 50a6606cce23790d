/*
 * Tests LoggingManager as a process-wide object: initialize, then getInstance, then log through
 * logInfo, logError and logWarn. The tests wait for the writer, then inspect the log files and an
 * export. tearDown calls cleanup and removes every Timber tree, so the next test initialises from
 * nothing.
 */
package com.pelvafen.client.infrastructure.logging

import android.app.Application
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import timber.log.Timber
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoggingManagerTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        LoggingManager.cleanup()
        Timber.uprootAll()
    }

    /**
     * The tests assume that file writes land within 400 ms; a slower writer would make the reads
     * below miss lines.
     */
    private fun waitForWriter() = Thread.sleep(400)

    @Test
    fun logCallsComeOutOfJsonExportAndTheLogDirectoryListsTheFile() {
        LoggingManager.initialize(context, isDebug = true, enableFileLogging = true)
        val manager = LoggingManager.getInstance(context)
        logInfo("tunnel up", mapOf("mtu" to 1400))
        logError("tunnel down", IllegalStateException("boom"))
        waitForWriter()

        val dir = File(manager.getLogDirectoryPath())
        val files = manager.getLogFiles()
        // A single initialize leaves exactly one log file, inside the directory that
        // getLogDirectoryPath reports.
        assertEquals(1, files.size)
        assertEquals(dir, files[0].parentFile)
        assertTrue(files[0].name.matches(Regex("pelvafen_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.log")))

        // exportLogs suspends, hence runBlocking; it returns the path of the export file.
        val exported = File(runBlocking { manager.exportLogs("json") })
        val entries = JSONArray(exported.readText())
        val ours = (0 until entries.length()).map { entries.getJSONObject(it) }
            .filter { it.getString("module") == "LoggingManagerTest" }
        assertEquals(listOf("info", "error"), ours.map { it.getString("level") })
        // The map argument is appended after the text as [mtu=1400], and the exception is not part
        // of the message.
        assertEquals(listOf("tunnel up [mtu=1400]", "tunnel down"), ours.map { it.getString("message") })
        assertEquals(1, Regex("IllegalStateException: boom").findAll(files[0].readText()).count())
        // the debug tree names the caller, not the logging extension it went through
        assertTrue(ShadowLog.getLogs().any { it.msg.matches(Regex("\\[LoggingManagerTest.kt:logCalls\\w+:\\d+] tunnel up .*")) })
    }

    @Test
    fun rotationWritesTheBatchThatTriggeredItIntoTheNewFile() {
        // Debug is off here, so only file logging is involved.
        LoggingManager.initialize(context, isDebug = false, enableFileLogging = true)
        val manager = LoggingManager.getInstance(context)
        val first = manager.getLogFiles().single()
        // The current file is grown to one byte over 10 MiB, so the next write has to rotate.
        RandomAccessFile(first, "rw").use { it.setLength(10L * 1024 * 1024 + 1) }
        Thread.sleep(1100) // file names carry the time to the second
        logWarn("after rotation")
        waitForWriter()

        val files = manager.getLogFiles()
        assertEquals(2, files.size)
        // The batch that set off the rotation lands in the new file, not in the oversized one.
        assertTrue(files.first { it != first }.readText().contains("after rotation"))
    }
}

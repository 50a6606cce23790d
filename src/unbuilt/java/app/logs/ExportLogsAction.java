/*
 * Coroutine body that writes the app's log files into one export file and returns its absolute
 * path, or an empty string on failure. create() makes a copy holding the scope, invoke() runs that
 * copy, and invokeSuspend() picks a destination, gathers matching log files, hands them to
 * LogFileManager's JSON or text exporter and logs a summary.
 */
package app.logs;

import android.os.Environment;

import g4.p;

import java.io.File;

import app.keepalive.FileTimeComparator;

import r4.a0_2;

import routing.Logger2;

import t3.u_2;

import app.collections.t_2;

public final class ExportLogsAction extends z3.i implements p {
    public Object scope;
    public final LogFileManager store;
    public final String format;

    public ExportLogsAction(LogFileManager logFileManager, String format, x3.c_2 continuation) {
        super(2, continuation);
        this.store = logFileManager;
        this.format = format;
    }

    @Override
    public final x3.c_2 create(Object scope, x3.c_2 continuation) {
        ExportLogsAction exportLogsAction = new ExportLogsAction(this.store, this.format, continuation);
        exportLogsAction.scope = scope;
        return exportLogsAction;
    }

    @Override // g4.p
    public final Object invoke(Object scope, Object continuation) {
        // Each invocation runs on a fresh copy, so scope is never shared between runs; u_2.a is
        // passed as the initial result.
        return ((ExportLogsAction) create((a0_2) scope, (x3.c_2) continuation)).invokeSuspend(u_2.a);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        y3.a_2 coroutineSingletons = y3.a_2.COROUTINE_SUSPENDED;
        q0.d_2.X(result);
        a0_2 coroutineScope = (a0_2) this.scope;
        LogFileManager logFileManager = this.store;
        String format = this.format;
        try {
            if (!logFileManager.getLogDir().exists()) {
                String logDirPath = logFileManager.getLogDir().getAbsolutePath();
                h4.h_2.d(logDirPath, "getAbsolutePath(...)");
                Logger2.logInfo(coroutineScope, "Log directory does not exist: " + logDirPath, null);
                // The empty string is the failure result here, as on the other early return and in
                // the outer catch.
                return "";
            }
            // The name combines the current epoch milliseconds with the requested extension, e.g.
            // export_12345.json for format json.
            String fileName = "export_" + System.currentTimeMillis() + "." + format;
            File file;
            try {
                File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // Public Downloads is used only when it is non-null and exists; otherwise the file
                // goes into the log directory itself.
                file = (externalStoragePublicDirectory == null || !externalStoragePublicDirectory.exists()) ? new File(logFileManager.getLogDir(), fileName) : new File(externalStoragePublicDirectory, fileName);
            } catch (Exception e) {
                // Any exception from the Downloads lookup falls back to the log directory instead
                // of ending the export.
                Logger2.logError(coroutineScope, "Failed to access Downloads directory, using app directory", e);
                file = new File(logFileManager.getLogDir(), fileName);
            }
            File[] files = logFileManager.getLogDir().listFiles(new LogFileFilter(2));
            File[] logFiles;
            // listFiles returns null for a non-directory or an I/O error, and that case becomes an
            // empty array; a real listing goes through u3.g_2.o0 with a FileTimeComparator before
            // conversion.
            if (files == null || (logFiles = (File[]) u3.g_2.o0(files, new FileTimeComparator(6)).toArray(new File[0])) == null) {
                logFiles = new File[0];
            }
            if (((Object[]) logFiles).length == 0) {
                Logger2.logError(coroutineScope, "No log files found for export", null);
                return "";
            }
            // Only the exact, case-sensitive string json selects JSON; any other format, e.g. txt
            // or JSON, goes to the text exporter.
            if (format.equals("json")) {
                LogFileManager.exportJson(logFileManager, logFiles, file);
            } else {
                LogFileManager.exportText(logFileManager, logFiles, file);
            }
            t3.f_2[] pairs = new t3.f_2[3];
            pairs[0] = new t3.f_2("file_count", new Integer(((Object[]) logFiles).length));
            String exportPath = file.getAbsolutePath();
            h4.h_2.d(exportPath, "getAbsolutePath(...)");
            pairs[1] = new t3.f_2("export_path", exportPath);
            pairs[2] = new t3.f_2("format", format);
            Logger2.logWarningMetadata(coroutineScope, "Logs exported successfully", t_2.h0(pairs));
            String exportedPath = file.getAbsolutePath();
            h4.h_2.d(exportedPath, "getAbsolutePath(...)");
            return exportedPath;
        } catch (Exception e) {
            // Any exception, including one thrown by either exporter, is logged and turned into
            // the empty-string result.
            Logger2.logInfo(coroutineScope, "Failed to export logs", e);
            return "";
        }
    }
}

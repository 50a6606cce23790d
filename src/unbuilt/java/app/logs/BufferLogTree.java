/*
 * Turns log calls into LogEntry records queued on a LogFileManager: f() maps the priority to a
 * level name, appends any stack trace to the message, defaults a null tag to "Unknown" and
 * enqueues the record only when the manager is initialized.
 */
package app.logs;

import android.util.Log;

import app.log.b_2;

public final class BufferLogTree extends b_2 {
    public final LogFileManager store;

    public BufferLogTree(LogFileManager store) {
        this.store = store;
    }

    @Override // m5.b_2
    public final void f(int priority, String tag, String message, Throwable throwable) {
        h4.h_2.e(message, "message");
        // Android priorities map 3 to DEBUG, 5 to WARN and 6 to ERROR; 4 and every other value,
        // e.g. 2, end up as INFO.
        String level = "DEBUG";
        if (priority != 3) {
            level = "INFO";
            if (priority != 4) {
                if (priority != 5) {
                    if (priority == 6) {
                        level = "ERROR";
                    }
                } else {
                    level = "WARN";
                }
            }
        }
        if (throwable != null) {
            message = message + '\n' + Log.getStackTraceString(throwable);
        }
        if (tag == null) {
            tag = "Unknown";
        }
        String fullMessage = message;
        LogFileManager logFileManager = this.store;
        h4.h_2.e(fullMessage, "message");
        // Before initialization records are dropped, not held back; the timestamp is taken when
        // the record is enqueued.
        if (logFileManager.initialized) {
            logFileManager.pendingEntries.offerLast(new LogEntry(System.currentTimeMillis(), level, tag, fullMessage));
        }
    }
}

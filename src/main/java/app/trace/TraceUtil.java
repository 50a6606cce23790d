/*
 * Static wrappers over the Android Trace API that open and close async sections by name and
 * cookie, and report whether tracing is on.
 */
package app.trace;

import android.os.Trace;

public abstract class TraceUtil {
    public static void beginAsync(String sectionName, int cookie) {
        Trace.beginAsyncSection(sectionName, cookie);
    }

    public static void endAsync(String sectionName, int cookie) {
        Trace.endAsyncSection(sectionName, cookie);
    }

    public static boolean isTracing() {
        return Trace.isEnabled();
    }
}

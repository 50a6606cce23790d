/*
 * Shared thread factory for the relay's TCP watchdog executor; each thread gets a fixed name and
 * daemon status, so a pending watchdog does not keep the JVM running.
 */
package app.dns.relay;

import java.util.concurrent.ThreadFactory;
import kotlin.jvm.internal.Intrinsics;

public final class WatchdogThreadFactory implements ThreadFactory {

    public static final WatchdogThreadFactory INSTANCE = new WatchdogThreadFactory();

    @Override
    public final Thread newThread(Runnable runnable) {
        Intrinsics.checkNotNullParameter(runnable, "r");
        Thread thread = new Thread(runnable, "dns-relay-tcp-watchdog");
        thread.setDaemon(true);
        return thread;
    }
}

/*
 * Creates the relay's expiry-sweep thread as a daemon, so it never keeps the JVM alive; every
 * thread gets the same name.
 */
package app.sytetec;

import java.util.concurrent.ThreadFactory;

public final class SweepThreadFactory implements ThreadFactory {

    public static final SweepThreadFactory INSTANCE = new SweepThreadFactory();

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "dns-relay-sweep");
        thread.setDaemon(true);
        return thread;
    }
}

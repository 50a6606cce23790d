/*
 * Creates daemon threads named with a rising number, e.g. "dns-relay-recv-1" first, so they never
 * block JVM exit.
 */
package app.sytetec;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class RecvThreadFactory implements ThreadFactory {

    public static final RecvThreadFactory INSTANCE = new RecvThreadFactory();

    /**
     * Static and shared by every use of the factory, so numbers keep rising and never repeat.
     */
    public static final AtomicInteger counter = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, "dns-relay-recv-" + counter.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}

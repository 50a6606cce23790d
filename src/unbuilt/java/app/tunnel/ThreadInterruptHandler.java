/*
 * A one-argument callback that ignores its argument and interrupts the stored thread each time it
 * is invoked, returning Unit.
 */
package app.tunnel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ThreadInterruptHandler implements Function1 {
    public final Thread thread;

    public ThreadInterruptHandler(final Thread thread) {
        super();
        this.thread = thread;
    }

    @Override
    public final Object invoke(final Object o) {
        this.thread.interrupt();
        return Unit.INSTANCE;
    }
}

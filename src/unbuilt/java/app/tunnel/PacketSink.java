/*
 * Hands a byte array to the tunnel runtime without waiting for it to be handled. Each call
 * launches a coroutine in the runtime's scope that either sends the bytes or processes them,
 * depending on kind.
 */
package app.tunnel;

import app.tunnel2.ProcessBytesSuspend;
import app.tunnel2.SendBytesTask;
import app.tunnel2.TunnelRuntime;
import coroutines.CoroutineBuilders;
import functions.Function1;
import lang.Unit;
import runtime.Intrinsics;

public final class PacketSink implements Function1 {
    public final int kind;
    public final TunnelRuntime transport;

    public PacketSink(TunnelRuntime tunnelRuntime, int i) {
        this.kind = i;
        this.transport = tunnelRuntime;
    }

    @Override
    public final Object invoke(Object obj) {
        byte[] data = (byte[]) obj;
        switch (this.kind) {
            case 0:
                // A null array is rejected before any coroutine is launched.
                Intrinsics.checkNotNullParameter(data, "it");
                TunnelRuntime runtime = this.transport;
                // getClass() throws NullPointerException here if transport is null, before any
                // coroutine is launched.
                runtime.getClass();
                // Kind 0 launches SendBytesTask, and invoke returns without waiting for it.
                CoroutineBuilders.launch(runtime.scope, null, new SendBytesTask(runtime, data, null), 3);
                break;
            default:
                Intrinsics.checkNotNullParameter(data, "it");
                TunnelRuntime runtime2 = this.transport;
                runtime2.getClass();
                // Any kind other than 0 launches ProcessBytesSuspend instead.
                CoroutineBuilders.launch(runtime2.scope, null, new ProcessBytesSuspend(runtime2, data, null), 3);
                break;
        }
        return Unit.INSTANCE;
    }
}

/*
 * Keeps the state of ServerManager.selectBestServer while it is suspended; resuming stores the
 * result, sets the top bit of label and calls the method again with itself as the continuation, so
 * a NoServersAvailable error surfaces from invokeSuspend.
 */
package app.tunnel;

import com.pelvafen.client.connection.models.ServerManagerError;
import z3.c_2;

// Suspended state of ServerManager.selectBestServer
public final class ServerListLoadContinuation extends c_2 {
    public ServerManager target;
    public Object result;
    public int label;
    public final ServerManager outer;

    public ServerListLoadContinuation(ServerManager manager, c_2 completion) {
        super(completion);
        this.outer = manager;
    }

    @Override
    public final Object invokeSuspend(Object result) throws ServerManagerError.NoServersAvailable {
        this.result = result;
        this.label |= 0x80000000;
        return this.outer.selectBestServer(this);
    }
}

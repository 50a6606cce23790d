/*
 * Holds the state of ServerManager.resolveServerIp across a suspension; on resume it records the
 * result, sets the top bit of label and re-enters that method with null in place of the URL and
 * itself as the continuation.
 */
package app.tunnel;

import z3.c_2;

// Suspended state of ServerManager.resolveServerIp
public final class ServerListFetchContinuation extends c_2 {
    public ServerManager target;
    public String url;
    public Object result;
    public int label;
    public final ServerManager outer;

    public ServerListFetchContinuation(ServerManager manager, c_2 completion) {
        super(completion);
        this.outer = manager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= 0x80000000;
        return this.outer.resolveServerIp(null, this);
    }
}

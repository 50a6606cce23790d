/*
 * Carries ServerManager.setServerListUrl across suspensions, with fields for its key, name,
 * options and verify flag. Resuming saves the result, sets the top bit of label and calls the
 * method again with null, false and itself.
 */
package app.tunnel;

import z3.c_2;
import z4.d_2;

// Suspended state of ServerManager.setServerListUrl
public final class ServerListRequestContinuation extends c_2 {
    public ServerManager target;
    public String key;
    public String name;
    public d_2 options;
    public boolean verify;
    public Object result;
    public int label;
    public final ServerManager outer;

    public ServerListRequestContinuation(ServerManager manager, c_2 completion) {
        super(completion);
        this.outer = manager;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= 0x80000000;
        return this.outer.setServerListUrl(null, false, this);
    }
}

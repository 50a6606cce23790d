/*
 * Holds the state of FilterManager.applyServerList while it is suspended. On resume it records the
 * incoming value, marks the label and calls applyServerList again with itself as the last
 * argument, returning that result unchanged.
 */
package app.vpn2;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ApplyServerListContinuation extends z3.c_2 {
    public FilterManager savedManager;
    public String savedText;
    public String savedOtherText;
    public ArrayList savedList;
    public LinkedHashMap savedMap;
    public ParsedServerlistDns savedDns;
    public Object result;
    /**
     * invokeSuspend sets the top bit on every resume; the lower bits are not touched in this
     * class.
     */
    public int label;
    public final FilterManager manager;

    public ApplyServerListContinuation(FilterManager filterManager, z3.c_2 continuation) {
        super(continuation);
        this.manager = filterManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws Exception {
        this.result = obj;
        // flag the call as a resumption
        this.label |= Integer.MIN_VALUE;
        return this.manager.applyServerList(null, null, null, null, null, this);
    }
}

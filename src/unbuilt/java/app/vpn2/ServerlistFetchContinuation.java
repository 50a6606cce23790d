/*
 * Resume point for the static FilterManager.applySrSnapshot. invokeSuspend stores the value, sets
 * label's top bit and calls applySrSnapshot with the manager and itself in first and last
 * position. This class writes only result and label; the saved fields are left as they are.
 */
package app.vpn2;

import java.util.List;
import org.json.JSONException;

public final class ServerlistFetchContinuation extends z3.c_2 {
    public FilterManager savedManager;
    public String savedText;
    public String savedOtherText;
    public Object savedValue;
    public List savedList;
    public Object savedItem;
    public Object savedEntry;
    public Object savedExtra;
    public String savedKey;
    public Object result;
    public int label;
    public final FilterManager manager;

    public ServerlistFetchContinuation(FilterManager filterManager, z3.c_2 continuation) {
        super(continuation);
        this.manager = filterManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws JSONException {
        this.result = obj;
        // flag the call as a resumption
        this.label |= Integer.MIN_VALUE;
        Object objApplySrSnapshot = FilterManager.applySrSnapshot(this.manager, null, null, null, this);
        // A suspended marker is returned untouched; any other value is wrapped in t3.h_2.
        return objApplySrSnapshot == y3.a_2.COROUTINE_SUSPENDED ? objApplySrSnapshot : new t3.h_2(objApplySrSnapshot);
    }
}

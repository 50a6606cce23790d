/*
 * Resumes a suspended VpnManager.applyConfig call. It stores the delivered result, sets the sign
 * bit of label, and re-enters applyConfig with a null argument and itself. A COROUTINE_SUSPENDED
 * return is passed up unchanged, and any other value is wrapped in a Result.
 */
package app.network2;

import app.base.Result;
import app.coroutine.ContinuationImpl;
import app.coroutines.impl.CoroutineSingletons;

public final class ResumeContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final VpnManager vpnManager;

    public ResumeContinuation(VpnManager vpnManager, ContinuationImpl continuation) {
        super(continuation);
        this.vpnManager = vpnManager;
    }

    @Override // app.coroutine.ContinuationImpl
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        Object applied = this.vpnManager.applyConfig(null, this);
        if (applied == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return applied;
        }
        return new Result(applied);
    }
}

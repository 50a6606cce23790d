/*
 * Resumes TunnelSession.connect with a null first argument and this object, after storing the
 * incoming result and setting the sign bit of happy. The saved session, time and Parcelable state
 * fields are not read in this class.
 */
package app.tunnel;

import android.os.Parcelable;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class TunnelConnectContinuation extends ContinuationImpl {
    public TunnelSession savedSession;
    public long savedTime;
    public Parcelable savedState;
    public Object result;
    public int happy;
    public final TunnelSession session;

    public TunnelConnectContinuation(final TunnelSession session, final ContinuationImpl continuation) {
        super(continuation);
        this.session = session;
    }

    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        this.happy |= Integer.MIN_VALUE;
        final Object outcome = this.session.connect(null, this);
        // The suspension marker passes through unchanged; any other outcome comes back wrapped in
        // a new t3.h_2.
        if (outcome == CoroutineSingletons.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new t3.h_2(outcome);
    }
}

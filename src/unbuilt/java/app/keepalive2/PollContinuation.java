/*
 * Carries estimator, mutex, identity, snapshot, flag, time and count slots, plus result and label,
 * for BandwidthEstimator.refresh.
 */
package app.keepalive2;

import app.tunnel2.FastSeriesSnapshot;

public final class PollContinuation extends z3.c_2 {
    public BandwidthEstimator estimator;
    public z4.a_2 mutex;
    public ActiveIdentity identity;
    public FastSeriesSnapshot snapshot;
    public boolean flag;
    public long time;
    public int count;
    public Object result;
    public int label;
    public final BandwidthEstimator target;

    public PollContinuation(BandwidthEstimator bandwidthEstimator, z3.c_2 completion) {
        super(completion);
        this.target = bandwidthEstimator;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Saves the value and sets label's top bit, keeping the low bits. It then calls refresh
        // with false and this object.
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.target.refresh(false, this);
    }
}

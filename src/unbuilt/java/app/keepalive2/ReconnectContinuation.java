/*
 * Carries estimator, mutex, flag and time slots, plus result and label, for
 * BandwidthEstimator.runEstimate.
 */
package app.keepalive2;

public final class ReconnectContinuation extends z3.c_2 {
    public BandwidthEstimator estimator;
    public z4.a_2 mutex;
    public boolean flag;
    public long time;
    public Object result;
    public int label;
    public final BandwidthEstimator target;

    public ReconnectContinuation(BandwidthEstimator bandwidthEstimator, z3.c_2 completion) {
        super(completion);
        this.target = bandwidthEstimator;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Saves the value and sets label's top bit, keeping the rest. It then calls runEstimate
        // with false and this object.
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.target.runEstimate(false, this);
    }
}

/*
 * Carries estimator and config slots, plus result and label, for BandwidthEstimator.applyUpdate.
 */
package app.keepalive2;

public final class MetricsContinuation extends z3.c_2 {
    public BandwidthEstimator estimator;
    public DomainFilterConfig config;
    public z4.d_2 lock;
    public Object result;
    public int label;
    public final BandwidthEstimator target;

    public MetricsContinuation(BandwidthEstimator bandwidthEstimator, z3.c_2 completion) {
        super(completion);
        this.target = bandwidthEstimator;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Records the value and sets label's top bit, keeping the low bits. It then calls
        // applyUpdate with a null first argument and this object.
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.target.applyUpdate(null, this);
    }
}

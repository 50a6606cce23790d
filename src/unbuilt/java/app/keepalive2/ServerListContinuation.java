/*
 * Carries a candidates list, plus result and label, for BandwidthEstimator.buildCandidates.
 */
package app.keepalive2;

import java.util.ArrayList;

public final class ServerListContinuation extends z3.c_2 {
    public ArrayList candidates;
    public Object result;
    public int label;
    public final BandwidthEstimator target;

    public ServerListContinuation(BandwidthEstimator bandwidthEstimator, z3.c_2 completion) {
        super(completion);
        this.target = bandwidthEstimator;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Saves the value and sets label's top bit, keeping the rest. It then calls
        // buildCandidates with a null first argument and this object.
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.target.buildCandidates(null, this);
    }
}

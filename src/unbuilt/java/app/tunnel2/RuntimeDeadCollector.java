package app.tunnel2;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Flow collector that watches a TunnelRuntime's states and, when it turns Dead, requests failover
 * through the manager's OrderSyncer and posts a dead-stage event. The stamp captured at
 * construction lets the syncer ignore collectors tied to an older sequence.
 */
public final class RuntimeDeadCollector implements FlowCollector {
    public final TunnelRuntime $runtime;
    public final SrGroupManager this$0;
    public final long $stamp;

    public RuntimeDeadCollector(TunnelRuntime tunnelRuntime, SrGroupManager srGroupManager, long stamp) {
        this.$runtime = tunnelRuntime;
        this.this$0 = srGroupManager;
        this.$stamp = stamp;
    }

    @Override
    public final Object emit(Object value, Continuation continuation) {
        // Every other state is ignored and emit just returns Unit.
        if ((RuntimeState) value == RuntimeState.Dead) {
            String reason = (String) this.$runtime.deadReason.get();
            if (reason == null) {
                reason = "runtime dead";
            }
            OrderSyncer orderSyncer = this.this$0.stateMachine;
            if (orderSyncer != null) {
                Long stamp = new Long(this.$stamp);
                FailoverSignal failoverSignal = new FailoverSignal(reason, stamp);
                // Submits only while the syncer runs and its sequence still equals this
                // collector's stamp; e.g. stamp 7 against sequence 8 sends nothing.
                if (!orderSyncer.stopped && stamp.longValue() == orderSyncer.sequence) {
                    orderSyncer.channel.submit(failoverSignal);
                }
            }
            // Posted on every Dead state, even when no failover signal was submitted or
            // stateMachine is null.
            this.this$0.events.post(StageSignal.deadStage);
        }
        return Unit.INSTANCE;
    }
}

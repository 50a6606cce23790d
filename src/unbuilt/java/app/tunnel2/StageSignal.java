/*
 * Three shared SoftFailure markers; RuntimeDeadCollector posts deadStage when a runtime dies.
 */
package app.tunnel2;

public final class StageSignal extends SoftFailure {
    public static final StageSignal startStage = new StageSignal();
    public static final StageSignal stopStage = new StageSignal();
    public static final StageSignal deadStage = new StageSignal();
}

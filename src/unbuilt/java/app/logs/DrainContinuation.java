/*
 * Continuation object for LogFileManager.drainQueue: on resumption it stores the result, sets the
 * top bit of label and calls drainQueue again with itself, so its fields carry state between
 * suspensions.
 */
package app.logs;

public final class DrainContinuation extends z3.c_2 {
    public LogFileManager savedStore;
    public final LogFileManager store;
    public Object result;
    public int label;

    public DrainContinuation(LogFileManager logFileManager, z3.c_2 continuation) {
        super(continuation);
        this.store = logFileManager;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return LogFileManager.drainQueue(this.store, this);
    }
}

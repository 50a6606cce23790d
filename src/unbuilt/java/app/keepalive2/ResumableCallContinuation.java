/*
 * On resume it stores the value in result and sets the sign bit of labelBits, then calls a.a_2.I
 * with null and itself.
 */
package app.keepalive2;

public final class ResumableCallContinuation extends z3.c_2 {
    public Object result;
    public int labelBits;

    public ResumableCallContinuation(x3.c_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.labelBits |= Integer.MIN_VALUE;
        return a.a_2.I(null, this);
    }
}

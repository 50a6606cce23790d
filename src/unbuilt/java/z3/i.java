/*
 * Uses the same arity and toString() scheme as h_2 but builds on c_2, so it takes its context from
 * the parent continuation and supports interception and release.
 */
package z3;

import h4.p;
import h4.q_2;

public abstract class i extends c_2 implements h4.f_2 {
    private final int arity;

    public i(int arity, x3.c_2 continuation) {
        super(continuation);
        this.arity = arity;
    }

    @Override
    public int getArity() {
        return this.arity;
    }

    @Override
    public String toString() {
        String rendered;
        if (getCompletion() == null) {
            p.a.getClass();
            rendered = q_2.a(this);
            h4.h_2.d(rendered, "renderLambdaToString(...)");
        } else {
            rendered = super.toString();
        }
        return rendered;
    }
}

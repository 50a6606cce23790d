/*
 * Restricted-context step with a fixed arity stored at construction; toString() returns
 * q_2.a(this) while getCompletion() is null and the inherited text once a completion is attached.
 */
package z3;

import h4.p;
import h4.q_2;

public abstract class h_2 extends g_2 implements h4.f_2 {
    public final int b;

    public h_2(int b, x3.c_2 continuation) {
        super(continuation);
        this.b = b;
    }

    @Override
    public final int getArity() {
        return this.b;
    }

    @Override
    public final String toString() {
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

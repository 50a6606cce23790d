/*
 * Function1 wrapper whose invoke calls SrGroupManager.awaitRxEvidence2, casting the inherited
 * field c to the manager and its argument to a Continuation; a wrong type in either fails with
 * ClassCastException.
 */
package app.tunnel2;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public final class EngineStartReference extends h4.g_2 implements Function1 {
    public EngineStartReference(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object obj) {
        return SrGroupManager.awaitRxEvidence2((SrGroupManager) this.c, (Continuation) obj);
    }
}

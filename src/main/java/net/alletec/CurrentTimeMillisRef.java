/*
 * Wraps System.currentTimeMillis as a Kotlin zero-argument function reference, with one shared
 * instance for code that takes a Function0 clock.
 */
package net.alletec;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class CurrentTimeMillisRef extends FunctionReferenceImpl implements Function0 {
    /**
     * Arity 0 and the signature ()J describe the static method being referenced.
     */
    public static final CurrentTimeMillisRef INSTANCE = new CurrentTimeMillisRef(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    public CurrentTimeMillisRef(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object invoke() {
        // Boxes the millisecond time as a Long, because Function0.invoke returns Object.
        return Long.valueOf(System.currentTimeMillis());
    }
}

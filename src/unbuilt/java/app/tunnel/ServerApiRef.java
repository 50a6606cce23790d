/*
 * A function reference that forwards three arguments to a ServerManager receiver: variant 0 calls
 * pingLatency and every other variant calls pingJitter.
 */
package app.tunnel;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ServerApiRef extends FunctionReferenceImpl implements Function3 {
    public final int variant;

    public ServerApiRef(final int arity, final Object receiver, final Class owner, final String name, final String signature, final int flags, final int variant) {
        super(arity, receiver, owner, name, signature, flags);
        this.variant = variant;
    }

    @Override
    public final Object invoke(final Object o, final Object o1, final Object o2) {
        switch (this.variant) {
            case 0: {
                // The second argument may be any Number and intValue truncates it, e.g. 2.9
                // becomes 2; the first must be a String or null, and the third a Continuation.
                return ((ServerManager) this.receiver).pingLatency((String) o, ((Number) o1).intValue(), (Continuation) o2);
            }
            default: {
                return ((ServerManager) this.receiver).pingJitter((String) o, ((Number) o1).intValue(), (Continuation) o2);
            }
        }
    }
}

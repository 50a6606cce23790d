/*
 * Defers a Koin lookup for a TunnelSession: each instance is bound to one session and one index,
 * and calling invoke resolves the service type that index selects. The scope comes from the
 * session itself when it is a KoinScopeComponent; otherwise it is the root scope of the Koin
 * instance the session reaches as a KoinComponent.
 */
package app.tunnel;

import app.sytetec.DnsEngine;
import app.sytetec.SyteTec;
import app.sytetec.RuleHolder;
import g4.Function0;
import h4.Lambda;
import h4.Reflection;
import org.koin.core.component.KoinComponent;
import org.koin.core.component.KoinScopeComponent;
import v2.IpFilterHolder;

// Lambda resolving a service from Koin, chosen by index
public final class KoinServiceLookup extends Lambda implements Function0 {
    /**
     * Fixed at construction, so one instance resolves the same type on every call.
     */
    public final int index;
    public final TunnelSession receiver;

    public KoinServiceLookup(TunnelSession session, int index) {
        // Passes arity 0, matching the no-argument invoke.
        super(0);
        this.index = index;
        this.receiver = session;
    }

    @Override
    public final Object invoke() {
        // Index 0 yields IpFilterHolder, 1 DnsEngine, 2 SyteTec, and any other value RuleHolder,
        // so an unknown index never fails.
        switch(index) {
            case 0: {
                TunnelSession receiver = this.receiver;
                // A session that owns a Koin scope resolves from that scope, and any other session
                // falls back to the root scope. The get call passes no qualifier and no
                // parameters, and every case below makes the same choice.
                return ((Object) receiver instanceof KoinScopeComponent ? ((KoinScopeComponent) (Object) receiver).getScope()
                        : KoinComponent.DefaultImpls.getKoin(receiver).getScopeRegistry().getRootScope())
                        .get(Reflection.getOrCreateKotlinClass(IpFilterHolder.class), null, null);
            }
            case 1: {
                TunnelSession receiver = this.receiver;
                return ((Object) receiver instanceof KoinScopeComponent ? ((KoinScopeComponent) (Object) receiver).getScope()
                        : KoinComponent.DefaultImpls.getKoin(receiver).getScopeRegistry().getRootScope())
                        .get(Reflection.getOrCreateKotlinClass(DnsEngine.class), null, null);
            }
            case 2: {
                TunnelSession receiver = this.receiver;
                return ((Object) receiver instanceof KoinScopeComponent ? ((KoinScopeComponent) (Object) receiver).getScope()
                        : KoinComponent.DefaultImpls.getKoin(receiver).getScopeRegistry().getRootScope())
                        .get(Reflection.getOrCreateKotlinClass(SyteTec.class), null, null);
            }
            default: {
                TunnelSession receiver = this.receiver;
                return ((Object) receiver instanceof KoinScopeComponent ? ((KoinScopeComponent) (Object) receiver).getScope()
                        : KoinComponent.DefaultImpls.getKoin(receiver).getScopeRegistry().getRootScope())
                        .get(Reflection.getOrCreateKotlinClass(RuleHolder.class), null, null);
            }
        }
    }
}

/*
 * Returns one dependency from Koin for a FilterManager, chosen by the kind fixed at construction:
 * 0 gives TunnelSession, 1 gives ServerManagerContract, and every other value gives
 * DomainFilterManager. Each branch first picks the scope, then asks it for that type with no
 * qualifier and no parameters.
 */
package app.vpn2;

import app.sytetec.DomainFilterManager;
import app.tunnel.ServerManagerContract;
import app.tunnel.TunnelSession;
import org.koin.core.component.KoinComponent;
import org.koin.core.component.KoinScopeComponent;
import org.koin.core.qualifier.Qualifier;
import org.koin.core.scope.Scope;

public final class ServiceLocator extends h4.i implements g4.a_2 {
    /**
     * Because this is final, one instance always resolves the same type, and any value outside 0
     * and 1, negative values included, falls to the DomainFilterManager branch.
     */
    public final int kind;
    public final FilterManager manager;

    public ServiceLocator(FilterManager filterManager, int i) {
        super(0);
        this.kind = i;
        this.manager = filterManager;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                FilterManager filterManager = this.manager;
                // A manager that is itself a KoinScopeComponent resolves from its own scope;
                // otherwise the root scope of its Koin instance is used.
                Scope scope = (Object) filterManager instanceof KoinScopeComponent ? ((KoinScopeComponent) (Object) filterManager).getScope() : KoinComponent.DefaultImpls.getKoin(filterManager).getScopeRegistry().getRootScope();
                Qualifier qualifier = null;
                g4.a_2 function0 = null;
                return scope.get(h4.p.a(TunnelSession.class), qualifier, function0);
            case 1:
                FilterManager filterManager2 = this.manager;
                Scope scope2 = (Object) filterManager2 instanceof KoinScopeComponent ? ((KoinScopeComponent) (Object) filterManager2).getScope() : KoinComponent.DefaultImpls.getKoin(filterManager2).getScopeRegistry().getRootScope();
                Qualifier qualifier2 = null;
                g4.a_2 function02 = null;
                return scope2.get(h4.p.a(ServerManagerContract.class), qualifier2, function02);
            default:
                FilterManager filterManager3 = this.manager;
                Scope scope3 = (Object) filterManager3 instanceof KoinScopeComponent ? ((KoinScopeComponent) (Object) filterManager3).getScope() : KoinComponent.DefaultImpls.getKoin(filterManager3).getScopeRegistry().getRootScope();
                Qualifier qualifier3 = null;
                g4.a_2 function03 = null;
                return scope3.get(h4.p.a(DomainFilterManager.class), qualifier3, function03);
        }
    }
}

/*
 * Lazy supplier that resolves a dependency from Koin for the VPN method channel handler. The
 * variant picks the type: 0 gives a BatteryOptimizationHelper and any other value gives an
 * SdwanClient. Each invoke repeats the lookup, and nothing is cached in this class.
 */
package app.login;

import app.network2.BatteryOptimizationHelper;
import app.tunnel.SdwanClient;

import org.koin.core.component.KoinComponent;
import org.koin.core.component.KoinScopeComponent;
import org.koin.core.scope.Scope;

public final class KoinLazyProvider extends h4.i implements g4.a_2 {
    public final int variant;
    public final VpnMethodChannelHandler handler;

    public KoinLazyProvider(VpnMethodChannelHandler handler, int variant) {
        super(0);
        this.variant = variant;
        this.handler = handler;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                VpnMethodChannelHandler vpnMethodChannelHandler = this.handler;
                // Uses the handler's own scope when it is a KoinScopeComponent, and otherwise the
                // root scope of its Koin instance.
                Scope scope = (Object) vpnMethodChannelHandler instanceof KoinScopeComponent
                        ? ((KoinScopeComponent) (Object) vpnMethodChannelHandler).getScope()
                        : KoinComponent.DefaultImpls.getKoin(vpnMethodChannelHandler).getScopeRegistry().getRootScope();
                // Resolves with no qualifier and no parameters, so only the unqualified definition
                // for the type is found.
                return scope.get(h4.p.a(BatteryOptimizationHelper.class), null, null);
            default:
                VpnMethodChannelHandler vpnMethodChannelHandler2 = this.handler;
                Scope scope2 = (Object) vpnMethodChannelHandler2 instanceof KoinScopeComponent
                        ? ((KoinScopeComponent) (Object) vpnMethodChannelHandler2).getScope()
                        : KoinComponent.DefaultImpls.getKoin(vpnMethodChannelHandler2).getScopeRegistry().getRootScope();
                // Same scope choice as variant 0, so both types come from the same scope for a
                // given handler.
                return scope2.get(h4.p.a(SdwanClient.class), null, null);
        }
    }
}

/*
 * Resolves one dependency from the service's Koin scope each time it is invoked, picked by kind: 0
 * gives VpnManager, 1 gives ServerManagerContract, and any other value gives TunnelSession.
 * Nothing is cached here, and the two null arguments pass no qualifier and no parameters.
 */
package app.dns.relay;

import com.pelvafen.client.vpn.MobileVpnService;

import app.tunnel.TunnelSession;

import app.tunnel.ServerManagerContract;
import app.vpn2.VpnManager;

import org.koin.android.ext.android.AndroidKoinScopeExtKt;

public final class KoinServiceLookup extends h4.i implements g4.a_2 {

    public final int kind;
    public final MobileVpnService service;

    public KoinServiceLookup(MobileVpnService mobileVpnService, int i) {
        super(0);
        this.kind = i;
        this.service = mobileVpnService;
    }

    @Override // g4.a_2
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AndroidKoinScopeExtKt.getKoinScope(this.service)
                        .get(h4.p.a(VpnManager.class), null, null);
            case 1:
                return AndroidKoinScopeExtKt.getKoinScope(this.service)
                        .get(h4.p.a(ServerManagerContract.class), null, null);
            default:
                return AndroidKoinScopeExtKt.getKoinScope(this.service)
                        .get(h4.p.a(TunnelSession.class), null, null);
        }
    }
}

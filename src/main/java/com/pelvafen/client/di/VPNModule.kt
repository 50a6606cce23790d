/*
 * Wires the VPN layer into Koin. A named main-thread coroutine scope is shared by the server
 * manager and the connection manager. The connection manager is assembled from singletons in other
 * modules, and one service adapter is exposed under two interfaces.
 */
package com.pelvafen.client.di

import com.pelvafen.client.connection.ConnectionManager
import com.pelvafen.client.connection.ServerManagerFactory
import com.pelvafen.client.connection.state.VPNStateManager
import com.pelvafen.client.domain.adapters.VPNServiceAdapter
import com.pelvafen.client.domain.interfaces.ServerlistDnsConfigProvider
import com.pelvafen.client.domain.interfaces.VPNServiceInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

val vpnModule = module {
    // Application scope for VPN services
    single(named("vpnServiceScope")) {
        // SupervisorJob keeps one failed child coroutine from cancelling its siblings or the scope
        // itself.
        CoroutineScope(Dispatchers.Main + SupervisorJob())
    }
    
    // Server management
    single {
        ServerManagerFactory.INSTANCE.create(androidContext(), get(named("vpnServiceScope")))
    }
    single {
        // The state manager is built here rather than resolved, so no other component gets this
        // instance through Koin.
        ConnectionManager(
            context = androidContext(),
            serverManager = get(),
            serviceScope = get(named("vpnServiceScope")),   // Use the VPN service scope
            routingConfigurationManager = get(),  // Injected singleton
            errorHandler = get(),
            vpnStateManager = VPNStateManager(androidContext())
        )
    }
    
    // VPN Service Adapter
    single { VPNServiceAdapter(androidContext()) }
    // Both interface bindings return the same adapter singleton instead of creating new objects.
    single<VPNServiceInterface> { get<VPNServiceAdapter>() }
    
    // DNS Config Provider Interface - explicit binding for ServerlistDnsConfigProvider
    single<ServerlistDnsConfigProvider> { get<VPNServiceAdapter>() }
}

/*
 * Produces a ServerlistDnsConfigProvider from Koin each time it is invoked, as a zero-argument
 * function that can be passed where a provider factory is expected. The lookup uses the
 * component's own scope when it is a KoinScopeComponent and Koin's root scope otherwise, with the
 * stored qualifier and parameters.
 */
package com.pelvafen.client.connection

import com.pelvafen.client.domain.interfaces.ServerlistDnsConfigProvider
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ServerlistDnsConfigProviderInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<ServerlistDnsConfigProvider> {
    @OptIn(KoinInternalApi::class)
    override operator fun invoke(): ServerlistDnsConfigProvider {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        return scope.get<ServerlistDnsConfigProvider>(
            ServerlistDnsConfigProvider::class,
            qualifier,
            parameters
        )
    }
}

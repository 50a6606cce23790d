/*
 * Supplies a ServerManager from Koin on every call. It uses the component's own scope when the
 * component implements KoinScopeComponent, and the root scope otherwise.
 */
package com.pelvafen.client.domain.adapters

import com.pelvafen.client.connection.ServerManager
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ServerManagerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ServerManager {
    /**
     * Resolution happens on each invoke and nothing is cached here, so the Koin definition decides
     * whether the same instance comes back.
     */
    @OptIn(KoinInternalApi::class)
    override fun invoke(): ServerManager {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        return scope.get(ServerManager::class, qualifier, parameters)
    }
}

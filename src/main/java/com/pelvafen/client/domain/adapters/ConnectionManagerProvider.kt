/*
 * Supplies a ConnectionManager from Koin each time it is invoked. It resolves from the component's
 * own scope when the component has one, and otherwise from the root scope. The given qualifier and
 * parameters are passed through unchanged.
 */
package com.pelvafen.client.domain.adapters

import com.pelvafen.client.connection.ConnectionManager
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class ConnectionManagerProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> ConnectionManager {
    /**
     * Reaching rootScope through scopeRegistry is part of Koin's internal API, which is why this
     * needs the opt-in.
     */
    @OptIn(KoinInternalApi::class)
    override fun invoke(): ConnectionManager {
        val scope = if (component is KoinScopeComponent) {
            component.scope
        } else {
            component.getKoin().scopeRegistry.rootScope
        }
        return scope.get(ConnectionManager::class, qualifier, parameters)
    }
}

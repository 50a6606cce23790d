/*
 * Declares a Koin module that registers the error handler and the routing configuration manager as
 * single shared instances.
 */
package com.pelvafen.client.di

import com.pelvafen.client.infrastructure.RoutingConfigurationManager
import com.pelvafen.client.infrastructure.error.ErrorHandler
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val appModule = module {
    // Core infrastructure
    single { ErrorHandler(androidContext()) }
    single { RoutingConfigurationManager() }
}

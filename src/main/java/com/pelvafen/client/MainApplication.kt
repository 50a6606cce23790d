/*
 * Sets up process-wide services once per process. Logging comes first, so that Koin startup and
 * everything after it can log. Koin then starts with the app's modules, and MainActivity resolves
 * its dependencies from them.
 */
package com.pelvafen.client

import android.app.Application
import com.pelvafen.client.di.appModule
import com.pelvafen.client.di.networkModule
import com.pelvafen.client.di.platformModule
import com.pelvafen.client.di.vpnModule
import com.pelvafen.client.infrastructure.logging.LoggingManager
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

/**
 * Application entry: plants the log trees and starts Koin with the four modules of di/.
 */
class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        LoggingManager.initialize(this, BuildConfig.DEBUG, true)
        startKoin {
            androidContext(this@MainApplication)
            modules(appModule, networkModule, platformModule, vpnModule)
        }
    }
}

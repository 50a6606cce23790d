/*
 * Koin module that supplies one permission manager built with the Android application context.
 */
package com.pelvafen.client.di

import com.pelvafen.client.platform.PermissionManager
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val platformModule = module {
    // Platform services
    single { PermissionManager(androidContext()) }
}

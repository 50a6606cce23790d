/*
 * Koin module that provides one key manager and binds the encryption service interface to the
 * NoEncryption implementation.
 */
package com.pelvafen.client.di

import com.pelvafen.client.protocol.EncryptionService
import com.pelvafen.client.protocol.KeyManager
import com.pelvafen.client.protocol.NoEncryption
import org.koin.dsl.module

val networkModule = module {
    // Network and protocol
    single { KeyManager() }
    single<EncryptionService> { NoEncryption() }
}

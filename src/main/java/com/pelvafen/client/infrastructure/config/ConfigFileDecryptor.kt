/*
 * Turns an encrypted config file into its JSON text for the config loaders. The key comes from the
 * domain, service type and version the caller passes. Every failure, whether reading, key setup or
 * tag check, collapses into a logged null.
 */
package com.pelvafen.client.infrastructure.config

import android.content.Context
import com.pelvafen.client.infrastructure.logging.logError
import java.io.File
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decrypts the config files Flutter hands over (keepalive, server list, ip filter).
 * No cipher for these files is in the tree; this is the plainest one its inputs support:
 * the key is SHA-256 of the UTF-8 text "domain:serviceType:version" (AES-256), the file is a
 * 12-byte IV followed by the AES/GCM/NoPadding ciphertext with its 16-byte tag, and the
 * plaintext is UTF-8 JSON. A file made for another domain, service type or version fails its tag.
 */
class ConfigFileDecryptor(context: Context) {

    /** Returns the plaintext, or null when the file can't be read or fails to decrypt. */
    fun decryptConfigFileFromPath(filePath: String, domain: String, serviceType: String, version: String): String? {
        return try {
            val data = File(filePath).readBytes()
            // Example: domain d, service s and version 1 give the UTF-8 bytes of "d:s:1". Their
            // 32-byte digest is the key, so all three parts must match the ones the file was made
            // with.
            val key = MessageDigest.getInstance("SHA-256").digest("$domain:$serviceType:$version".toByteArray(Charsets.UTF_8))
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The IV is taken from bytes 0 to 11 in place, and the tag is 128 bits long. A file
            // shorter than 12 bytes throws here, and one too short to hold the tag throws in
            // doFinal; both end in null.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, data, 0, 12))
            String(cipher.doFinal(data, 12, data.size - 12), Charsets.UTF_8)
        } catch (e: Exception) {
            logError("Config file decryption failed", mapOf(
                "file_path" to filePath, "service_type" to serviceType, "version" to version,
                "error" to (e.message ?: e::class.java.simpleName)
            ))
            null
        }
    }
}

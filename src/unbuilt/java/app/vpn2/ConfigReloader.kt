/*
 * Reloads a server configuration file into FilterManager. It validates the file, hashes its raw
 * bytes, and skips the reload when both the domain and the hash match the stored srDomain and
 * srVersion. Otherwise it decrypts the file and passes the plaintext to applySrSnapshot. Its only
 * shared state is srChangeReason, srDomain and srVersion on the service. Failed validation, failed
 * decryption and any exception clear the server list, while a failed applySrSnapshot only resets
 * srVersion and srChangeReason. Errors come back as a Result and are not rethrown.
 */
package app.vpn2

import kotlinx.coroutines.CoroutineScope
import routing.Logger2
import java.io.File

class ConfigReloader(private val serviceType: String, private val domain: String, private val version: String, private val filePath: String, private val service: FilterManager) {

    suspend fun run(scope: CoroutineScope): Result<Unit> {
        return try {
            Logger2.info(
                scope,
                "Received $serviceType reload request",
                mapOf("domain" to domain, "version" to version, "file_path" to filePath, "service_type" to serviceType)
            )

            // This is set before any check, so it stays set to serviceType when the reload is
            // skipped or validation fails; only the applySrSnapshot failure branch clears it.
            service.srChangeReason = serviceType

            // Validate the config file first
            val dnsResolver2 = app.network.PhysicalDnsResolver(service.context, 2)
            // Validation runs before the file is read for hashing, so an invalid file clears the
            // server list and returns without being read or decrypted.
            val isValid = dnsResolver2.isConfigFileValid(filePath)

            if (!isValid) {
                Logger2.error(scope, "Configuration file validation failed", mapOf("file_path" to filePath), null)
                service.clearServerList()
                return Result.failure(Exception("Configuration file validation failed"))
            }

            // Hash the file contents and compare against the stored fingerprint.
            // If domain and file hash are both unchanged the reload is skipped.
            val newHash = app.hashing.Hashing.toHex(app.trace.FileUtils.readBytes(File(filePath)))
            // The hash covers the raw file bytes, not the version argument. With the same domain
            // and identical bytes, a new version string is still skipped. A null srVersion, set
            // after a failed apply, never matches, so the next call reloads.
            if (service.srDomain == domain && service.srVersion == newHash) {
                Logger2.info(
                    scope,
                    "$serviceType content unchanged (hash match), skipping reload",
                    mapOf("domain" to domain, "content_hash" to newHash.take(16) + "...", "version" to version)
                )
                return Result.success(Unit)
            }

            Logger2.info(
                scope,
                "$serviceType content changed, proceeding with reload",
                mapOf("domain" to domain, "old_hash" to (service.srVersion?.take(16) ?: "none") + "...", "new_hash" to newHash.take(16) + "...", "version" to version)
            )

            val decryptor = app.keepalive.ConfigDecryptor(service.context, 25)
            // A null result counts as a failed decryption and takes the same clear-and-fail path
            // as a failed validation.
            val decryptedContent = decryptor.decrypt(filePath, domain, serviceType, version)

            if (decryptedContent == null) {
                Logger2.error(scope, "Failed to decrypt configuration file", mapOf("domain" to domain, "version" to version, "file_path" to filePath), null)
                service.clearServerList()
                return Result.failure(Exception("Failed to decrypt configuration file"))
            }

            Logger2.debug(
                scope,
                "Configuration file decrypted successfully",
                mapOf("decrypted_length" to decryptedContent.length)
            )

            // srDomain and srVersion change only on success. After a failed apply, srVersion is
            // null, so a retry with the same file is not skipped by the hash check.
            val updateResult = service.applySrSnapshot(decryptedContent, domain, version)
            updateResult.fold(onSuccess = {
                service.srDomain = domain
                service.srVersion = newHash
                Logger2.info(
                    scope,
                    "$serviceType reloaded successfully from configuration file",
                    mapOf("domain" to domain, "version" to version, "service_type" to serviceType, "content_hash" to newHash.take(16) + "...")
                )
                Result.success(Unit)
            }, onFailure = { error ->
                service.srVersion = null
                service.srChangeReason = null
                Logger2.error(
                    scope,
                    "Failed to update server list from configuration",
                    mapOf("domain" to domain, "version" to version, "error" to (error.message ?: "unknown")),
                    error
                )
                Result.failure(error)
            })
        } catch (e: Exception) {
            // This also catches exceptions thrown inside the fold lambdas, from reading or hashing
            // the file, and from applySrSnapshot itself. Each of these clears the server list.
            service.clearServerList()
            Logger2.error(
                scope,
                "Exception during $serviceType reload",
                mapOf("domain" to domain, "version" to version, "file_path" to filePath, "service_type" to serviceType, "error" to (e.message ?: "unknown")),
                e
            )
            Result.failure(e)
        }
    }
}

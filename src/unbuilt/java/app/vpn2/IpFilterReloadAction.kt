/*
 * Reloads the IP filter from an encrypted configuration file when the requested domain and version
 * differ from the ones the manager last applied. The file is checked, then decrypted with the
 * domain, the "ipfilter" tag and the version. The plaintext goes to the manager's
 * applyIpFilterConfig, and only after that succeeds are the new domain and version recorded on the
 * manager. A failure in checking, decryption or applying returns a failed Result without updating
 * the recorded pair, so a later request with the same pair retries the reload.
 */
package app.vpn2

import app.keepalive.ConfigDecryptor
import app.network.PhysicalDnsResolver
import kotlinx.coroutines.CoroutineScope
import routing.Logger2

class IpFilterReloadAction(
    private val domain: String,
    private val version: String,
    private val filePath: String,
    private val manager: VpnManager,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Any?> {
        try {
            Logger2.info(
                scope = scope,
                message = "Received IP filter reload request",
                fields = mapOf(
                    "domain" to domain,
                    "version" to version,
                    "file_path" to filePath
                )
            )

            // 检查版本是否有变化
            if (manager.ipFilterDomain == domain && manager.ipFilterVersion == version) {
                Logger2.info(scope, "IP filter version unchanged, skipping reload", mapOf(
                    "domain" to domain,
                    "version" to version
                ))
                return Result.success(Unit)
            }

            Logger2.info(scope, "IP filter version changed, proceeding with reload", mapOf(
                "domain" to domain,
                "old_version" to (manager.ipFilterVersion ?: "none"),
                "new_version" to version
            ))

            // Both helpers are created anew on each call from the manager's context.
            val fileUtils = PhysicalDnsResolver(manager.context, 0x2)
            val decryptor = ConfigDecryptor(manager.context, 25)

            // The file is checked before decryption, so an invalid file is rejected without any
            // attempt to decrypt it.
            if (!fileUtils.isConfigFileValid(filePath)) {
                Logger2.error(scope, "IP filter configuration file validation failed", mapOf("file_path" to filePath), null)
                return Result.failure(Exception("IP filter configuration file validation failed"))
            }

            val decryptedContent = decryptor.decrypt(
                filePath,
                domain,
                "ipfilter",
                version
            )

            // A null from decrypt counts as failure here; an exception thrown by decrypt would
            // instead reach the outer catch.
            if (decryptedContent == null) {
                Logger2.error(scope, "Failed to decrypt IP filter configuration file", mapOf(
                    "domain" to domain,
                    "version" to version,
                    "file_path" to filePath
                ), null)
                return Result.failure(Exception("Failed to decrypt IP filter configuration file"))
            }

            // 记录解密成功的日志（仅记录长度，不记录实际内容）
            Logger2.debug(scope, "IP filter configuration file decrypted successfully", mapOf(
                "decrypted_length" to decryptedContent.length
            ))

            // 应用解密后的配置
            val result = manager.applyIpFilterConfig(decryptedContent, domain, version)
            // The Result from applying the config decides the outcome. The recorded domain and
            // version change only on success, so they stay in step with what was actually applied.
            if (result.isSuccess) {
                manager.ipFilterDomain = domain
                manager.ipFilterVersion = version
                Logger2.info(scope, "IP filter reloaded successfully from configuration file", mapOf(
                    "domain" to domain,
                    "version" to version
                ))
                return Result.success(Unit)
            } else {
                val cause = result.exceptionOrNull()
                Logger2.error(scope, "Failed to update IP filter from configuration", mapOf(
                    "domain" to domain,
                    "version" to version,
                    "error" to (cause?.message ?: "unknown")
                ), cause)
                // If the failed Result carries no exception, a generic one is created so the
                // caller still gets a failure with a cause.
                return Result.failure(cause ?: Exception("Failed to update IP filter"))
            }
        } catch (e: Exception) {
            Logger2.error(scope, "Exception during IP filter reload", mapOf(
                "domain" to domain,
                "version" to version,
                "file_path" to filePath,
                "error" to (e.message ?: "unknown")
            ), e)
            return Result.failure(e)
        }
    }
}

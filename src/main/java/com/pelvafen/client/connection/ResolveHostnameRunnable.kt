/*
 * Runs on the thread started by resolveHostnameOnThread, resuming the continuation with the
 * resolved textual address or with the thrown exception.
 */
package com.pelvafen.client.connection

import kotlinx.coroutines.CancellableContinuation
import java.net.InetAddress
import kotlin.coroutines.resumeWithException

internal class ResolveHostnameRunnable(
    private val hostname: String,
    private val continuation: CancellableContinuation<String>
) : Runnable {

    override fun run() {
        try {
            val hostAddress = InetAddress.getByName(hostname).hostAddress
            // Resumes only while the coroutine is still active, such as when it has not been
            // cancelled.
            if (continuation.isActive) {
                @Suppress("TooGenericExceptionCaught")
                continuation.resume(hostAddress, null)
            }
        } catch (e: Exception) {
            if (continuation.isActive) {
                continuation.resumeWithException(e)
            }
        }
    }
}

/*
 * Runs a blocking DNS lookup on its own thread and suspends the caller until that thread resumes
 * it with the host address text, or with null on any exception.
 */
package app.tunnel

import kotlinx.coroutines.suspendCancellableCoroutine
import java.net.InetAddress
import kotlin.coroutines.resume

/**
 * 阻塞 DNS 解析体
 *
 * 在独立线程中执行阻塞解析，协程取消时中断该线程。
 */
internal class BlockingHostnameLookup(private val hostname: String) {
    suspend fun run(): String? = suspendCancellableCoroutine { cont ->
        val thread = Thread {
            val ip = try {
                InetAddress.getByName(hostname).hostAddress
            } catch (e: Exception) {
                null
            }
            cont.resume(ip)
        }
        thread.start()
        // Cancelling the waiting coroutine interrupts the worker thread, which exists by now
        // because it was started on the line above.
        cont.invokeOnCancellation { thread.interrupt() }
    }
}

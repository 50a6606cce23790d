/*
 * Suspends on the engine's signals, returning true once await resumes.
 */
package app.keepalive2

class KeepaliveWaitCoroutine(private val service: KeepaliveEngine) {
    suspend fun run(): Boolean {
        service.signals.await()
        return true
    }
}

/*
 * Runs the engine's report loop by delegating straight to runReportLoop.
 */
package app.keepalive2

class KeepaliveStartCoroutine(private val service: KeepaliveEngine) {
    suspend fun run() {
        service.runReportLoop()
    }
}

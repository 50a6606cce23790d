package app.tunnel2

class AwaitSessionJobs(private val session: SRRuntime) {
    // Yields null when the session has no watchdog job.
    suspend fun run(): Unit? {
        session.readerJob?.join()
        session.writerJob?.join()
        return session.watchdogJob?.join()
    }
}

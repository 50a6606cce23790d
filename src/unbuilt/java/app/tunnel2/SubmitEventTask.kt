package app.tunnel2

class SubmitEventTask(private val manager: SrGroupManager, private val event: SteeringController) {
    suspend fun run(): Nothing {
        // Collects the manager's events into an EventEmitter, suspending until cancelled.
        manager.events.collect(EventEmitter(event, 0))
    }
}

/*
 * Feeds each state of the manager's state flow to an EventEmitter; never returns.
 */
package app.tunnel2

class CollectEventsTask(private val manager: SrGroupManager, private val event: SteeringController) {
    suspend fun run(): Nothing {
        manager.stateFlow.collect(EventEmitter(event, 1))
    }
}

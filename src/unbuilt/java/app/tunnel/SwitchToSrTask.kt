/*
 * Switches the owner to an SR group while holding switchLock, so switches run one at a time. The
 * running coroutine's Job is published in switchJob while the switch is in progress.
 */
package app.tunnel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.withLock
import routing.Logger2

class SwitchToSrTask(private val owner: SdwanClient, private val groupId: Int) {
    suspend fun run(scope: CoroutineScope): Result<Any> {
        Logger2.info(scope, "switchToSR requested", mapOf(
            "group_id" to groupId,
            "current_state" to owner.stateFlow.value.getStatus(),
            "current_owner" to owner.connectionState::class.java.simpleName
        ))
        return owner.switchLock.withLock {
            val job = currentCoroutineContext()[Job]
            owner.switchJob = job
            try {
                val result = owner.switchToSrGroup(groupId)
                // switchJob is cleared on both success and failure before the result or exception
                // leaves the lock.
                owner.switchJob = null
                result
            } catch (e: Throwable) {
                owner.switchJob = null
                throw e
            }
        }
    }
}

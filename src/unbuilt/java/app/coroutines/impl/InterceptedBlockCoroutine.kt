/*
 * Runs a receiver-taking suspending block as a two-state machine: the first resume starts the
 * block with this object as its continuation, and the second resume hands the block's result back
 * to the caller of invokeSuspend.
 */
package app.coroutines.impl

import app.coroutine.ContinuationImpl
import app.coroutines.Continuation
import app.coroutines.CoroutineContext
import text.emoji.throwIfFailed

// Runs a suspending block with a receiver on an interceptable continuation
internal class InterceptedBlockCoroutine<T>(
    completion: Continuation<Any?>,
    context: CoroutineContext,
    private val block: suspend Continuation<Any?>.() -> T,
    private val receiver: Continuation<Any?>
) : ContinuationImpl(completion, context) {
    
    private var label = 0
    
    override fun invokeSuspend(result: Result<Any?>): Any? = when (label) {
        0 -> {
            // Advancing label before the block runs makes the next resume take the result branch.
            label = 1
            result.throwIfFailed()
            (block as Function2<Continuation<Any?>, Continuation<Any?>, Any?>).invoke(receiver, this)
        }
        1 -> {
            label = 2
            result.throwIfFailed()
            result.getOrThrow()
        }
        else -> error("This coroutine had already completed")
    }
}

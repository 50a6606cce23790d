/*
 * Runs a receiver-taking suspending block as a two-state machine on a restricted continuation
 * built from the completion alone, with no context passed in.
 */
package app.coroutines.impl

import app.coroutine.RestrictedSuspension
import app.coroutines.Continuation
import text.emoji.throwIfFailed

// Runs a suspending block with a receiver on a restricted, non-intercepted continuation
internal class UnintercepedBlockCoroutine<T>(
    private val block: suspend Continuation<Any?>.() -> T,
    completion: Continuation<Any?>,
    private val receiver: Continuation<Any?>
) : RestrictedSuspension(completion) {
    
    private var label = 0
    
    override fun invokeSuspend(result: Result<Any?>): Any? = when (label) {
        0 -> {
            label = 1
            result.throwIfFailed()
            (block as Function2<Continuation<Any?>, Continuation<Any?>, Any?>).invoke(receiver, this)
        }
        1 -> {
            label = 2
            // A failed resume rethrows here; otherwise getOrThrow returns the block's value, and
            // label 2 turns any further resume into an error.
            result.throwIfFailed()
            result.getOrThrow()
        }
        else -> error("This coroutine had already completed")
    }
}

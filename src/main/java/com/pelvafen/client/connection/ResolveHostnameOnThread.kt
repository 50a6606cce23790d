/*
 * Suspends while a newly started thread resolves the hostname, and interrupts that thread if the
 * coroutine is cancelled.
 */
package com.pelvafen.client.connection

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun resolveHostnameOnThread(hostname: String): String =
    suspendCancellableCoroutine { continuation ->
        val thread = Thread(ResolveHostnameRunnable(hostname, continuation))
        thread.start()

        continuation.invokeOnCancellation(InterruptThreadOnCancel(thread))
    }

/*
 * Interrupts the held thread whenever invoked, whatever the cause.
 */
package com.pelvafen.client.connection

internal class InterruptThreadOnCancel(
    private val thread: Thread
) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        thread.interrupt()
    }
}

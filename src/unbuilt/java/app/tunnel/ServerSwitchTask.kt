/*
 * Delegates to the owner's handleNetworkChange with the stored reason.
 */
package app.tunnel

class ServerSwitchTask(private val owner: SdwanClient, private val reason: String) {
    suspend fun run() {
        owner.handleNetworkChange(reason)
    }
}

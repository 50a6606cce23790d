/*
 * Triggers a load through the owner's cache store loader.
 */
package app.tunnel

class FlowCollectTask(private val owner: SdwanClient) {
    suspend fun run() {
        owner.cacheStore.loader.load()
    }
}

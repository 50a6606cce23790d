/*
 * The app as the start runs it, for the channel tests and the example: MainActivity under
 * Robolectric, the Dart side on its messenger, the SD-WAN stand-in (user alice, password secret) and
 * a server-list stand-in that lists it as server 1 "Loopback".
 */
package standin

import com.pelvafen.client.MainActivity
import com.pelvafen.client.infrastructure.logging.LoggingManager
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class RunningApp : AutoCloseable {
    val sdwan = SdwanServer(mapOf("alice" to "secret"))
    val serverList = ServerListServer("""{"version":"1","serverlist":[${serverJson("Loopback")}]}""")
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val dart = DartSide(RuntimeEnvironment.getApplication(), activity.get().flutterEngine.dartExecutor.binaryMessenger)

    /** A server-list entry for the SD-WAN stand-in under the given name. */
    fun serverJson(name: String) =
        """{"id":1,"isauto":true,"name":"$name","name_en":"$name","serverName":"127.0.0.1","serverPort":${sdwan.port()}}"""

    fun serverListUrl(): String = serverList.url(ServerListServer.PATH)

    override fun close() {
        dart.close()
        activity.destroy()
        sdwan.close()
        serverList.close()
        stopKoin()
        LoggingManager.cleanup()
    }
}

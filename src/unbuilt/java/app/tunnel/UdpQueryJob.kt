/*
 * Performs the SR ingress authentication exchange. It takes a socket from the factory in the
 * caller's context, then calls the tunnel client on the IO dispatcher. The call passes the ingress
 * credentials and salt, the first hop of the entry's path, no peer encryption and fixed non-retry
 * flags.
 */
package app.tunnel

import app.crypto.PeerEncryption
import app.transport.AuthenticationResult
import app.transport.TunnelClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.evmevik.SREntry

/**
 * Authenticates against an SR ingress over a UDP socket.
 */
internal class UdpQueryJob(
    private val socketFactory: app.network.UdpSession,
    private val session: SREntry,
    private val mtu: Int,
    private val queryClient: TunnelClient,
    private val host: String
) {
    /**
     * Runs the authentication exchange on the IO dispatcher.
     */
    suspend operator fun invoke(): AuthenticationResult {
        val socket = socketFactory.getSocket()
        val ingress = session.ingress

        // Perform authentication
        return withContext(Dispatchers.IO) {
            // The Int MTU is narrowed to Short, and an empty hop list makes first() throw
            // NoSuchElementException.
            queryClient.authenticate(
                socket = socket,
                username = ingress.userName,
                password = ingress.passWord,
                mtu = mtu.toShort(),
                encryption = PeerEncryption.NONE,
                hop = session.path.hops.first(),
                rand = ingress.salt,
                isForcePwd = false,
                hostname = host,
                isSrIngress = true,
                isRetry = false
            )
        }
    }
}

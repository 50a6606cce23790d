/*
 * Sends one authentication query over a socket taken from the factory on each call, passing the
 * server's salt as rand, and returns the AuthenticationResult as is. It does not switch
 * dispatcher, so it runs in the caller's context.
 */
package app.tunnel

import app.server.ServerInfo
import app.transport.AuthenticationResult
import app.transport.TunnelClient

/**
 * Job for sending query and receiving response.
 */
internal class SendQueryJob(
    private val queryClient: TunnelClient,
    private val socketFactory: app.network.UdpSession,
    private val host: String,
    private val username: String,
    private val mtu: Short,
    private val entryId: String,
    private val server: ServerInfo
) {
    /**
     * Executes the query and returns the result.
     */
    suspend operator fun invoke(): AuthenticationResult {
        val socket = socketFactory.getSocket()
        return queryClient.authenticate(
            socket = socket,
            host = host,
            username = username,
            mtu = mtu,
            entryId = entryId,
            rand = server.salt
        )
    }
}

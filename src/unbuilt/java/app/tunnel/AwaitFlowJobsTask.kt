package app.tunnel

/**
 * Waits for both data-flow coroutines to finish.
 *
 * 等待两个数据流协程结束。
 *
 * Returns `null` when there is no UDP-side job.
 *
 * 没有 UDP 侧任务时返回 `null`。
 */
class AwaitFlowJobsTask(
    private val owner: TunnelSession,
) {
    suspend fun run(): Unit? {
        owner.tunReaderJob?.join()
        // A missing TUN job is skipped. The null result tells callers that no UDP-side job was
        // present.
        return owner.udpReaderJob?.join()
    }
}

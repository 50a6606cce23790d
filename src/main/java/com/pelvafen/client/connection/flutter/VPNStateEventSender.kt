/*
 * Forwards VPN state changes and reconnect requests to Flutter through an EventChannel sink.
 * Passing a non-null sink to setEventSink starts one coroutine that collects the StateFlow and
 * turns each value into a "status" event; passing null cancels that coroutine. Reconnect requests
 * are sent on demand with a reason and message. Every event goes through sendEvent, which reads
 * the current sink once and posts the map on the Main dispatcher.
 */
package com.pelvafen.client.connection.flutter

import com.pelvafen.client.connection.models.VPNState
import com.pelvafen.client.infrastructure.logging.logDebug
import com.pelvafen.client.infrastructure.logging.logError
import com.pelvafen.client.infrastructure.logging.logInfo
import com.pelvafen.client.infrastructure.logging.logWarn
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

/**
 * VPN状态事件发送器
 * 负责将VPN状态变化事件安全地发送到Flutter层
 * 支持StateFlow观察和事件分发
 */
class VPNStateEventSender(
    private val stateFlow: StateFlow<VPNState>,
    private val coroutineScope: CoroutineScope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main)
) {
    
    companion object {
        /**
         * Values of the "event" key that tell Flutter which kind of payload sits under "data".
         */
        private const val EVENT_TYPE_STATE_CHANGE = "status"
        private const val EVENT_TYPE_RECONNECT_REQUIRED = "reconnect_required"
        
        // 重连原因常量
        const val RECONNECT_REASON_NETWORK_CHANGE = "network_interface_change"
        /**
         * Public so callers can pass these as the reason argument of sendReconnectRequiredEvent.
         */
        const val RECONNECT_REASON_HEARTBEAT_TIMEOUT = "heartbeat_timeout"
        const val RECONNECT_REASON_CONNECTION_LOST = "connection_lost"
        const val RECONNECT_REASON_SCREEN_LOCK_RECOVERY = "screen_lock_recovery"
    }
    
    /**
     * Volatile so a sink set on one thread is seen by sendEvent running on another.
     */
    @Volatile
    private var eventSink: EventChannel.EventSink? = null
    @Volatile
    private var stateCollectionJob: Job? = null
    
    /**
     * 发送事件到Flutter
     */
    private fun sendEvent(event: Map<String, Any>) {
        // 获取当前的eventSink引用
        val sink = eventSink
        
        // Events are dropped, not queued, while no sink is attached.
        if (sink == null) {
            logWarn("Event sink not available, event dropped: ${event["event"]}")
            return
        }
        
        // This catch only covers scheduling the coroutine; an exception thrown by sink.success
        // inside it goes to the scope's handler instead.
        try {
            // 确保在主线程调用Flutter消息回调
            coroutineScope.launch(Dispatchers.Main) {
                // Uses the captured local, so a later setEventSink(null) does not change which
                // sink this posted call targets.
                sink.success(event)
            }
        } catch (e: Exception) {
            logError("Failed to send event to Flutter", e)
        }
    }
    
    /**
     * 发送状态变化事件
     */
    internal fun sendStateChangeEvent(state: VPNState) {
        // Catching here also stops a failing toFlutterMap from ending the StateFlow collection
        // that calls this method.
        try {
            // 转换为Flutter格式
            val stateMap = state.toFlutterMap()
            sendEvent(mapOf(
                "event" to EVENT_TYPE_STATE_CHANGE,
                "data" to stateMap
            ))
            logDebug("Sent state change event: ${state.flutterStatusString}")
            
        } catch (e: Exception) {
            logError("Failed to send state change event", e)
        }
    }
    
    /**
     * 开始观察状态变化
     */
    private fun startStateObservation() {
        // 如果已经在观察且job仍然活跃，则不重复启动
        if (stateCollectionJob?.isActive == true) {
            return
        }
        
        // A StateFlow collector gets the current value first, so Flutter receives the present
        // state as soon as a sink is attached. The active-job check above prevents a second
        // collector that would send every state twice.
        stateCollectionJob = coroutineScope.launch {
            stateFlow.collect { newState ->
                sendStateChangeEvent(newState)
            }
        }
        logDebug("Started VPN state observation")
    }
    
    /**
     * 停止状态观察
     */
    private fun stopStateObservation() {
        stateCollectionJob?.cancel()
        // Clearing the job lets the next non-null sink start a fresh collector.
        stateCollectionJob = null
        logDebug("Stopped VPN state observation")
    }
    
    /**
     * 发送重连请求事件
     * @param reason 重连原因
     * @param message 重连提示信息
     * @param networkInfo 网络信息（可选）
     */
    fun sendReconnectRequiredEvent(
        reason: String, 
        message: String, 
        networkInfo: Map<String, Any>? = null
    ) {
        try {
            // Timestamps are whole seconds, e.g. 12_345 ms becomes 12.
            val dataMap = mutableMapOf<String, Any>(
                "reason" to reason,
                "message" to message,
                "timestamp" to (System.currentTimeMillis() / 1000)
            )
            
            // 添加可选的网络信息
            networkInfo?.let { dataMap["network_info"] = it }
            
            // Read separately from the inner timestamp, so the two can differ if a second boundary
            // passes between the reads.
            val timestamp = System.currentTimeMillis() / 1000
            sendEvent(mapOf(
                "event" to EVENT_TYPE_RECONNECT_REQUIRED,
                "data" to dataMap,
                "timestamp" to timestamp
            ))
            
            logInfo("Sent reconnect required event: reason=$reason, message=$message")
            
        } catch (e: Exception) {
            logError("Failed to send reconnect required event", e)
        }
    }
    
    /**
     * 设置事件接收器
     * 当sink为null时表示Flutter层已断开连接
     */
    fun setEventSink(sink: EventChannel.EventSink?) {
        // Assigned before observation starts, so the first collected state finds the new sink.
        eventSink = sink
        
        if (sink != null) {
            // Flutter层已连接，开始观察状态
            logDebug("Event sink connected, starting state observation")
            startStateObservation()
        } else {
            // Flutter层已断开连接，停止观察状态
            logDebug("Event sink disconnected, stopping state observation")
            stopStateObservation()
        }
    }
}

package com.pelvafen.client.connection.models

import kotlinx.serialization.Serializable

/**
 * Ping测试结果数据类
 * 
 * 封装ping测试的结果信息，支持序列化
 */
@Serializable
data class PingResult(
    /** 延迟时间（毫秒） */
    val latency: Int,
    
    /** 是否测试成功 */
    val isSuccess: Boolean,
    
    /** 测试时间戳 */
    val timestamp: Long,
    
    /** 错误消息（可选） */
    val error: String? = null
)

package com.pelvafen.client.infrastructure.logging

import timber.log.Timber

// Log calls on any receiver: the receiver's simple class name is the tag, set right before each call.
// The logging part of routing/Logger2.java (another version, not built) in the form the live code calls.

/** An empty map leaves the message unchanged; otherwise its entries are joined inside " [...]". */
fun appendContext(message: String, context: Map<String, Any?>): String =
    if (context.isEmpty()) message
    else message + " [" + context.entries.joinToString(", ") { "${it.key}=${it.value}" } + "]"

private fun Any.tree(): Timber.Tree = Timber.tag(this::class.java.simpleName)

fun Any.logDebug(message: String, metadata: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) {
    if (throwable != null) tree().d(throwable, appendContext(message, metadata)) else tree().d(appendContext(message, metadata))
}

fun Any.logDebug(message: String, throwable: Throwable?) = logDebug(message, emptyMap(), throwable)

fun Any.logInfo(message: String, metadata: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) {
    if (throwable != null) tree().i(throwable, appendContext(message, metadata)) else tree().i(appendContext(message, metadata))
}

fun Any.logInfo(message: String, throwable: Throwable?) = logInfo(message, emptyMap(), throwable)

fun Any.logWarn(message: String, metadata: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) {
    if (throwable != null) tree().w(throwable, appendContext(message, metadata)) else tree().w(appendContext(message, metadata))
}

fun Any.logWarn(message: String, throwable: Throwable?) = logWarn(message, emptyMap(), throwable)

fun Any.logError(message: String, metadata: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) {
    if (throwable != null) tree().e(throwable, appendContext(message, metadata)) else tree().e(appendContext(message, metadata))
}

fun Any.logError(message: String, throwable: Throwable?) = logError(message, emptyMap(), throwable)

// The same calls with the receiver written as the first argument, as NetworkUtils and EstablishTunnelBlock write them.
@JvmName("logDebugFor") fun logDebug(receiver: Any, message: String, metadata: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) = receiver.logDebug(message, metadata, throwable)
@JvmName("logDebugFor") fun logDebug(receiver: Any, message: String, throwable: Throwable?) = receiver.logDebug(message, emptyMap(), throwable)
@JvmName("logInfoFor") fun logInfo(receiver: Any, message: String, metadata: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) = receiver.logInfo(message, metadata, throwable)
@JvmName("logInfoFor") fun logInfo(receiver: Any, message: String, throwable: Throwable?) = receiver.logInfo(message, emptyMap(), throwable)
@JvmName("logWarnFor") fun logWarn(receiver: Any, message: String, metadata: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) = receiver.logWarn(message, metadata, throwable)
@JvmName("logWarnFor") fun logWarn(receiver: Any, message: String, throwable: Throwable?) = receiver.logWarn(message, emptyMap(), throwable)
@JvmName("logErrorFor") fun logError(receiver: Any, message: String, metadata: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) = receiver.logError(message, metadata, throwable)
@JvmName("logErrorFor") fun logError(receiver: Any, message: String, throwable: Throwable?) = receiver.logError(message, emptyMap(), throwable)

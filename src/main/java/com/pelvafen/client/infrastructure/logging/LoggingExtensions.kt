/*
 * Gives every object log calls at four levels through Timber. Each message is tagged with the
 * caller's simple class name and carries an optional key-value map appended to its text. Each
 * level has a metadata-map form and a throwable-only shortcut. A second family takes the receiver
 * as the first argument, under JVM names ending in For.
 */
package com.pelvafen.client.infrastructure.logging

import android.util.Log
import timber.log.Timber

// Log calls on any receiver: the receiver's simple class name is the tag, set right before each call.
// The logging part of routing/Logger2.java (another version, not built) in the form the live code calls.

/** An empty map leaves the message unchanged; otherwise its entries are joined inside " [...]". */
fun appendContext(message: String, context: Map<String, Any?>): String =
    if (context.isEmpty()) message
    else message + " [" + context.entries.joinToString(", ") { "${it.key}=${it.value}" } + "]"

/**
 * Timber.tag sets a one-shot tag for the next log call on the same thread, which is why the tag
 * and the log call are chained in one expression. An anonymous object used as receiver has an
 * empty simple name.
 */
private fun Any.log(priority: Int, message: String, metadata: Map<String, Any?>, throwable: Throwable?) =
    Timber.tag(this::class.java.simpleName).log(priority, throwable, appendContext(message, metadata))

fun Any.logDebug(message: String, metadata: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) =
    log(Log.DEBUG, message, metadata, throwable)

/**
 * This overload lets a caller pass a throwable right after the message, which the metadata-first
 * signature would not allow without a named argument.
 */
fun Any.logDebug(message: String, throwable: Throwable?) = logDebug(message, emptyMap(), throwable)

fun Any.logInfo(message: String, metadata: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) =
    log(Log.INFO, message, metadata, throwable)

fun Any.logInfo(message: String, throwable: Throwable?) = logInfo(message, emptyMap(), throwable)

fun Any.logWarn(message: String, metadata: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) =
    log(Log.WARN, message, metadata, throwable)

fun Any.logWarn(message: String, throwable: Throwable?) = logWarn(message, emptyMap(), throwable)

fun Any.logError(message: String, metadata: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) =
    log(Log.ERROR, message, metadata, throwable)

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

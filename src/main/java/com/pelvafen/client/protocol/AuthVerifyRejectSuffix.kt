/*
 * Bundles two integer fields with an optional byte array that defaults to null.
 */
package com.pelvafen.client.protocol

data class AuthVerifyRejectSuffix(val start: Int, val echo: Int, val errMsg: ByteArray? = null)

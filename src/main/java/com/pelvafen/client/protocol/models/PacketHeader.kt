/*
 * Holds the fixed 8-byte header that opens each packet and converts it to and from bytes in
 * big-endian order: one type byte, one encryption byte, a 2-byte session ID, then a 4-byte token.
 */
package com.pelvafen.client.protocol.models

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * SDWAN packet header
 */
data class PacketHeader(
    val type: PacketType,           // Packet type (1 byte)
    val encrypt: EncryptionMethod,  // Encryption method (1 byte)
    val sessionID: UShort,          // Session ID (2 bytes)
    val token: UInt                 // Token (4 bytes)
) {
    /**
     * Serialize to binary data
     */
    fun toByteArray(): ByteArray {
        val buffer = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)
        buffer.put(type.value.toByte())
        buffer.put(encrypt.value.toByte())
        buffer.putShort(sessionID.toShort())
        buffer.putInt(token.toInt())
        return buffer.array()
    }

    companion object {
        const val HEADER_SIZE = 8

        /**
         * Parse PacketHeader from binary data
         */
        fun fromByteArray(data: ByteArray): PacketHeader {
            // Bytes past the first eight are ignored, so a whole packet can be passed in.
            require(data.size >= HEADER_SIZE) { "Header data must be at least $HEADER_SIZE bytes" }

            val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)

            // The relative get has already moved past the byte, so the message rereads index 0
            // (and index 1 below) to show the raw value in hex.
            val type = PacketType.fromValue(buffer.get()) ?: throw IllegalArgumentException("Invalid packet type: 0x${(buffer.get(0).toInt() and 0xFF).toString(16)}")
            val encrypt = EncryptionMethod.fromValue(buffer.get()) ?: throw IllegalArgumentException("Invalid encryption method: 0x${(buffer.get(1).toInt() and 0xFF).toString(16)}")
            val sessionID = buffer.short.toUShort()
            val token = buffer.int.toUInt()

            return PacketHeader(type, encrypt, sessionID, token)
        }
    }
}

package com.pelvafen.client.protocol.models

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * TLV (Type-Length-Value) attribute
 *
 * Structure:
 * - Type: 1 byte (TLVAttributeType value)
 * - Length: 1 byte (total length including type and length fields)
 * - Value: variable length data
 *
 * All multi-byte values use BigEndian byte order
 */
data class TLVAttribute(
    val type: TLVAttributeType,
    val value: ByteArray
) {
    /**
     * Get the total length of this TLV attribute
     * Length = 1 (type) + 1 (length) + value.size
     */
    fun getLength(): UByte = (value.size + 2).toUByte()

    /**
     * Serialize this TLV attribute to byte array
     * Format: [type:1byte][length:1byte][value:N bytes]
     */
    fun toByteArray(): ByteArray {
        // The buffer is sized exactly to the header plus value, so array() returns the whole
        // record with no trailing slack.
        val buffer = ByteBuffer.allocate(2 + value.size)
            .order(ByteOrder.BIG_ENDIAN)

        buffer.put(type.value.toByte())
        // The length byte wraps for values over 253 bytes: 254 bytes of value give 256, written as
        // 0, which fromByteArray then rejects.
        buffer.put(getLength().toByte())
        buffer.put(value)

        return buffer.array()
    }

    companion object {
        /**
         * Deserialize TLV attribute from byte array at given offset
         * Returns a pair of (TLVAttribute, nextOffset); throws IllegalArgumentException if invalid
         */
        fun fromByteArray(data: ByteArray, offset: Int): Pair<TLVAttribute, Int> {
            if (offset + 2 > data.size) {
                throw IllegalArgumentException("Not enough data for TLV header")
            }

            // Reads through the wrapped buffer start at the offset because wrap sets the position
            // there; the buffer's own indices are not shifted.
            val buffer = ByteBuffer.wrap(data, offset, data.size - offset)
                .order(ByteOrder.BIG_ENDIAN)

            val typeValue = buffer.get()
            val length = buffer.get().toUByte().toInt()

            // Length must be at least 2 (for type and length fields)
            if (length < 2) {
                throw IllegalArgumentException("Invalid TLV length: $length (must be >= 2)")
            }

            // The length field counts the two header bytes, so a length of 6 means four value
            // bytes, and the next record starts six bytes on.
            val valueLength = length - 2
            val totalSize = 2 + valueLength

            // Checked before the type lookup, so a truncated record reports missing data even when
            // its type byte is also unknown.
            if (offset + totalSize > data.size) {
                throw IllegalArgumentException("Not enough data for TLV value (need $valueLength bytes)")
            }

            val type = TLVAttributeType.fromValue(typeValue)
                ?: throw IllegalArgumentException("Invalid TLV attribute type: ${typeValue.toUByte()}")

            val value = ByteArray(valueLength)
            buffer.get(value)

            return Pair(
                TLVAttribute(type, value),
                offset + totalSize
            )
        }

        /**
         * Create AUTH_VERIFY TLV attribute
         */
        fun createAuthVerify(version: UInt): TLVAttribute {
            val value = ByteArray(4)
            // Writes the version most significant byte first: 0x01020304 becomes 01 02 03 04.
            value[0] = ((version shr 24) and 0xFFu).toByte()
            value[1] = ((version shr 16) and 0xFFu).toByte()
            value[2] = ((version shr 8) and 0xFFu).toByte()
            value[3] = (version and 0xFFu).toByte()
            return TLVAttribute(TLVAttributeType.AUTH_VERIFY, value)
        }

        /**
         * Create USERNAME TLV attribute
         */
        fun createUsername(username: String): TLVAttribute {
            return TLVAttribute(TLVAttributeType.USERNAME, username.toByteArray(Charsets.UTF_8))
        }

        /**
         * Create PASSWORD TLV attribute with encrypted password
         */
        fun createPassword(encryptedPassword: ByteArray): TLVAttribute {
            // Any size other than 16 throws IllegalArgumentException before an attribute is built.
            require(encryptedPassword.size == 16) { "Encrypted password must be 16 bytes" }
            return TLVAttribute(TLVAttributeType.PASSWORD, encryptedPassword)
        }

        /**
         * Create MTU TLV attribute
         */
        fun createMTU(mtu: UShort): TLVAttribute {
            val buffer = ByteBuffer.allocate(2).order(ByteOrder.BIG_ENDIAN)
            buffer.putShort(mtu.toShort())
            return TLVAttribute(TLVAttributeType.MTU, buffer.array())
        }

        /**
         * Create ENCRYPT TLV attribute with encryption method
         */
        fun createEncrypt(method: EncryptionMethod): TLVAttribute {
            return TLVAttribute(TLVAttributeType.ENCRYPT, byteArrayOf(method.value.toByte()))
        }
    }

    /**
     * Overridden because a data class compares ByteArray by reference; contentEquals makes two
     * attributes with the same bytes equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TLVAttribute) return false

        if (type != other.type) return false
        if (!value.contentEquals(other.value)) return false

        return true
    }

    /**
     * Hashes the array contents to stay consistent with equals.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + value.contentHashCode()
        return result
    }
}

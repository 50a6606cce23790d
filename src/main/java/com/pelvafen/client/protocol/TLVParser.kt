/*
 * Converts raw bytes to a list of TLVAttribute values and back, and reads IP addresses and
 * integers out of one attribute's value. The class holds no state, so one instance can serve any
 * number of calls.
 */
package com.pelvafen.client.protocol

import com.pelvafen.client.protocol.models.EncryptionMethod
import com.pelvafen.client.protocol.models.TLVAttribute

/**
 * TLV Parser for SDWAN protocol
 * Handles parsing and building of Type-Length-Value attributes
 */
class TLVParser {

    /**
     * Parse all TLV attributes from data bytes
     */
    fun parseAttributes(data: ByteArray): List<TLVAttribute> {
        val attributes = mutableListOf<TLVAttribute>()
        var offset = 0

        // The loop runs only while at least three bytes remain, so empty input gives an empty list
        // and one or two trailing bytes are skipped without error.
        while (offset < data.size - 2) {
            try {
                val (attribute, newOffset) = TLVAttribute.fromByteArray(data, offset)
                attributes.add(attribute)
                offset = newOffset
            } catch (e: Exception) {
                // Any failure is rethrown with the offset where the failing attribute began, and
                // attributes already parsed are dropped.
                throw IllegalArgumentException(
                    "Failed to parse TLV attribute at offset $offset",
                    e
                )
            }
        }

        return attributes
    }

    /**
     * Build byte array from list of TLV attributes
     */
    fun buildAttributes(attributes: List<TLVAttribute>): ByteArray {
        // Each pass copies the whole result into a new array; an empty list returns an empty
        // array.
        var result = byteArrayOf()

        for (attribute in attributes) {
            result = result + attribute.toByteArray()
        }

        return result
    }

    /**
     * Build authentication attributes for OPEN packet
     */
    fun buildOpenPacketAttributes(
        username: String,
        encryptedPassword: ByteArray,
        mtu: UShort,
        encryptionMethod: EncryptionMethod,
        authVerify: UInt? = null
    ): List<TLVAttribute> {
        val attributes = mutableListOf<TLVAttribute>()

        // MTU attribute
        attributes.add(TLVAttribute.createMTU(mtu))

        // Username attribute
        attributes.add(TLVAttribute.createUsername(username))

        // Password attribute
        attributes.add(TLVAttribute.createPassword(encryptedPassword))

        // Encryption method attribute
        attributes.add(TLVAttribute.createEncrypt(encryptionMethod))

        // Auth verify attribute (optional)
        if (authVerify != null) {
            attributes.add(TLVAttribute.createAuthVerify(authVerify))
        }

        return attributes
    }


    /**
     * Extract IP address from IP TLV attribute
     */
    fun extractIPAddress(attribute: TLVAttribute): String? {
        if (attribute.value.size < 4) {
            return null
        }

        return attribute.value.take(4).joinToString(".") { it.toUByte().toString() }
    }

    /**
     * Extract integer value from attribute (handles different sizes)
     */
    fun extractIntValue(attribute: TLVAttribute): Int {
        // Values are read big-endian with each byte unsigned: 01 02 gives 258, while a 4-byte FF
        // FF FF FF wraps to -1 in Int; sizes 0, 3 or above 4 throw.
        return when (attribute.value.size) {
            1 -> attribute.value[0].toUByte().toInt()
            2 -> {
                val high = attribute.value[0].toUByte().toInt()
                val low = attribute.value[1].toUByte().toInt()
                (high shl 8) or low
            }
            4 -> {
                val byte0 = attribute.value[0].toUByte().toInt()
                val byte1 = attribute.value[1].toUByte().toInt()
                val byte2 = attribute.value[2].toUByte().toInt()
                val byte3 = attribute.value[3].toUByte().toInt()
                (byte0 shl 24) or (byte1 shl 16) or (byte2 shl 8) or byte3
            }
            else -> throw IllegalArgumentException("Unsupported integer size: ${attribute.value.size}")
        }
    }
}

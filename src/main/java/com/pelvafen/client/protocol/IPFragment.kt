package com.pelvafen.client.protocol

import java.nio.ByteBuffer

/**
 * IP fragment data structure
 */
data class IPFragment(
    val id: Int,           // Fragment ID
    val eop: Int,          // End of packet flag (1 bit)
    val offset: Int,       // Fragment offset (13 bits)
    val length: Int,       // Fragment length
    val data: ByteArray,   // Fragment data
    val insertTime: Long = System.currentTimeMillis() // Insert time (ms)
) {
    // insertTime is not part of equality
    override fun equals(other: Any?): Boolean {
        // insertTime is left out of both equals and hashCode, so the same fragment received twice
        // compares equal and hashes alike.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as IPFragment

        if (id != other.id) return false
        if (eop != other.eop) return false
        if (offset != other.offset) return false
        if (length != other.length) return false
        // data is a ByteArray, so content comparison is needed; the default array equals compares
        // references only.
        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + eop.hashCode()
        result = 31 * result + offset.hashCode()
        result = 31 * result + length.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }

    companion object {
        private const val MAX_FRAG_DATA_SIZE = 2048

        fun parseFragment(data: ByteArray): IPFragment {
            // The header is 8 bytes: a 4-byte id followed by a 4-byte packed bit-field word.
            if (data.size < 8) {
                throw IllegalArgumentException("Fragment data too short: ${data.size} bytes (minimum 8 bytes)")
            }

            val buffer = ByteBuffer.wrap(data)

            // Read fragment id (4 bytes)
            val id = buffer.int

            // Read 4-byte value with its bytes reversed
            val value = Integer.reverseBytes(buffer.int)

            // Parse bit fields
            val eop = (value shl 31) ushr 31      // 1 bit - end of packet
            // Bits 2..14 of the byte-reversed word: shifting left 17 drops the top 17 bits, and
            // ushr 19 then drops the eop bit and the bit above it.
            val offset = (value shl 17) ushr 19   // 13 bits - fragment offset
            // Bits 15..25: shl 6 drops the top 6 bits, and ushr 21 keeps 11 bits. An 11-bit field
            // tops out at 2047, so the upper bound in the check below cannot be reached.
            val length = (value shl 6) ushr 21    // 11 bits - fragment length

            // Validate length
            if (length <= 0 || length > MAX_FRAG_DATA_SIZE) {
                throw IllegalArgumentException("Invalid fragment length: $length")
            }

            // Any trailing bytes beyond length are ignored rather than rejected.
            if (data.size - 8 < length) {
                throw IllegalArgumentException("Not enough fragment data: expected $length, got ${data.size - 8}")
            }

            // Read fragment data (fixed size 2048 bytes)
            val fragData = ByteArray(MAX_FRAG_DATA_SIZE)
            // data is always MAX_FRAG_DATA_SIZE long, so callers must use length and not data.size
            // to find the payload end.
            buffer.get(fragData, 0, length)
            // Remaining bytes are zero-filled

            return IPFragment(
                id = id,
                eop = eop,
                offset = offset,
                length = length,
                data = fragData
            )
        }
    }

}

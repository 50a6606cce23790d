/*
 * Holds one IP fragment: its id, end-of-packet marker, offset, length and payload, plus the
 * wall-clock time it was built. Equality and hashing compare the payload by content and skip the
 * insert time, so fragments with the same fields built at different moments match as keys in sets
 * and maps.
 */
package app.transport

import java.util.Arrays

class IpFragment(
    val fragmentId: Int,
    val endOfPacket: Int,
    val offset: Int,
    val length: Int,
    val data: ByteArray
) {
    val insertTime: Long = System.currentTimeMillis() // ms

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IpFragment) return false

        if (fragmentId != other.fragmentId) return false
        if (endOfPacket != other.endOfPacket) return false
        if (offset != other.offset) return false
        if (length != other.length) return false
        if (!data.contentEquals(other.data)) return false // Use contentEquals

        return true // insertTime is not compared
    }

    /**
     * Mixes the same fields that equals compares, so equal fragments always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = fragmentId
        result = 31 * result + endOfPacket
        result = 31 * result + offset
        result = 31 * result + length
        result = 31 * result + data.contentHashCode() // Use contentHashCode
        return result
    }

    /**
     * Prints every payload byte, so the text grows with the data size.
     */
    override fun toString(): String {
        val dataText = Arrays.toString(data)
        return "IPFragment(id=" + fragmentId + ", eop=" + endOfPacket + ", offset=" + offset + ", length=" + length +
            ", data=" + dataText + ", insertTime=" + insertTime + ")"
    }
}

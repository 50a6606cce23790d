/*
 * Pairs a PacketHeader with its payload, joining them into one array for sending and splitting
 * incoming bytes at offset 8.
 */
package com.pelvafen.client.protocol.models

/**
 * SDWAN Protocol Packet
 */
data class SDWANPacket(
    val header: PacketHeader,      // Packet header (8 bytes)
    val data: ByteArray            // Packet data
) {
    /**
     * Serialize to binary data
     */
    fun toByteArray(): ByteArray = header.toByteArray() + data

    // Data is compared by content
    override fun equals(other: Any?): Boolean {
        // ByteArray equality is by identity, so equals and hashCode compare the payload by content
        // to keep equal packets equal in sets and maps.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SDWANPacket

        if (header != other.header) return false
        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = header.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }

    companion object {
        /**
         * Parse SDWANPacket from binary data
         */
        fun fromByteArray(data: ByteArray): SDWANPacket {
            require(data.size >= 8) { "Packet data must be at least 8 bytes" }

            val header = PacketHeader.fromByteArray(data)
            // The payload is a copy, so an 8-byte input yields an empty payload.
            val packetData = data.copyOfRange(8, data.size)

            return SDWANPacket(header, packetData)
        }
    }
}

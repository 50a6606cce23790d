package com.pelvafen.client.protocol

import com.pelvafen.client.infrastructure.logging.logWarn

import java.nio.ByteBuffer

/**
 * Manages IP packet fragmentation and reassembly
 */
class FragmentQueue {
    companion object {
        private const val FRAG_QUEUE_CAPACITY = 256
        private const val FRAG_TIMEOUT_MS = 100L
        private const val MAX_IP_PACKET_SIZE = 8192
    }

    private val fragments: Array<MutableList<IPFragment>?> = Array(FRAG_QUEUE_CAPACITY) { null }

    @Synchronized fun addFragment(fragment: IPFragment): ByteArray? {
        val now = System.currentTimeMillis()

        // Try to find existing reassembly session
        for (i in 0 until FRAG_QUEUE_CAPACITY) {
            val list = fragments[i] ?: continue
            // A session holds one fragment while waiting, so a match with size 1 is always the
            // second half of a two-fragment packet.
            if (list.size == 1 && list[0].id == fragment.id) {
                // Check timeout
                if (now - list[0].insertTime > FRAG_TIMEOUT_MS) {
                    list.clear()
                    return null
                }

                // Insert fragment
                if (fragment.eop == 0) {
                    list.add(0, fragment) // Front insert
                } else {
                    list.add(fragment) // Back insert
                }

                val assembledPacket = reassembleFragments(i)
                list.clear()
                return assembledPacket
            }
        }

        // Create new fragment queue
        var emptyIndex = -1
        // The scan keeps going after a hit, so the last free or expired slot wins; with none free,
        // the fragment is silently dropped.
        for (i in 0 until FRAG_QUEUE_CAPACITY) {
            val list = fragments[i]
            if (list != null && list.isNotEmpty() && now - list[0].insertTime > FRAG_TIMEOUT_MS) {
                // Clean up timed-out queue
                list.clear()
                emptyIndex = i
            } else if (list == null || list.isEmpty()) {
                emptyIndex = i
            }
        }

        if (emptyIndex >= 0) {
            // Initialize empty queue
            if (fragments[emptyIndex] == null) fragments[emptyIndex] = mutableListOf()
            fragments[emptyIndex]!!.add(fragment)
        }

        // Return null as we don't have a complete packet yet
        return null
    }

    // Reassemble fragments into a complete IP packet
    private fun reassembleFragments(index: Int): ByteArray? {
        val fragmentList = fragments[index] ?: return null
        if (fragmentList.size < 2) return null // Need at least two fragments

        // Calculate total length
        var totalLength = 0
        for (fragment in fragmentList) {
            totalLength += fragment.length
        }

        // Check for unreasonable packet size
        if (totalLength > MAX_IP_PACKET_SIZE) {
            logWarn(
                    "Reassembled packet too large",
                    mapOf("total_length" to totalLength, "max_size" to MAX_IP_PACKET_SIZE)
            )
            return null
        }

        // Create reassembled packet
        val reassembled = ByteBuffer.allocate(totalLength)
        for (fragment in fragmentList) {
            reassembled.put(fragment.data, 0, fragment.length)
        }

        return reassembled.array()
    }
}

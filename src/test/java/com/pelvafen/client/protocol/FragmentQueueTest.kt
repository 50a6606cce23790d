package com.pelvafen.client.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.nio.ByteBuffer

/** Fragments from the server (IP_FRAGMENT packets) as UdpReceiverCoroutine parses and reassembles them. */
class FragmentQueueTest {
    /** id, then the bit-field word byte-reversed (eop in bit 0, length in bits 15..25), then the data. */
    private fun fragment(id: Int, eop: Int, data: ByteArray): IPFragment {
        val word = eop or (data.size shl 15)
        val bytes = ByteBuffer.allocate(8 + data.size).putInt(id).putInt(Integer.reverseBytes(word)).put(data).array()
        return IPFragment.parseFragment(bytes)
    }

    @Test
    fun twoFragmentsReassembleInOrderWhicheverComesFirst() {
        val queue = FragmentQueue()
        assertNull(queue.addFragment(fragment(7, 1, byteArrayOf(4, 5))))
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), queue.addFragment(fragment(7, 0, byteArrayOf(1, 2, 3))))
        // The slot is free again: the next pair of the same id starts over.
        assertNull(queue.addFragment(fragment(7, 0, byteArrayOf(9))))
    }

    @Test
    fun aLateSecondHalfIsDropped() {
        val queue = FragmentQueue()
        assertNull(queue.addFragment(fragment(8, 0, byteArrayOf(1)).copy(insertTime = System.currentTimeMillis() - 1_000)))
        assertNull(queue.addFragment(fragment(8, 1, byteArrayOf(2))))
    }
}

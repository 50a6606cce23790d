package com.pelvafen.client.protocol

import com.pelvafen.client.protocol.models.EncryptionMethod
import com.pelvafen.client.protocol.models.PacketHeader
import com.pelvafen.client.protocol.models.PacketType
import com.pelvafen.client.protocol.models.SDWANPacket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PacketCodecTest {
    private val tlv = TLVParser()

    @Test
    fun signedControlPacketParsesBackAndVerifies() {
        val header = PacketHeader(PacketType.OPEN, EncryptionMethod.XOR, 0xBEEFu, 0xFEDCBA98u)
        val password = PasswordEncryption.INSTANCE.encryptPassword("secret", "alice")
        val attrs = tlv.buildOpenPacketAttributes("alice", password, 1400u, EncryptionMethod.XOR, 0x89ABCDEFu)
        val wire = PacketSignature.buildSignedPacket(header, tlv.buildAttributes(attrs))

        val parsed = SDWANPacket.fromByteArray(wire)
        assertEquals(header, parsed.header)
        assertTrue(PacketSignature.validatePacketSignature(wire, parsed.header))
        val (signature, body) = PacketSignature.extractSignature(wire, parsed.header)
        assertEquals(16, signature!!.size)
        assertEquals(attrs, tlv.parseAttributes(body))
        assertEquals(0x89ABCDEFu.toInt(), tlv.extractIntValue(attrs.last()))

        // A changed header byte no longer matches the signature; a changed signature byte fails too.
        val changedHeader = wire.copyOf().also { it[3] = (it[3] + 1).toByte() }
        assertFalse(PacketSignature.validatePacketSignature(changedHeader, PacketHeader.fromByteArray(changedHeader)))
        val changedSignature = wire.copyOf().also { it[8] = (it[8] + 1).toByte() }
        assertFalse(PacketSignature.validatePacketSignature(changedSignature, parsed.header))
    }

    @Test
    fun dataPacketCarriesNoSignature() {
        val header = PacketHeader(PacketType.DATA, EncryptionMethod.NONE, 1u, 2u)
        val wire = PacketSignature.buildSignedPacket(header, byteArrayOf(0x45, 0))
        assertEquals(10, wire.size)
        assertTrue(PacketSignature.validatePacketSignature(wire, header))
    }

    @Test
    fun xorAndAesRoundTripWithSessionKey() {
        val keys = KeyManager().apply { generateSessionKey("alice", "secret") }
        val ipPacket = ByteArray(37) { (it * 7).toByte() }

        val xor = XOREncryption(keys)
        val xored = xor.encrypt(ipPacket)
        assertNotEquals(ipPacket.toList(), xored.toList())
        assertArrayEquals(ipPacket, xor.decrypt(xored))

        val aes = AESEncryption(keys)
        val sealed = aes.encrypt(ipPacket)
        assertEquals(48, sealed.size)
        // The receiver keeps the sender's zero padding.
        assertArrayEquals(ipPacket + ByteArray(11), aes.decrypt(sealed))
        assertThrows(IllegalArgumentException::class.java) { aes.decrypt(sealed.copyOf(40)) }
    }

    @Test
    fun headerWithUnknownTypeOrEncryptIsRejected() {
        val good = PacketHeader(PacketType.ECHO_REQUEST, EncryptionMethod.AES, 7u, 9u).toByteArray()
        assertEquals(PacketType.ECHO_REQUEST, PacketHeader.fromByteArray(good).type)
        val unknownType = good.copyOf().also { it[0] = 0x21 }
        val unknownEncrypt = good.copyOf().also { it[1] = 3 }
        assertThrows(IllegalArgumentException::class.java) { SDWANPacket.fromByteArray(unknownType) }
        assertThrows(IllegalArgumentException::class.java) { SDWANPacket.fromByteArray(unknownEncrypt) }
    }
}

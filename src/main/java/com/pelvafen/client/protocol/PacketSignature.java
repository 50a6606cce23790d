/*
 * Builds and checks the 16-byte MD5 signature that guards every non-data packet. The signature
 * covers only the serialized header plus a fixed salt, and it sits between the 8-byte header and
 * the payload; data packets carry no signature. Senders call buildSignedPacket. Receivers parse
 * the header first, then pass it with the raw bytes to validatePacketSignature or
 * extractSignature.
 */
package com.pelvafen.client.protocol;

import com.pelvafen.client.protocol.models.PacketHeader;
import com.pelvafen.client.protocol.models.PacketType;

import java.security.MessageDigest;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

import kotlin.Pair;
import kotlin.collections.ArraysKt;

/**
 * 包签名服务
 * 负责计算和验证 SDWAN 协议包的 MD5 签名
 */
public final class PacketSignature {
    /**
     * All members are static, so this instance holds no state.
     */
    public static final PacketSignature INSTANCE = new PacketSignature();

    // MD5 签名大小（16 字节）
    private static final int SIGNATURE_SIZE = 16;

    // 签名盐值
    private static final String SIGNATURE_SALT = "SIGNATURE_SALT_PLACEHOLDER";

    private PacketSignature() {
    }

    /**
     * 构建带签名的包数据（用于发送）
     *
     * 格式：
     * - [Header (8)] + [Payload]  (数据包)
     * - [Header (8)] + [Signature (16)] + [Payload]  (非数据包)
     *
     * @param header 包头
     * @param payload 载荷数据
     * @return 完整的包数据
     */
    public static byte[] buildSignedPacket(PacketHeader header, byte[] payload) {
        Intrinsics.checkNotNullParameter(header, "header");
        Intrinsics.checkNotNullParameter(payload, "payload");

        byte[] headerBytes = header.toByteArray();

        // An 8-byte header with a 100-byte payload yields 124 bytes for a signed type and 108
        // bytes for a data packet.
        return requiresSignature(header.getType())
                ? ArraysKt.plus(ArraysKt.plus(headerBytes, calculateSignature(header)), payload)
                : ArraysKt.plus(headerBytes, payload);
    }

    /**
     * 计算包的 MD5 签名
     *
     * 签名算法：MD5(header_without_signature + 签名盐值)
     *
     * @param header 包头（不包括签名字段）
     * @return 16 字节的 MD5 签名
     */
    public static byte[] calculateSignature(PacketHeader header) {
        try {
            Intrinsics.checkNotNullParameter(header, "header");

            // 1. 将 header 转换为字节数组
            byte[] headerBytes = header.toByteArray();

            // 2. 将签名盐附加到 header 后面
            byte[] saltBytes = SIGNATURE_SALT.getBytes(Charsets.UTF_8);
            byte[] dataToSign = ArraysKt.plus(headerBytes, saltBytes);

            // 3. 计算 MD5
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The digest is always 16 bytes, matching SIGNATURE_SIZE. A fresh MessageDigest per
            // call means concurrent callers share no digest state.
            byte[] signature = md5.digest(dataToSign);

            return signature;
        } catch (Throwable error) {
            // A missing MD5 provider surfaces as its own checked exception, rethrown without being
            // declared.
            throw sneakyThrow(error);
        }
    }

    /**
     * 验证包签名
     *
     * @param header 包头
     * @param signature 接收到的签名
     * @return 签名是否有效
     */
    public static boolean verifySignature(PacketHeader header, byte[] signature) {
        Intrinsics.checkNotNullParameter(header, "header");
        Intrinsics.checkNotNullParameter(signature, "signature");

        // A signature of the wrong length is rejected before any hashing.
        if (signature.length != SIGNATURE_SIZE) {
            return false;
        }

        // The expected signature is recomputed from the parsed header, so a change to any header
        // field makes the comparison fail.
        byte[] calculatedSignature = calculateSignature(header);
        return java.util.Arrays.equals(signature, calculatedSignature);
    }

    /**
     * 从接收的数据中提取签名和载荷
     *
     * @param packetData 完整的包数据（包括 8 字节 header）
     * @param header 已解析的包头
     * @return Pair<签名, 载荷>，如果不需要签名则签名为 null
     */
    public static Pair<byte[], byte[]> extractSignature(byte[] packetData, PacketHeader header) {
        Intrinsics.checkNotNullParameter(packetData, "packetData");
        Intrinsics.checkNotNullParameter(header, "header");

        if (!requiresSignature(header.getType())) {
            // 数据包：不包含签名字段
            byte[] payload = ArraysKt.copyOfRange(packetData, 8, packetData.length);
            return new Pair<>(null, payload);
        }

        // 非数据包：包含签名字段
        if (packetData.length < 8 + SIGNATURE_SIZE) {
            throw new IllegalArgumentException(
                    "Packet data too short for signature (need 24 bytes, got " + packetData.length + ")"
            );
        }

        byte[] signature = ArraysKt.copyOfRange(packetData, 8, 8 + SIGNATURE_SIZE);
        byte[] payload = ArraysKt.copyOfRange(packetData, 8 + SIGNATURE_SIZE, packetData.length);

        return new Pair<>(signature, payload);
    }

    /**
     * 判断包类型是否需要签名
     *
     * @param packetType 包类型
     * @return true 如果需要签名，false 否则
     */
    public static boolean requiresSignature(PacketType packetType) {
        Intrinsics.checkNotNullParameter(packetType, "packetType");
        // Every type not marked as a data packet needs a signature, so a new packet type is signed
        // unless isDataPacket says otherwise.
        return !packetType.isDataPacket();
    }

    /**
     * 验证接收到的包
     *
     * @param packetData 完整的包数据
     * @param header 已解析的包头
     * @return 验证是否通过
     */
    public static boolean validatePacketSignature(byte[] packetData, PacketHeader header) {
        Intrinsics.checkNotNullParameter(packetData, "packetData");
        Intrinsics.checkNotNullParameter(header, "header");

        if (!requiresSignature(header.getType())) {
            // 数据包：无需验证签名
            return true;
        }

        // For a signed type, extractSignature either returns a 16-byte signature or throws. A
        // packet under 24 bytes throws and is reported here as false rather than as an exception.
        try {
            byte[] signature = (byte[]) extractSignature(packetData, header).getFirst();

            if (signature == null) {
                return false;
            }

            return verifySignature(header, signature);
        } catch (Exception e) {
            return false;
        }
    }

    // 不声明地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        throw (T) error;
    }
}

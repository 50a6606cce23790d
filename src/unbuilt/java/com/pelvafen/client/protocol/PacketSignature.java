package com.pelvafen.client.protocol;

import com.pelvafen.client.protocol.models.PacketHeader;
import com.pelvafen.client.protocol.models.PacketType;

import java.security.MessageDigest;
import java.util.Arrays;

import l3.h_2;

import s3.a_2;

import y2.f_2;

/**
 * 包签名服务
 * 负责计算和验证 SDWAN 协议包的 MD5 签名
 */
public final class PacketSignature {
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
    public byte[] buildSignedPacket(PacketHeader header, byte[] payload) {
        h_2.e("header", header);
        h_2.e("payload", payload);

        byte[] headerBytes = header.toByteArray();

        return requiresSignature(header.getType())
                ? f_2.k(f_2.k(headerBytes, calculateSignature(header)), payload)
                : f_2.k(headerBytes, payload);
    }

    /**
     * 计算包的 MD5 签名
     *
     * 签名算法：MD5(header_without_signature + 签名盐值)
     *
     * @param header 包头（不包括签名字段）
     * @return 16 字节的 MD5 签名
     */
    public byte[] calculateSignature(PacketHeader header) {
        try {
            h_2.e("header", header);

            // 1. 将 header 转换为字节数组
            byte[] headerBytes = header.toByteArray();

            // 2. 将签名盐附加到 header 后面
            byte[] saltBytes = SIGNATURE_SALT.getBytes(a_2.b);
            byte[] dataToSign = f_2.k(headerBytes, saltBytes);

            // 3. 计算 MD5
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] signature = md5.digest(dataToSign);

            return signature;
        } catch (Throwable error) {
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
    public boolean verifySignature(PacketHeader header, byte[] signature) {
        h_2.e("header", header);
        h_2.e("signature", signature);

        if (signature.length != SIGNATURE_SIZE) {
            return false;
        }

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
    public x2.f_2 extractSignature(byte[] packetData, PacketHeader header) {
        h_2.e("packetData", packetData);
        h_2.e("header", header);

        if (!requiresSignature(header.getType())) {
            // 数据包：不包含签名字段
            byte[] payload = f_2.g(packetData, 8, packetData.length);
            return new x2.f_2(null, payload);
        }

        // 非数据包：包含签名字段
        if (packetData.length < 8 + SIGNATURE_SIZE) {
            throw new IllegalArgumentException(
                    "Packet data too short for signature (need 24 bytes, got " + packetData.length + ")"
            );
        }

        byte[] signature = f_2.g(packetData, 8, 8 + SIGNATURE_SIZE);
        byte[] payload = f_2.g(packetData, 8 + SIGNATURE_SIZE, packetData.length);

        return new x2.f_2(signature, payload);
    }

    /**
     * 判断包类型是否需要签名
     *
     * @param packetType 包类型
     * @return true 如果需要签名，false 否则
     */
    public boolean requiresSignature(PacketType packetType) {
        h_2.e("packetType", packetType);
        return !packetType.isDataPacket();
    }

    /**
     * 验证接收到的包
     *
     * @param packetData 完整的包数据
     * @param header 已解析的包头
     * @return 验证是否通过
     */
    public boolean validatePacketSignature(byte[] packetData, PacketHeader header) {
        h_2.e("packetData", packetData);
        h_2.e("header", header);

        if (!requiresSignature(header.getType())) {
            // 数据包：无需验证签名
            return true;
        }

        try {
            byte[] signature = (byte[]) extractSignature(packetData, header).b;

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

/*
 * Hands out nonzero integer values from one process-wide atomic counter. Its start point is a
 * random 32-bit value XORed with the current Unix time in seconds.
 */
package com.pelvafen.client.protocol;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 认证计数器服务（单例）
 */
public final class AuthVerifyCounter {
    public static final AuthVerifyCounter INSTANCE = new AuthVerifyCounter();

    private static final AtomicInteger counter;
    static {
        // 使用 SecureRandom 与当前时间生成初始值
        byte[] random = new byte[4];
        new SecureRandom().nextBytes(random);
        int rnd = ((random[0] & 0xFF) << 24) | ((random[1] & 0xFF) << 16) | ((random[2] & 0xFF) << 8) | (random[3] & 0xFF);
        int seed = rnd ^ (int) (System.currentTimeMillis() / 1000);
        counter = new AtomicInteger(seed);
    }

    private AuthVerifyCounter() {
    }

    /**
     * 获取下一个计数值
     * 使用 AtomicInteger 确保线程安全；避免返回 0
     */
    public final int next() {
        // Values wrap from Integer.MAX_VALUE to MIN_VALUE. When a value reaches 0, for example
        // after -1, the next increment is taken instead, giving 1.
        int value = counter.incrementAndGet();
        if (value == 0) {
            return counter.incrementAndGet();
        }
        return value;
    }
}

/*
 * Holds one process-wide AtomicInteger that starts at an unpredictable value; the abstract class
 * exposes only that static field.
 */
package app.transport;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class IdSequence {
    public static final AtomicInteger sequence;

    // Seeds the sequence with secure random bits mixed with the current time in seconds.
    static {
        byte[] randomBytes = new byte[4];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(randomBytes);
        
        // Joins the four bytes big-endian, so the hex bytes 12 34 56 78 become 0x12345678.
        int secureRandomInt = ((randomBytes[0] & 0xFF) << 24) |
                ((randomBytes[1] & 0xFF) << 16) |
                ((randomBytes[2] & 0xFF) << 8) |
                (randomBytes[3] & 0xFF);

        long timeComponent = System.currentTimeMillis() / 1000;
        // The int is widened to long for the XOR and cast back, which keeps only the low 32 bits.
        int initialValue = (int) (secureRandomInt ^ timeComponent);
        
        sequence = new AtomicInteger(initialValue);
    }
}

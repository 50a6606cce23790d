/*
 * Hands out random bytes from a SecureRandom that the ThreadLocal below creates lazily, once per
 * thread.
 */
package app.crypto3;

import java.security.SecureRandom;

public abstract class SecureRandoms {
  public static final ThreadLocal<SecureRandom> secureRandom = ThreadLocal.withInitial(SecureRandom::new);

  public static byte[] randomBytes(int size) {
    byte[] rand = new byte[size];
    ((SecureRandom) secureRandom.get()).nextBytes(rand);
    return rand;
  }
}

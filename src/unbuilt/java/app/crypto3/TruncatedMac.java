/*
 * Wraps a MAC primitive so that every tag is cut to tagSize bytes through its d(data, length)
 * call. b() computes tags, and a() recomputes the tag and compares it with MessageDigest.isEqual,
 * which runs in constant time.
 */
package app.crypto3;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;

public final class TruncatedMac implements t1.j_2 {
  public final e2.a_2 mac;
  public final int tagSize;

  public TruncatedMac(e2.a_2 mac, int tagSize)
      throws GeneralSecurityException {
    this.mac = mac;
    this.tagSize = tagSize;
    if (tagSize < 10) {
      throw new InvalidAlgorithmParameterException(
          "tag size too small, need at least 10 bytes");
    }
    // A trial tag over empty input lets any error that d raises for this tagSize appear at
    // construction rather than on first use.
    mac.d(new byte[0], tagSize);
  }

  @Override
  public final void a(byte[] tag, byte[] data) throws GeneralSecurityException {
    byte[] res = b(data);
    if (!MessageDigest.isEqual(res, tag)) {
      throw new GeneralSecurityException("invalid MAC");
    }
  }

  @Override
  public final byte[] b(byte[] data) throws GeneralSecurityException {
    return mac.d(data, tagSize);
  }
}

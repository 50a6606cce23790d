/*
 * Provides encrypt-then-MAC authenticated encryption. a() encrypts under a fresh random IV with
 * the IvCipher, then tags the associated data, the IV-prefixed ciphertext and the 8-byte
 * big-endian bit length of the associated data. b() splits off that tag and verifies it before
 * decrypting. The wire layout is IV, then ciphertext, then a tag of tagSize bytes. Both methods
 * cast cipher to IvCipher, so the cipher must be one.
 */
package app.crypto3;

import androidx.activity.h_2;

import app.trace.FileUtils;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

public final class PrefixedAead implements t1.a_2 {
  public final KeyEntry cipher;
  public final t1.j_2 mac;
  public final int tagSize;

  public PrefixedAead(KeyEntry cipher, t1.j_2 mac, int tagSize) {
    this.cipher = cipher;
    this.mac = mac;
    this.tagSize = tagSize;
  }

  @Override
  public final byte[] a(final byte[] plaintext, final byte[] associatedData)
      throws GeneralSecurityException {
    IvCipher ivCipher = (IvCipher) cipher;
    int ivSize = ivCipher.ivSize;
    // Keeps the prefixed buffer size, plaintext.length + ivSize, within an int.
    int maxLength = Integer.MAX_VALUE - ivSize;
    if (plaintext.length > maxLength) {
      throw new GeneralSecurityException(h_2.g(maxLength, "plaintext length can not exceed "));
    }
    // Output layout: random IV followed by the ciphertext.
    byte[] prefixedCiphertext = new byte[plaintext.length + ivSize];
    byte[] iv = SecureRandoms.randomBytes(ivSize);
    System.arraycopy(iv, 0, prefixedCiphertext, 0, ivSize);
    // The ciphertext is written at offset ivSize, right after the IV. The buffer leaves exactly
    // plaintext.length bytes for it, so the cipher's output must be the same length as its input.
    ivCipher.process(plaintext, 0, plaintext.length, prefixedCiphertext, ivCipher.ivSize, iv, true);
    // Null associated data is treated as empty, so null and a zero-length array produce the same
    // tag.
    byte[] associatedDataCopy = associatedData == null ? new byte[0] : associatedData;
    // The MAC covers the associated data, the prefixed ciphertext and the associated data bit length.
    byte[] toMac =
        FileUtils.concat(
            associatedDataCopy,
            prefixedCiphertext,
            Arrays.copyOf(ByteBuffer.allocate(8).putLong(associatedDataCopy.length * 8L).array(), 8));
    byte[] tag = mac.b(toMac);
    return FileUtils.concat(prefixedCiphertext, tag);
  }

  @Override
  public final byte[] b(final byte[] ciphertext, final byte[] associatedData)
      throws GeneralSecurityException {
    // Only the tag length is checked before verification. The IV length is checked after the MAC.
    if (ciphertext.length < tagSize) {
      throw new GeneralSecurityException("ciphertext too short");
    }
    byte[] prefixedCiphertext = Arrays.copyOfRange(ciphertext, 0, ciphertext.length - tagSize);
    byte[] tag =
        Arrays.copyOfRange(ciphertext, ciphertext.length - tagSize, ciphertext.length);
    byte[] associatedDataCopy = associatedData == null ? new byte[0] : associatedData;
    byte[] toMac =
        FileUtils.concat(
            associatedDataCopy,
            prefixedCiphertext,
            Arrays.copyOf(ByteBuffer.allocate(8).putLong(associatedDataCopy.length * 8L).array(), 8));
    // mac.a throws on a mismatch, so a tampered input never reaches decryption.
    mac.a(tag, toMac);
    IvCipher ivCipher = (IvCipher) cipher;
    int ivSize = ivCipher.ivSize;
    if (prefixedCiphertext.length < ivSize) {
      throw new GeneralSecurityException("ciphertext too short");
    }
    byte[] iv = new byte[ivSize];
    System.arraycopy(prefixedCiphertext, 0, iv, 0, ivSize);
    int offset = ivCipher.ivSize;
    // For example, with a 16-byte IV and 100 bytes left after the tag is removed, the plaintext is
    // 84 bytes.
    byte[] plaintext = new byte[prefixedCiphertext.length - offset];
    ivCipher.process(
        prefixedCiphertext, offset, prefixedCiphertext.length - offset, plaintext, 0, iv, false);
    return plaintext;
  }
}

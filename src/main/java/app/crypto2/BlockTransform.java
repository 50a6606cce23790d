/*
 * Maps input bytes and a size to output bytes, possibly throwing a security exception.
 */
package app.crypto2;

import java.security.GeneralSecurityException;

public interface BlockTransform {
    byte[] transform(byte[] input, int size) throws GeneralSecurityException;
}

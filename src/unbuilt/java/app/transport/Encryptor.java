/*
 * Contract for a reversible byte cipher that also reports its PeerEncryption algorithm.
 */
package app.transport;

import javax.crypto.IllegalBlockSizeException;

import protocol.PeerEncryption;

public interface Encryptor {
    byte[] encrypt(byte[] input);

    byte[] decrypt(byte[] input) throws IllegalBlockSizeException;

    PeerEncryption getAlgorithm();
}

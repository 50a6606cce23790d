/*
 * Wraps a byte array and compares it by content. The constructor always copies, equals and
 * hashCode look at the bytes, and toString renders them as hex using Kotlin's default HexFormat.
 */
package bytes;

import java.util.Arrays;

import kotlin.text.HexExtensionsKt;
import kotlin.text.HexFormat;

public final class Bytes {
    public final byte[] data;

    /**
     * Copies only the first length bytes, so later changes to the source never reach data; a
     * length beyond bytes.length makes arraycopy throw.
     */
    public Bytes(byte[] bytes, int length) {
        byte[] copy = new byte[length];
        this.data = copy;
        System.arraycopy(bytes, 0, copy, 0, length);
    }

    public static Bytes wrap(byte[] data) {
        if (data == null) {
            throw new NullPointerException("data must be non-null");

        } else
            return new Bytes(data, data.length);
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof Bytes)) {
            return false;
        }
        return Arrays.equals(((Bytes) other).data, this.data);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.data);
    }

    @Override
    public final String toString() {
        return "Bytes(" + HexExtensionsKt.toHexString(this.data, HexFormat.Companion.getDefault()) + ")";
    }
}

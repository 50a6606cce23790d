/*
 * Pairs a key class with a serialization class for use as a map key. Equality and hashing both use
 * the two Class objects, and toString prints their simple names.
 */
package crypto.registry;

import java.util.Objects;

public final class KeyClassPair {
    public final Class keyClass;
    public final Class serializationClass;

    public KeyClassPair(Class keyClass, Class serializationClass) {
        this.keyClass = keyClass;
        this.serializationClass = serializationClass;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof KeyClassPair)) {
            return false;
        }
        KeyClassPair keyClassPair = (KeyClassPair) obj;
        // Both fields must match, so the same key class paired with a different serialization
        // class is a distinct pair.
        if (keyClassPair.keyClass.equals(this.keyClass) && keyClassPair.serializationClass.equals(this.serializationClass)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return Objects.hash(new Object[]{this.keyClass, this.serializationClass});
    }

    public final String toString() {
        return this.keyClass.getSimpleName() + " with serialization type: " + this.serializationClass.getSimpleName();
    }
}

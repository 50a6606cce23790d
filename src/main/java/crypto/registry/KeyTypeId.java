/*
 * Identifies a key type by its Class together with a bytes.Bytes object identifier. Equality and
 * hashing cover both, so it can serve as a hash map key.
 */
package crypto.registry;

import java.util.Objects;

public final class KeyTypeId {
    public final Class keyClass;
    public final bytes.Bytes objectIdentifier;

    public KeyTypeId(Class keyClass, bytes.Bytes objectIdentifier) {
        this.keyClass = keyClass;
        this.objectIdentifier = objectIdentifier;
    }

    public final boolean equals(Object obj) {
        if (!(obj instanceof KeyTypeId)) {
            return false;
        }
        KeyTypeId keyTypeId = (KeyTypeId) obj;
        // The identifier comparison follows Bytes.equals, so two ids match only when the classes
        // are equal and that comparison also agrees.
        if (keyTypeId.keyClass.equals(this.keyClass) && keyTypeId.objectIdentifier.equals(this.objectIdentifier)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        return Objects.hash(new Object[]{this.keyClass, this.objectIdentifier});
    }

    public final String toString() {
        return this.keyClass.getSimpleName() + ", object identifier: " + this.objectIdentifier;
    }
}

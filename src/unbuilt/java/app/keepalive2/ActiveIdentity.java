/*
 * Records whether an identity is present, together with its PathKey. Equality and hashing cover
 * both fields.
 */
package app.keepalive2;

import kotlin.jvm.internal.Intrinsics;

public final class ActiveIdentity {

    public final PathKey key;
    public final boolean present;

    public ActiveIdentity() {
        // The no-argument form is not present and carries an IWAN key whose three numbers are all
        // zero. Every identity built this way therefore equals every other.
        this(false, new PathKey(PathKind.IWAN, 0, 0, 0));
    }

    public ActiveIdentity(boolean present, PathKey pathKey) {
        Intrinsics.checkNotNullParameter(pathKey, "key");
        this.present = present;
        this.key = pathKey;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ActiveIdentity)) {
            return false;
        }
        ActiveIdentity activeIdentity = (ActiveIdentity) obj;
        if (this.present != activeIdentity.present) {
            return false;
        }
        if (!Intrinsics.areEqual(this.key, activeIdentity.key)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The result is 31 times the present flag's hash plus the key's hash.
        return this.key.hashCode() + (Boolean.hashCode(this.present) * 31);
    }

    public final String toString() {
        return "ActiveIdentity(present=" + this.present + ", key=" + this.key + ")";
    }
}

/*
 * A tag value whose only field is the fixed string "iwan", so any two instances are equal and
 * share one hash code.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;
import owner.HeaderParser;

public final class IwanTag extends HeaderParser {
    public final String tag;

    public IwanTag() {
        this.tag = "iwan";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof IwanTag)) {
            return false;
        } else {
            IwanTag otherTag = (IwanTag)other;
            return Intrinsics.areEqual(this.tag, otherTag.tag);
        }
    }

    @Override
    public final int hashCode() {
        // Hashing only the tag keeps hashCode consistent with equals, which also compares only the
        // tag.
        return this.tag.hashCode();
    }

    @Override
    public final String toString() {
        return androidx.activity.h_2.n(new StringBuilder("IWan(tag="), this.tag, ")");
    }
}

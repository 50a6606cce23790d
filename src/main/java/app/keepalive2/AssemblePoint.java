/*
 * Pairs a long timestamp with a HashMap and gives the pair value equality, so two instances match
 * when the timestamps are equal and the maps hold equal entries.
 */
package app.keepalive2;

import java.util.HashMap;
import kotlin.jvm.internal.Intrinsics;

public final class AssemblePoint {

    public final long ts;

    /**
     * The constructor stores the caller's own map object, so later changes the caller makes to
     * that map show through here and alter equals and hashCode.
     */
    public final HashMap finalized;

    public AssemblePoint(long ts, HashMap finalizedParam) {
        Intrinsics.checkNotNullParameter(finalizedParam, "finalized");
        this.ts = ts;
        this.finalized = finalizedParam;
    }

    public final boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(!(obj instanceof AssemblePoint)) {
            return false;
        } else {
            AssemblePoint assemblePoint = (AssemblePoint)obj;
            if(this.ts != assemblePoint.ts) {
                return false;
            } else if(!Intrinsics.areEqual(this.finalized, assemblePoint.finalized)) {
                return false;
            } else {
                return true;
            }
        }
    }

    public final int hashCode() {
        // The result is 31 times the timestamp's hash plus the map's hash. For ts 1 and an empty
        // map this gives 31 * 1 + 0 = 31.
        return this.finalized.hashCode() + Long.hashCode(this.ts)*31;
    }

    public final String toString() {
        return "AssemblePoint(ts=" + this.ts + ", finalized=" + this.finalized + ")";
    }
}

/*
 * Kotlin Function1 predicate that reports whether a thrown cause is an
 * android.system.ErrnoException, with three shared instances told apart by $r8$classId.
 */
package app.tunnel2;

import android.system.ErrnoException;
import kotlin.jvm.functions.Function1;

public final class ErrnoMatcher implements Function1 {
    public static final ErrnoMatcher errnoOnly = new ErrnoMatcher(0);
    public static final ErrnoMatcher errnoAlt = new ErrnoMatcher(1);
    public static final ErrnoMatcher errnoFallback = new ErrnoMatcher(2);

    public final int $r8$classId;

    public ErrnoMatcher(int classId) {
        this.$r8$classId = classId;
    }

    @Override
    public final Object invoke(Object cause) {
        // Every branch runs the same instanceof test, so all three instances answer alike; a null
        // cause yields false because instanceof is false for null.
        switch (this.$r8$classId) {
            case 0:
                return Boolean.valueOf(cause instanceof ErrnoException);
            case 1:
                return Boolean.valueOf(cause instanceof ErrnoException);
            default:
                return Boolean.valueOf(cause instanceof ErrnoException);
        }
    }
}

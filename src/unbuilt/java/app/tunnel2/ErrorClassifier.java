/*
 * Maps an optional error code and message to a ConfigurationInvalidCreator outcome, testing the
 * code before the message.
 */
package app.tunnel2;

import java.util.Locale;
import java.util.Set;
import kotlin.jvm.internal.Intrinsics;

public abstract class ErrorClassifier {
    public static final Set<Integer> timeoutCodes = q0.d_2.T(new Integer[]{2102, 2105, 2111});

    public static final ConfigurationInvalidCreator classify(Integer code, String message) {
        // Checked before the non-zero test, so a listed code yields TimedOut instead of ErrorCode.
        if (code != null && timeoutCodes.contains(code)) {
            return TimedOut.instance;
        }
        if (code != null && code.intValue() != 0) {
            return ErrorCode.instance;
        }
        // Only a null or zero code gets here, and every such call returns TimedOut, e.g. (null,
        // null) lowercases "" and still ends there.
        String text = message == null ? "" : message;
        Locale locale = Locale.ROOT;
        String lowerCase = text.toLowerCase(locale);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        if (!p4.h_2.n0(lowerCase, "timed out")) {
            p4.h_2.n0(lowerCase, "timeout");
        }
        return TimedOut.instance;
    }
}

/*
 * Reports whether a character sequence is a PrecomputedText; the integer argument goes to the
 * superclass.
 */
package text.emoji;

import android.text.PrecomputedText;

public final class PrecomputedTextSupport extends LruCache {
    @Override
    public final boolean isPrecomputed(CharSequence charSequence) {
        return charSequence instanceof PrecomputedText;
    }

    public PrecomputedTextSupport(int i) {
        super(i);
    }
}

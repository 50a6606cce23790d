/*
 * Defines an abstract contract that builds an Intent from an input object and parses a result
 * Intent together with an int code. It also offers a fallback hook that returns null unless a
 * subclass overrides it.
 */
package app.contract;

import app.keepalive.TaggedHolder;

import android.content.Context;
import android.content.Intent;

import runtime.Checks;

public abstract class ResultContract {

    public abstract Intent createIntent(Context context, Object foreignObject);

    public abstract Object parseResult(Intent intent, int intType);

    /**
     * Returns null by default; subclasses may supply a result directly.
     */
    public TaggedHolder createFallback(Context context, Object obj) {
        // Rejects a null context even in this default, so overrides that call super keep the same
        // precondition.
        Checks.checkNotNullParam(context, "context");
        return null;
    }

}

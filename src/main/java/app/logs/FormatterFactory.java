/*
 * Supplies date formatters on demand: get() builds a new SimpleDateFormat in the default locale
 * and picks its pattern from the kind fixed at construction.
 */
package app.logs;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.function.Supplier;

public final class FormatterFactory implements Supplier {
    public final int kind;

    public FormatterFactory(int i) {
        this.kind = i;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        // 0: timestamp usable in file names; otherwise a timestamp for display
        switch (this.kind) {
            case 0:
                // Each call returns a fresh instance in the locale current at call time, so no two
                // callers share one formatter.
                return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.getDefault());
            default:
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        }
    }
}

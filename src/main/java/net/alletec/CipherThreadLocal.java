/*
 * Gives each thread its own value from a shared supplier. The value is created on the thread's
 * first get and kept for that thread, and the mode is stored beside it.
 */
package net.alletec;

import java.util.function.Supplier;

public final class CipherThreadLocal extends ThreadLocal {
    public final int mode;
    public final Supplier supplier;

    public CipherThreadLocal(Supplier supplier, int mode) {
        super();
        this.mode = mode;
        this.supplier = supplier;
    }

    @Override
    public final Object initialValue() {
        switch (mode) {
            case 0: {
                return supplier.get();
            }
            case 1: {
                return supplier.get();
            }
            case 2: {
                return supplier.get();
            }
            default: {
                return supplier.get();
            }
        }
    }
}

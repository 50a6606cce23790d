package net.alletec;

import java.util.function.Supplier;

import app.logs.FormatterFactory;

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
                return ((AesCipherSupplier) supplier).get();
            }
            case 1: {
                return ((AesCipherSupplier) supplier).get();
            }
            case 2: {
                return ((FormatterFactory) supplier).get();
            }
            default: {
                return ((FormatterFactory) supplier).get();
            }
        }
    }
}

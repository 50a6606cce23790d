/*
 * Runs MAC setup once, when the class is initialized. The static block builds a one-entry factory
 * map and then calls registerMacFactories. That method passes TagVerifierFactory.INSTANCE and
 * other objects to t1.n_2, b2.o_2 fields to methods of a2.h_2.b, and b2.e_2.f to a2.g_2.b. A
 * second batch with b2.h_2 fields and f2.b_2 runs only when x1.a_2.b.get() returns false.
 */
package app.crypto;

import f2.r1;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;

public abstract class MacRegistrar {
    static {
        // Rejects duplicate primitive factories before anything is registered
        b2.c_2[] factories = {new b2.c_2(t1.j_2.class, 1)};
        HashMap map = new HashMap<>();
        b2.c_2 factory = factories[0];
        boolean containsKey = map.containsKey(factory.a);
        Class primitiveClass = factory.a;
        if (containsKey) {
            throw new IllegalArgumentException("KeyTypeManager constructed with duplicate factories for primitive "
                    + primitiveClass.getCanonicalName());
        }
        map.put(primitiveClass, factory);
        Class firstPrimitiveClass = factories[0].a;
        Collections.unmodifiableMap(map);
        int configNameField = r1.CONFIG_NAME_FIELD_NUMBER;
        // REGISTER PRIMITIVE WRAPPERS
        try {
            // A GeneralSecurityException here is wrapped in ExceptionInInitializerError, so class
            // initialization fails and later uses of the class get NoClassDefFoundError.
            registerMacFactories();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    public static void registerMacFactories() throws GeneralSecurityException {
        t1.n_2.h(TagVerifierFactory.INSTANCE);
        t1.n_2.h(b2.k_2.a);
        t1.n_2.f(new b2.e_2(), true);

        a2.j_2 mod = b2.o_2.a;
        a2.h_2 serializationRegistry = a2.h_2.b;
        serializationRegistry.e(b2.o_2.a);
        serializationRegistry.d(b2.o_2.b);
        serializationRegistry.c(b2.o_2.c);
        serializationRegistry.b(b2.o_2.d);
        a2.g_2 creatorRegistry = a2.g_2.b;
        creatorRegistry.b(b2.e_2.f);
        // When this reads true the method stops here, skipping every call below that uses f2.b_2,
        // b2.h_2 or b2.e_2.e.
        if (x1.a_2.b.get()) {
            return;
        }
        b2.c_2[] extraFactories = {new b2.c_2(t1.j_2.class, 0)};
        t1.n_2.f(new b2.e_2(f2.b_2.class, extraFactories), true);
        serializationRegistry.e(b2.h_2.a);
        serializationRegistry.d(b2.h_2.b);
        serializationRegistry.c(b2.h_2.c);
        serializationRegistry.b(b2.h_2.d);
        creatorRegistry.b(b2.e_2.e);
    }
}

/*
 * Computes and verifies MAC tags over a set of keyed entries held in an a1.b_2. Computing (b) uses
 * the set's primary entry and passes a copy of its output prefix, together with the raw tag, to
 * e1.a_2.i. Verifying (a) first tries each entry filed under the tag's 5-byte prefix, then each
 * entry filed under t1.b_2.a against the whole tag. For entries marked LEGACY, the message goes
 * through e1.a_2.i with TagVerifierFactory.LEGACY_SUFFIX first.
 */
package app.crypto;

import f2.q1_2;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

public final class TagVerifier implements t1.j_2 {
    public final a1.b_2 primitives;
    public final a1.r_2 monitor;
    public final a1.r_2 validationMonitor;

    /**
     * Both monitor fields end up as a2.o_2.a on either branch; a non-empty primitives.d only adds
     * the client lookup and the a2.o_2.a(primitives) call.
     */
    public TagVerifier(final a1.b_2 primitives) {
        this.primitives = primitives;
        final boolean empty = ((d2.a_2) primitives.d).a.isEmpty();
        final a1.r_2 noOpMonitor = a2.o_2.a;
        if (!empty) {
            final a2.e_2 registeredClient = (a2.e_2) a2.f_2.b.a.get();
            final a2.e_2 client = registeredClient == null ? a2.f_2.c : registeredClient;
            a2.o_2.a(primitives);
            client.getClass();
            this.monitor = noOpMonitor;
            this.validationMonitor = noOpMonitor;
        } else {
            this.monitor = noOpMonitor;
            this.validationMonitor = noOpMonitor;
        }
    }

    @Override
    public final void a(final byte[] tag, final byte[] message) throws GeneralSecurityException {
        final a1.r_2 validationMonitor = this.validationMonitor;
        // A tag must be at least 6 bytes, so at least one byte remains after the prefix; shorter
        // tags are rejected before the fallback lookup too.
        if (tag.length <= 5) {
            validationMonitor.getClass();
            throw new GeneralSecurityException("tag too short");
        }
        // Strip the 5-byte prefix and try the keys stored under it
        final byte[] prefix = Arrays.copyOf(tag, 5);
        final byte[] tagNoPrefix = Arrays.copyOfRange(tag, 5, tag.length);
        final List<t1.k_2> entries = (List<t1.k_2>) this.primitives.A(prefix);
        // The first entry that verifies wins, and a failing entry is logged before the next one is
        // tried; for example, a 15-byte tag is checked as its last 10 bytes.
        for (final t1.k_2 entry : entries) {
            byte[] dataCopy = message;
            if (entry.e.equals(q1_2.LEGACY)) {
                dataCopy = e1.a_2.i(message, TagVerifierFactory.LEGACY_SUFFIX);
            }
            try {
                ((t1.j_2) entry.b).a(tagNoPrefix, dataCopy);
                final int dataLength = dataCopy.length;
                validationMonitor.getClass();
                return;
            } catch (final GeneralSecurityException e) {
                TagVerifierFactory.LOGGER.info("tag prefix matches a key, but cannot verify: " + e);
                continue;
            }
        }
        // Fall back to the keys stored under the default prefix, using the whole tag
        final List<t1.k_2> fallbackEntries = (List<t1.k_2>) this.primitives.A(t1.b_2.a);
        // Fallback entries see the unmodified message and the full tag, with no LEGACY handling,
        // and their failures are not logged.
        for (final t1.k_2 entry : fallbackEntries) {
            try {
                ((t1.j_2) entry.b).a(tag, message);
                final int dataLength = message.length;
                validationMonitor.getClass();
                return;
            } catch (final GeneralSecurityException e2) {
                continue;
            }
        }
        validationMonitor.getClass();
        throw new GeneralSecurityException("invalid MAC");
    }

    @Override
    public final byte[] b(final byte[] data) throws GeneralSecurityException {
        final a1.r_2 monitor = this.monitor;
        byte[] d = data;
        if (((t1.k_2) this.primitives.b).e.equals(q1_2.LEGACY)) {
            d = e1.a_2.i(data, TagVerifierFactory.LEGACY_SUFFIX);
        }
        try {
            final byte[] outputPrefix = ((t1.k_2) this.primitives.b).c;
            // The stored prefix is copied before use, so e1.a_2.i gets a copy and not the entry's
            // own array; a null prefix is passed on as null.
            final byte[] tag = e1.a_2.i(outputPrefix == null ? null : Arrays.copyOf(outputPrefix, outputPrefix.length), ((t1.j_2) ((t1.k_2) this.primitives.b).b).b(d));
            final int keysetId = ((t1.k_2) this.primitives.b).f;
            final int dataLength = d.length;
            monitor.getClass();
            return tag;
        } catch (final GeneralSecurityException e) {
            monitor.getClass();
            throw e;
        }
    }
}

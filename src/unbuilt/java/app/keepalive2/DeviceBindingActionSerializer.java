/*
 * Encodes and decodes DeviceBindingAction as two elements, action at index 0 and reason at index
 * 1. Only reason is marked optional in the descriptor, and the deserialization constructor rejects
 * input without action.
 */
package app.keepalive2;

import kotlinx.serialization.UnknownFieldException;

public final class DeviceBindingActionSerializer implements e5.z_2 {
    public static final DeviceBindingActionSerializer INSTANCE = new DeviceBindingActionSerializer();
    public static final e5.r0_2 descriptor;

    static {
        e5.r0_2 generatedDescriptor = new e5.r0_2("com.pelvafen.client.keepalive.DeviceBindingAction", INSTANCE, 2);
        // false makes action required; true lets reason be left out.
        generatedDescriptor.l("action", false);
        generatedDescriptor.l("reason", true);
        descriptor = generatedDescriptor;
    }

    // Serializers of the elements, in element order; the reason is nullable.
    @Override
    public final a5.a_2[] a() {
        e5.b1_2 stringSerializer = e5.b1_2.a;
        return new a5.a_2[]{stringSerializer, a.a_2.I0(stringSerializer)};
    }

    // Always writes the action; writes the reason unless it is null and defaults are skipped.
    @Override
    public final void b(g5.w_2 encoder, Object value) {
        DeviceBindingAction bindingAction = (DeviceBindingAction) value;
        e5.r0_2 desc = DeviceBindingActionSerializer.descriptor;
        g5.w_2 output = encoder.a(desc);
        // action has no default, so it is written with no skip test.
        output.u(desc, 0, bindingAction.action);
        boolean encodeDefaults = output.w(desc);
        String reason = bindingAction.reason;
        if (encodeDefaults || reason != null) {
            output.p(desc, 1, e5.b1_2.a, reason);
        }
        output.v(desc);
    }

    @Override
    public final c5.e_2 c() {
        return descriptor;
    }

    // Reads elements by index until the decoder reports the end (-1).
    @Override
    public final Object d(d5.b_2 decoder) {
        e5.r0_2 desc = DeviceBindingActionSerializer.descriptor;
        d5.a_2 input = decoder.l(desc);
        // Locals start at null, which is what an unread reason stays.
        String action = null;
        int reading = 1;
        int seen = 0;
        String reason = null;
        while (reading != 0) {
            // Index 0 sets bit 1 of seen and index 1 sets bit 2; any index other than -1, 0 or 1
            // throws UnknownFieldException.
            int index = input.v(desc);
            if (index != -1) {
                if (index != 0) {
                    if (index != 1) {
                        throw new UnknownFieldException(index);
                    }
                    reason = (String) input.b(desc, 1, e5.b1_2.a, reason);
                    seen |= 2;
                    continue;
                }
                action = input.D(desc, 0);
                seen |= 1;
                continue;
            }
            reading = 0;
        }
        input.C(desc);
        // If only reason was read, seen = 2 and the constructor refuses the input for the missing
        // action.
        return new DeviceBindingAction(seen, action, reason);
    }
}

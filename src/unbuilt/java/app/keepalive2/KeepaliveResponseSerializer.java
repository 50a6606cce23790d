/*
 * Maps KeepaliveResponse to a four-element structure named timestamp, posture_ack, posture and
 * device_binding, all flagged optional. b writes each element unless it holds its default and
 * output.w(descriptor) is false. d reads elements in decoder order and marks one mask bit per
 * index before building the response through its mask constructor. The nested values use
 * PostureAckSerializer, PostureConfigRefSerializer and DeviceBindingActionSerializer.
 */
package app.keepalive2;

import kotlinx.serialization.UnknownFieldException;

public final class KeepaliveResponseSerializer implements e5.z_2 {
    public static final KeepaliveResponseSerializer INSTANCE = new KeepaliveResponseSerializer();
    public static final e5.r0_2 descriptor;

    static {
        // The element count 4 and the four l calls fix indices 0 to 3, which b and d use.
        e5.r0_2 classDescriptor = new e5.r0_2("com.pelvafen.client.keepalive.KeepaliveResponse", INSTANCE, 4);
        classDescriptor.l("timestamp", true);
        classDescriptor.l("posture_ack", true);
        classDescriptor.l("posture", true);
        classDescriptor.l("device_binding", true);
        descriptor = classDescriptor;
    }

    @Override
    public final a5.a_2[] a() {
        // Entries follow element order: e5.b1_2.a for timestamp, then each nested serializer
        // wrapped by a.a_2.I0.
        return new a5.a_2[]{
                e5.b1_2.a,
                a.a_2.I0(PostureAckSerializer.INSTANCE),
                a.a_2.I0(PostureConfigRefSerializer.instance),
                a.a_2.I0(DeviceBindingActionSerializer.instance)
        };
    }

    @Override
    public final c5.e_2 c() {
        return descriptor;
    }

    @Override
    public final void b(g5.w_2 encoder, Object value) {
        KeepaliveResponse obj = (KeepaliveResponse) value;
        h4.h_2.e(obj, "value");
        e5.r0_2 descriptor = KeepaliveResponseSerializer.descriptor;
        g5.w_2 output = encoder.a(descriptor);

        // The defaults are "" for timestamp and null for the other three. Example: with only
        // postureAck set and output.w false, just element 1 is written.
        if (output.w(descriptor) || !h4.h_2.a(obj.timestamp, "")) output.u(descriptor, 0, obj.timestamp);
        if (output.w(descriptor) || obj.postureAck != null) output.p(descriptor, 1, PostureAckSerializer.INSTANCE, obj.postureAck);
        if (output.w(descriptor) || obj.posture != null) output.p(descriptor, 2, PostureConfigRefSerializer.instance, obj.posture);
        if (output.w(descriptor) || obj.deviceBinding != null) output.p(descriptor, 3, DeviceBindingActionSerializer.instance, obj.deviceBinding);
        output.v(descriptor);
    }

    @Override
    public final Object d(d5.b_2 decoder) {
        e5.r0_2 descriptor = KeepaliveResponseSerializer.descriptor;
        d5.a_2 input = decoder.l(descriptor);
        // One bit per field that was present in the input
        int seenFields = 0;

        // Placeholders for fields that may stay absent. They travel with the mask to the
        // KeepaliveResponse constructor.
        String timestamp = null;
        PostureAck postureAck = null;
        PostureConfigRef posture = null;
        DeviceBindingAction deviceBinding = null;

        boolean running = true;
        while (running) {
            // -1 ends the loop, and indices 0 to 3 set bits 1, 2, 4 and 8. Example: input holding
            // only posture_ack and device_binding gives seenFields 2 | 8 = 10.
            int index = input.v(descriptor);
            switch (index) {
                case -1:
                    running = false;
                    break;
                case 0:
                    timestamp = input.D(descriptor, 0);
                    seenFields |= 1;
                    break;
                case 1:
                    // The value decoded so far is passed back into input.b along with the
                    // serializer.
                    postureAck = (PostureAck) input.b(descriptor, 1, PostureAckSerializer.INSTANCE, postureAck);
                    seenFields |= 2;
                    break;
                case 2:
                    posture = (PostureConfigRef) input.b(descriptor, 2, PostureConfigRefSerializer.instance, posture);
                    seenFields |= 4;
                    break;
                case 3:
                    deviceBinding = (DeviceBindingAction) input.b(descriptor, 3, DeviceBindingActionSerializer.instance, deviceBinding);
                    seenFields |= 8;
                    break;
                default:
                    // Indices outside 0 to 3 have no field, so decoding stops here.
                    throw new UnknownFieldException(index);
            }
        }

        input.C(descriptor);
        return new KeepaliveResponse(seenFields, timestamp, postureAck, posture, deviceBinding);
    }
}

package net.evmevik;

import e5.r0_2;
import e5.z_2;

import g5.w_2;

import java.util.List;

import kotlinx.serialization.UnknownFieldException;

/**
 * Serializer for SRPath, which has the single required field links at index 0.
 */
public final class SRPathSerializer implements z_2 {

  public static final SRPathSerializer INSTANCE = new SRPathSerializer();
  public static final r0_2 descriptorLocal;

  static {
    r0_2 descriptor = new r0_2("com.pelvafen.client.connection.srgroup.config.SRPath", INSTANCE, 1);
    descriptor.l("links", false);
    descriptorLocal = descriptor;
  }

  @Override
  public final a5.a_2[] a() {
    return new a5.a_2[]{SRPath.childSerializers[0]};
  }

  @Override
  public final void b(w_2 encoder, Object value) {
    SRPath path = (SRPath) value;
    r0_2 descriptor = descriptorLocal;
    w_2 composite = encoder.a(descriptor);
    composite.q(descriptor, 0, SRPath.childSerializers[0], path.links);
    composite.v(descriptor);
  }

  @Override
  public final c5.e_2 c() {
    return descriptorLocal;
  }

  @Override
  public final Object d(d5.b_2 decoder) {
    r0_2 descriptor = descriptorLocal;
    d5.a_2 input = decoder.l(descriptor);
    a5.a_2[] serializers = SRPath.childSerializers;
    List linksValue = null;
    boolean reading = true;
    int seen = 0;

    // Any index other than -1 or 0 is rejected. A repeated links field is merged through the
    // previous value.
    while (reading) {
      int i = input.v(descriptor);
      if (i != -1) {
        if (i != 0) {
          throw new UnknownFieldException(i);
        }
        linksValue = (List) input.x(descriptor, 0, serializers[0], linksValue);
        // Only one field exists, so the mask is either 0 or 1.
        seen = 1;
        continue;
      }
      reading = false;
    }
    input.C(descriptor);

    return new SRPath(seen, linksValue);
  }
}

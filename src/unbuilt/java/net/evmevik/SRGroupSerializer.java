package net.evmevik;

import e5.b1_2;
import e5.e0_2;
import e5.r0_2;
import e5.z_2;

import g5.w_2;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.UnknownFieldException;

/**
 * Serializer for SRGroup. Indices 0 to 4 must match the descriptor order, SRGroup.childSerializers
 * and the seen bits.
 */
public final class SRGroupSerializer implements z_2 {

  public static final SRGroupSerializer INSTANCE = new SRGroupSerializer();
  public static final r0_2 descriptorLocal;

  static {
    // Required fields are id, name and sr, which matches mask 0x13 in SRGroup.
    r0_2 descriptor = new r0_2("com.pelvafen.client.connection.srgroup.config.SRGroup", INSTANCE, 5);
    descriptor.l("id", false);
    descriptor.l("name", false);
    descriptor.l("name_en", true);
    descriptor.l("primary_index", true);
    descriptor.l("sr", false);
    descriptorLocal = descriptor;
  }

  @Override
  public final a5.a_2[] a() {
    // Only the sr list needs a shared serializer instance from SRGroup. The primitive slots use
    // built-in serializers.
    a5.a_2 srSerializer = SRGroup.childSerializers[4];
    a5.a_2[] serializers = new a5.a_2[5];
    e0_2 intSerializer = e0_2.a;
    serializers[0] = intSerializer;
    b1_2 stringSerializer = b1_2.a;
    serializers[1] = stringSerializer;
    serializers[2] = stringSerializer;
    serializers[3] = intSerializer;
    serializers[4] = srSerializer;
    return serializers;
  }

  @Override
  public final void b(w_2 encoder, Object value) {
    SRGroup group = (SRGroup) value;
    r0_2 descriptor = descriptorLocal;
    w_2 composite = encoder.a(descriptor);
    composite.l(0, group.id, descriptor);
    composite.u(descriptor, 1, group.name);
    // nameEn is skipped when it equals "" and primaryIndex when it equals 0, unless defaults are
    // forced. Decoding restores the same defaults.
    if (composite.w(descriptor) || !Intrinsics.areEqual(group.nameEn, "")) {
      composite.u(descriptor, 2, group.nameEn);
    }
    if (composite.w(descriptor) || group.primaryIndex != 0) {
      composite.l(3, group.primaryIndex, descriptor);
    }
    composite.q(descriptor, 4, SRGroup.childSerializers[4], group.sr);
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
    a5.a_2[] serializers = SRGroup.childSerializers;
    // Bit 0 is id, 1 name, 2 nameEn, 3 primaryIndex and 4 sr.
    int seen = 0;
    int idValue = 0;
    int primaryIndexValue = 0;
    String nameValue = null;
    String nameEnValue = null;
    List srValue = null;
    boolean reading = true;

    while (reading) {
      int i = input.v(descriptor);
      switch (i) {
        case -1:
          reading = false;
          continue;
        case 0:
          idValue = input.w(descriptor, 0);
          seen |= 0x1;
          continue;
        case 1:
          nameValue = input.D(descriptor, 1);
          seen |= 0x2;
          continue;
        case 2:
          nameEnValue = input.D(descriptor, 2);
          seen |= 0x4;
          continue;
        case 3:
          primaryIndexValue = input.w(descriptor, 3);
          seen |= 0x8;
          continue;
        case 4:
          srValue = (List) input.x(descriptor, 4, serializers[4], srValue);
          seen |= 0x10;
          continue;
        default:
          throw new UnknownFieldException(i);
      }
    }
    input.C(descriptor);

    return new SRGroup(seen, idValue, nameValue, nameEnValue, primaryIndexValue, srValue);
  }
}

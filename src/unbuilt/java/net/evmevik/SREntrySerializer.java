package net.evmevik;

import e5.b1_2;
import e5.e0_2;
import e5.r0_2;
import e5.z_2;

import g5.w_2;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.UnknownFieldException;

/**
 * Serializer for SREntry. Field indices 0 to 8 must line up with the descriptor order, the child
 * serializer array and the bit positions in the seen mask.
 */
public final class SREntrySerializer implements z_2 {

  public static final SREntrySerializer INSTANCE = new SREntrySerializer();
  public static final r0_2 descriptorLocal;

  static {
    // The second argument to l() marks a field optional. Here id, ip, ingress and path are
    // required, which matches mask 0x1c1 in SREntry.
    r0_2 descriptor = new r0_2("com.pelvafen.client.connection.srgroup.config.SREntry", INSTANCE, 9);
    descriptor.l("id", false);
    descriptor.l("name", true);
    descriptor.l("keepalive", true);
    descriptor.l("encrypt_algo", true);
    descriptor.l("encrypt_key", true);
    descriptor.l("status", true);
    descriptor.l("ip", false);
    descriptor.l("ingress", false);
    descriptor.l("path", false);
    descriptorLocal = descriptor;
  }

  @Override
  public final a5.a_2[] a() {
    // Keepalive is nullable, so its element serializer is wrapped. Null can then be written and
    // read at index 2.
    a5.a_2 keepaliveSerializer = a.a_2.I0(e5.f_2.a);
    a5.a_2[] serializers = new a5.a_2[9];
    serializers[0] = e0_2.a;                              // 0 id
    b1_2 stringSerializer = b1_2.a;
    serializers[1] = stringSerializer;                    // 1 name
    serializers[2] = keepaliveSerializer;                 // 2 keepalive
    serializers[3] = stringSerializer;                    // 3 encryptAlgo
    serializers[4] = stringSerializer;                    // 4 encryptKey
    serializers[5] = stringSerializer;                    // 5 status
    serializers[6] = stringSerializer;                    // 6 ip
    serializers[7] = IngressConfigSerializer.INSTANCE;    // 7 ingress
    serializers[8] = SRPathSerializer.INSTANCE;           // 8 path
    return serializers;
  }

  @Override
  public final void b(w_2 encoder, Object value) {
    SREntry entry = (SREntry) value;
    r0_2 descriptor = descriptorLocal;
    w_2 composite = encoder.a(descriptor);
    composite.l(0, entry.id, descriptor);
    // An optional field is written only when the encoder asks for defaults or the value differs
    // from its default. This keeps the defaults used on decode: "" for name and the encryption
    // fields, null for keepalive, "UNKNOWN" for status.
    if (composite.w(descriptor) || !Intrinsics.areEqual(entry.name, "")) {
      composite.u(descriptor, 1, entry.name);
    }
    if (composite.w(descriptor) || entry.keepalive != null) {
      composite.p(descriptor, 2, e5.f_2.a, entry.keepalive);
    }
    if (composite.w(descriptor) || !Intrinsics.areEqual(entry.encryptAlgo, "")) {
      composite.u(descriptor, 3, entry.encryptAlgo);
    }
    if (composite.w(descriptor) || !Intrinsics.areEqual(entry.encryptKey, "")) {
      composite.u(descriptor, 4, entry.encryptKey);
    }
    if (composite.w(descriptor) || !Intrinsics.areEqual(entry.status, "UNKNOWN")) {
      composite.u(descriptor, 5, entry.status);
    }
    // Required fields are always written because decoding fails without them.
    composite.u(descriptor, 6, entry.ip);
    composite.q(descriptor, 7, IngressConfigSerializer.INSTANCE, entry.ingress);
    composite.q(descriptor, 8, SRPathSerializer.INSTANCE, entry.path);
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
    String nameValue = null;
    Boolean keepaliveValue = null;
    String encryptAlgoValue = null;
    String encryptKeyValue = null;
    String statusValue = null;
    String ipValue = null;
    IngressConfig ingressValue = null;
    SRPath pathValue = null;
    // Bit n is set when field n is read, for example id gives 0x1 and path gives 0x100. The
    // SREntry constructor uses this mask to choose defaults and to check required fields.
    int seen = 0;
    int idValue = 0;
    boolean reading = true;

    while (reading) {
      int i = input.v(descriptor);
      switch (i) {
        // -1 means no more fields. Any index outside 0 to 8 is rejected instead of skipped.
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
          // The previous value is passed so a repeated field can be merged. A duplicate key
          // replaces the earlier value for plain strings.
          keepaliveValue = (Boolean) input.b(descriptor, 2, e5.f_2.a, keepaliveValue);
          seen |= 0x4;
          continue;
        case 3:
          encryptAlgoValue = input.D(descriptor, 3);
          seen |= 0x8;
          continue;
        case 4:
          encryptKeyValue = input.D(descriptor, 4);
          seen |= 0x10;
          continue;
        case 5:
          statusValue = input.D(descriptor, 5);
          seen |= 0x20;
          continue;
        case 6:
          ipValue = input.D(descriptor, 6);
          seen |= 0x40;
          continue;
        case 7:
          ingressValue = (IngressConfig) input.x(descriptor, 7, IngressConfigSerializer.INSTANCE, ingressValue);
          seen |= 0x80;
          continue;
        case 8:
          pathValue = (SRPath) input.x(descriptor, 8, SRPathSerializer.INSTANCE, pathValue);
          seen |= 0x100;
          continue;
        default:
          throw new UnknownFieldException(i);
      }
    }
    input.C(descriptor);

    return new SREntry(seen, idValue, nameValue, keepaliveValue, encryptAlgoValue, encryptKeyValue,
        statusValue, ipValue, ingressValue, pathValue);
  }
}

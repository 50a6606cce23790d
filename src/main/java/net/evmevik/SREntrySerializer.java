/*
 * Converts SREntry to and from kotlinx.serialization formats using a nine-element descriptor whose
 * names are the wire keys, such as encrypt_algo for encryptAlgo. serialize always writes id, ip,
 * ingress and path, and writes the optional fields only when they differ from their defaults or
 * the format asks for defaults. deserialize reads elements in whatever order the decoder reports
 * them, records each in a seen bit mask, and hands the values and mask to SREntry's seen
 * constructor, which applies defaults and required-field checks.
 */
package net.evmevik;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.BooleanSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;



import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.UnknownFieldException;

/**
 * KSerializer for SREntry. Field indices 0 to 8 must line up with the descriptor order, the child
 * serializer array and the bit positions in the seen mask.
 */
public final class SREntrySerializer implements GeneratedSerializer {

  public static final SREntrySerializer INSTANCE = new SREntrySerializer();
  /**
   * Built once in the static block and shared by serialize, deserialize and SREntry's missing
   * field error.
   */
  public static final PluginGeneratedSerialDescriptor descriptorLocal;

  static {
    PluginGeneratedSerialDescriptor descriptor = new PluginGeneratedSerialDescriptor("com.pelvafen.client.connection.srgroup.config.SREntry", INSTANCE, 9);
    // The second argument marks an element optional; the four false ones are exactly the bits in
    // SREntry's required mask 0x1c1.
    descriptor.addElement("id", false);
    descriptor.addElement("name", true);
    descriptor.addElement("keepalive", true);
    descriptor.addElement("encrypt_algo", true);
    descriptor.addElement("encrypt_key", true);
    descriptor.addElement("status", true);
    descriptor.addElement("ip", false);
    descriptor.addElement("ingress", false);
    descriptor.addElement("path", false);
    descriptorLocal = descriptor;
  }

  @Override
  public final KSerializer[] childSerializers() {
    // keepalive is the only nullable element, so its serializer is wrapped to accept null.
    KSerializer keepaliveSerializer = BuiltinSerializersKt.getNullable(BooleanSerializer.INSTANCE);
    KSerializer[] serializers = new KSerializer[9];
    serializers[0] = IntSerializer.INSTANCE;                              // 0 id
    StringSerializer stringSerializer = StringSerializer.INSTANCE;
    serializers[1] = stringSerializer;                    // 1 name
    serializers[2] = keepaliveSerializer;                 // 2 keepalive
    serializers[3] = stringSerializer;                    // 3 encryptAlgo
    serializers[4] = stringSerializer;                    // 4 encryptKey
    serializers[5] = stringSerializer;                    // 5 status
    serializers[6] = stringSerializer;                    // 6 ip
    serializers[7] = IngressConfigSerializer.instance;    // 7 ingress
    serializers[8] = SRPathSerializer.INSTANCE;           // 8 path
    return serializers;
  }

  @Override
  public final void serialize(Encoder encoder, Object value) {
    SREntry entry = (SREntry) value;
    PluginGeneratedSerialDescriptor descriptor = descriptorLocal;
    CompositeEncoder composite = encoder.beginStructure(descriptor);
    composite.encodeIntElement(descriptor, 0, entry.id);
    // shouldEncodeElementDefault reports whether the format wants defaults written. Otherwise an
    // element equal to its default is skipped, so status UNKNOWN is omitted while status DOWN is
    // written.
    if (composite.shouldEncodeElementDefault(descriptor, 1) || !Intrinsics.areEqual(entry.name, "")) {
      composite.encodeStringElement(descriptor, 1, entry.name);
    }
    // A null keepalive counts as its default and is left out.
    if (composite.shouldEncodeElementDefault(descriptor, 2) || entry.keepalive != null) {
      composite.encodeNullableSerializableElement(descriptor, 2, BooleanSerializer.INSTANCE, entry.keepalive);
    }
    if (composite.shouldEncodeElementDefault(descriptor, 3) || !Intrinsics.areEqual(entry.encryptAlgo, "")) {
      composite.encodeStringElement(descriptor, 3, entry.encryptAlgo);
    }
    if (composite.shouldEncodeElementDefault(descriptor, 4) || !Intrinsics.areEqual(entry.encryptKey, "")) {
      composite.encodeStringElement(descriptor, 4, entry.encryptKey);
    }
    if (composite.shouldEncodeElementDefault(descriptor, 5) || !Intrinsics.areEqual(entry.status, "UNKNOWN")) {
      composite.encodeStringElement(descriptor, 5, entry.status);
    }
    // Required elements are written unconditionally, and localSrId has no element, so it is never
    // written.
    composite.encodeStringElement(descriptor, 6, entry.ip);
    composite.encodeSerializableElement(descriptor, 7, IngressConfigSerializer.instance, entry.ingress);
    composite.encodeSerializableElement(descriptor, 8, SRPathSerializer.INSTANCE, entry.path);
    composite.endStructure(descriptor);
  }

  @Override
  public final SerialDescriptor getDescriptor() {
    return descriptorLocal;
  }

  @Override
  public final Object deserialize(Decoder decoder) {
    PluginGeneratedSerialDescriptor descriptor = descriptorLocal;
    CompositeDecoder input = decoder.beginStructure(descriptor);
    String nameValue = null;
    Boolean keepaliveValue = null;
    String encryptAlgoValue = null;
    String encryptKeyValue = null;
    String statusValue = null;
    String ipValue = null;
    IngressConfig ingressValue = null;
    SRPath pathValue = null;
    // Bit n of seen is set when element n is decoded; for example, reading only id and ip gives
    // 0x41.
    int seen = 0;
    int idValue = 0;
    boolean reading = true;

    while (reading) {
      // -1 signals that the structure has no more elements, and any index outside 0 to 8 raises
      // UnknownFieldException.
      int i = input.decodeElementIndex(descriptor);
      switch (i) {
        case -1:
          reading = false;
          continue;
        case 0:
          idValue = input.decodeIntElement(descriptor, 0);
          seen |= 0x1;
          continue;
        case 1:
          nameValue = input.decodeStringElement(descriptor, 1);
          seen |= 0x2;
          continue;
        case 2:
          // The value read so far is passed back in, so a repeated key is decoded with the earlier
          // value as its previous value.
          keepaliveValue = (Boolean) input.decodeNullableSerializableElement(descriptor, 2, BooleanSerializer.INSTANCE, keepaliveValue);
          seen |= 0x4;
          continue;
        case 3:
          encryptAlgoValue = input.decodeStringElement(descriptor, 3);
          seen |= 0x8;
          continue;
        case 4:
          encryptKeyValue = input.decodeStringElement(descriptor, 4);
          seen |= 0x10;
          continue;
        case 5:
          statusValue = input.decodeStringElement(descriptor, 5);
          seen |= 0x20;
          continue;
        case 6:
          ipValue = input.decodeStringElement(descriptor, 6);
          seen |= 0x40;
          continue;
        case 7:
          ingressValue = (IngressConfig) input.decodeSerializableElement(descriptor, 7, IngressConfigSerializer.instance, ingressValue);
          seen |= 0x80;
          continue;
        case 8:
          pathValue = (SRPath) input.decodeSerializableElement(descriptor, 8, SRPathSerializer.INSTANCE, pathValue);
          seen |= 0x100;
          continue;
        default:
          throw new UnknownFieldException(i);
      }
    }
    // endStructure closes the structure opened by beginStructure and must run after the loop,
    // before the entry is built.
    input.endStructure(descriptor);

    // Fields never seen are still null or 0 here; the constructor replaces optional ones with
    // defaults and throws if a required bit is missing.
    return new SREntry(seen, idValue, nameValue, keepaliveValue, encryptAlgoValue, encryptKeyValue,
        statusValue, ipValue, ingressValue, pathValue);
  }
}

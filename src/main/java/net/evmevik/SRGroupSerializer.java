/*
 * Converts SRGroup to and from kotlinx.serialization formats with five elements keyed id, name,
 * name_en, primary_index and sr. serialize always writes id, name and sr, and writes the two
 * optional elements only when they are non-default or the format requests defaults. deserialize
 * collects elements in decoder order, tracks them in a seen mask, and passes everything to
 * SRGroup's seen constructor, which enforces the required fields.
 */
package net.evmevik;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.IntSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.internal.StringSerializer;



import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.UnknownFieldException;

/**
 * KSerializer for SRGroup. Indices 0 to 4 must match the descriptor order, SRGroup.childSerializers
 * and the seen bits.
 */
public final class SRGroupSerializer implements GeneratedSerializer {

  public static final SRGroupSerializer INSTANCE = new SRGroupSerializer();
  /**
   * Shared by serialize, deserialize and SRGroup's missing field error.
   */
  public static final PluginGeneratedSerialDescriptor descriptorLocal;

  static {
    PluginGeneratedSerialDescriptor descriptor = new PluginGeneratedSerialDescriptor("com.pelvafen.client.connection.srgroup.config.SRGroup", INSTANCE, 5);
    descriptor.addElement("id", false);
    descriptor.addElement("name", false);
    // The optional elements are name_en and primary_index, matching seen bits 4 and 8, which
    // SRGroup's required mask 0x13 leaves out.
    descriptor.addElement("name_en", true);
    descriptor.addElement("primary_index", true);
    descriptor.addElement("sr", false);
    descriptorLocal = descriptor;
  }

  @Override
  public final KSerializer[] childSerializers() {
    // The sr serializer is taken from SRGroup.childSerializers, so encoding and decoding use the
    // same list serializer instance.
    KSerializer srSerializer = SRGroup.childSerializers[4];
    KSerializer[] serializers = new KSerializer[5];
    IntSerializer intSerializer = IntSerializer.INSTANCE;
    serializers[0] = intSerializer;
    StringSerializer stringSerializer = StringSerializer.INSTANCE;
    serializers[1] = stringSerializer;
    serializers[2] = stringSerializer;
    serializers[3] = intSerializer;
    serializers[4] = srSerializer;
    return serializers;
  }

  @Override
  public final void serialize(Encoder encoder, Object value) {
    SRGroup group = (SRGroup) value;
    PluginGeneratedSerialDescriptor descriptor = descriptorLocal;
    CompositeEncoder composite = encoder.beginStructure(descriptor);
    composite.encodeIntElement(descriptor, 0, group.id);
    composite.encodeStringElement(descriptor, 1, group.name);
    // An empty nameEn or a primaryIndex of 0 is skipped unless the format asks for defaults, and
    // decoding restores those same values.
    if (composite.shouldEncodeElementDefault(descriptor, 2) || !Intrinsics.areEqual(group.nameEn, "")) {
      composite.encodeStringElement(descriptor, 2, group.nameEn);
    }
    if (composite.shouldEncodeElementDefault(descriptor, 3) || group.primaryIndex != 0) {
      composite.encodeIntElement(descriptor, 3, group.primaryIndex);
    }
    // sr is written as a list in which each SREntry goes through SREntrySerializer.
    composite.encodeSerializableElement(descriptor, 4, SRGroup.childSerializers[4], group.sr);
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
    KSerializer[] serializers = SRGroup.childSerializers;
    // Bit n of seen marks element n as read; reading only id, name and sr gives 0x13, the required
    // mask.
    int seen = 0;
    int idValue = 0;
    int primaryIndexValue = 0;
    String nameValue = null;
    String nameEnValue = null;
    List srValue = null;
    boolean reading = true;

    while (reading) {
      // -1 ends the loop, and indexes outside 0 to 4 raise UnknownFieldException.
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
          nameEnValue = input.decodeStringElement(descriptor, 2);
          seen |= 0x4;
          continue;
        case 3:
          primaryIndexValue = input.decodeIntElement(descriptor, 3);
          seen |= 0x8;
          continue;
        case 4:
          // Passing srValue back hands the list read so far to the decoder as the previous value.
          srValue = (List) input.decodeSerializableElement(descriptor, 4, serializers[4], srValue);
          seen |= 0x10;
          continue;
        default:
          throw new UnknownFieldException(i);
      }
    }
    input.endStructure(descriptor);

    // Missing elements arrive as null or 0, and the constructor either defaults or rejects them.
    return new SRGroup(seen, idValue, nameValue, nameEnValue, primaryIndexValue, srValue);
  }
}

/*
 * Converts SRPath to and from kotlinx.serialization formats as a structure whose one element,
 * links, is a list of unsigned ints. Both directions take the list serializer from
 * SRPath.childSerializers. deserialize loops until the decoder reports -1 and passes a seen flag
 * to SRPath, so a structure without links is rejected.
 */
package net.evmevik;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;



import java.util.List;

import kotlinx.serialization.UnknownFieldException;

/**
 * KSerializer for SRPath, which has the single required field links at index 0.
 */
public final class SRPathSerializer implements GeneratedSerializer {

  public static final SRPathSerializer INSTANCE = new SRPathSerializer();
  public static final PluginGeneratedSerialDescriptor descriptorLocal;

  static {
    PluginGeneratedSerialDescriptor descriptor = new PluginGeneratedSerialDescriptor("com.pelvafen.client.connection.srgroup.config.SRPath", INSTANCE, 1);
    descriptor.addElement("links", false);
    descriptorLocal = descriptor;
  }

  @Override
  public final KSerializer[] childSerializers() {
    // Returns a fresh array on each call, holding the same shared list serializer.
    return new KSerializer[]{SRPath.childSerializers[0]};
  }

  @Override
  public final void serialize(Encoder encoder, Object value) {
    SRPath path = (SRPath) value;
    PluginGeneratedSerialDescriptor descriptor = descriptorLocal;
    CompositeEncoder composite = encoder.beginStructure(descriptor);
    composite.encodeSerializableElement(descriptor, 0, SRPath.childSerializers[0], path.links);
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
    KSerializer[] serializers = SRPath.childSerializers;
    List linksValue = null;
    boolean reading = true;
    int seen = 0;

    // Any index other than 0 or -1 throws UnknownFieldException, and -1 ends the loop.
    while (reading) {
      int i = input.decodeElementIndex(descriptor);
      if (i != -1) {
        if (i != 0) {
          throw new UnknownFieldException(i);
        }
        // linksValue is passed back as the previous value when the links key repeats.
        linksValue = (List) input.decodeSerializableElement(descriptor, 0, serializers[0], linksValue);
        // seen becomes 1 once links is read; if links never appears it stays 0 and SRPath throws a
        // missing field exception.
        seen = 1;
        continue;
      }
      reading = false;
    }
    input.endStructure(descriptor);

    return new SRPath(seen, linksValue);
  }
}

/*
 * Converts ping results to and from structured formats through the kotlinx serialization encoder
 * and decoder interfaces. A static descriptor lists five named elements. deserialize reads them in
 * any order, records in a bit mask which ones arrived and lets the result's constructor reject
 * input missing a required field. serialize writes the three required fields every time and drops
 * the two optional ones when they hold their defaults.
 */
package app.server;

import serialinternal.BooleanSerializer;
import serialinternal.GeneratedSerializer;
import serialinternal.IntSerializer;
import serialinternal.LongSerializer;
import serialinternal.PluginGeneratedSerialDescriptor;
import serialinternal.StringSerializer;

import serialcore.KSerializer;

import descriptors.SerialDescriptor;

import encoding.CompositeDecoder;
import encoding.Decoder;

import jsonencoding.StructuredEncoder;

import builtins.Serializers;

import jvminternal.Intrinsics;

import kotlinx.serialization.UnknownFieldException;

public final class PingResultSerializer implements GeneratedSerializer {
   public static final PingResultSerializer INSTANCE = new PingResultSerializer();
   public static final PluginGeneratedSerialDescriptor descriptor;

   static {
      // Element order here fixes the indexes 0 to 4 used by deserialize and serialize, and the
      // mask bit 1 << index set for each element.
      PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.pelvafen.client.connection.models.PingResult", INSTANCE, 5);
      serialDescriptor.addElement("latency", false);
      serialDescriptor.addElement("isSuccess", false);
      serialDescriptor.addElement("timestamp", false);
      // The true flag marks error and latencyUs as optional, so input may omit them.
      serialDescriptor.addElement("error", true);
      serialDescriptor.addElement("latencyUs", true);
      descriptor = serialDescriptor;
   }

   @Override
   public final SerialDescriptor getDescriptor() {
      return descriptor;
   }

   @Override
   public final KSerializer[] childSerializers() {
      // Error is the only nullable element; the array order must match the descriptor indexes.
      KSerializer nullableString = Serializers.nullable(StringSerializer.INSTANCE);
      KSerializer[] serializers = new KSerializer[]{IntSerializer.INSTANCE, BooleanSerializer.INSTANCE, LongSerializer.INSTANCE, nullableString, IntSerializer.INSTANCE};
      return serializers;
   }

   @Override
   public final Object deserialize(Decoder decoder) {
      PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
      CompositeDecoder reader = decoder.beginStructure(serialDescriptor);
      // Bit n records that element n was read, e.g. reading only latency and timestamp gives 1 | 4
      // = 5, which fails the constructor's required check against 7.
      int seenMask = 0;
      int latency = 0;
      boolean isSuccess = false;
      int latencyUs = 0;
      String error = null;
      long timestamp = 0L;
      boolean reading = true;

      while(reading) {
         int index = reader.decodeElementIndex(serialDescriptor);
         switch (index) {
            // -1 is the decoder's signal that no elements remain.
            case -1:
               reading = false;
               break;
            case 0:
               latency = reader.decodeIntElement(serialDescriptor, 0);
               seenMask |= 1;
               break;
            case 1:
               isSuccess = reader.decodeBooleanElement(serialDescriptor, 1);
               seenMask |= 2;
               break;
            case 2:
               timestamp = reader.decodeLongElement(serialDescriptor, 2);
               seenMask |= 4;
               break;
            case 3:
               error = (String)reader.decodeNullableSerializableElement(serialDescriptor, 3, StringSerializer.INSTANCE, error);
               seenMask |= 8;
               break;
            case 4:
               latencyUs = reader.decodeIntElement(serialDescriptor, 4);
               seenMask |= 16;
               break;
            default:
               // An index outside the descriptor stops decoding with an exception instead of being
               // skipped.
               throw new UnknownFieldException(index);
         }
      }

      // The structure is closed before the constructor validates the required fields.
      reader.endStructure(serialDescriptor);
      return new PingResult(seenMask, latency, isSuccess, timestamp, error, latencyUs);
   }

   @Override
   public final void serialize(StructuredEncoder encoder, Object value) {
      Intrinsics.checkNotNullParameter(value, "value");
      PingResult result = (PingResult)value;
      PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
      StructuredEncoder writer = encoder.beginStructure(serialDescriptor);
      writer.encodeIntElement(serialDescriptor, 0, result.latency);
      writer.encodeBooleanElement(serialDescriptor, 1, result.isSuccess);
      writer.encodeLongElement(serialDescriptor, 2, result.timestamp);
      // A null error is left out unless the encoder asks for defaults to be written.
      if (writer.shouldEncodeElementDefault(serialDescriptor) || result.error != null) {
         writer.encodeNullableSerializableElement(serialDescriptor, 3, StringSerializer.INSTANCE, result.error);
      }

      // Likewise latencyUs is omitted when zero, and the reading side restores it as zero.
      if (writer.shouldEncodeElementDefault(serialDescriptor) || result.latencyUs != 0) {
         writer.encodeIntElement(serialDescriptor, 4, result.latencyUs);
      }

      writer.endStructure(serialDescriptor);
   }
}

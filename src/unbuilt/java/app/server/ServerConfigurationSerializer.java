/*
 * Converts server configuration values to and from structured formats with the kotlinx
 * serialization encoder and decoder interfaces. Its descriptor declares six optional elements.
 * deserialize accepts any subset in any order and passes a bit mask of what it saw to the
 * configuration constructor, which fills the rest with defaults. serialize mirrors this: each
 * field is written only when it differs from its default or the encoder asks for defaults, so a
 * default configuration can encode as an empty structure.
 */
package app.server;

import serialinternal.GeneratedSerializer;
import serialinternal.IntSerializer;
import serialinternal.LongSerializer;
import serialinternal.PluginGeneratedSerialDescriptor;

import serialcore.KSerializer;

import descriptors.SerialDescriptor;

import encoding.CompositeDecoder;
import encoding.Decoder;

import jsonencoding.StructuredEncoder;

import jvminternal.Intrinsics;

import kotlinx.serialization.UnknownFieldException;

public final class ServerConfigurationSerializer implements GeneratedSerializer {
   public static final ServerConfigurationSerializer INSTANCE = new ServerConfigurationSerializer();
   public static final PluginGeneratedSerialDescriptor descriptor;

   static {
      // Element positions 0 to 5 follow the configuration's field order and are the indexes and
      // mask bits used below.
      PluginGeneratedSerialDescriptor serialDescriptor = new PluginGeneratedSerialDescriptor("com.pelvafen.client.connection.models.ServerConfiguration", INSTANCE, 6);
      // Every element is flagged optional because each has a default.
      serialDescriptor.addElement("pingTimeout", true);
      serialDescriptor.addElement("pingPacketTimeout", true);
      serialDescriptor.addElement("pingInterval", true);
      serialDescriptor.addElement("updateInterval", true);
      serialDescriptor.addElement("maxConcurrentPings", true);
      serialDescriptor.addElement("maxRetries", true);
      descriptor = serialDescriptor;
   }

   @Override
   public final SerialDescriptor getDescriptor() {
      return descriptor;
   }

   @Override
   public final KSerializer[] childSerializers() {
      // Four longs then two ints, in descriptor order, so each element is paired with its own
      // type.
      KSerializer longSerializer = LongSerializer.INSTANCE;
      KSerializer[] serializers = new KSerializer[]{longSerializer, longSerializer, longSerializer, longSerializer, IntSerializer.INSTANCE, IntSerializer.INSTANCE};
      return serializers;
   }

   @Override
   public final Object deserialize(Decoder decoder) {
      PluginGeneratedSerialDescriptor serialDescriptor = ServerConfigurationSerializer.descriptor;
      CompositeDecoder reader = decoder.beginStructure(serialDescriptor);
      // Bit 1 << index marks each element read; the zero locals are placeholders that the
      // constructor ignores when their bit is unset.
      int bitMask = 0;
      long pingTimeout = 0L;
      long pingPacketTimeout = 0L;
      long pingInterval = 0L;
      long updateInterval = 0L;
      int maxConcurrentPings = 0;
      int maxRetries = 0;
      boolean reading = true;

      while(reading) {
         int index = reader.decodeElementIndex(serialDescriptor);
         switch (index) {
            // -1 means the decoder has no more elements.
            case -1:
               reading = false;
               break;
            case 0:
               pingTimeout = reader.decodeLongElement(serialDescriptor, 0);
               bitMask |= 1;
               break;
            case 1:
               pingPacketTimeout = reader.decodeLongElement(serialDescriptor, 1);
               bitMask |= 2;
               break;
            case 2:
               pingInterval = reader.decodeLongElement(serialDescriptor, 2);
               bitMask |= 4;
               break;
            case 3:
               updateInterval = reader.decodeLongElement(serialDescriptor, 3);
               bitMask |= 8;
               break;
            case 4:
               maxConcurrentPings = reader.decodeIntElement(serialDescriptor, 4);
               bitMask |= 16;
               break;
            case 5:
               maxRetries = reader.decodeIntElement(serialDescriptor, 5);
               bitMask |= 32;
               break;
            default:
               // Unknown indexes abort decoding rather than being skipped.
               throw new UnknownFieldException(index);
         }
      }

      reader.endStructure(serialDescriptor);
      // No field is required, so even a mask of 0 succeeds and yields all defaults.
      return new ServerConfig(bitMask, pingTimeout, pingPacketTimeout, pingInterval, updateInterval, maxConcurrentPings, maxRetries);
   }

   @Override
   public final void serialize(StructuredEncoder encoder, Object value) {
      Intrinsics.checkNotNullParameter(value, "value");
      ServerConfig config = (ServerConfig)value;
      PluginGeneratedSerialDescriptor serialDescriptor = descriptor;
      StructuredEncoder writer = encoder.beginStructure(serialDescriptor);
      // Each check compares against the same default the configuration constructor uses; e.g. a
      // config that differs only by maxRetries 5 encodes just that one element when defaults are
      // not requested, and decodes back with mask 32.
      if (writer.shouldEncodeElementDefault(serialDescriptor) || config.pingTimeout != 5000L) {
         writer.encodeLongElement(serialDescriptor, 0, config.pingTimeout);
      }

      if (writer.shouldEncodeElementDefault(serialDescriptor) || config.pingPacketTimeout != 2000L) {
         writer.encodeLongElement(serialDescriptor, 1, config.pingPacketTimeout);
      }

      if (writer.shouldEncodeElementDefault(serialDescriptor) || config.pingInterval != 15000L) {
         writer.encodeLongElement(serialDescriptor, 2, config.pingInterval);
      }

      if (writer.shouldEncodeElementDefault(serialDescriptor) || config.updateInterval != 3600000L) {
         writer.encodeLongElement(serialDescriptor, 3, config.updateInterval);
      }

      if (writer.shouldEncodeElementDefault(serialDescriptor) || config.maxConcurrentPings != 20) {
         writer.encodeIntElement(serialDescriptor, 4, config.maxConcurrentPings);
      }

      if (writer.shouldEncodeElementDefault(serialDescriptor) || config.maxRetries != 3) {
         writer.encodeIntElement(serialDescriptor, 5, config.maxRetries);
      }

      writer.endStructure(serialDescriptor);
   }
}

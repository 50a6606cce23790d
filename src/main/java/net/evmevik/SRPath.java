/*
 * Wraps a list of links, with equality, hashing and text based only on that list. The seen
 * constructor used by SRPathSerializer requires links, and the ArrayList constructor stores a list
 * directly.
 */
package net.evmevik;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;
import kotlinx.serialization.internal.UIntSerializer;


import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SRPath {
   public static final SRPathCompanion Companion = new SRPathCompanion();
   public static final KSerializer[] childSerializers;
   public final List links;

   public SRPath(int seen, List links) {
      // links 为必填字段
      if(1 != (seen & 1)) {
         PluginExceptionsKt.throwMissingFieldException(seen, 1, SRPathSerializer.descriptorLocal);
         throw null;
      }

      this.links = links;
   }

   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof SRPath)) {
         return false;
      } else {
         SRPath path = (SRPath)other;
         return Intrinsics.areEqual(this.links, path.links);
      }
   }

   /**
    * Matches the hash that SREntry computes from path.links.
    */
   public int hashCode() {
      return this.links.hashCode();
   }

   public String toString() {
      return "SRPath(links=" + this.links + ")";
   }

   /**
    * Stores the given list directly, with no seen check and no null check.
    */
   public SRPath(ArrayList links) {
      this.links = links;
   }

   static {
      // Links are serialized as a list whose element serializer is UIntSerializer.INSTANCE.
      KSerializer[] serializers = new KSerializer[]{new ArrayListSerializer(UIntSerializer.INSTANCE)};
      childSerializers = serializers;
   }
}

/*
 * Holds a named group with an English name, a primary index and a list of SREntry values. The seen
 * constructor, which SRGroupSerializer calls after decoding, requires id, name and sr, and
 * defaults nameEn to empty and primaryIndex to 0. copy keeps or replaces primaryIndex and sr per
 * mask bit, and equals, hashCode and toString use all five fields.
 */
package net.evmevik;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.internal.PluginExceptionsKt;


import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SRGroup {
   public static final SRGroupCompanion Companion = new SRGroupCompanion();
   /**
    * Only slot 4 is filled, with a list serializer for SREntry elements, and SRGroupSerializer
    * reads it for the sr element.
    */
   public static final KSerializer[] childSerializers;
   public final int id;
   public final String name;
   public final String nameEn;
   public final int primaryIndex;
   public final List sr;

   public SRGroup(int seen, int id, String name, String nameEn, int primaryIndex, List sr) {
      // id、name、sr 为必填字段
      if(19 != (seen & 0x13)) {
         PluginExceptionsKt.throwMissingFieldException(seen, 19, SRGroupSerializer.descriptorLocal);
         throw null;
      }

      this.id = id;
      this.name = name;
      if((seen & 4) == 0) {
         this.nameEn = "";
      } else {
         this.nameEn = nameEn;
      }

      if((seen & 8) == 0) {
         this.primaryIndex = 0;
      } else {
         this.primaryIndex = primaryIndex;
      }

      this.sr = sr;
   }

   /**
    * Stores the values as given, with no null checks and no defaults.
    */
   public SRGroup(int id, String name, String nameEn, int primaryIndex, List sr){

      this.id = id;
      this.name = name;
      this.nameEn = nameEn;
      this.primaryIndex = primaryIndex;
      this.sr = sr;
   }

   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof SRGroup)) {
         return false;
      } else {
         SRGroup group = (SRGroup)other;
         if(this.id != group.id) {
            return false;
         } else if(!Intrinsics.areEqual(this.name, group.name)) {
            return false;
         } else if(!Intrinsics.areEqual(this.nameEn, group.nameEn)) {
            return false;
         } else if(this.primaryIndex != group.primaryIndex) {
            return false;
         } else {
            return Intrinsics.areEqual(this.sr, group.sr);
         }
      }
   }

   public int hashCode() {
      int result = Integer.hashCode(this.id);
      result = result * 31 + this.name.hashCode();
      result = result * 31 + this.nameEn.hashCode();
      result = result * 31 + Integer.hashCode(this.primaryIndex);
      return result * 31 + this.sr.hashCode();
   }

   public String toString() {
      return "SRGroup(id=" + this.id + ", name=" + this.name + ", nameEn=" + this.nameEn + ", primaryIndex=" + this.primaryIndex + ", sr=" + this.sr + ")";
   }

   /**
    * Mask bit 8 keeps the group's primaryIndex and bit 16 keeps its sr, while clear bits take the
    * arguments. Mask 16 with primaryIndex 2 yields the same group with primaryIndex set to 2.
    */
   public static SRGroup copy(SRGroup group, int primaryIndex, List sr, int mask) {
      int id = group.id;
      String name = group.name;
      String nameEn = group.nameEn;
      int newPrimaryIndex = (mask & 8) != 0 ? group.primaryIndex : primaryIndex;
      List newSr = (mask & 16) != 0 ? group.sr : sr;
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(nameEn, "nameEn");
      Intrinsics.checkNotNullParameter(newSr, "sr");
      return new SRGroup(id, name, nameEn, newPrimaryIndex, newSr);
   }

   static {
      KSerializer[] serializers = new KSerializer[]{null, null, null, null, new ArrayListSerializer(SREntrySerializer.INSTANCE)};
      childSerializers = serializers;
   }
}

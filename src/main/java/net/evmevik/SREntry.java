/*
 * Holds one entry's settings: id, name, optional keepalive flag, encryption algorithm and key,
 * status, address, ingress, path and a local id. Entries come either from the public constructor
 * or from the seen-mask constructor that SREntrySerializer calls after decoding, which fills
 * defaults for omitted fields and fails when a required one is absent. copy builds a new entry
 * that keeps or replaces keepalive, encryption and ingress per mask bit, and equals, hashCode and
 * toString cover all ten fields.
 */
package net.evmevik;

import kotlinx.serialization.internal.PluginExceptionsKt;


import kotlin.jvm.internal.Intrinsics;

public final class SREntry {
   public static final SREntryCompanion Companion = new SREntryCompanion();
   public final int id;
   public final String name;
   public final Boolean keepalive;
   public final String encryptAlgo;
   public final String encryptKey;
   public final String status;
   public final String ip;
   public final IngressConfig ingress;
   public final SRPath path;
   /**
    * The only field that can change after construction. Because equals and hashCode include it,
    * changing it while the entry is a hash set member or map key breaks lookups.
    */
   public int localSrId;

   /**
    * Only name, encryptAlgo, encryptKey and status are null-checked here; keepalive, ip, ingress
    * and path are stored as passed.
    */
   public SREntry(int id, String name, Boolean keepalive, String encryptAlgo, String encryptKey, String status, String ip, IngressConfig ingress, SRPath path, int localSrId) {
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(encryptAlgo, "encryptAlgo");
      Intrinsics.checkNotNullParameter(encryptKey, "encryptKey");
      Intrinsics.checkNotNullParameter(status, "status");

      this.id = id;
      this.name = name;
      this.keepalive = keepalive;
      this.encryptAlgo = encryptAlgo;
      this.encryptKey = encryptKey;
      this.status = status;
      this.ip = ip;
      this.ingress = ingress;
      this.path = path;
      this.localSrId = localSrId;
   }

   public final int getId() {
      return this.id;
   }

   public final String getEncryptAlgo() {
      return this.encryptAlgo;
   }

   public final String getIp() {
      return this.ip;
   }

   public final IngressConfig getIngress() {
      return this.ingress;
   }

   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(!(other instanceof SREntry)) {
         return false;
      } else {
         SREntry entry = (SREntry)other;
         if(this.id != entry.id) {
            return false;
         } else if(!Intrinsics.areEqual(this.name, entry.name)) {
            return false;
         } else if(!Intrinsics.areEqual(this.keepalive, entry.keepalive)) {
            return false;
         } else if(!Intrinsics.areEqual(this.encryptAlgo, entry.encryptAlgo)) {
            return false;
         } else if(!Intrinsics.areEqual(this.encryptKey, entry.encryptKey)) {
            return false;
         } else if(!Intrinsics.areEqual(this.status, entry.status)) {
            return false;
         } else if(!Intrinsics.areEqual(this.ip, entry.ip)) {
            return false;
         } else if(!Intrinsics.areEqual(this.ingress, entry.ingress)) {
            return false;
         } else if(!Intrinsics.areEqual(this.path, entry.path)) {
            return false;
         } else {
            return this.localSrId == entry.localSrId;
         }
      }
   }

   public int hashCode() {
      int result = Integer.hashCode(this.id);
      result = result * 31 + this.name.hashCode();
      result *= 31;
      Boolean keepaliveValue = this.keepalive;
      int keepaliveHash = keepaliveValue == null?0:keepaliveValue.hashCode();
      result = (result + keepaliveHash) * 31 + this.encryptAlgo.hashCode();
      result = result * 31 + this.encryptKey.hashCode();
      result = result * 31 + this.status.hashCode();
      result = result * 31 + this.ip.hashCode();
      result = result * 31 + this.ingress.hashCode();
      // Hashes path through its links list, which gives the same number as SRPath.hashCode, so the
      // hash still agrees with equals on path.
      result = result * 31 + this.path.links.hashCode();
      return result * 31 + Integer.hashCode(this.localSrId);
   }

   public String toString() {
      // localSrId is printed unsigned, so -1 shows as 4294967295, while id prints signed.
      String localSrIdText = Integer.toUnsignedString(this.localSrId);
      return "SREntry(id=" + this.id + ", name=" + this.name + ", keepalive=" + this.keepalive + ", encryptAlgo=" + this.encryptAlgo + ", encryptKey=" + this.encryptKey + ", status=" + this.status + ", ip=" + this.ip + ", ingress=" + this.ingress + ", path=" + this.path + ", localSrId=" + localSrIdText + ")";
   }

   /**
    * A set mask bit keeps the entry's current value and a clear bit takes the argument: 4 for
    * keepalive, 8 for encryptAlgo, 16 for encryptKey, 128 for ingress, the same positions the seen
    * mask uses. For example, mask 28 (4+8+16) keeps everything but replaces ingress. id, name,
    * status, ip, path and localSrId always come from the entry.
    */
   public static SREntry copy(SREntry entry, Boolean keepalive, String encryptAlgo, String encryptKey, IngressConfig ingress, int mask) {
      int id = entry.id;
      String name = entry.name;
      Boolean newKeepalive = (mask & 4) != 0 ? entry.keepalive : keepalive;
      String newEncryptAlgo;
      if((mask & 8) != 0) {
         newEncryptAlgo = entry.encryptAlgo;
      } else {
         newEncryptAlgo = encryptAlgo;
      }

      String newEncryptKey;
      if((mask & 16) != 0) {
         newEncryptKey = entry.encryptKey;
      } else {
         newEncryptKey = encryptKey;
      }

      String status = entry.status;
      String ip = entry.ip;
      IngressConfig newIngress;
      if((mask & 128) != 0) {
         newIngress = entry.ingress;
      } else {
         newIngress = ingress;
      }

      SRPath path = entry.path;
      int localSrId = entry.localSrId;
      // Unlike the public constructor, these checks also reject a null ip, ingress or path, so
      // copying an entry built with any of them null fails here.
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(newEncryptAlgo, "encryptAlgo");
      Intrinsics.checkNotNullParameter(newEncryptKey, "encryptKey");
      Intrinsics.checkNotNullParameter(status, "status");
      Intrinsics.checkNotNullParameter(ip, "ip");
      Intrinsics.checkNotNullParameter(newIngress, "ingress");
      Intrinsics.checkNotNullParameter(path, "path");
      return new SREntry(id, name, newKeepalive, newEncryptAlgo, newEncryptKey, status, ip, newIngress, path, localSrId);
   }

   /**
    * Called by SREntrySerializer.deserialize with seen holding one bit per decoded element index,
    * from bit 0 for id through bit 8 for path.
    */
   public SREntry(int seen, int id, String name, Boolean keepalive, String encryptAlgo, String encryptKey, String status, String ip, IngressConfig ingress, SRPath path) {
      // id、ip、ingress、path 为必填字段
      if(449 != (seen & 0x1c1)) {
         PluginExceptionsKt.throwMissingFieldException(seen, 449, SREntrySerializer.descriptorLocal);
         throw null;
      }

      this.id = id;
      // Absent optional fields get the same defaults the serializer skips writing, so an omitted
      // name, algorithm, key or status reads back equal to what was encoded.
      if((seen & 2) == 0) {
         this.name = "";
      } else {
         this.name = name;
      }

      if((seen & 4) == 0) {
         this.keepalive = null;
      } else {
         this.keepalive = keepalive;
      }

      if((seen & 8) == 0) {
         this.encryptAlgo = "";
      } else {
         this.encryptAlgo = encryptAlgo;
      }

      if((seen & 0x10) == 0) {
         this.encryptKey = "";
      } else {
         this.encryptKey = encryptKey;
      }

      if((seen & 0x20) == 0) {
         this.status = "UNKNOWN";
      } else {
         this.status = status;
      }

      this.ip = ip;
      this.ingress = ingress;
      this.path = path;
      // localSrId has no serial element, so every decoded entry starts at 0.
      this.localSrId = 0;
   }
}

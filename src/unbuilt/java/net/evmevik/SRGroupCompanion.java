package net.evmevik;

/**
 * Gives access to the SRGroup serializer.
 */
public final class SRGroupCompanion {
   public final a5.a_2 serializer() {
      return SRGroupSerializer.INSTANCE;
   }
}

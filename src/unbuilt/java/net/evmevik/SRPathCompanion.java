package net.evmevik;

/**
 * Gives access to the SRPath serializer.
 */
public final class SRPathCompanion {
   public final a5.a_2 serializer() {
      return SRPathSerializer.INSTANCE;
   }
}

package net.evmevik;

/**
 * Gives access to the SREntry serializer.
 */
public final class SREntryCompanion {
  public final a5.a_2 serializer() {
    return SREntrySerializer.INSTANCE;
  }
}

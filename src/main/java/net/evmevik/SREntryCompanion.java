/*
 * Hands out the shared SREntrySerializer instance for SREntry.
 */
package net.evmevik;

import kotlinx.serialization.KSerializer;

public final class SREntryCompanion {
  public final KSerializer serializer() {
    return SREntrySerializer.INSTANCE;
  }
}

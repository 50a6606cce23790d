/*
 * Hands out the shared SRGroupSerializer instance for SRGroup.
 */
package net.evmevik;

import kotlinx.serialization.KSerializer;

public final class SRGroupCompanion {
   public final KSerializer serializer() {
      return SRGroupSerializer.INSTANCE;
   }
}

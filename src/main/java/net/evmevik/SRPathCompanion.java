/*
 * Hands out the shared SRPathSerializer instance for SRPath.
 */
package net.evmevik;

import kotlinx.serialization.KSerializer;

public final class SRPathCompanion {
   public final KSerializer serializer() {
      return SRPathSerializer.INSTANCE;
   }
}

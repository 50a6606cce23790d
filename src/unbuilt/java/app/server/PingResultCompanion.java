/*
 * Static entry point that hands out the shared ping result serializer.
 */
package app.server;

import serialcore.KSerializer;

public final class PingResultCompanion {
   public final KSerializer serializer() {
      return PingResultSerializer.INSTANCE;
   }
}

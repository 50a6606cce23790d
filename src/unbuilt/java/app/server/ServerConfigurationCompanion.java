/*
 * Static entry point that hands out the shared server configuration serializer.
 */
package app.server;

import serialcore.KSerializer;

public final class ServerConfigurationCompanion {
   public final KSerializer serializer() {
      return ServerConfigurationSerializer.INSTANCE;
   }
}

/*
 * Immutable set of ping tuning values with a built-in default for each field. The no-argument
 * constructor and DEFAULT use those defaults. The mask-taking constructor used by the serializer
 * keeps only the fields whose bit is set. The same default numbers appear again in the
 * serializer's omission checks, so changing a default means changing it in all three places.
 */
package app.server;

/*
 * Server configuration settings that control ping behavior.
 *
 * @param pingTimeout Maximum time to wait for a ping response
 * @param pingPacketTimeout Maximum time to wait for individual ping packets
 * @param pingInterval Interval between ping attempts
 * @param updateInterval Interval between automatic updates
 * @param maxConcurrentPings Maximum number of concurrent ping requests
 * @param maxRetries Maximum number of retry attempts
 */
public final class ServerConfig {
   public final long pingTimeout;
   public final long pingPacketTimeout;
   public final long pingInterval;
   public final long updateInterval;
   public final int maxConcurrentPings;
   public final int maxRetries;
   public static final ServerConfigurationCompanion Companion = new ServerConfigurationCompanion();
   /**
    * Shared instance with every field at its default, built with the no-argument constructor.
    */
   public static final ServerConfig DEFAULT = new ServerConfig();

   // Used when deserializing; fields missing from seenMask take their defaults.
   public ServerConfig(int seenMask, long pingTimeout, long pingPacketTimeout, long pingInterval, long updateInterval, int maxConcurrentPings, int maxRetries) {
      // Bit 1 << i covers field i in declaration order; e.g. seenMask 5 keeps pingTimeout and
      // pingInterval from the arguments and defaults the other four.
      this.pingTimeout = (seenMask & 1) == 0 ? 5000L : pingTimeout;
      if ((seenMask & 2) == 0) {
         this.pingPacketTimeout = 2000L;
      } else {
         this.pingPacketTimeout = pingPacketTimeout;
      }

      if ((seenMask & 4) == 0) {
         this.pingInterval = 15000L;
      } else {
         this.pingInterval = pingInterval;
      }

      if ((seenMask & 8) == 0) {
         this.updateInterval = 3600000L;
      } else {
         this.updateInterval = updateInterval;
      }

      if ((seenMask & 16) == 0) {
         this.maxConcurrentPings = 20;
      } else {
         this.maxConcurrentPings = maxConcurrentPings;
      }

      // A field present in the input keeps its value as given, including zero or negative numbers;
      // no range check is done.
      if ((seenMask & 32) == 0) {
         this.maxRetries = 3;
      } else {
         this.maxRetries = maxRetries;
      }
   }

   @Override
   public final String toString() {
      return "ServerConfiguration(pingTimeout=" + this.pingTimeout + ", pingPacketTimeout=" + this.pingPacketTimeout + ", pingInterval=" + this.pingInterval + ", updateInterval=" + this.updateInterval + ", maxConcurrentPings=" + this.maxConcurrentPings + ", maxRetries=" + this.maxRetries + ")";
   }

   @Override
   public final int hashCode() {
      // Folds the six fields with the 31 multiplier in declaration order, over the same fields
      // equals compares.
      int result = Long.hashCode(this.pingTimeout);
      result = result * 31 + Long.hashCode(this.pingPacketTimeout);
      result = result * 31 + Long.hashCode(this.pingInterval);
      result = result * 31 + Long.hashCode(this.updateInterval);
      result = result * 31 + Integer.hashCode(this.maxConcurrentPings);
      return result * 31 + Integer.hashCode(this.maxRetries);
   }

   @Override
   public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof ServerConfig)) return false;
      ServerConfig that = (ServerConfig) o;
      if (this.pingTimeout != that.pingTimeout) return false;
      if (this.pingPacketTimeout != that.pingPacketTimeout) return false;
      if (this.pingInterval != that.pingInterval) return false;
      if (this.updateInterval != that.updateInterval) return false;
      if (this.maxConcurrentPings != that.maxConcurrentPings) return false;
      if (this.maxRetries != that.maxRetries) return false;
      return true;
   }

   /**
    * These defaults must equal the ones in the mask constructor, so that a value decoded from
    * empty input equals DEFAULT.
    */
   public ServerConfig() {
      this.pingTimeout = 5000L;
      this.pingPacketTimeout = 2000L;
      this.pingInterval = 15000L;
      this.updateInterval = 3600000L;
      this.maxConcurrentPings = 20;
      this.maxRetries = 3;
   }
}

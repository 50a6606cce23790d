package app.server;

import serialinternal.PluginExceptionsKt;

import jvminternal.Intrinsics;

/*
 * Result of a single ping test for a server.
 *
 * @param latency The ping latency
 * @param isSuccess Whether the ping was successful
 * @param timestamp When the ping was performed
 * @param error Error message if the ping failed
 * @param latencyUs The ping latency in microseconds
 */
public final class PingResult {
   public final int latency;
   public final boolean isSuccess;
   public final long timestamp;
   public final String error;
   public final int latencyUs;
   public static final PingResultCompanion Companion = new PingResultCompanion();

   // Used when deserializing; latency, isSuccess and timestamp are required.
   public PingResult(int seenMask, int latency, boolean isSuccess, long timestamp, String error, int latencyUs) {
      // Bits 1, 2 and 4 stand for latency, isSuccess and timestamp. For example, seenMask 5 lacks
      // isSuccess. Either the helper or the following throw ends construction, so an object
      // missing a required field is never built.
      if (7 != (seenMask & 7)) {
         PluginExceptionsKt.throwMissingFieldException(seenMask, 7, PingResultSerializer.descriptor);
         throw null;
      }

      this.latency = latency;
      this.isSuccess = isSuccess;
      this.timestamp = timestamp;
      // Unread optional fields take the same defaults, null and 0, that serialize omits.
      if ((seenMask & 8) == 0) {
         this.error = null;
      } else {
         this.error = error;
      }

      if ((seenMask & 16) == 0) {
         this.latencyUs = 0;
      } else {
         this.latencyUs = latencyUs;
      }
   }

   // Fields flagged in defaultsMask fall back to their default values.
   public PingResult(int latency, boolean isSuccess, long timestamp, String error, int latencyUs, int defaultsMask) {
      // defaultsMask uses seenMask's bit positions: 8 forces error to null and 16 forces latencyUs
      // to 0. For example, 24 resets both, and other bits are ignored.
      String errorValue = (defaultsMask & 8) != 0 ? null : error;
      int latencyUsValue = (defaultsMask & 16) != 0 ? 0 : latencyUs;
      this.latency = latency;
      this.isSuccess = isSuccess;
      this.timestamp = timestamp;
      this.error = errorValue;
      this.latencyUs = latencyUsValue;
   }

   @Override
   public final String toString() {
      return "PingResult(latency=" + this.latency + ", isSuccess=" + this.isSuccess + ", timestamp=" + this.timestamp + ", error=" + this.error + ", latencyUs=" + this.latencyUs + ")";
   }

   @Override
   public final int hashCode() {
      int result = Integer.hashCode(this.latency);
      result = result * 31 + Boolean.hashCode(this.isSuccess);
      result = result * 31 + Long.hashCode(this.timestamp);
      result = result * 31 + (this.error == null ? 0 : this.error.hashCode());
      return result * 31 + Integer.hashCode(this.latencyUs);
   }

   @Override
   public final boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof PingResult)) return false;
      PingResult that = (PingResult) o;
      if (this.latency != that.latency) return false;
      if (this.isSuccess != that.isSuccess) return false;
      if (this.timestamp != that.timestamp) return false;
      if (!Intrinsics.areEqual(this.error, that.error)) return false;
      if (this.latencyUs != that.latencyUs) return false;
      return true;
   }
}

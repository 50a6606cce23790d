/*
 * Models a VPN connection as subclasses of one abstract state (Idle, Connecting, Connected,
 * Disconnected, Error) and derives every reported value by testing which subclass `this` is.
 * getServer, getStatus, getLabel and isInTransition give single values, while toMap builds the
 * full nested description, keyed by snake_case strings. Connecting and Connected carry a
 * ConnectionMode that chooses between an "iwan" shape with a full server map and an "sr" shape
 * with group and id fields. Error states add a mutable sub-map whose extra keys depend on the
 * concrete VPNServiceError subtype. Any state or mode subtype outside the ones checked throws
 * NoWhenBranchMatchedException in getStatus, getLabel and toMap.
 */
package app.server;

import android.os.Parcelable;

import com.pelvafen.client.infrastructure.error.VPNServiceError;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import i5.HeaderParser;
import kotlin.NoWhenBranchMatchedException;
import t3.Pair;
import u3.EmptyMap;
import u3.MapsKt;

/**
 * Declared Parcelable but abstract, so each concrete state subclass has to supply its own
 * parceling.
 */
public abstract class VpnConnectionState implements Parcelable {
   /**
    * Returns null for Idle and Disconnected, and for Connecting or Connected whose mode is not
    * AuthenticatedInfo (the "sr" ConnectedState mode has no server). For Error it returns
    * lastServer, which may itself be null, so callers must null-check in every case.
    */
   public final ServerInfo getServer() {
      ServerInfo server = null;
      if (this instanceof Connected) {
         ConnectionMode mode = ((Connected)this).mode;
         AuthenticatedInfo info;
         if (mode instanceof AuthenticatedInfo) {
            info = (AuthenticatedInfo)mode;
         } else {
            info = null;
         }

         if (info != null) {
            server = info.server;
         }
      } else if (this instanceof Connecting) {
         ConnectionMode mode = ((Connecting)this).mode;
         AuthenticatedInfo info;
         if (mode instanceof AuthenticatedInfo) {
            info = (AuthenticatedInfo)mode;
         } else {
            info = null;
         }

         if (info != null) {
            server = info.server;
         }
      } else if (this instanceof Error) {
         server = ((Error)this).lastServer;
      }

      return server;
   }

   /**
    * Yields the same lowercase strings that toMap writes under "status". Idle reports
    * "disconnected" and Disconnected reports "disconnecting", so the two are not interchangeable
    * when matching on these strings.
    */
   public final String getStatus() {
      String status;
      if (this instanceof Idle) {
         status = "disconnected";
      } else if (this instanceof Connecting) {
         status = "connecting";
      } else if (this instanceof Connected) {
         status = "connected";
      } else if (this instanceof Disconnected) {
         status = "disconnecting";
      } else {
         if (!(this instanceof Error)) {
            throw new NoWhenBranchMatchedException();
         }

         status = "error";
      }

      return status;
   }

   /**
    * Capitalised display counterpart of getStatus with the same branch order and mapping, e.g.
    * Disconnected gives "Disconnecting".
    */
   public final String getLabel() {
      String label;
      if (this instanceof Idle) {
         label = "Disconnected";
      } else if (this instanceof Connecting) {
         label = "Connecting";
      } else if (this instanceof Connected) {
         label = "Connected";
      } else if (this instanceof Disconnected) {
         label = "Disconnecting";
      } else {
         if (!(this instanceof Error)) {
            throw new NoWhenBranchMatchedException();
         }

         label = "Error";
      }

      return label;
   }

   /**
    * True only for Connecting and Disconnected, the two states whose status ends in "ing"; Idle,
    * Connected and Error all give false.
    */
   public final boolean isInTransition() {
      boolean inTransition;
      if (!(this instanceof Connecting) && !(this instanceof Disconnected)) {
         inTransition = false;
      } else {
         inTransition = true;
      }

      return inTransition;
   }

   // Builds the state description handed to the UI layer.
   public final Map toMap() {
      // Every branch reads HeaderParser.currentTimestamp() at call time, so two calls on the same
      // state can return maps with different "timestamp" values.
      Map map;
      if (this instanceof Idle) {
         Pair[] pairs = new Pair[3];
         pairs[0] = new Pair("status", "disconnected");
         pairs[1] = new Pair("message", "disconnected");
         pairs[2] = new Pair("timestamp", HeaderParser.currentTimestamp());
         map = MapsKt.mapOf(pairs);
      } else if (this instanceof Connecting) {
         Connecting connecting = (Connecting)this;
         ConnectionMode mode = connecting.mode;
         ConnectionProgress progress = connecting.progress;
         // The mode decides the map shape: AuthenticatedInfo gives mode "iwan" plus the full
         // server map, while ConnectedState gives mode "sr" with sr_group_id and sr_id and no
         // "server" key.
         if (mode instanceof AuthenticatedInfo) {
            LinkedHashMap serverMap = ((AuthenticatedInfo)mode).server.toMap();
            String progressName = progress.name().toLowerCase(Locale.ROOT);
            Pair[] pairs = new Pair[6];
            pairs[0] = new Pair("status", "connecting");
            pairs[1] = new Pair("message", "connecting");
            pairs[2] = new Pair("server", serverMap);
            pairs[3] = new Pair("mode", "iwan");
            pairs[4] = new Pair("progress", progressName);
            pairs[5] = new Pair("timestamp", HeaderParser.currentTimestamp());
            map = MapsKt.mapOf(pairs);
         } else {
            // Any ConnectionMode other than AuthenticatedInfo and ConnectedState ends toMap with
            // an exception instead of a partial map.
            if (!(mode instanceof ConnectedState)) {
               throw new NoWhenBranchMatchedException();
            }

            ConnectedState srMode = (ConnectedState)mode;
            String progressName = progress.name().toLowerCase(Locale.ROOT);
            Pair[] pairs = new Pair[7];
            pairs[0] = new Pair("status", "connecting");
            pairs[1] = new Pair("message", "connecting");
            pairs[2] = new Pair("mode", "sr");
            pairs[3] = new Pair("sr_group_id", srMode.srGroupId);
            pairs[4] = new Pair("sr_id", srMode.srId);
            pairs[5] = new Pair("progress", progressName);
            pairs[6] = new Pair("timestamp", HeaderParser.currentTimestamp());
            map = MapsKt.mapOf(pairs);
         }
      } else if (this instanceof Connected) {
         Connected connected = (Connected)this;
         ConnectionMode mode = connected.mode;
         Integer latencyMs = connected.latencyMs;
         String tunnelIP = connected.tunnelIP;
         long connectedAt = connected.connectedAt;
         if (mode instanceof AuthenticatedInfo) {
            LinkedHashMap serverMap = ((AuthenticatedInfo)mode).server.toMap();
            // Integer division truncates, e.g. connectedAt 1999 gives connected_time 1, not 2.
            Long connectedTime = connectedAt / 1000L;
            // A missing latency is sent as -1, so "latency_ms" is always present and always an
            // int.
            int latency = latencyMs != null ? latencyMs.intValue() : -1;
            Pair[] pairs = new Pair[8];
            pairs[0] = new Pair("status", "connected");
            pairs[1] = new Pair("message", "connected");
            pairs[2] = new Pair("server", serverMap);
            pairs[3] = new Pair("mode", "iwan");
            pairs[4] = new Pair("connected_time", connectedTime);
            pairs[5] = new Pair("tunnel_ip", tunnelIP);
            pairs[6] = new Pair("latency_ms", Integer.valueOf(latency));
            pairs[7] = new Pair("timestamp", HeaderParser.currentTimestamp());
            map = MapsKt.mapOf(pairs);
         } else {
            if (!(mode instanceof ConnectedState)) {
               throw new NoWhenBranchMatchedException();
            }

            ConnectedState srMode = (ConnectedState)mode;
            // Same truncating division as the "iwan" branch, so both modes report connected_time
            // in the same unit.
            Long connectedTime = connectedAt / 1000L;
            // Same -1 sentinel for absent latency as in the "iwan" branch.
            int latency = latencyMs != null ? latencyMs.intValue() : -1;
            Pair[] pairs = new Pair[9];
            pairs[0] = new Pair("status", "connected");
            pairs[1] = new Pair("message", "connected");
            pairs[2] = new Pair("mode", "sr");
            pairs[3] = new Pair("sr_group_id", srMode.srGroupId);
            pairs[4] = new Pair("sr_id", srMode.srId);
            pairs[5] = new Pair("connected_time", connectedTime);
            pairs[6] = new Pair("tunnel_ip", tunnelIP);
            pairs[7] = new Pair("latency_ms", Integer.valueOf(latency));
            pairs[8] = new Pair("timestamp", HeaderParser.currentTimestamp());
            map = MapsKt.mapOf(pairs);
         }
      } else if (this instanceof Disconnected) {
         Pair[] pairs = new Pair[3];
         pairs[0] = new Pair("status", "disconnecting");
         pairs[1] = new Pair("message", "disconnecting");
         pairs[2] = new Pair("timestamp", HeaderParser.currentTimestamp());
         map = MapsKt.mapOf(pairs);
      } else {
         if (!(this instanceof Error)) {
            throw new NoWhenBranchMatchedException();
         }

         Error errorState = (Error)this;
         VPNServiceError error = errorState.error;
         // The top-level message is the localised text from VPNServiceError.localize, whereas the
         // nested error map's "message" holds the raw getErrorMessage() value.
         Pair statusPair = new Pair("status", "error");
         Pair messagePair = new Pair("message", VPNServiceError.localize(error));
         Pair[] errorPairs = new Pair[6];
         errorPairs[0] = new Pair("type", error.getErrorName());
         errorPairs[1] = new Pair("message", error.getErrorMessage());
         // Code, category and severity all come from getErrorCode(); severity is sent as its enum
         // constant name.
         errorPairs[2] = new Pair("error_code", error.getErrorCode().code);
         errorPairs[3] = new Pair("error_category", error.getErrorCode().category);
         errorPairs[4] = new Pair("error_severity", error.getErrorCode().severity.name());
         // This nested timestamp is the error's own stored value, not the time toMap is called;
         // the outer map carries the latter.
         errorPairs[5] = new Pair("timestamp", error.timestamp);
         // Built mutable, unlike the outer maps, because the subtype branches below add keys to it
         // after creation.
         Map errorMap = MapsKt.mutableMapOf(errorPairs);
         // Details specific to the error type; optional fields are only added when present.
         if (error instanceof VPNServiceError.ConnectionFailed) {
            VPNServiceError.ConnectionFailed failed = (VPNServiceError.ConnectionFailed)error;
            if (failed.serverAddress != null) {
               errorMap.put("server_address", failed.serverAddress);
            }

            // retry_count is written unconditionally, while the address and network type appear
            // only when non-null.
            errorMap.put("retry_count", failed.retryCount);
            if (failed.networkType != null) {
               errorMap.put("network_type", failed.networkType);
            }
         } else if (error instanceof VPNServiceError.AuthenticationFailed) {
            VPNServiceError.AuthenticationFailed failed = (VPNServiceError.AuthenticationFailed)error;
            if (failed.serverErrorCode != null) {
               errorMap.put("server_error_code", failed.serverErrorCode);
            }

            // is_credential_issue is always present, so consumers can rely on it even when
            // server_error_code and auth_method are missing.
            errorMap.put("is_credential_issue", failed.isCredentialIssue);
            if (failed.authMethod != null) {
               errorMap.put("auth_method", failed.authMethod);
            }
         } else if (error instanceof VPNServiceError.NetworkUnavailable) {
            VPNServiceError.NetworkUnavailable unavailable = (VPNServiceError.NetworkUnavailable)error;
            if (unavailable.networkType != null) {
               errorMap.put("network_type", unavailable.networkType);
            }

            // is_temporary is always written, even when network_type is absent.
            errorMap.put("is_temporary", unavailable.isTemporary);
         } else if (error instanceof VPNServiceError.PermissionDenied) {
            VPNServiceError.PermissionDenied denied = (VPNServiceError.PermissionDenied)error;
            // Both permission fields are put without a null check, so a null permissionType would
            // be stored as a null value under its key.
            errorMap.put("permission_type", denied.permissionType);
            errorMap.put("can_retry", denied.canRetry);
         } else if (error instanceof VPNServiceError.ConfigurationInvalid) {
            VPNServiceError.ConfigurationInvalid invalid = (VPNServiceError.ConfigurationInvalid)error;
            if (invalid.configField != null) {
               errorMap.put("config_field", invalid.configField);
            }

            if (invalid.expectedFormat != null) {
               errorMap.put("expected_format", invalid.expectedFormat);
            }
         } else if (error instanceof VPNServiceError.ReconnectionFailed) {
            VPNServiceError.ReconnectionFailed failed = (VPNServiceError.ReconnectionFailed)error;
            // attempt_count is always present; last_error only when set.
            errorMap.put("attempt_count", failed.attemptCount);
            if (failed.lastError != null) {
               errorMap.put("last_error", failed.lastError);
            }
         } else if (error instanceof VPNServiceError.InterfaceError) {
            VPNServiceError.InterfaceError interfaceError = (VPNServiceError.InterfaceError)error;
            errorMap.put("interface_type", interfaceError.interfaceType);
            if (interfaceError.systemError != null) {
               errorMap.put("system_error", interfaceError.systemError);
            }
         } else if (error instanceof VPNServiceError.ServerUnavailable) {
            VPNServiceError.ServerUnavailable unavailable = (VPNServiceError.ServerUnavailable)error;
            if (unavailable.serverId != null) {
               errorMap.put("server_id", unavailable.serverId);
            }

            // alternative_available is always written, regardless of whether server_id was known.
            errorMap.put("alternative_available", unavailable.alternativeAvailable);
         } else if (error instanceof VPNServiceError.ProtocolError) {
            VPNServiceError.ProtocolError protocolError = (VPNServiceError.ProtocolError)error;
            if (protocolError.protocolVersion != null) {
               errorMap.put("protocol_version", protocolError.protocolVersion);
            }

            if (protocolError.packetType != null) {
               errorMap.put("packet_type", protocolError.packetType);
            }
         } else {
            // TimeoutError is the last accepted subtype; any other VPNServiceError subtype makes
            // toMap throw.
            if (!(error instanceof VPNServiceError.TimeoutError)) {
               throw new NoWhenBranchMatchedException();
            }

            VPNServiceError.TimeoutError timeoutError = (VPNServiceError.TimeoutError)error;
            // All three timeout fields are put unconditionally, with no null checks.
            errorMap.put("operation", timeoutError.operation);
            errorMap.put("timeout_duration", timeoutError.timeoutDuration);
            errorMap.put("expected_duration", timeoutError.expectedDuration);
         }

         Pair errorPair = new Pair("error", errorMap);
         ServerInfo lastServer = errorState.lastServer;
         Object lastServerMap;
         // A null lastServer becomes an empty map, so "last_server" is always present and always
         // map-valued, e.g. {} after an error that occurred before any server was chosen.
         if (lastServer != null) {
            lastServerMap = lastServer.toMap();
         } else {
            lastServerMap = EmptyMap.INSTANCE;
         }

         Pair[] pairs = new Pair[5];
         pairs[0] = statusPair;
         pairs[1] = messagePair;
         pairs[2] = errorPair;
         pairs[3] = new Pair("last_server", lastServerMap);
         pairs[4] = new Pair("timestamp", HeaderParser.currentTimestamp());
         // The outer Error map has five keys, with the detailed fields grouped under "error"
         // rather than flattened beside status and message.
         map = MapsKt.mapOf(pairs);
      }

      return map;
   }
}

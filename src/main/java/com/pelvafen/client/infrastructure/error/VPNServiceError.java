/*
 * Models the VPN service's failures as ten concrete error kinds, all nested subclasses of one
 * abstract Exception that is also Parcelable. Each kind holds its own message, error code and
 * kind-specific details, and defines value equality, hashing, a readable toString and a fixed
 * parcel field order. The base class branches on the concrete kind with instanceof chains to get a
 * type name, decide whether retrying can help, build a flat field map and pick a user-facing
 * message. localize reuses one ErrorMessageProvider per language from a shared concurrent cache,
 * and returns a fixed message per kind if building or querying that provider throws.
 */
package com.pelvafen.client.infrastructure.error;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.NoWhenBranchMatchedException;

/**
 * Every instanceof chain below assumes the object is one of the ten nested kinds. A new subclass
 * must be added to getErrorType, toMap and the fallback in localize; otherwise getErrorType throws
 * NoWhenBranchMatchedException, toMap leaves out its own fields, and localize throws whenever the
 * provider path fails.
 */
public abstract class VPNServiceError extends Exception implements Parcelable {
    /**
     * Each nested kind declares its own errorMessage and errorCode fields with these same names,
     * and its getters return those fields. Its constructor passes the same values to this
     * constructor, so both copies hold the same value.
     */
    public final String errorMessage;
    public final VPNErrorCode errorCode;
    /**
     * Fixed to null, and the super call also passes a null cause, so getCause always reports no
     * cause. No wrapped exception is kept with these errors.
     */
    public final Throwable cause = null;
    /**
     * Wall-clock milliseconds taken when the object is built. It goes out only through toMap;
     * equals, hashCode, toString and writeToParcel in every kind leave it out.
     */
    public final long timestamp;

    public VPNServiceError(String errorMessage, VPNErrorCode errorCode) {
        // Passing errorMessage to Exception makes getMessage return the same text as
        // getErrorMessage.
        super(errorMessage, null);
        this.timestamp = System.currentTimeMillis();
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public VPNErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public final Throwable getCause() {
        return cause;
    }

    /**
     * Gives the stable type name that toMap sends under "type". The nested classes are final
     * siblings and none extends another, so the order of the checks does not change the result.
     */
    public final String getErrorType() {
        if (this instanceof ConnectionFailed) {
            return "CONNECTION_FAILED";
        } else if (this instanceof AuthenticationFailed) {
            return "AUTHENTICATION_FAILED";
        } else if (this instanceof NetworkUnavailable) {
            return "NETWORK_UNAVAILABLE";
        } else if (this instanceof PermissionDenied) {
            return "PERMISSION_DENIED";
        } else if (this instanceof ConfigurationInvalid) {
            return "CONFIGURATION_INVALID";
        } else if (this instanceof ReconnectionFailed) {
            return "RECONNECTION_FAILED";
        } else if (this instanceof InterfaceError) {
            return "INTERFACE_ERROR";
        } else if (this instanceof ServerUnavailable) {
            return "SERVER_UNAVAILABLE";
        } else if (this instanceof ProtocolError) {
            return "PROTOCOL_ERROR";
        } else if (this instanceof TimeoutError) {
            return "TIMEOUT_ERROR";
        } else {
            // Reached only for a subclass declared outside this file, because every nested kind
            // has a branch above.
            throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Whether trying again can help (ErrorHandler logs it): not for credential problems, lasting
     * network loss, permissions that cannot be retried or an invalid configuration.
     */
    public final boolean isRecoverable() {
        // A credential problem is not recoverable. The one-argument AuthenticationFailed sets
        // isCredentialIssue to true, so AuthenticationFailed("bad password") returns false here.
        if (this instanceof AuthenticationFailed) return !((AuthenticationFailed) this).isCredentialIssue;
        // The one-argument NetworkUnavailable sets isTemporary to true, so by default that kind is
        // recoverable.
        if (this instanceof NetworkUnavailable) return ((NetworkUnavailable) this).isTemporary;
        // The no-argument PermissionDenied sets canRetry to true, so the default permission error
        // counts as recoverable.
        if (this instanceof PermissionDenied) return ((PermissionDenied) this).canRetry;
        // Every remaining kind counts as recoverable except ConfigurationInvalid. For example, a
        // TimeoutError or ServerUnavailable returns true, and any ConfigurationInvalid returns
        // false.
        return !(this instanceof ConfigurationInvalid);
    }

    /** Delay before ErrorHandler runs a retry callback, in milliseconds. */
    public long getRetryDelay() {
        // The method is not final, but no nested kind overrides it, so every kind in this file
        // reports 2000.
        return 2000L;
    }

    public final String getUserFriendlyMessage() {
        // Reads the default locale again on each call. A locale change takes effect on the next
        // call, through the provider cached for the new language.
        return localize(this);
    }

    /** The error as sent to Flutter inside a state map; optional fields only when present. */
    public final Map<String, Object> toMap() {
        // LinkedHashMap keeps insertion order, so the five common keys always come first, followed
        // by the kind-specific keys in the order written below.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getErrorType());
        map.put("message", getErrorMessage());
        // Both code and category are read through getErrorCode, so errorCode must be non-null for
        // toMap to succeed.
        map.put("error_code", getErrorCode().code);
        map.put("error_category", getErrorCode().category);
        // The timestamp is boxed as a Long, in milliseconds, taken when the error was built.
        map.put("timestamp", timestamp);
        if (this instanceof ConnectionFailed) {
            ConnectionFailed failed = (ConnectionFailed) this;
            // Nullable strings are added only when set. Primitive fields such as retry_count are
            // always present, so a receiver must handle missing string keys but can expect the
            // numeric and boolean ones.
            if (failed.serverAddress != null) map.put("server_address", failed.serverAddress);
            map.put("retry_count", failed.retryCount);
            if (failed.networkType != null) map.put("network_type", failed.networkType);
        } else if (this instanceof AuthenticationFailed) {
            AuthenticationFailed failed = (AuthenticationFailed) this;
            if (failed.serverErrorCode != null) map.put("server_error_code", failed.serverErrorCode);
            map.put("is_credential_issue", failed.isCredentialIssue);
            if (failed.authMethod != null) map.put("auth_method", failed.authMethod);
        } else if (this instanceof NetworkUnavailable) {
            NetworkUnavailable unavailable = (NetworkUnavailable) this;
            if (unavailable.networkType != null) map.put("network_type", unavailable.networkType);
            map.put("is_temporary", unavailable.isTemporary);
        } else if (this instanceof PermissionDenied) {
            // permission_type is put with no null check, so a null permission type shows up as the
            // key mapped to null rather than as a missing key.
            map.put("permission_type", ((PermissionDenied) this).permissionType);
            map.put("can_retry", ((PermissionDenied) this).canRetry);
        } else if (this instanceof ConfigurationInvalid) {
            ConfigurationInvalid invalid = (ConfigurationInvalid) this;
            if (invalid.configField != null) map.put("config_field", invalid.configField);
            if (invalid.expectedFormat != null) map.put("expected_format", invalid.expectedFormat);
        } else if (this instanceof ReconnectionFailed) {
            ReconnectionFailed failed = (ReconnectionFailed) this;
            map.put("attempt_count", failed.attemptCount);
            // last_error is left out when no earlier error text was recorded. attempt_count is
            // always sent, and is 0 from the one-argument constructor.
            if (failed.lastError != null) map.put("last_error", failed.lastError);
        } else if (this instanceof InterfaceError) {
            // interface_type is always put, and is "TUN_INTERFACE" from the one-argument
            // constructor. system_error appears only when set.
            map.put("interface_type", ((InterfaceError) this).interfaceType);
            if (((InterfaceError) this).systemError != null) map.put("system_error", ((InterfaceError) this).systemError);
        } else if (this instanceof ServerUnavailable) {
            if (((ServerUnavailable) this).serverId != null) map.put("server_id", ((ServerUnavailable) this).serverId);
            // alternative_available is always present. It is the same flag that picks between the
            // two fallback messages in localize.
            map.put("alternative_available", ((ServerUnavailable) this).alternativeAvailable);
        } else if (this instanceof ProtocolError) {
            if (((ProtocolError) this).protocolVersion != null) map.put("protocol_version", ((ProtocolError) this).protocolVersion);
            if (((ProtocolError) this).packetType != null) map.put("packet_type", ((ProtocolError) this).packetType);
        } else if (this instanceof TimeoutError) {
            // All three timeout keys are always present. The two-argument TimeoutError fills the
            // durations with 45000 and 15000.
            map.put("operation", ((TimeoutError) this).operation);
            map.put("timeout_duration", ((TimeoutError) this).timeoutDuration);
            map.put("expected_duration", ((TimeoutError) this).expectedDuration);
        }
        return map;
    }

    /**
     * A connection attempt failed. Optional details are the server address, a retry count and a
     * network type, and the error code defaults to NETWORK_UNREACHABLE.
     */
    public static final class ConnectionFailed extends VPNServiceError {
        /**
         * Android unparcels a Parcelable through a public static field named exactly CREATOR, so
         * renaming or removing this field breaks reading this kind back from a Parcel.
         */
        public static final Parcelable.Creator<VPNServiceError.ConnectionFailed> CREATOR = new ConnectionFailedCreator();
        /**
         * Shadows the base field of the same name. The getter below returns this copy, and the
         * base copy is set to the same value through super.
         */
        public final String errorMessage;
        public final String serverAddress;
        public final int retryCount;
        public final String networkType;
        public final VPNErrorCode errorCode;

        @Override
        public final String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public final VPNErrorCode getErrorCode() {
            return errorCode;
        }

        // Shorter forms: no server address, no retries, no network type, NETWORK_UNREACHABLE.
        public ConnectionFailed(String errorMessage) {
            this(errorMessage, null);
        }

        public ConnectionFailed(String errorMessage, String serverAddress) {
            this(errorMessage, serverAddress, VPNErrorCode.NETWORK_UNREACHABLE);
        }

        public ConnectionFailed(String errorMessage, String serverAddress, VPNErrorCode errorCode) {
            this(errorMessage, serverAddress, 0, null, errorCode);
        }

        /**
         * Full form that every shorter constructor reaches. It passes message and code to the base
         * class first, which also stamps the timestamp, and then stores its own copies.
         */
        public ConnectionFailed(String errorMessage, String serverAddress, int retryCount, String networkType, VPNErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.serverAddress = serverAddress;
            this.retryCount = retryCount;
            this.networkType = networkType;
            this.errorCode = errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ConnectionFailed)) {
                return false;
            }
            ConnectionFailed other2 = (ConnectionFailed) other;
            if (!Objects.equals(errorMessage, other2.errorMessage)) {
                return false;
            }
            if (!Objects.equals(serverAddress, other2.serverAddress)) {
                return false;
            }
            if (retryCount != other2.retryCount) {
                return false;
            }
            if (!Objects.equals(networkType, other2.networkType)) {
                return false;
            }
            return errorCode == other2.errorCode;
        }

        @Override
        public final int hashCode() {
            // Mixes the same five fields as equals with the usual multiply-by-31 scheme, so equal
            // objects hash alike. A null serverAddress or networkType adds 0 at its step.
            int result = errorMessage.hashCode();
            int result2 = result * 31;
            int result3 = serverAddress == null ? 0 : serverAddress.hashCode();
            int result4 = (result2 + result3) * 31 + Integer.hashCode(retryCount);
            int result5 = result4 * 31;
            int result6 = networkType == null ? 0 : networkType.hashCode();
            return (result5 + result6) * 31 + errorCode.hashCode();
        }

        @Override
        public final String toString() {
            // Prints the declared fields only. The timestamp and stack trace are not included.
            return "ConnectionFailed(errorMessage=" + errorMessage + ", serverAddress=" + serverAddress + ", retryCount=" + retryCount + ", networkType=" + networkType + ", errorCode=" + errorCode + ")";
        }

        /**
         * The field order here is the wire format. The matching Creator must read the fields in
         * exactly this order, and errorCode goes out as its enum name, so renaming an VPNErrorCode
         * constant breaks reading older parcels.
         */
        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeString(errorMessage);
            dest.writeString(serverAddress);
            dest.writeInt(retryCount);
            dest.writeString(networkType);
            dest.writeString(errorCode.name());
        }
    }

    /**
     * Authentication failed, either because the credentials were wrong or because of a server-side
     * cause. isCredentialIssue decides both isRecoverable and which fallback message localize
     * picks.
     */
    public static final class AuthenticationFailed extends VPNServiceError {
        /**
         * Parcelable lookup field for this kind; the name CREATOR is required by Android.
         */
        public static final Parcelable.Creator<VPNServiceError.AuthenticationFailed> CREATOR = new AuthenticationFailedCreator();
        public final String errorMessage;
        public final String serverErrorCode;
        public final boolean isCredentialIssue;
        public final String authMethod;
        public final VPNErrorCode errorCode;

        @Override
        public final String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public final VPNErrorCode getErrorCode() {
            return errorCode;
        }

        public final String getServerErrorCode() {
            return serverErrorCode;
        }

        // Shorter forms: no server code, a credential issue, no auth method, AUTH_INVALID_CREDENTIALS.
        public AuthenticationFailed(String errorMessage) {
            this(errorMessage, VPNErrorCode.AUTH_INVALID_CREDENTIALS);
        }

        public AuthenticationFailed(String errorMessage, VPNErrorCode errorCode) {
            this(errorMessage, null, true, null, errorCode);
        }

        /**
         * Full form. The shorter forms reach it with a null server code, isCredentialIssue true
         * and a null auth method.
         */
        public AuthenticationFailed(String errorMessage, String serverErrorCode, boolean isCredentialIssue, String authMethod, VPNErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.serverErrorCode = serverErrorCode;
            this.isCredentialIssue = isCredentialIssue;
            this.authMethod = authMethod;
            this.errorCode = errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof AuthenticationFailed)) {
                return false;
            }
            AuthenticationFailed other2 = (AuthenticationFailed) other;
            if (!Objects.equals(errorMessage, other2.errorMessage)) {
                return false;
            }
            if (!Objects.equals(serverErrorCode, other2.serverErrorCode)) {
                return false;
            }
            if (isCredentialIssue != other2.isCredentialIssue) {
                return false;
            }
            if (!Objects.equals(authMethod, other2.authMethod)) {
                return false;
            }
            return errorCode == other2.errorCode;
        }

        @Override
        public final int hashCode() {
            // Combines the fields in the same order as equals. Null serverErrorCode and authMethod
            // each add 0 before the next multiply.
            int result = errorMessage.hashCode();
            int result2 = result * 31;
            int result3 = serverErrorCode == null ? 0 : serverErrorCode.hashCode();
            int result4 = (result2 + result3) * 31 + Boolean.hashCode(isCredentialIssue);
            int result5 = result4 * 31;
            int result6 = authMethod == null ? 0 : authMethod.hashCode();
            return (result5 + result6) * 31 + errorCode.hashCode();
        }

        @Override
        public final String toString() {
            return "AuthenticationFailed(errorMessage=" + errorMessage + ", serverErrorCode=" + serverErrorCode + ", isCredentialIssue=" + isCredentialIssue + ", authMethod=" + authMethod + ", errorCode=" + errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // Same five-field order as the other kinds' writers: the nullable strings as strings,
            // the flag as an int, and the code as its enum name.
            dest.writeString(errorMessage);
            dest.writeString(serverErrorCode);
            // The boolean occupies an int slot written as 1 or 0. The matching read has to take an
            // int at this position to keep later fields aligned.
            dest.writeInt(isCredentialIssue ? 1 : 0);
            dest.writeString(authMethod);
            dest.writeString(errorCode.name());
        }
    }

    /**
     * The network is unavailable. isTemporary separates a short outage, which counts as
     * recoverable, from a lasting one, which does not.
     */
    public static final class NetworkUnavailable extends VPNServiceError {
        public static final Parcelable.Creator<VPNServiceError.NetworkUnavailable> CREATOR = new NetworkUnavailableCreator();
        public final String errorMessage;
        public final String networkType;
        public final boolean isTemporary;
        public final VPNErrorCode errorCode;

        @Override
        public final String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public final VPNErrorCode getErrorCode() {
            return errorCode;
        }

        public NetworkUnavailable(String errorMessage) {
            // Short form: no network type, temporary outage and NETWORK_UNREACHABLE, so the result
            // counts as recoverable.
            this(errorMessage, null, true, VPNErrorCode.NETWORK_UNREACHABLE);
        }

        public NetworkUnavailable(String errorMessage, String networkType, boolean isTemporary, VPNErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.networkType = networkType;
            this.isTemporary = isTemporary;
            this.errorCode = errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof NetworkUnavailable)) {
                return false;
            }
            NetworkUnavailable other2 = (NetworkUnavailable) other;
            if (!Objects.equals(errorMessage, other2.errorMessage)) {
                return false;
            }
            if (!Objects.equals(networkType, other2.networkType)) {
                return false;
            }
            if (isTemporary != other2.isTemporary) {
                return false;
            }
            return errorCode == other2.errorCode;
        }

        @Override
        public final int hashCode() {
            // Folds in message, nullable network type (0 when null), the temporary flag and the
            // code, in the same order as equals.
            int result = errorMessage.hashCode();
            int result2 = result * 31;
            int result3 = networkType == null ? 0 : networkType.hashCode();
            return ((((result2 + result3) * 31) + Boolean.hashCode(isTemporary)) * 31) + errorCode.hashCode();
        }

        @Override
        public final String toString() {
            return "NetworkUnavailable(errorMessage=" + errorMessage + ", networkType=" + networkType + ", isTemporary=" + isTemporary + ", errorCode=" + errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // Parcel order is message, network type, temporary flag as int 1 or 0, then the code
            // name.
            dest.writeString(errorMessage);
            dest.writeString(networkType);
            dest.writeInt(isTemporary ? 1 : 0);
            dest.writeString(errorCode.name());
        }
    }

    /**
     * A required permission is missing. permissionType picks among the fallback messages in
     * localize, and canRetry decides isRecoverable.
     */
    public static final class PermissionDenied extends VPNServiceError {
        public static final Parcelable.Creator<VPNServiceError.PermissionDenied> CREATOR = new PermissionDeniedCreator();
        public final String errorMessage;
        public final String permissionType;
        public final boolean canRetry;
        public final VPNErrorCode errorCode;

        @Override
        public final String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public final VPNErrorCode getErrorCode() {
            return errorCode;
        }

        public PermissionDenied() {
            // Default for a refused VPN permission: a fixed built-in message, type
            // "VPN_PERMISSION", canRetry true and PLATFORM_PERMISSION_DENIED. That type selects
            // its own fallback message in localize.
            this("VPN权限被拒绝。请在系统设置中允许此应用使用VPN功能，然后重试连接。", "VPN_PERMISSION", true, VPNErrorCode.PLATFORM_PERMISSION_DENIED);
        }

        public PermissionDenied(String errorMessage, String permissionType, boolean canRetry, VPNErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.permissionType = permissionType;
            this.canRetry = canRetry;
            this.errorCode = errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof PermissionDenied)) {
                return false;
            }
            PermissionDenied other2 = (PermissionDenied) other;
            if (!Objects.equals(errorMessage, other2.errorMessage)) {
                return false;
            }
            if (!Objects.equals(permissionType, other2.permissionType)) {
                return false;
            }
            if (canRetry != other2.canRetry) {
                return false;
            }
            return errorCode == other2.errorCode;
        }

        @Override
        public final int hashCode() {
            // permissionType is dereferenced here with no null check, so only instances with a
            // non-null permission type can be hashed.
            int result = errorMessage.hashCode();
            int result2 = result * 31;
            int result3 = permissionType.hashCode();
            return ((((result2 + result3) * 31) + Boolean.hashCode(canRetry)) * 31) + errorCode.hashCode();
        }

        @Override
        public final String toString() {
            return "PermissionDenied(errorMessage=" + errorMessage + ", permissionType=" + permissionType + ", canRetry=" + canRetry + ", errorCode=" + errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // Parcel order is message, permission type, retry flag as int 1 or 0, then the code
            // name.
            dest.writeString(errorMessage);
            dest.writeString(permissionType);
            dest.writeInt(canRetry ? 1 : 0);
            dest.writeString(errorCode.name());
        }
    }

    /**
     * The configuration is invalid. It is the only kind that isRecoverable always rejects, and it
     * can point at the offending field and the format that was expected.
     */
    public static final class ConfigurationInvalid extends VPNServiceError {
        public static final Parcelable.Creator<VPNServiceError.ConfigurationInvalid> CREATOR = new ConfigurationInvalidCreator();
        public final String errorMessage;
        public final String configField;
        public final String expectedFormat;
        public final VPNErrorCode errorCode;

        @Override
        public final String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public final VPNErrorCode getErrorCode() {
            return errorCode;
        }

        /**
         * Only one constructor. configField and expectedFormat may be null, and toMap then leaves
         * their keys out.
         */
        public ConfigurationInvalid(String errorMessage, String configField, String expectedFormat, VPNErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.configField = configField;
            this.expectedFormat = expectedFormat;
            this.errorCode = errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ConfigurationInvalid)) {
                return false;
            }
            ConfigurationInvalid other2 = (ConfigurationInvalid) other;
            if (!Objects.equals(errorMessage, other2.errorMessage)) {
                return false;
            }
            if (!Objects.equals(configField, other2.configField)) {
                return false;
            }
            if (!Objects.equals(expectedFormat, other2.expectedFormat)) {
                return false;
            }
            return errorCode == other2.errorCode;
        }

        @Override
        public final int hashCode() {
            // Null configField or expectedFormat adds 0 at its step. The fields are mixed in the
            // same order as equals.
            int result = errorMessage.hashCode();
            int result2 = result * 31;
            int result3 = configField == null ? 0 : configField.hashCode();
            int result4 = (result2 + result3) * 31;
            int result5 = expectedFormat == null ? 0 : expectedFormat.hashCode();
            return (result4 + result5) * 31 + errorCode.hashCode();
        }

        @Override
        public final String toString() {
            return "ConfigurationInvalid(errorMessage=" + errorMessage + ", configField=" + configField + ", expectedFormat=" + expectedFormat + ", errorCode=" + errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // Three strings and then the code name, with no int slots, so the matching read takes
            // four strings in this order.
            dest.writeString(errorMessage);
            dest.writeString(configField);
            dest.writeString(expectedFormat);
            dest.writeString(errorCode.name());
        }
    }

    /**
     * Automatic reconnection gave up. It records how many attempts were made and the text of the
     * last underlying error, and the code defaults to TUNNEL_CLOSED_UNEXPECTED.
     */
    public static final class ReconnectionFailed extends VPNServiceError {
        public static final Parcelable.Creator<VPNServiceError.ReconnectionFailed> CREATOR = new ReconnectionFailedCreator();
        public final String errorMessage;
        public final int attemptCount;
        public final String lastError;
        public final VPNErrorCode errorCode;

        @Override
        public final String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public final VPNErrorCode getErrorCode() {
            return errorCode;
        }

        // Shorter forms: no attempts, no last error, TUNNEL_CLOSED_UNEXPECTED.
        public ReconnectionFailed(String errorMessage) {
            this(errorMessage, 0, null);
        }

        public ReconnectionFailed(String errorMessage, int attemptCount, String lastError) {
            this(attemptCount, errorMessage, lastError, VPNErrorCode.TUNNEL_CLOSED_UNEXPECTED);
        }

        /**
         * The full form takes attemptCount first, unlike the three-argument form. The argument
         * types differ, so swapping the order does not compile instead of going wrong silently.
         */
        public ReconnectionFailed(int attemptCount, String errorMessage, String lastError, VPNErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.attemptCount = attemptCount;
            this.lastError = lastError;
            this.errorCode = errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ReconnectionFailed)) {
                return false;
            }
            ReconnectionFailed other2 = (ReconnectionFailed) other;
            if (!Objects.equals(errorMessage, other2.errorMessage)) {
                return false;
            }
            if (attemptCount != other2.attemptCount) {
                return false;
            }
            if (!Objects.equals(lastError, other2.lastError)) {
                return false;
            }
            return errorCode == other2.errorCode;
        }

        @Override
        public final int hashCode() {
            // attemptCount is mixed in second, through Integer.hashCode, so the order here matches
            // the field order of equals.
            int result = errorMessage.hashCode();
            int result2 = result * 31;
            int result3 = Integer.hashCode(attemptCount);
            int result4 = (result2 + result3) * 31;
            int result5 = lastError == null ? 0 : lastError.hashCode();
            return (result4 + result5) * 31 + errorCode.hashCode();
        }

        @Override
        public final String toString() {
            return "ReconnectionFailed(errorMessage=" + errorMessage + ", attemptCount=" + attemptCount + ", lastError=" + lastError + ", errorCode=" + errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // The attempt count sits in an int slot between the two strings, so reading it at
            // another position would shift every later field.
            dest.writeString(errorMessage);
            dest.writeInt(attemptCount);
            dest.writeString(lastError);
            dest.writeString(errorCode.name());
        }
    }

    /**
     * A fault in the tunnel interface, with the interface type and an optional system error text.
     */
    public static final class InterfaceError extends VPNServiceError {
        public static final Parcelable.Creator<VPNServiceError.InterfaceError> CREATOR = new InterfaceErrorCreator();
        public final String errorMessage;
        public final String interfaceType;
        public final String systemError;
        public final VPNErrorCode errorCode;

        @Override
        public final String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public final VPNErrorCode getErrorCode() {
            return errorCode;
        }

        public InterfaceError(String errorMessage) {
            // Short form: interface type "TUN_INTERFACE", no system error and TUNNEL_DEVICE_ERROR.
            this(errorMessage, "TUN_INTERFACE", null, VPNErrorCode.TUNNEL_DEVICE_ERROR);
        }

        public InterfaceError(String errorMessage, String interfaceType, String systemError, VPNErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.interfaceType = interfaceType;
            this.systemError = systemError;
            this.errorCode = errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof InterfaceError)) {
                return false;
            }
            InterfaceError other2 = (InterfaceError) other;
            if (!Objects.equals(errorMessage, other2.errorMessage)) {
                return false;
            }
            if (!Objects.equals(interfaceType, other2.interfaceType)) {
                return false;
            }
            if (!Objects.equals(systemError, other2.systemError)) {
                return false;
            }
            return errorCode == other2.errorCode;
        }

        @Override
        public final int hashCode() {
            int result = errorMessage.hashCode();
            // interfaceType is hashed without a null check, so it must be non-null for hashing.
            // systemError may be null and then adds 0.
            int result2 = ((result * 31) + interfaceType.hashCode()) * 31;
            int result3 = systemError == null ? 0 : systemError.hashCode();
            return ((result2 + result3) * 31) + errorCode.hashCode();
        }

        @Override
        public final String toString() {
            return "InterfaceError(errorMessage=" + errorMessage + ", interfaceType=" + interfaceType + ", systemError=" + systemError + ", errorCode=" + errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // Parcel order is message, interface type, system error, then the code name, all four
            // as strings.
            dest.writeString(errorMessage);
            dest.writeString(interfaceType);
            dest.writeString(systemError);
            dest.writeString(errorCode.name());
        }
    }

    /**
     * The chosen server cannot be used. alternativeAvailable says whether another server exists,
     * which selects the fallback message in localize.
     */
    public static final class ServerUnavailable extends VPNServiceError {
        public static final Parcelable.Creator<VPNServiceError.ServerUnavailable> CREATOR = new ServerUnavailableCreator();
        public final String errorMessage;
        public final String serverId;
        public final boolean alternativeAvailable;
        public final VPNErrorCode errorCode;

        @Override
        public final String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public final VPNErrorCode getErrorCode() {
            return errorCode;
        }

        /**
         * Only one constructor. serverId may be null and is then left out of toMap.
         */
        public ServerUnavailable(String errorMessage, String serverId, boolean alternativeAvailable, VPNErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.serverId = serverId;
            this.alternativeAvailable = alternativeAvailable;
            this.errorCode = errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ServerUnavailable)) {
                return false;
            }
            ServerUnavailable other2 = (ServerUnavailable) other;
            if (!Objects.equals(errorMessage, other2.errorMessage)) {
                return false;
            }
            if (!Objects.equals(serverId, other2.serverId)) {
                return false;
            }
            if (alternativeAvailable != other2.alternativeAvailable) {
                return false;
            }
            return errorCode == other2.errorCode;
        }

        @Override
        public final int hashCode() {
            // Null serverId adds 0. The alternative flag goes in through Boolean.hashCode before
            // the code.
            int result = errorMessage.hashCode();
            int result2 = result * 31;
            int result3 = serverId == null ? 0 : serverId.hashCode();
            return ((((result2 + result3) * 31) + Boolean.hashCode(alternativeAvailable)) * 31) + errorCode.hashCode();
        }

        @Override
        public final String toString() {
            return "ServerUnavailable(errorMessage=" + errorMessage + ", serverId=" + serverId + ", alternativeAvailable=" + alternativeAvailable + ", errorCode=" + errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // Parcel order is message, server id, alternative flag as int 1 or 0, then the code
            // name.
            dest.writeString(errorMessage);
            dest.writeString(serverId);
            dest.writeInt(alternativeAvailable ? 1 : 0);
            dest.writeString(errorCode.name());
        }
    }

    /**
     * A protocol-level failure, with an optional protocol version and packet type.
     */
    public static final class ProtocolError extends VPNServiceError {
        public static final Parcelable.Creator<VPNServiceError.ProtocolError> CREATOR = new ProtocolErrorCreator();
        public final String errorMessage;
        public final String protocolVersion;
        public final String packetType;
        public final VPNErrorCode errorCode;

        @Override
        public final String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public final VPNErrorCode getErrorCode() {
            return errorCode;
        }

        /**
         * Only one constructor. Both detail strings may be null, and toMap then leaves their keys
         * out.
         */
        public ProtocolError(String errorMessage, String protocolVersion, String packetType, VPNErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.protocolVersion = protocolVersion;
            this.packetType = packetType;
            this.errorCode = errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ProtocolError)) {
                return false;
            }
            ProtocolError other2 = (ProtocolError) other;
            if (!Objects.equals(errorMessage, other2.errorMessage)) {
                return false;
            }
            if (!Objects.equals(protocolVersion, other2.protocolVersion)) {
                return false;
            }
            if (!Objects.equals(packetType, other2.packetType)) {
                return false;
            }
            return errorCode == other2.errorCode;
        }

        @Override
        public final int hashCode() {
            // Null protocolVersion or packetType each add 0, and the fields are mixed in the same
            // order as equals.
            int result = errorMessage.hashCode();
            int result2 = result * 31;
            int result3 = protocolVersion == null ? 0 : protocolVersion.hashCode();
            int result4 = (result2 + result3) * 31;
            int result5 = packetType == null ? 0 : packetType.hashCode();
            return ((result4 + result5) * 31) + errorCode.hashCode();
        }

        @Override
        public final String toString() {
            return "ProtocolError(errorMessage=" + errorMessage + ", protocolVersion=" + protocolVersion + ", packetType=" + packetType + ", errorCode=" + errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // Four strings in a row: message, version, packet type, then the code name.
            dest.writeString(errorMessage);
            dest.writeString(protocolVersion);
            dest.writeString(packetType);
            dest.writeString(errorCode.name());
        }
    }

    /**
     * An operation took too long. It records the operation name, the timeout that was hit and the
     * duration that was expected.
     */
    public static final class TimeoutError extends VPNServiceError {
        public static final Parcelable.Creator<VPNServiceError.TimeoutError> CREATOR = new TimeoutErrorCreator();
        public final String errorMessage;
        public final String operation;
        public final long timeoutDuration;
        public final long expectedDuration;
        public final VPNErrorCode errorCode;

        @Override
        public final String getErrorMessage() {
            return errorMessage;
        }

        @Override
        public final VPNErrorCode getErrorCode() {
            return errorCode;
        }

        public TimeoutError(String errorMessage, String operation) {
            // Defaults: timeout 45000 and expected 15000, then NETWORK_TIMEOUT through the
            // four-argument form. For example, TimeoutError("msg", "handshake") carries exactly
            // those numbers.
            this(errorMessage, operation, 45000L, 15000L);
        }

        public TimeoutError(String errorMessage, String operation, long timeoutDuration, long expectedDuration) {
            this(errorMessage, operation, timeoutDuration, expectedDuration, VPNErrorCode.NETWORK_TIMEOUT);
        }

        /**
         * Full form. The durations are stored as given, with no check that timeoutDuration is
         * larger than expectedDuration.
         */
        public TimeoutError(String errorMessage, String operation, long timeoutDuration, long expectedDuration, VPNErrorCode errorCode) {
            super(errorMessage, errorCode);
            this.errorMessage = errorMessage;
            this.operation = operation;
            this.timeoutDuration = timeoutDuration;
            this.expectedDuration = expectedDuration;
            this.errorCode = errorCode;
        }

        @Override
        public final int describeContents() {
            return 0;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof TimeoutError)) {
                return false;
            }
            TimeoutError other2 = (TimeoutError) other;
            if (!Objects.equals(errorMessage, other2.errorMessage)) {
                return false;
            }
            if (!Objects.equals(operation, other2.operation)) {
                return false;
            }
            if (timeoutDuration != other2.timeoutDuration) {
                return false;
            }
            if (expectedDuration != other2.expectedDuration) {
                return false;
            }
            return errorCode == other2.errorCode;
        }

        @Override
        public final int hashCode() {
            // operation is dereferenced with no null check, so it must be non-null for hashing.
            // Both durations go in through Long.hashCode.
            int result = errorMessage.hashCode();
            int result2 = ((result * 31) + operation.hashCode()) * 31;
            int result3 = (result2 + Long.hashCode(timeoutDuration)) * 31;
            int result4 = (result3 + Long.hashCode(expectedDuration)) * 31;
            return result4 + errorCode.hashCode();
        }

        @Override
        public final String toString() {
            return "TimeoutError(errorMessage=" + errorMessage + ", operation=" + operation + ", timeoutDuration=" + timeoutDuration + ", expectedDuration=" + expectedDuration + ", errorCode=" + errorCode + ")";
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            // Both durations use long slots, eight bytes each, so the matching read has to take
            // longs at those two positions.
            dest.writeString(errorMessage);
            dest.writeString(operation);
            dest.writeLong(timeoutDuration);
            dest.writeLong(expectedDuration);
            dest.writeString(errorCode.name());
        }
    }

    /**
     * Resolves a user-facing message in two stages: first through an ErrorMessageProvider for the
     * current default language, and, if any Exception is thrown on that path, through a fixed
     * message chosen by kind and flags.
     */
    public static String localize(VPNServiceError error) {
        Locale locale = Locale.getDefault();
        String fallbackMessage;
        try {
            ConcurrentHashMap<String, ErrorMessageProvider> concurrentHashMap = ErrorMessageProvider.cache;
            String language = locale.getLanguage();
            // The cache is keyed by language only. "zh_CN" and "zh_TW", for example, share the
            // provider built from whichever of the two locales reached this point first.
            ErrorMessageProvider provider = ErrorMessageProvider.cache.get(language);
            if (provider == null) {
                provider = new ErrorMessageProvider(locale);
                // Two threads can both build a provider for the same language. putIfAbsent keeps
                // the first one stored, and the other thread switches to it, so callers end up
                // using a single provider per language.
                ErrorMessageProvider existing = ErrorMessageProvider.cache.putIfAbsent(language, provider);
                if (existing != null) {
                    provider = existing;
                }
            }
            // Any Exception from building the provider or from describeError falls into the catch
            // below instead of reaching the caller.
            return provider.describeError(error);
        } catch (Exception e) {
            // The fallback messages are fixed strings that do not depend on the locale. Most kinds
            // have one message; a few choose by a flag on the error.
            if (error instanceof ConnectionFailed) {
                fallbackMessage = "连接服务器失败，请检查网络连接后重试";
            } else if (error instanceof AuthenticationFailed) {
                // Two messages, chosen by isCredentialIssue: one for a credential problem and
                // another for a server-side authentication failure.
                fallbackMessage = ((AuthenticationFailed) error).isCredentialIssue ? "身份验证失败，请检查用户名和密码" : "服务器认证失败，请稍后重试";
            } else if (error instanceof NetworkUnavailable) {
                // isTemporary chooses between a message for a temporary outage and one for lasting
                // loss of the network.
                fallbackMessage = ((NetworkUnavailable) error).isTemporary ? "网络暂时不可用，正在尝试重新连接" : "网络不可用，请检查网络设置";
            } else if (error instanceof PermissionDenied) {
                String str = ((PermissionDenied) error).permissionType;
                // Objects.equals matches "VPN_PERMISSION" and "BATTERY_OPTIMIZATION" exactly. Any
                // other value, null included, gets the general permission message.
                if (Objects.equals(str, "VPN_PERMISSION")) {
                    fallbackMessage = "VPN权限被拒绝，请在设置中允许VPN权限";
                } else if (Objects.equals(str, "BATTERY_OPTIMIZATION")) {
                    fallbackMessage = "请将应用加入电池优化白名单以确保稳定连接";
                } else {
                    fallbackMessage = "权限被拒绝，请检查应用权限设置";
                }
            } else if (error instanceof ConfigurationInvalid) {
                fallbackMessage = "配置信息无效，请重新配置VPN设置";
            } else if (error instanceof ReconnectionFailed) {
                fallbackMessage = "自动重连失败，正在尝试恢复连接";
            } else if (error instanceof InterfaceError) {
                fallbackMessage = "VPN接口错误，请重新连接";
            } else if (error instanceof ServerUnavailable) {
                // alternativeAvailable chooses between a message for switching to another server
                // and one for the server being unavailable.
                fallbackMessage = ((ServerUnavailable) error).alternativeAvailable ? "当前服务器不可用，正在切换到其他服务器" : "服务器暂时不可用，请稍后重试";
            } else if (error instanceof ProtocolError) {
                fallbackMessage = "协议通信错误，请检查网络连接";
            } else if (error instanceof TimeoutError) {
                fallbackMessage = "操作超时，请检查网络连接后重试";
            } else {
                // Only a kind outside the ten nested classes gets here. The exception leaves the
                // catch block, so localize throws instead of returning a message.
                throw new NoWhenBranchMatchedException();
            }
            return fallbackMessage;
        }
    }
}

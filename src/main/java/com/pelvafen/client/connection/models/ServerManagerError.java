/*
 * Defines a closed family of checked exceptions for server-list management; the private
 * constructor means only the three nested classes can extend it. NoServersAvailable is one shared
 * instance with a fixed message. UpdateFailed and PingFailed each carry a reason string, put a
 * fixed prefix before it to form their message, and compare and hash by that reason alone.
 */
package com.pelvafen.client.connection.models;

public abstract class ServerManagerError extends Exception {
    /**
     * Private, so only the nested classes can extend this type and the set of error kinds stays
     * fixed.
     */
    private ServerManagerError() {}

    public static final class NoServersAvailable extends ServerManagerError {
        /**
         * The constructor is private, so every use shares this one object; its stack trace is
         * filled in once, when the class is first initialized, not where it is thrown.
         */
        public static final ServerManagerError.NoServersAvailable INSTANCE = new ServerManagerError.NoServersAvailable();
        public static final String MESSAGE = "No servers available for selection";

        private NoServersAvailable() {
            super();
        }

        @Override
        public final String getMessage() {
            return MESSAGE;
        }
    }

    public static final class UpdateFailed extends ServerManagerError {
        public final String reason;
        public final String message;

        public UpdateFailed(String reason) {
            super();
            this.reason = reason;
            // The message is built once here; String.concat throws NullPointerException for a null
            // reason, so a constructed instance always has a non-null reason.
            this.message = "Server list update failed: ".concat(reason);
        }

        @Override
        public final String getMessage() {
            return message;
        }

        @Override
        public final String toString() {
            return "UpdateFailed(reason=" + reason + ")";
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ServerManagerError.UpdateFailed)) {
                return false;
            }
            ServerManagerError.UpdateFailed failed = (ServerManagerError.UpdateFailed) o;
            // Only the reason is compared, not the message or the stack trace; the constructor
            // guarantees the reason is non-null, so this call cannot throw.
            return reason.equals(failed.reason);
        }

        @Override
        public final int hashCode() {
            return reason.hashCode();
        }
    }

    public static final class PingFailed extends ServerManagerError {
        public final String reason;
        public final String message;

        public PingFailed(String reason) {
            super();
            this.reason = reason;
            // Same rule as UpdateFailed: the message is fixed at construction, and a null reason
            // fails here with NullPointerException.
            this.message = "Ping operation failed: ".concat(reason);
        }

        @Override
        public final String getMessage() {
            return message;
        }

        @Override
        public final String toString() {
            return "PingFailed(reason=" + reason + ")";
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ServerManagerError.PingFailed)) {
                return false;
            }
            ServerManagerError.PingFailed failed = (ServerManagerError.PingFailed) o;
            return reason.equals(failed.reason);
        }

        @Override
        public final int hashCode() {
            return reason.hashCode();
        }
    }
}

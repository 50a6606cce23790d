/*
 * Gives each error sent to Flutter a numeric code and a category name. The codes are grouped in
 * blocks of a thousand per category, with General below 1000. Each constant carries only these two
 * values and no message.
 */
package com.pelvafen.client.infrastructure.error

/**
 * Error codes sent to Flutter as `error_code` / `error_category`. Written from its callers: the
 * authentication codes keep the values ConnectionManager.getVPNErrorCodeFromInt gives them
 * (2000-2003); the other values follow the same one-block-per-category layout.
 */
enum class VPNErrorCode(@JvmField val code: Int, @JvmField val category: String) {
    /**
     * The General codes run from 1 to 9, and no constant uses 0.
     */
    UNKNOWN(1, "General"),
    INTERNAL(2, "General"),
    INVALID_ARGUMENT(3, "General"),
    NOT_FOUND(4, "General"),
    ALREADY_EXISTS(5, "General"),
    RESOURCE_EXHAUSTED(6, "General"),
    PERMISSION_DENIED(7, "General"),
    UNAUTHENTICATED(8, "General"),
    UNAVAILABLE(9, "General"),

    /**
     * Each later category starts at a multiple of 1000, so code / 1000 picks out the block. For
     * example 3004 / 1000 = 3, the Tunnel block, while General's 1 to 9 give 0.
     */
    NETWORK_UNREACHABLE(1000, "Network"),
    NETWORK_TIMEOUT(1001, "Network"),
    NETWORK_DNS_FAILURE(1002, "Network"),
    NETWORK_CONNECTION_RESET(1003, "Network"),
    NETWORK_CONNECTION_CLOSED(1004, "Network"),
    NETWORK_PROXY_ERROR(1005, "Network"),
    NETWORK_TLS_ERROR(1006, "Network"),

    AUTH_INVALID_CREDENTIALS(2000, "Authentication"),
    AUTH_EXPIRED_CREDENTIALS(2001, "Authentication"),
    AUTH_RATE_LIMITED(2002, "Authentication"),
    AUTH_ACCOUNT_LOCKED(2003, "Authentication"),
    AUTH_TOKEN_INVALID(2004, "Authentication"),
    AUTH_TOKEN_EXPIRED(2005, "Authentication"),
    AUTH_MISSING_CREDENTIALS(2006, "Authentication"),

    TUNNEL_INIT_FAILED(3000, "Tunnel"),
    TUNNEL_CLOSED_UNEXPECTED(3001, "Tunnel"),
    TUNNEL_DEVICE_ERROR(3002, "Tunnel"),
    TUNNEL_ROUTE_ERROR(3003, "Tunnel"),
    TUNNEL_ENCRYPTION_ERROR(3004, "Tunnel"),

    CONFIG_INVALID(4000, "Configuration"),
    CONFIG_MISSING(4001, "Configuration"),
    CONFIG_PERMISSION_DENIED(4002, "Configuration"),

    PLATFORM_PERMISSION_DENIED(5000, "Platform"),
    PLATFORM_UNSUPPORTED(5001, "Platform"),
    PLATFORM_SYSTEM_ERROR(5002, "Platform"),

    PROTOCOL_HANDSHAKE_FAILED(6000, "Protocol"),
    PROTOCOL_ENCRYPTION_ERROR(6001, "Protocol"),
    PROTOCOL_DECRYPTION_ERROR(6002, "Protocol"),
}

/*
 * Checked exception holding just a message, with no extra fields.
 */
package com.pelvafen.client.keepalive;

public final class UnauthorizedError extends Exception {
    public UnauthorizedError(String message) {
        super(message);
    }
}

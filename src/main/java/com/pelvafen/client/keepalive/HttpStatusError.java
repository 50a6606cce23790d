/*
 * Checked exception that carries only a message and no cause.
 */
package com.pelvafen.client.keepalive;

public final class HttpStatusError extends Exception {
    public HttpStatusError(String message) {
        super(message);
    }
}

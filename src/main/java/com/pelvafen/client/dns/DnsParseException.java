/*
 * Checked exception that carries only a caller-supplied message and no cause.
 */
package com.pelvafen.client.dns;

public final class DnsParseException extends Exception {
    public DnsParseException(String message) {
        super(message);
    }
}

/*
 * Empty final holder class with no members, state or behaviour.
 */
package com.pelvafen.client.connection;

public final class ConnectionManagerKt {
}

/*
 * Supplies the current server ID as a string on demand.
 */
package com.pelvafen.client.keepalive;

public interface ServerIdProvider {
	String getCurrentServerId();
}

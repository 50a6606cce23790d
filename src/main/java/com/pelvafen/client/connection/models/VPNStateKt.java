/*
 * Current Unix time in whole seconds, with milliseconds truncated by integer division.
 */
package com.pelvafen.client.connection.models;

public final class VPNStateKt {
	static final long getNowSecs() {
		return System.currentTimeMillis() / 1000;
	}
}

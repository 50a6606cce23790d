package com.pelvafen.client.infrastructure.error;

import com.google.crypto.tink.shaded.protobuf.e_2;

import e3.a_2;

public enum ErrorSeverity {
	LOW,
	MEDIUM,
	HIGH,
	CRITICAL;

	/**
	 * Built once from values(), in the order LOW to CRITICAL.
	 */
	private static final a_2 entries = e_2.G0(values());

	public static a_2 getEntries() {
		return entries;
	}
}

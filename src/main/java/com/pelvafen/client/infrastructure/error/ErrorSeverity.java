/*
 * Four severity levels ordered from lowest to highest, so ordinal comparison follows severity;
 * getEntries returns a list built once.
 */
package com.pelvafen.client.infrastructure.error;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ErrorSeverity {
	LOW,
	MEDIUM,
	HIGH,
	CRITICAL;

	private static final EnumEntries<ErrorSeverity> entries = EnumEntriesKt.enumEntries(values());

	public static EnumEntries<ErrorSeverity> getEntries() {
		return entries;
	}
}

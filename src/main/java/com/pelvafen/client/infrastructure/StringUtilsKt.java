/*
 * Masks strings for logging by keeping at most the first two characters.
 */
package com.pelvafen.client.infrastructure;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class StringUtilsKt {
	public static final String maskForLog(String str) {
		Intrinsics.checkNotNullParameter(str, "<this>");
		// Two characters or fewer, even an empty string, show nothing: "ab" gives "***", while
		// "abc" gives "ab***".
		if (str.length() <= 2) {
			return "***";
		}
		String prefix = StringsKt.take(str, 2);
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		sb.append("***");
		return sb.toString();
	}
}

package com.pelvafen.client.infrastructure;

import l3.h_2;

public final class StringUtilsKt {
	/**
	 * Input of length 2 or less is fully hidden as "***". Longer input keeps a short prefix before
	 * "***", so the full value never reaches the log.
	 */
	public static final String maskForLog(String str) {
		h_2.e("<this>", str);
		if (str.length() <= 2) {
			return "***";
		}
		String prefix = s3.h_2.R0(2, str);
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		sb.append("***");
		return sb.toString();
	}
}

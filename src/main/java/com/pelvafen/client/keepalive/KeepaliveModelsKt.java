/*
 * Holds the default keepalive interval and a shared Json instance that is configured once for
 * tolerant decoding.
 */
package com.pelvafen.client.keepalive;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonBuilder;
import kotlinx.serialization.json.JsonKt;

public final class KeepaliveModelsKt {
	/** 保活默认间隔（秒）。 */
	public static final int DEFAULT_KEEPALIVE_INTERVAL_SEC = 600;

	private static final Json keepaliveJson = JsonKt.Json(Json.Default, KeepaliveModelsKt::configureKeepaliveJson);

	public static Unit configureKeepaliveJson(JsonBuilder builder) {
		return keepaliveJson$lambda$0(builder);
	}

	/**
	 * Unknown keys are ignored and lenient input is accepted. Defaults are written on encode, and
	 * nulls for non-null fields with defaults, as well as unknown enum values, fall back to those
	 * defaults.
	 */
	private static final Unit keepaliveJson$lambda$0(JsonBuilder Json) {
		Intrinsics.checkNotNullParameter(Json, "$this$Json");
		Json.setIgnoreUnknownKeys(true);
		Json.setLenient(true);
		Json.setEncodeDefaults(true);
		Json.setCoerceInputValues(true);
		return Unit.INSTANCE;
	}

	public static final Json getKeepaliveJson() {
		return keepaliveJson;
	}
}

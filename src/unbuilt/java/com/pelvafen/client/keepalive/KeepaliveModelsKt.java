package com.pelvafen.client.keepalive;

import com.google.crypto.tink.shaded.protobuf.e_2;

import h4.b_2;

import l3.h_2;

import x2.u_2;

public final class KeepaliveModelsKt {
	/** 保活默认间隔（秒）。 */
	public static final int DEFAULT_KEEPALIVE_INTERVAL_SEC = 600;

	/**
	 * One shared instance, configured once by keepaliveJson$lambda$0.
	 */
	private static final b_2 keepaliveJson = e_2.G(new RouteFormatLambda(3));

	public static u_2 configureKeepaliveJson(h4.e_2 builder) {
		return keepaliveJson$lambda$0(builder);
	}

	private static final u_2 keepaliveJson$lambda$0(h4.e_2 Json) {
		h_2.e("$this$Json", Json);
		// These four builder flags fix how every keepalive payload is read and written. Changing
		// them affects all users of getKeepaliveJson().
		Json.c = true;
		Json.d = true;
		Json.a = true;
		Json.h = true;
		return u_2.a;
	}

	public static final b_2 getKeepaliveJson() {
		return keepaliveJson;
	}
}

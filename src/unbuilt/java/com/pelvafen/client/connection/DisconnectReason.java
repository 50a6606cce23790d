package com.pelvafen.client.connection;

import com.google.crypto.tink.shaded.protobuf.e_2;

import e3.a_2;

/** 断连原因 */
public enum DisconnectReason {
	/** 用户主动 */
	UserInitiated,
	/** 网络切换 */
	NetworkChange,
	/** 服务器错误 */
	ServerError,
	/** 服务器主动关闭 */
	ServerInitiated;

	/**
	 * Built once at class load from values(), so it follows declaration order. Reordering the
	 * constants changes it.
	 */
	private static final a_2 entries = e_2.G0(values());

	public static a_2 getEntries() {
		return entries;
	}
}

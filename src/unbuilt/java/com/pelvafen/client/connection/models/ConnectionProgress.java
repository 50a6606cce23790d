package com.pelvafen.client.connection.models;

import com.google.crypto.tink.shaded.protobuf.e_2;

import e3.a_2;

/** 连接进度 */
public enum ConnectionProgress {
	/** 初始化 */
	INITIALIZING,
	/** 解析服务器 */
	RESOLVING_SERVER,
	/** 认证中 */
	AUTHENTICATING,
	/** 建立隧道 */
	ESTABLISHING_TUNNEL;

	/**
	 * Built once from values(), in declaration order.
	 */
	private static final a_2 entries = e_2.G0(values());

	public static a_2 getEntries() {
		return entries;
	}
}

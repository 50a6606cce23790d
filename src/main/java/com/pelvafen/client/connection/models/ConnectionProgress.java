/*
 * Connection setup stages in declaration order, from initializing to tunnel setup; the entries
 * list is cached on class load.
 */
package com.pelvafen.client.connection.models;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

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

	private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

	public static EnumEntries getEntries() {
		return entries;
	}
}

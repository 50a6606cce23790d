/*
 * Lists the four reasons a connection can end; the entries list is built once from values() and
 * returned by getEntries.
 */
package com.pelvafen.client.connection;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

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

	private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

	public static EnumEntries getEntries() {
		return entries;
	}
}

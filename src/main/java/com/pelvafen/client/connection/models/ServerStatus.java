/*
 * Serializable server availability state with three values; entries are cached eagerly and the
 * kotlinx serializer lazily.
 */
package com.pelvafen.client.connection.models;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.internal.EnumSerializer;

/** 服务器状态 */
public enum ServerStatus {
	/** 未知 */
	Unknown,
	/** 在线 */
	Online,
	/** 离线 */
	Offline;

	private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

	public static final Companion Companion = new Companion(null);
	/**
	 * The serializer is built on the first call to Companion.serializer(); under a race several
	 * may be built, but one value wins.
	 */
	private static final Lazy cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> cachedSerializerDelegate$lambda$0());

	public static EnumEntries getEntries() {
		return entries;
	}

	public static final class Companion {
		private Companion() {
		}

		private final KSerializer getCachedSerializer() {
			return (KSerializer) cachedSerializerDelegate.getValue();
		}

		/**
		 * Returns the same cached EnumSerializer on every call.
		 */
		public final KSerializer serializer() {
			return getCachedSerializer();
		}

		public Companion(DefaultConstructorMarker defaultArgsMarker) {
			this();
		}
	}

	public static KSerializer cachedSerializerDelegate$lambda$0() {
		return buildSerializer();
	}

	private static final KSerializer buildSerializer() {
		// Constants are encoded by name under this serial name, so renaming a constant changes its
		// serialized form.
		return new EnumSerializer("com.pelvafen.client.connection.models.ServerStatus", values());
	}
}

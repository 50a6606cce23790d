/*
 * Serializable enum for automatic versus manual server choice; its entries list and its kotlinx
 * serializer are each created once.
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

/** 服务器选择模式 */
public enum ServerSelectionMode {
	/** 自动选择 */
	Auto,
	/** 手动选择 */
	Manual;

	private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

	public static final Companion Companion = new Companion(null);
	/**
	 * PUBLICATION lets concurrent first callers each build a serializer, but only one is stored
	 * and later returned to everyone.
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

		public final KSerializer serializer() {
			return getCachedSerializer();
		}

		/**
		 * The marker argument is ignored; this constructor only lets the static field above create
		 * the companion.
		 */
		public Companion(DefaultConstructorMarker defaultArgsMarker) {
			this();
		}
	}

	public static KSerializer cachedSerializerDelegate$lambda$0() {
		return buildSerializer();
	}

	private static final KSerializer buildSerializer() {
		// The fully qualified class name is the serial name, so changing this string changes the
		// serializer's descriptor.
		return new EnumSerializer("com.pelvafen.client.connection.models.ServerSelectionMode", values());
	}
}

package com.pelvafen.client.connection.models;

import com.google.crypto.tink.shaded.protobuf.e_2;

import e3.a_2;

import g4.v_2;

import io.flutter.plugins.sharedpreferences.c_2;

import k4.f_2;

import kotlinx.serialization.KSerializer;

import x2.d_2;

/** 服务器状态 */
public enum ServerStatus {
	/** 未知 */
	Unknown,
	/** 在线 */
	Online,
	/** 离线 */
	Offline;

	private static final a_2 entries = e_2.G0(values());

	public static final Companion Companion = new Companion(null);
	/**
	 * Lazy in publication mode, like the other enum serializers. It is built only on the first
	 * serializer() call.
	 */
	private static final d_2 cachedSerializerDelegate = f_2.R(x2.e_2.PUBLICATION, new c_2(2));

	public static a_2 getEntries() {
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

		public Companion(l3.e_2 defaultArgsMarker) {
			this();
		}
	}

	public static KSerializer cachedSerializerDelegate$lambda$0() {
		return buildSerializer();
	}

	private static final KSerializer buildSerializer() {
		// The serial name is the fully qualified enum name. Renaming the enum or a constant
		// changes the encoded form.
		return new v_2("com.pelvafen.client.connection.models.ServerStatus", values());
	}
}

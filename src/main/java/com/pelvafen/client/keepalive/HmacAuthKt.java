/*
 * Signs HTTP requests with HMAC-SHA256 and returns the four authentication headers.
 * buildHMACAuthHeaders draws a fresh 32-character nonce and hands off to
 * buildHMACAuthHeadersWithNonce. That method validates its inputs, builds a canonical request from
 * the method, path, sorted query, body hash, timestamp and nonce, and signs it with the secret
 * key. canonicalQueryString, sha256Hex and hmacSHA256Hex are the steps of that pipeline, and the
 * format methods are the per-byte and per-entry formatters passed to joinToString.
 */
package com.pelvafen.client.keepalive;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class HmacAuthKt {
	private static final String HEADER_AUTH_APP_ID = "X-Auth-AppId";
	private static final String HEADER_AUTH_NONCE = "X-Auth-Nonce";
	private static final String HEADER_AUTH_SIGN = "X-Auth-Sign";
	private static final String HEADER_AUTH_TIMESTAMP = "X-Auth-Timestamp";

	/**
	 * Public entry points that forward to the private formatters so that method references can
	 * reach them.
	 */
	public static CharSequence formatQueryEntry(LinkedHashMap map, String key) {
		return canonicalQueryString$lambda$6(map, key);
	}

	public static CharSequence formatSha256Byte(byte b) {
		return sha256Hex$lambda$7(b);
	}

	public static CharSequence formatHmacByte(byte b) {
		return hmacSHA256Hex$lambda$8(b);
	}

	public static CharSequence formatNonceByte(byte b) {
		return generateNonceHex32$lambda$9(b);
	}

	/**
	 * 构建 HMAC 签名请求头。
	 * 含 X-Auth-AppId / X-Auth-Timestamp / X-Auth-Nonce / X-Auth-Sign；URI path 为空时 canonical path 取 "/"。
	 */
	public static final Map<String, String> buildHMACAuthHeaders(String method, String endpoint, byte[] body, String appId, String secretKey, long timestamp) throws URISyntaxException, InvalidKeyException, NoSuchAlgorithmException {
		// The timestamp is used as given and only the nonce is generated here, so repeated calls
		// with equal inputs still give different signatures.
		Intrinsics.checkNotNullParameter(method, "method");
		Intrinsics.checkNotNullParameter(endpoint, "endpoint");
		Intrinsics.checkNotNullParameter(body, "body");
		Intrinsics.checkNotNullParameter(appId, "appId");
		Intrinsics.checkNotNullParameter(secretKey, "secretKey");
		return buildHMACAuthHeadersWithNonce(method, endpoint, body, appId, secretKey, timestamp, generateNonceHex32());
	}

	/** 使用指定 nonce 构建 HMAC 请求头。 */
	public static final Map<String, String> buildHMACAuthHeadersWithNonce(String method, String endpoint, byte[] body, String appId, String secretKey, long timestamp, String nonce) throws URISyntaxException, InvalidKeyException, NoSuchAlgorithmException {
		Intrinsics.checkNotNullParameter(method, "method");
		Intrinsics.checkNotNullParameter(endpoint, "endpoint");
		Intrinsics.checkNotNullParameter(body, "body");
		Intrinsics.checkNotNullParameter(appId, "appId");
		Intrinsics.checkNotNullParameter(secretKey, "secretKey");
		Intrinsics.checkNotNullParameter(nonce, "nonce");
		// The method is trimmed and upper-cased with Locale.ROOT, so " get " signs as "GET"
		// regardless of device locale.
		String upperCase = StringsKt.trim((CharSequence) method).toString().toUpperCase(Locale.ROOT);
		Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
		// A blank or whitespace-only method, endpoint, appId, secretKey or nonce raises
		// IllegalArgumentException before any hashing.
		if (upperCase.length() <= 0) {
			throw new IllegalArgumentException("method is empty");
		}
		if (StringsKt.trim((CharSequence) endpoint).toString().length() <= 0) {
			throw new IllegalArgumentException("endpoint is empty");
		}
		if (StringsKt.trim((CharSequence) appId).toString().length() <= 0) {
			throw new IllegalArgumentException("appID is empty");
		}
		if (StringsKt.trim((CharSequence) secretKey).toString().length() <= 0) {
			throw new IllegalArgumentException("secretKey is empty");
		}
		if (StringsKt.trim((CharSequence) nonce).toString().length() <= 0) {
			throw new IllegalArgumentException("nonce is empty");
		}
		// A malformed endpoint throws URISyntaxException; only the path and raw query are used, so
		// scheme and host do not enter the signature.
		URI uri = new URI(endpoint);
		String path = uri.getPath();
		if (path == null) {
			path = "";
		}
		if (path.length() == 0) {
			path = "/";
		}
		String canonicalQueryString = canonicalQueryString(uri.getRawQuery());
		String sha256Hex = sha256Hex(body);
		String timestampText = String.valueOf(timestamp);
		// Six fields are joined with newlines in this fixed order, for example
		// "GET\n/v1/x\na=1\n<body hex>\n1000\n<nonce>"; reordering them changes every signature.
		List canonicalParts = CollectionsKt.listOf(new String[]{upperCase, path, canonicalQueryString, sha256Hex, timestampText, nonce});
		Charset charset = Charsets.UTF_8;
		// The key is the untrimmed secretKey as UTF-8 bytes; the trim above only checks that it is
		// not blank.
		byte[] bytes = secretKey.getBytes(charset);
		Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
		String canonicalRequest = CollectionsKt.joinToString(canonicalParts, "\n", "", "", -1, "...", null);
		byte[] requestBytes = canonicalRequest.getBytes(charset);
		Intrinsics.checkNotNullExpressionValue(requestBytes, "getBytes(...)");
		// X-Auth-Sign is the lowercase hex HMAC of the canonical request, 64 characters long.
		return MapsKt.mapOf(new Pair("X-Auth-AppId", appId), new Pair(HEADER_AUTH_TIMESTAMP, timestampText), new Pair(HEADER_AUTH_NONCE, nonce), new Pair(HEADER_AUTH_SIGN, hmacSHA256Hex(bytes, requestBytes)));
	}

	public static final String canonicalQueryString(String str) {
		// A null or empty query yields an empty string, which still occupies its line in the
		// canonical request.
		if (str == null || str.length() == 0) {
			return "";
		}
		LinkedHashMap linkedHashMap = new LinkedHashMap();
		for (String pair : (List<String>) StringsKt.split(str, new String[]{"&"}, false, 0)) {
			int separatorIndex = StringsKt.indexOf(pair, '=', 0, false);
			String rawKey = separatorIndex < 0 ? pair : pair.substring(0, separatorIndex);
			Intrinsics.checkNotNullExpressionValue(rawKey, "substring(...)");
			String key = decodeQueryComponent(rawKey);
			// Duplicate keys keep only their first value, and a pair without "=" gets an empty
			// value: "b=2&a=1&a=3&c" yields b=2, a=1 and c="".
			if (!linkedHashMap.containsKey(key)) {
				String value = separatorIndex < 0 ? "" : decodeQueryComponent(pair.substring(separatorIndex + 1));
				Intrinsics.checkNotNullExpressionValue(value, "substring(...)");
				linkedHashMap.put(key, value);
			}
		}
		Collection keys = linkedHashMap.keySet();
		Intrinsics.checkNotNullExpressionValue(keys, "<get-keys>(...)");
		// 按 key 排序
		List sortedKeys;
		if (keys.size() <= 1) {
			sortedKeys = CollectionsKt.toList(keys);
		} else {
			// Keys sort in String natural order, by UTF-16 code units, so uppercase letters come
			// before lowercase ones.
			Comparable[] keyArray = (Comparable[]) keys.toArray(new Comparable[0]);
			if (keyArray.length > 1) {
				Arrays.sort(keyArray);
			}
			sortedKeys = ArraysKt.asList(keyArray);
		}
		// The output uses decoded keys and values without re-encoding; the example above becomes
		// "a=1&b=2&c=".
		return CollectionsKt.joinToString(sortedKeys, "&", "", "", -1, "...", key -> formatQueryEntry(linkedHashMap, (String) key));
	}

	private static final CharSequence canonicalQueryString$lambda$6(LinkedHashMap map, String key) {
		Intrinsics.checkNotNullParameter(key, "key");
		return key + "=" + map.get(key);
	}

	private static final String decodeQueryComponent(String str) {
		try {
			// URLDecoder turns "+" into a space and %XX escapes into UTF-8 characters; an invalid
			// escape makes it throw, and the raw text is returned instead.
			String decode = URLDecoder.decode(str, "UTF-8");
			Intrinsics.checkNotNull(decode);
			return decode;
		} catch (Exception unused) {
			return str;
		}
	}

	/** 生成 16 字节随机 nonce，小写 hex 32 字符。 */
	public static final String generateNonceHex32() {
		byte[] nonceBytes = new byte[16];
		new SecureRandom().nextBytes(nonceBytes);
		return ArraysKt.joinToString(nonceBytes, "", "", "", -1, "...", HmacAuthKt::formatNonceByte);
	}

	private static final CharSequence generateNonceHex32$lambda$9(byte b) {
		// %02x on a Byte prints negative values in their unsigned form, so -1 becomes "ff" and
		// every byte gives exactly two lowercase digits.
		return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
	}

	public static final String hmacSHA256Hex(byte[] key, byte[] message) throws InvalidKeyException, NoSuchAlgorithmException {
		Intrinsics.checkNotNullParameter(key, "key");
		Intrinsics.checkNotNullParameter(message, "message");
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		// HmacSHA256 yields 32 bytes, hence a 64-character hex string.
		return ArraysKt.joinToString(mac.doFinal(message), "", "", "", -1, "...", HmacAuthKt::formatHmacByte);
	}

	private static final CharSequence hmacSHA256Hex$lambda$8(byte b) {
		return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
	}

	public static final String sha256Hex(byte[] data) throws NoSuchAlgorithmException {
		Intrinsics.checkNotNullParameter(data, "data");
		// SHA-256 of the whole body, also 64 hex characters; an empty array is hashed like any
		// other.
		return ArraysKt.joinToString(MessageDigest.getInstance("SHA-256").digest(data), "", "", "", -1, "...", HmacAuthKt::formatSha256Byte);
	}

	private static final CharSequence sha256Hex$lambda$7(byte b) {
		return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
	}
}

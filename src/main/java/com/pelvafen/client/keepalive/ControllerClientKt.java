/*
 * Reads a stream into a byte array, stopping at a byte limit or at end of stream.
 */
package com.pelvafen.client.keepalive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;

public final class ControllerClientKt {
	private static final int CONTROLLER_CLIENT_TIMEOUT_MS = 5000;
	private static final int KEEPALIVE_MAX_RETRIES = 1;
	/**
	 * 1048576 bytes is 1 MiB.
	 */
	private static final int MAX_RESPONSE_BODY_BYTES = 1048576;

	/**
	 * 有上限地从输入流读取，最多 maxBytes 字节。
	 * 流耗尽或达到上限时停止读取。
	 */
	static final byte[] readBytesLimited(InputStream inputStream, int maxBytes) throws IOException {
		// Chunks never exceed 8192 bytes or what remains. With maxBytes 20000 and a 30000-byte
		// stream, 20000 bytes are read and the rest stays unread; maxBytes 0 returns an empty
		// array.
		int min = Math.min(maxBytes, 8192);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(min);
		byte[] buffer = new byte[min];
		int remaining = maxBytes;
		while (remaining > 0) {
			int read = inputStream.read(buffer, 0, Math.min(min, remaining));
			if (read < 0) {
				break;
			}
			byteArrayOutputStream.write(buffer, 0, read);
			remaining -= read;
		}
		byte[] byteArray = byteArrayOutputStream.toByteArray();
		Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
		return byteArray;
	}
}

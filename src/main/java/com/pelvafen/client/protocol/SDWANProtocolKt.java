/*
 * Scans the given bytes for the earliest offset from which a chain of [type][length][value] items
 * runs exactly to the end. The chain must contain a type 1 item and a valid type 15 code item. The
 * method then returns that offset with the code and any type 16 message.
 */
package com.pelvafen.client.protocol;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class SDWANProtocolKt {
    public static final AuthVerifyRejectSuffix findAuthVerifyRejectSuffix(byte[] postMD5) {
        Intrinsics.checkNotNullParameter(postMD5, "postMD5");
        int length = postMD5.length;
        if (length < 2) {
            return null;
        }
        // Try each start offset; the suffix must be a well-formed chain of
        // [type][length][value] items that ends exactly at the end of the data
        for (int i = 0; i < length; i++) {
            byte[] message = null;
            Integer code = null;
            int hasTypeOne = 0;
            int pos = i;
            int valid = 1;
            while (pos < length && length - pos >= 2) {
                int type = postMD5[pos] & 255;
                int itemLength = postMD5[pos + 1] & 255;
                // Length counts the two header bytes, so a value under 2 would not advance and
                // ends the chain. Items of other types are skipped by their length.
                if (itemLength < 2) {
                    break;
                }
                int end = itemLength + pos;
                if (end > length) {
                    break;
                }
                if (type == 1) {
                    hasTypeOne = 1;
                } else if (type == 15) {
                    if (itemLength != 6) {
                        valid = 0;
                    } else {
                        // The four value bytes form a big-endian int. For example, items 01 02 0F
                        // 06 00 00 01 F4 at offset 0 give code 500 with no message.
                        code = ((postMD5[pos + 5] & 255) | ((postMD5[pos + 4] & 255) << 8) | ((postMD5[pos + 2] & 255) << 24) | ((postMD5[pos + 3] & 255) << 16));
                    }
                } else if (type == 16) {
                    message = ArraysKt.copyOfRange(postMD5, pos + 2, end);
                }
                if (valid == 0) {
                    break;
                }
                pos = end;
            }
            // Later type 15 or type 16 items overwrite earlier ones. A chain that stops short of
            // the end is rejected at this offset, and the scan moves on to the next offset.
            if (valid != 0 && pos == length && hasTypeOne != 0 && code != null) {
                return new AuthVerifyRejectSuffix(i, code, message);
            }
        }
        return null;
    }
}

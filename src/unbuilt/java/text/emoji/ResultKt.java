/*
 * Parses DNS queries from raw bytes and builds UDP/IPv4 DNS responses, packs and parses duration
 * values, computes a Poly1305 tag, and also holds Android navigation, permission and emoji-font
 * helpers, small collection utilities and abstract hooks for subclasses. A raw query goes through
 * parseDnsQuery into a DnsMessage. buildDnsPacket puts that message's question bytes behind a
 * response header and hands the result to buildIpv4Packet, which adds the IP and UDP headers and
 * their checksums through checksumWords. Durations are packed into a long shifted left by one,
 * with a low bit of 0 for nanoseconds and 1 for milliseconds; parseIsoDuration builds them through
 * parseLongSafe, toDurationValue, convertDouble, toDurationMillis and encodeSaturated. poly1305Mac
 * relies on readUInt32LE and writeUInt32LE, parseRemoteConfig on toStringList, and normalizeHosts
 * on normalizeHostname. The class declares no fields, so the static methods share no state and
 * need no call order.
 */
package text.emoji;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.BaseBundle;
import android.os.Binder;
import android.os.Build;
import android.text.InputFilter;
import android.text.method.TransformationMethod;
import android.util.Log;

import androidx.activity.StringFormatter;

import app.collections.ByteArrays;
import app.collections.EmptyLists;
import app.collections.EmptySets;
import app.collections.IndexedList;
import app.collections.MapsKt;
import app.sytetec.DnsMessage;
import app.sytetec.FilterConfig;
import app.sytetec.Q2ExtensionAdvancedConfig;
import app.sytetec.TunnelMode;
import app.keepalive.AesCipher;
import app.keepalive.KeepaliveClient;
import app.vpn.util.HeaderParser;
import appops.AppOpsApi29;
import appops.AppOpsCompat;
import com.pelvafen.client.dns.DnsParseException;
import compat.AndroidVersionHolder;
import durations.Duration;
import durations.DurationConstants;
import durations.DurationUnit;
import flatbuffer.FontMetadata;
import fonts.FontProviderRequest;
import functions.Function0;
import intrinsics.Intrinsics;
import navigation.NavigableActivity;
import net.evmevik.DnsChangeResult;
import net.evmevik.SRDnsKey;
import net.evmevik.SREntry;
import net.evmevik.SRGroup;
import platform.SuppressedMethodHolder;
import ranges.IntProgression;
import ranges.IntProgressionIterator;
import ranges.IntRange;
import runtime.Failure;
import runtime.Lazy;
import runtime.LazyThreadSafetyMode;
import runtime.Pair;
import runtime.SafePublicationLazyImpl;
import runtime.SynchronizedLazyImpl;
import runtime.UNINITIALIZED_VALUE;
import runtime.UnsafeLazyImpl;
import service.ServiceState;
import state.AppState;
import state.StateEvent;
import state.StateHolder;
import strings.StringsJvm;
import strings.StringsKt;
import support.Preconditions;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.NoWhenBranchMatchedException;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ResultKt {
    /**
     * Resolves an activity's declared parent: the parentActivityName attribute first, then the
     * "android.support.PARENT_ACTIVITY" meta-data value, and null when neither exists. The flags
     * passed to getActivityInfo differ from API 29 on, and NameNotFoundException reaches the
     * caller when the component is not found.
     */
    public static String getParentActivityName(Activity activity, ComponentName componentName) throws PackageManager.NameNotFoundException {
        ActivityInfo activityInfo = activity.getPackageManager().getActivityInfo(componentName, Build.VERSION.SDK_INT >= 29 ? 269222528 : 787072);
        String str = activityInfo.parentActivityName;
        if (str != null) {
            return str;
        }
        BaseBundle bundle = activityInfo.metaData;
        if (bundle == null) {
            return null;
        }
        String string = bundle.getString("android.support.PARENT_ACTIVITY");
        if (string != null) {
            // A value starting with '.' is relative to the app's package, so ".MainActivity" in
            // package "com.example" becomes "com.example.MainActivity"; any other value is
            // returned unchanged.
            return string.charAt(0) == '.' ? activity.getPackageName() + string : string;
        }
        return null;
    }

    /**
     * Maps the mode's ordinal to a Lazy implementation: 0 gives SynchronizedLazyImpl, 1 gives
     * SafePublicationLazyImpl and 2 gives UnsafeLazyImpl, while any other ordinal throws
     * NoWhenBranchMatchedException. The initializer is only stored here, not run.
     */
    public static Lazy createForMode(LazyThreadSafetyMode mode, Function0 initializer) {
        Intrinsics.checkNotNullParameter(mode, "mode");
        Lazy lazy;
        int iOrdinal = mode.ordinal();
        if (iOrdinal == 0) {
            lazy = new SynchronizedLazyImpl(initializer);
        } else {
            // The two branches below start with _value holding the shared UNINITIALIZED_VALUE
            // instance instead of null.
            UNINITIALIZED_VALUE uninitialized = UNINITIALIZED_VALUE.INSTANCE;
            if (iOrdinal == 1) {
                SafePublicationLazyImpl safePublicationLazy = new SafePublicationLazyImpl();
                safePublicationLazy.initializer = initializer;
                safePublicationLazy._value = uninitialized;
                lazy = safePublicationLazy;
            } else {
                if (iOrdinal != 2) {
                    throw new NoWhenBranchMatchedException();
                }
                UnsafeLazyImpl unsafeLazy = new UnsafeLazyImpl();
                unsafeLazy.initializer = initializer;
                unsafeLazy._value = uninitialized;
                lazy = unsafeLazy;
            }
        }
        return lazy;
    }

    /**
     * Returns an immutable one-element list; Collections.singletonList also accepts a null
     * element.
     */
    public static List toSingletonList(Object obj) {
        List listSingletonList = Collections.singletonList(obj);
        Intrinsics.checkNotNullExpressionValue(listSingletonList, "singletonList(...)");
        return listSingletonList;
    }

    /**
     * Reads four bytes at i6 as an unsigned little-endian 32-bit value, so bytes 01 02 03 04 give
     * 0x04030201. i6 + 3 must lie inside the array.
     */
    public static long readUInt32LE(byte[] bArr, int i6) {
        int low = (bArr[i6] & 255) | ((bArr[i6 + 1] & 255) << 8) | ((bArr[i6 + 2] & 255) << 16);
        // Shifting the top byte as an int can go negative, so the result is masked to the low 32
        // bits of the long; bytes FF FF FF FF give 4294967295 rather than -1.
        return (((bArr[i6 + 3] & 255) << 24) | low) & 4294967295L;
    }

    /**
     * Lowercases with Locale.ROOT so the result does not depend on the device language, then
     * removes a single trailing dot. "Example.COM." becomes "example.com", "a.." becomes "a." and
     * "." becomes the empty string.
     */
    public static final String normalizeHostname(String s6) {
        Intrinsics.checkNotNullParameter(s6, "s");
        String lowerCase = s6.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return lowerCase.length() > 0 && StringsKt.lastChar(lowerCase) == '.' ? StringsKt.dropLastChar(lowerCase) : lowerCase;
    }

    /**
     * Reads four bytes at i6 as a big-endian 32-bit value returned as a signed int, so a first
     * byte of 0x80 or more gives a negative result: bytes 80 00 00 01 give -2147483647.
     */
    public static final int readUInt32BE(byte[] bArr, int i6) {
        return ((bArr[i6] & 255) << 24) | ((bArr[i6 + 1] & 255) << 16) | ((bArr[i6 + 2] & 255) << 8) | (bArr[i6 + 3] & 255);
    }

    /**
     * Builds a FilterConfig from JSON text. The version and mode strings default to empty, the
     * three arrays go through toStringList, and drop_secure_dns defaults to false. Blank input, or
     * any exception while parsing such as malformed JSON, yields the no-argument FilterConfig
     * instead of throwing.
     */
    public static final FilterConfig parseRemoteConfig(String s6) {
        FilterConfig filterConfig;
        try {
            if (StringsKt.isBlank(s6)) {
                return new FilterConfig();
            }
            JSONObject jSONObject = new JSONObject(s6);
            String strOptString = jSONObject.optString("version", "");
            Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
            String string = jSONObject.optString("mode", "");
            Intrinsics.checkNotNullExpressionValue(string, "optString(...)");
            List stringList = toStringList(jSONObject.optJSONArray("inclusive"));
            List stringList2 = toStringList(jSONObject.optJSONArray("exclusive"));
            boolean zOptBoolean = jSONObject.optBoolean("drop_secure_dns", false);
            List stringList3 = toStringList(jSONObject.optJSONArray("secure_dns_hosts"));
            filterConfig = new FilterConfig(strOptString, string, stringList, stringList2, zOptBoolean, stringList3);
        } catch (Exception unused) {
            filterConfig = new FilterConfig();
        }
        return filterConfig;
    }

    /**
     * Parses a signed decimal into a long. With at most 16 digits after an optional sign no
     * overflow is possible, so Long.parseLong handles the value directly once a leading '+' is
     * removed. An empty string or stray characters make Long.parseLong throw
     * NumberFormatException.
     */
    public static final long parseLongSafe(String s6) {
        int length = s6.length();
        int i6 = (length <= 0 || !StringsKt.containsChar("+-", s6.charAt(0))) ? 0 : 1;
        if (length - i6 <= 16) {
            return Long.parseLong(StringsJvm.startsWith(s6, "+") ? StringsKt.substringFrom(1, s6) : s6);
        }
        IntProgression intProgression = new IntRange(i6, StringsKt.getLastIndex(s6), 1);
        if (!(intProgression instanceof Collection) || !((Collection) intProgression).isEmpty()) {
            IntProgressionIterator intProgressionIterator = (IntProgressionIterator) intProgression.iterator();
            while (intProgressionIterator.hasNext) {
                char cCharAt = s6.charAt(intProgressionIterator.nextInt());
                // Any non-digit in a longer value sends it to Long.parseLong, which throws for it.
                // Trace: "99999999999999999999" has 20 digits and no other character, so it
                // returns Long.MAX_VALUE; the same digits after '-' return Long.MIN_VALUE.
                if ('0' > cCharAt || cCharAt >= ':') {
                    return Long.parseLong(StringsJvm.startsWith(s6, "+") ? StringsKt.substringFrom(1, s6) : s6);
                }
            }
        }
        // an all-digit value too long for a long saturates
        return s6.charAt(0) == '-' ? Long.MIN_VALUE : Long.MAX_VALUE;
    }

    /**
     * Reads a DNS query from raw bytes: the 12-byte header's id and section counts, the first
     * question's name, type and class, and, when there is exactly one question, the class of the
     * first OPT record among the later records. Structural errors in the header or the question
     * throw DnsParseException. A malformed record section only ends the search, which leaves
     * optClass at 0.
     */
    public static final DnsMessage parseDnsQuery(byte[] bArr) throws DnsParseException {
        Intrinsics.checkNotNullParameter(bArr, "data");
        if (bArr.length < 12) {
            throw new DnsParseException("dns: packet shorter than header");
        }
        int optClass = 0;
        // Header fields are big-endian 16-bit words: the id at 0, then the question, answer,
        // authority and additional counts at 4, 6, 8 and 10. The flags word at 2 is not read.
        int id = readUnsignedShort(bArr, 0);
        int questionCount = readUnsignedShort(bArr, 4);
        int answerCount = readUnsignedShort(bArr, 6);
        int authorityCount = readUnsignedShort(bArr, 8);
        int additionalCount = readUnsignedShort(bArr, 10);
        if (questionCount == 0) {
            throw new DnsParseException("dns: qdcount is zero");
        }
        StringBuilder sb = new StringBuilder();
        int nameLength = 0;
        int nextLabel;
        // Walks the question name label by label from offset 12. Trace: bytes 07 "Example" 03
        // "com" 00 give the name "example.com" and nameLength 12, with the zero byte at 24, so
        // type and class sit at 25..28 and offset becomes 29. Running off the end before a zero
        // label reaches the "truncated qname" throw.
        for (int position = 12; position < bArr.length; position = nextLabel) {
            byte labelByte = bArr[position];
            int labelLength = labelByte & 255;
            if (labelLength == 0) {
                String name = sb.toString();
                int fixedFieldsStart = position + 1;
                int offset = fixedFieldsStart + 4;
                if (offset > bArr.length) {
                    throw new DnsParseException("dns: truncated question fixed fields");
                }
                int questionType = readUnsignedShort(bArr, fixedFieldsStart);
                int questionClass = readUnsignedShort(bArr, fixedFieldsStart + 2);
                // The copied question runs from the first name byte through type and class, bytes
                // 12..28 in the trace above, and leaves out the header and every later section.
                byte[] question = ByteArrays.copyOfRange(bArr, 12, offset);
                if (questionCount == 1) {
                    // Records from all three later sections are walked in sequence with no
                    // per-section handling, because only an OPT record's class is looked for.
                    int recordCount = answerCount + authorityCount + additionalCount;
                    for (int record = 0; record < recordCount; record++) {
                        // skip the record's owner name
                        Integer nameEnd;
                        do {
                            nameEnd = null;
                            if (offset >= bArr.length) {
                                break;
                            }
                            byte nameByte = bArr[offset];
                            int length = nameByte & 255;
                            if (length == 0) {
                                offset++;
                                nameEnd = offset;
                                break;
                            }
                            // The top two bits of a length byte pick the form: 00 is a plain
                            // label, 11 (192) is a two-byte compression pointer that ends the
                            // name, and the other two forms stop the walk as malformed.
                            int kind = nameByte & 192;
                            if (kind == 192) {
                                offset += 2;
                                if (offset <= bArr.length) {
                                    nameEnd = offset;
                                }
                                break;
                            }
                            if (kind != 0) {
                                break;
                            }
                            offset += length + 1;
                        } while (offset <= bArr.length);
                        if (nameEnd == null) {
                            break;
                        }
                        /**
                         * A record's fixed part is the 10 bytes after its name: type, class, a
                         * 4-byte TTL and the 16-bit data length at +8. That length moves offset
                         * past the record data to the next record.
                         */
                        int recordStart = nameEnd;
                        int dataStart = recordStart + 10;
                        if (dataStart > bArr.length) {
                            break;
                        }
                        int recordType = readUnsignedShort(bArr, recordStart);
                        int recordClass = readUnsignedShort(bArr, recordStart + 2);
                        offset = readUnsignedShort(bArr, recordStart + 8) + dataStart;
                        if (offset > bArr.length) {
                            break;
                        }
                        // OPT pseudo-record: its class carries the advertised UDP payload size
                        if (recordType == 41) {
                            optClass = recordClass;
                            break;
                        }
                    }
                }
                return new DnsMessage(id, questionCount, name, questionType, questionClass, question, optClass);
            }
            // A length byte with either of its top two bits set is refused here, so the question
            // name holds only plain labels.
            if ((labelByte & 192) != 0) {
                throw new DnsParseException("dns: compression pointer in question");
            }
            position++;
            nextLabel = position + labelLength;
            if (nextLabel > bArr.length) {
                throw new DnsParseException("dns: label overruns packet");
            }
            // nameLength counts each label's length byte plus its characters, but not the final
            // zero byte, and must stay at or below 255.
            nameLength += labelLength + 1;
            if (nameLength > 255) {
                throw new DnsParseException("dns: qname exceeds 255 bytes");
            }
            if (sb.length() > 0) {
                sb.append('.');
            }
            int index = 0;
            while (index < labelLength) {
                int character = bArr[position + index] & 255;
                // Only ASCII 'A'..'Z' (65..90) are lowercased, by adding 32; every other byte,
                // including non-ASCII ones, is appended as the char with the same value.
                if (65 <= character && character < 91) {
                    character += 32;
                }
                sb.append((char) character);
                index++;
                optClass = 0;
            }
        }
        throw new DnsParseException("dns: truncated qname");
    }

    /**
     * Finds a metadata blob inside a memory-mapped font file and wraps it as a FontMetadata. It
     * scans the big-endian table directory for one tag, then that table's entry list for either of
     * two tags, and reads little-endian FlatBuffer root fields at the resulting offset. A missing
     * tag, or a table count over 100, throws IOException("Cannot read metadata.").
     */
    public static FontMetadata readFontMetadata(MappedByteBuffer mappedByteBuffer) throws IOException {
        boolean z6;
        // The duplicate shares the mapped bytes but has its own position and byte order, so the
        // caller's buffer is left as it was; the result keeps the duplicate.
        ByteBuffer byteBufferDuplicate = mappedByteBuffer.duplicate();
        byteBufferDuplicate.order(ByteOrder.BIG_ENDIAN);
        // Skips the first 4 bytes to reach the 16-bit table count, then 6 more bytes to reach the
        // first table record.
        byteBufferDuplicate.position(byteBufferDuplicate.position() + 4);
        int s6 = byteBufferDuplicate.getShort() & 65535;
        if (s6 > 100) {
            throw new IOException("Cannot read metadata.");
        }
        byteBufferDuplicate.position(byteBufferDuplicate.position() + 6);
        long j6 = -1;
        int i6 = 0;
        loop0: while (true) {
            if (i6 >= s6) {
                z6 = false;
                break;
            }
            // Each table record is 16 bytes: a tag, 4 skipped bytes, a 32-bit offset read as
            // unsigned, and 4 more skipped bytes. j6 is overwritten for every record, but z6
            // ensures only the matching record's offset is used.
            int i7 = byteBufferDuplicate.getInt();
            byteBufferDuplicate.position(byteBufferDuplicate.position() + 4);
            long j7 = byteBufferDuplicate.getInt() & 4294967295L;
            byteBufferDuplicate.position(byteBufferDuplicate.position() + 4);
            if (1835365473 == i7) {
                j6 = j7;
                z6 = true;
                break loop0;
            } else {
                i6++;
                j6 = j7;
            }
        }
        if (z6) {
            // The added and subtracted position cancel out, leaving the position at absolute
            // offset j6, the start of the table found; the next 12 bytes are skipped to reach the
            // entry count.
            byteBufferDuplicate.position(((int) (j6 - byteBufferDuplicate.position())) + byteBufferDuplicate.position());
            byteBufferDuplicate.position(byteBufferDuplicate.position() + 12);
            long j8 = byteBufferDuplicate.getInt() & 4294967295L;
            boolean z7 = false;
            long j9 = -1;
            int i8 = 0;
            while (i8 < j8) {
                // Entries are 12 bytes each: a tag, an offset relative to the table start, and a
                // third word that is read and discarded. j6 + j9 then gives the blob's absolute
                // position.
                int i9 = byteBufferDuplicate.getInt();
                long j10 = byteBufferDuplicate.getInt() & 4294967295L;
                byteBufferDuplicate.getInt();
                if (1164798569 == i9 || 1701669481 == i9) {
                    j9 = j10;
                    z7 = true;
                    break;
                }
                i8++;
                j9 = j10;
            }
            if (z7) {
                byteBufferDuplicate.position((int) (j6 + j9));
                FontMetadata fontMetadata = new FontMetadata();
                // The blob is a FlatBuffer, so it is read little-endian: its first int is the root
                // table's offset from the blob start, and the int stored at the root gives the
                // distance back to that table's vtable.
                byteBufferDuplicate.order(ByteOrder.LITTLE_ENDIAN);
                int i10 = byteBufferDuplicate.getInt(byteBufferDuplicate.position());
                int iPosition = byteBufferDuplicate.position() + i10;
                fontMetadata.buffer = byteBufferDuplicate;
                fontMetadata.tableStart = iPosition;
                int i11 = iPosition - byteBufferDuplicate.getInt(iPosition);
                fontMetadata.tableOffset = i11;
                // count takes the 16-bit value at the start of that vtable.
                fontMetadata.count = ((ByteBuffer) fontMetadata.buffer).getShort(i11);
                return fontMetadata;
            }
        }
        throw new IOException("Cannot read metadata.");
    }

    /**
     * Converts a JSON array into a list of its non-blank string values. A null array gives the
     * shared EmptyLists.EMPTY, and elements that optString renders as blank are skipped. The list
     * is presized to the array length.
     */
    public static final List toStringList(JSONArray jSONArray) {
        if (jSONArray == null) {
            return EmptyLists.EMPTY;
        }
        ArrayList arrayList = new ArrayList(jSONArray.length());
        int length = jSONArray.length();
        for (int i6 = 0; i6 < length; i6++) {
            String strOptString = jSONArray.optString(i6, "");
            Intrinsics.checkNotNull(strOptString);
            if (!StringsKt.isBlank(strOptString)) {
                arrayList.add(strOptString);
            }
        }
        return arrayList;
    }

    /**
     * Sets elements from index i6 up to but not including i7 to null. Nothing changes when i6 >=
     * i7, and an index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public static final void fillNulls(Object[] objArr, int i6, int i7) {
        Intrinsics.checkNotNullParameter(objArr, "<this>");
        while (i6 < i7) {
            objArr[i6] = null;
            i6++;
        }
    }

    /**
     * Returns EmptySets.EMPTY for no arguments and an immutable Collections.singleton for one. For
     * more, it returns a LinkedHashSet that keeps first-seen order and collapses repeats, so
     * setOf(a, b, a) holds a then b. That set is presized through MapsKt.mapCapacity.
     */
    public static Set setOf(Object... objArr) {
        Set setSingleton;
        int length = objArr.length;
        if (length == 0) {
            setSingleton = EmptySets.EMPTY;
        } else if (length != 1) {
            setSingleton = new LinkedHashSet(MapsKt.mapCapacity(objArr.length));
            int length2 = objArr.length;
            for (int i6 = 0; i6 < length2; i6++) {
                setSingleton.add(objArr[i6]);
            }
        } else {
            setSingleton = Collections.singleton(objArr[0]);
            Intrinsics.checkNotNullExpressionValue(setSingleton, "singleton(...)");
        }
        return setSingleton;
    }

    /**
     * Captures the text Throwable.printStackTrace writes, causes included, as a String; flushing
     * the PrintWriter first ensures all of it has reached the StringWriter.
     */
    public static String stackTraceToString(Exception exc) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        exc.printStackTrace(printWriter);
        printWriter.flush();
        String string = stringWriter.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    /**
     * Adds up the bytes from i6 up to i7 as big-endian 16-bit words for the Internet checksum,
     * without folding the carries. An odd trailing byte counts as a word's high half: bytes 12 34
     * 56 sum to 0x1234 + 0x5600 = 0x6834. The callers fold the long result to 16 bits themselves.
     */
    public static final long checksumWords(byte[] bArr, int i6, int i7) {
        long j6 = 0;
        while (true) {
            int i8 = i6 + 1;
            if (i8 >= i7) {
                return i6 < i7 ? j6 + ((bArr[i6] & 255) << 8) : j6;
            }
            j6 += (bArr[i8] & 255) | ((bArr[i6] & 255) << 8);
            i6 += 2;
        }
    }

    /**
     * Builds a DNS response carrying the query's id and question bytes and no answer records, then
     * wraps it in UDP and IPv4 through buildIpv4Packet. The low four bits of i6 become the
     * response code. i7 and i8 are the source address and port, and i9 and i10 the destination
     * address and port, in the order buildIpv4Packet expects.
     */
    public static final byte[] buildDnsPacket(DnsMessage dnsMessage, int i6, int i7, int i8, int i9, int i10) {
        byte[] question = dnsMessage.questionBytes;
        byte[] bArr = new byte[question.length + 12];
        int i11 = dnsMessage.id;
        bArr[0] = (byte) ((i11 >>> 8) & 255);
        bArr[1] = (byte) (i11 & 255);
        // Flag byte 0x81 sets the response bit and the recursion-desired bit. The next byte sets
        // recursion-available and carries the response code, so i6 = 3 gives 0x83.
        bArr[2] = -127;
        bArr[3] = (byte) ((i6 & 15) | 128);
        // The question count is 1 and the answer count 0. Bytes 8..11, the authority and
        // additional counts, keep the array's zero default, so no OPT record is sent back.
        bArr[4] = 0;
        bArr[5] = 1;
        bArr[7] = bArr[6] = 0;
        ByteArrays.copyInto(question, bArr, 12);
        return buildIpv4Packet(i7, i8, i9, i10, bArr);
    }

    /**
     * Returns normally for any value that is not a Failure; for a Failure it rethrows the stored
     * exception unchanged through sneakyThrow, whether that exception is checked or not.
     */
    public static final void throwIfFailed(Object obj) {
        try {
            if (obj instanceof Failure) {
                throw ((Failure) obj).exception;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Puts the name first and the value second, the reverse of the parameter order.
     */
    public static final Pair wrapNamedValue(Object obj, String str) {
        return new Pair(str, obj);
    }

    /**
     * Writes the low 32 bits of j6 little-endian at offset i6, lowest byte first, so 0x04030201
     * becomes bytes 01 02 03 04. Higher bits are dropped, and i6 + 3 must lie inside the array.
     */
    public static void writeUInt32LE(byte[] bArr, long j6, int i6) {
        for (int i7 = 0; i7 < 4; i7++) {
            bArr[i6 + i7] = (byte) (255 & j6);
            j6 >>= 8;
        }
    }

    public static final String formatAddressPort(int i6, int i7) {
        return ((i6 >>> 24) & 255) + "." + ((i6 >>> 16) & 255) + "." + ((i6 >>> 8) & 255) + "." + (i6 & 255) + ":" + i7
                + ":true";
    }

    /**
     * Packs j6 in the given unit as a duration value. If it fits the nanosecond range, it is
     * converted to nanoseconds and shifted: 5 seconds becomes 5,000,000,000 ns, stored as
     * 10,000,000,000. A larger value is converted to milliseconds, passed through
     * HeaderParser.clampDuration and stored by encodeSaturated.
     */
    public static final long toDurationValue(long j6, DurationUnit durationUnit) {
        Intrinsics.checkNotNullParameter(durationUnit, "unit");
        DurationUnit nanoseconds = DurationUnit.NANOSECONDS;
        Intrinsics.checkNotNullParameter(nanoseconds, "sourceUnit");
        TimeUnit unitTimeUnit = durationUnit.timeUnit;
        TimeUnit nanosTimeUnit = nanoseconds.timeUnit;
        // 4611686018426999999 ns is below 2^62, so doubling it still fits in a long. Converting it
        // to the caller's unit gives the largest magnitude accepted, 4611686018 for seconds.
        long maxInUnit = unitTimeUnit.convert(4611686018426999999L, nanosTimeUnit);
        if (-maxInUnit <= j6 && j6 <= maxInUnit) {
            // nanoseconds are stored shifted left by one with the low bit clear
            long nanos = nanosTimeUnit.convert(j6, unitTimeUnit) << 1;
            int durationInit = Duration.INIT;
            int constantsInit = DurationConstants.INIT;
            return nanos;
        }
        DurationUnit milliseconds = DurationUnit.MILLISECONDS;
        Intrinsics.checkNotNullParameter(milliseconds, "targetUnit");
        return encodeSaturated(HeaderParser.clampDuration(milliseconds.timeUnit.convert(j6, unitTimeUnit)));
    }

    /**
     * Parses an ISO-8601 style duration such as "PT1H30M" or "-P2DT0.5S" into a packed duration
     * value. After an optional sign and the 'P', a day part may come before 'T', and hours,
     * minutes and seconds after it; Duration.plus adds each part to the running sum. Empty input,
     * no components, a missing 'P', an unknown unit or a bad order throws
     * IllegalArgumentException.
     */
    public static final long parseIsoDuration(String s6) {
        int length = s6.length();
        if (length == 0) {
            throw new IllegalArgumentException("The string is empty");
        }
        int durationInit = Duration.INIT;
        char cCharAt = s6.charAt(0);
        int i7;
        if (cCharAt != '+' && cCharAt != '-') {
            i7 = 0;
        } else {
            i7 = 1;
        }
        // z6 records whether the skipped sign is '-', checked through
        // HeaderParser.charsEqualIgnoreCase; it is applied only after every component has been
        // added.
        boolean z6 = i7 > 0 && s6.length() > 0 && HeaderParser.charsEqualIgnoreCase(s6.charAt(0), '-', false);
        if (length <= i7) {
            throw new IllegalArgumentException("No components");
        }
        if (s6.charAt(i7) != 'P') {
            throw new IllegalArgumentException();
        }
        int i8 = i7 + 1;
        if (i8 == length) {
            throw new IllegalArgumentException();
        }
        DurationUnit durationUnit = null;
        long j7 = 0;
        boolean z7 = false;
        while (i8 < length) {
            // 'T' switches from date units to time units; a second 'T', or a 'T' at the very end,
            // is rejected.
            if (s6.charAt(i8) == 'T') {
                if (z7 || ++i8 == length) {
                    throw new IllegalArgumentException();
                }
                z7 = true;
                continue;
            }
            int i9;
            // A value runs over digits and any of '+', '-' and '.', so "1.5" and "-3" are each
            // read whole and the first other character is taken as the unit.
            for (i9 = i8; i9 < s6.length(); i9++) {
                char cCharAt2 = s6.charAt(i9);
                if (('0' > cCharAt2 || cCharAt2 >= ':') && !StringsKt.containsChar("+-.", cCharAt2)) {
                    break;
                }
            }
            String strSubstring = s6.substring(i8, i9);
            Intrinsics.checkNotNullExpressionValue(strSubstring, "substring(...)");
            if (strSubstring.length() == 0) {
                throw new IllegalArgumentException();
            }
            // unitIndex is the character right after the value; reaching the end of the string
            // there means a value with no unit, as in "PT5".
            int unitIndex = strSubstring.length() + i8;
            if (unitIndex < 0 || unitIndex >= s6.length()) {
                throw new IllegalArgumentException("Missing unit for value ".concat(strSubstring));
            }
            char cCharAt3 = s6.charAt(unitIndex);
            i8 = unitIndex + 1;
            DurationUnit durationUnit2;
            // Before 'T' only 'D' is accepted, and after it only 'H', 'M' and 'S', so 'M' can only
            // mean minutes.
            if (!z7) {
                if (cCharAt3 != 'D') {
                    throw new IllegalArgumentException("Invalid or unsupported duration ISO non-time unit: " + cCharAt3);
                }
                durationUnit2 = DurationUnit.DAYS;
            } else if (cCharAt3 != 'H') {
                if (cCharAt3 != 'M') {
                    if (cCharAt3 != 'S') {
                        throw new IllegalArgumentException("Invalid duration ISO time unit: " + cCharAt3);
                    }
                    durationUnit2 = DurationUnit.SECONDS;
                } else {
                    durationUnit2 = DurationUnit.MINUTES;
                }
            } else {
                durationUnit2 = DurationUnit.HOURS;
            }
            // Each unit must compare greater than the next in DurationUnit's order; a repeated
            // unit compares equal and is rejected too, so "PT1M1M" throws.
            if (durationUnit != null && durationUnit.compareTo(durationUnit2) <= 0) {
                throw new IllegalArgumentException("Unexpected order of duration components");
            }
            int iIndexOfChar$default = StringsKt.indexOfChar$default(strSubstring, '.', 0, false, 6);
            // Only seconds take a fraction, and only when the '.' is not the first character; in
            // any other unit a '.' reaches parseLongSafe, whose NumberFormatException is an
            // IllegalArgumentException. Trace for "PT1.5S": 1 second is added, then ".5" becomes
            // 0.5 s, which converts to 500,000,000 ns and is stored shifted as 1,000,000,000.
            if (durationUnit2 == DurationUnit.SECONDS && iIndexOfChar$default > 0) {
                String strSubstring2 = strSubstring.substring(0, iIndexOfChar$default);
                Intrinsics.checkNotNullExpressionValue(strSubstring2, "substring(...)");
                long j9 = Duration.plus(j7, toDurationValue(parseLongSafe(strSubstring2), durationUnit2));
                String strSubstring3 = strSubstring.substring(iIndexOfChar$default);
                Intrinsics.checkNotNullExpressionValue(strSubstring3, "substring(...)");
                double d6 = Double.parseDouble(strSubstring3);
                double dConvertDouble = convertDouble(d6, durationUnit2, DurationUnit.NANOSECONDS);
                if (Double.isNaN(dConvertDouble)) {
                    throw new IllegalArgumentException("Duration value cannot be NaN.");
                }
                if (Double.isNaN(dConvertDouble)) {
                    throw new IllegalArgumentException("Cannot round NaN value.");
                }
                long jRound = Math.round(dConvertDouble);
                long fraction;
                // A rounded fraction outside the nanosecond range is converted to milliseconds
                // instead and packed through toDurationMillis.
                if (-4611686018426999999L <= jRound && jRound < 4611686018427000000L) {
                    fraction = jRound << 1;
                    int fractionDurationInit = Duration.INIT;
                    int fractionConstantsInit = DurationConstants.INIT;
                } else {
                    double dConvertDouble2 = convertDouble(d6, durationUnit2, DurationUnit.MILLISECONDS);
                    if (Double.isNaN(dConvertDouble2)) {
                        throw new IllegalArgumentException("Cannot round NaN value.");
                    }
                    fraction = toDurationMillis(Math.round(dConvertDouble2));
                }
                j7 = Duration.plus(j9, fraction);
            } else {
                // Whole values in any unit go through parseLongSafe, so an over-long all-digit
                // value saturates before toDurationValue converts it.
                j7 = Duration.plus(j7, toDurationValue(parseLongSafe(strSubstring), durationUnit2));
            }
            durationUnit = durationUnit2;
        }
        // Negation keeps the low bit: the nanosecond value 10,000,000,000 becomes -10,000,000,000,
        // and the millisecond value 6001 (3000 ms) becomes -5999, which still has its low bit set
        // and reads back as -3000 ms.
        if (z6) {
            // negate the value, keeping the unit bit
            j7 = (-(j7 >> 1) << 1) + ((int) j7 & 1);
            int constantsInit = DurationConstants.INIT;
        }
        return j7;
    }

    /**
     * Formats j6 in radix i6 as an unsigned 64-bit number. A non-negative value goes straight to
     * Long.toString. A negative value is halved with an unsigned shift before dividing, the
     * quotient is doubled, and a remainder of radix or more is corrected once. Trace for -1 in
     * radix 10: quotient 1844674407370955160 and remainder 15 become 1844674407370955161 and 5,
     * giving "18446744073709551615".
     */
    public static final String toUnsignedRadixString(long j6, int i6) {
        if (j6 >= 0) {
            HeaderParser.checkRadix(i6);
            String string = Long.toString(j6, i6);
            Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
            return string;
        }
        long j7 = i6;
        long j8 = ((j6 >>> 1) / j7) << 1;
        long j9 = j6 - (j8 * j7);
        if (j9 >= j7) {
            j9 -= j7;
            j8++;
        }
        HeaderParser.checkRadix(i6);
        String string2 = Long.toString(j8, i6);
        Intrinsics.checkNotNullExpressionValue(string2, "toString(...)");
        HeaderParser.checkRadix(i6);
        String string3 = Long.toString(j9, i6);
        Intrinsics.checkNotNullExpressionValue(string3, "toString(...)");
        return string2.concat(string3);
    }

    /**
     * True only when the list has exactly i7 elements and each one equals, by Intrinsics.areEqual,
     * the array element at the same position counted from i6. A count of zero matches only an
     * empty list.
     */
    public static final boolean matchesListPrefix(Object[] objArr, int i6, int i7, List list) {
        if (i7 != list.size()) {
            return false;
        }
        for (int i8 = 0; i8 < i7; i8++) {
            if (!Intrinsics.areEqual(objArr[i6 + i8], list.get(i8))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the function and returns its Boolean result, or false when it throws
     * ClassNotFoundException or NoSuchMethodException; any other exception propagates.
     */
    public static final boolean invokeSafely(Function0 function0) {
        boolean result = false;
        try {
            // the invoked function may throw these without declaring them
            if (false) {
                throw (ClassNotFoundException) null;
            }
            if (false) {
                throw (NoSuchMethodException) null;
            }
            result = (Boolean) function0.invoke();
        } catch (ClassNotFoundException | NoSuchMethodException unused) {
        }
        return result;
    }

    /**
     * Renders i7 array elements from index i6 as "[a, b]", or "[]" for a count of zero. An element
     * that is the collection itself prints as "(this Collection)", which stops a self-containing
     * collection from recursing through its own toString. The builder is presized for about three
     * characters per element.
     */
    public static final String arrayToString(Object[] objArr, int i6, int i7, IndexedList indexedList) {
        StringBuilder sb = new StringBuilder((i7 * 3) + 2);
        sb.append("[");
        for (int i8 = 0; i8 < i7; i8++) {
            if (i8 > 0) {
                sb.append(", ");
            }
            Object obj = objArr[i6 + i8];
            if (obj == indexedList) {
                sb.append("(this Collection)");
            } else {
                sb.append(obj);
            }
        }
        sb.append("]");
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    /**
     * Attaches th2 to th as a suppressed exception, but skips the call when both are the same
     * object, which Throwable.addSuppressed rejects. When AndroidVersionHolder reports an SDK
     * below 19, the reflected SuppressedMethodHolder.addSuppressed is used, and nothing happens if
     * it is null; an unknown SDK takes the direct call. Anything thrown, reflection errors
     * included, is rethrown unchecked.
     */
    public static void addSuppressedCompat(Throwable th, Throwable th2) {
        try {
            Intrinsics.checkNotNullParameter(th, "<this>");
            Intrinsics.checkNotNullParameter(th2, "exception");
            if (th != th2) {
                Integer num = AndroidVersionHolder.sdkVersion;
                if (num != null && num.intValue() < 19) {
                    Method method = SuppressedMethodHolder.addSuppressed;
                    if (method != null) {
                        method.invoke(th, th2);
                    }
                } else {
                    th.addSuppressed(th2);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads a big-endian unsigned 16-bit value in 0..65535, so bytes 01 02 give 258; i6 + 1 must
     * lie inside the array.
     */
    public static final int readUnsignedShort(byte[] bArr, int i6) {
        return ((bArr[i6] & 255) << 8) | (bArr[i6 + 1] & 255);
    }

    /**
     * Computes the same big-endian unsigned 16-bit value as readUnsignedShort.
     */
    public static final int readUnsignedShortBE(byte[] bArr, int i6) {
        return ((bArr[i6] & 255) << 8) | (bArr[i6 + 1] & 255);
    }

    /**
     * Normalizes each host with normalizeHostname into a set and drops results that come out
     * empty, such as "" or ".". "A.com" and "a.com." collapse into the single entry "a.com".
     */
    public static HashSet normalizeHosts(List list) {
        Intrinsics.checkNotNullParameter(list, "hosts");
        HashSet hashSet = new HashSet(list.size());
        Iterator it = list.iterator();
        while (it.hasNext()) {
            String strNormalizeHostname = normalizeHostname((String) it.next());
            if (strNormalizeHostname.length() > 0) {
                hashSet.add(strNormalizeHostname);
            }
        }
        return hashSet;
    }

    /**
     * Checks a half-open range [i6, i7) against size i8. A negative start or an end past the size
     * throws IndexOutOfBoundsException first; only after that does a start greater than the end
     * throw IllegalArgumentException. With size 4, (2, 5) fails the first check and (3, 2) the
     * second.
     */
    public static void checkRangeBounds(int i6, int i7, int i8) {
        if (i6 < 0 || i7 > i8) {
            throw new IndexOutOfBoundsException("fromIndex: " + i6 + ", toIndex: " + i7 + ", size: " + i8);
        }
        if (i6 <= i7) {
            return;
        }
        throw new IllegalArgumentException(StringFormatter.format("fromIndex: ", i6, " > toIndex: ", i7));
    }

    /**
     * Checks a permission for this process and returns 0 when it is granted, -1 when the
     * permission itself is denied, and -2 when it is granted but its app op is not allowed. A
     * permission with no app op counts as granted once checkPermission passes.
     */
    public static int checkAppPermission(Context context, String str) {
        int iMyPid = android.os.Process.myPid();
        int iMyUid = android.os.Process.myUid();
        String packageName = context.getPackageName();
        int iCheckPermission = context.checkPermission(str, iMyPid, iMyUid);
        int result = -1;
        if (iCheckPermission != -1) {
            String strPermissionToOp = AppOpsCompat.permissionToOp(str);
            if (strPermissionToOp != null) {
                // When the context gives no package name, the first package registered for the uid
                // is used; if there is none, the result stays -1.
                if (packageName == null) {
                    String[] packagesForUid = context.getPackageManager().getPackagesForUid(iMyUid);
                    if (packagesForUid == null || packagesForUid.length <= 0) {
                        return result;
                    }
                    packageName = packagesForUid[0];
                }
                int currentUid = android.os.Process.myUid();
                String currentPackageName = context.getPackageName();
                int mode;
                // Compares the uid and package with this process's values read again. On API 29
                // and later, the op is noted for the Binder calling uid and, if that is allowed,
                // noted again for this uid under the context's op package name. Every other case
                // only checks the op with checkOpNoThrow, which records no access.
                if (currentUid == iMyUid && Objects.equals(currentPackageName, packageName)) {
                    if (Build.VERSION.SDK_INT >= 29) {
                        AppOpsManager manager = AppOpsApi29.getManager(context);
                        mode = AppOpsApi29.noteOpNoThrow(manager, strPermissionToOp, Binder.getCallingUid(), packageName);
                        if (mode == 0) {
                            mode = AppOpsApi29.noteOpNoThrow(manager, strPermissionToOp, iMyUid, AppOpsApi29.getOpPackageName(context));
                        }
                    } else {
                        mode = AppOpsCompat.checkOpNoThrow(AppOpsCompat.getSystemService(context, AppOpsManager.class), strPermissionToOp, packageName);
                    }
                } else {
                    mode = AppOpsCompat.checkOpNoThrow(AppOpsCompat.getSystemService(context, AppOpsManager.class), strPermissionToOp, packageName);
                }
                // Mode 0 is AppOpsManager.MODE_ALLOWED; any other mode returns -2.
                if (mode != 0) {
                    return -2;
                }
            }
            result = 0;
        }
        return result;
    }

    /**
     * Compares two lists of SRGroup and two SRDnsKey values. It returns ConfigChanged when the
     * group count, any group's id, names or primaryIndex, any entry count, or any entry's id,
     * name, encryptAlgo, encryptKey, ip, keepalive, ingress or path id differ, or when the keys
     * are not equal. Otherwise it returns StatusOnly if any entry's status differs at the same
     * position, and None if none does.
     */
    public static DnsChangeResult diffDnsConfig(List list, List list2, SRDnsKey sRDnsKey, SRDnsKey sRDnsKey2) {
        Intrinsics.checkNotNullParameter(list, "old");
        Intrinsics.checkNotNullParameter(list2, "new");
        Intrinsics.checkNotNullParameter(sRDnsKey, "oldDns");
        if (list.size() == list2.size()) {
            int size = list.size();
            for (int i6 = 0; i6 < size; i6++) {
                SRGroup sRGroup = (SRGroup) list.get(i6);
                SRGroup sRGroup2 = (SRGroup) list2.get(i6);
                // Groups and entries are matched by position, so the same groups in a different
                // order count as a configuration change.
                if (sRGroup.id != sRGroup2.id || !Intrinsics.areEqual(sRGroup.name, sRGroup2.name) || !Intrinsics.areEqual(sRGroup.nameEn, sRGroup2.nameEn) || sRGroup.primaryIndex != sRGroup2.primaryIndex) {
                    return DnsChangeResult.ConfigChanged;
                }
                List list3 = sRGroup.sr;
                int size2 = list3.size();
                List list4 = sRGroup2.sr;
                if (size2 != list4.size()) {
                    return DnsChangeResult.ConfigChanged;
                }
                int size3 = list3.size();
                for (int i7 = 0; i7 < size3; i7++) {
                    SREntry sREntry = (SREntry) list3.get(i7);
                    SREntry sREntry2 = (SREntry) list4.get(i7);
                    if (sREntry.id != sREntry2.id || !Intrinsics.areEqual(sREntry.name, sREntry2.name) || !Intrinsics.areEqual(sREntry.encryptAlgo, sREntry2.encryptAlgo) || !Intrinsics.areEqual(sREntry.encryptKey, sREntry2.encryptKey) || !Intrinsics.areEqual(sREntry.ip, sREntry2.ip) || !Intrinsics.areEqual(sREntry.keepalive, sREntry2.keepalive) || !Intrinsics.areEqual(sREntry.ingress, sREntry2.ingress) || !Intrinsics.areEqual(sREntry.path.id, sREntry2.path.id)) {
                        return DnsChangeResult.ConfigChanged;
                    }
                }
            }
            if (sRDnsKey.equals(sRDnsKey2)) {
                // configuration is unchanged; only entry statuses may differ
                if (list.size() == list2.size()) {
                    int size4 = list.size();
                    for (int i6 = 0; i6 < size4; i6++) {
                        if (((SRGroup) list.get(i6)).sr.size() != ((SRGroup) list2.get(i6)).sr.size()) {
                            return DnsChangeResult.StatusOnly;
                        }
                        int size5 = ((SRGroup) list.get(i6)).sr.size();
                        for (int i7 = 0; i7 < size5; i7++) {
                            if (!Intrinsics.areEqual(((SREntry) ((SRGroup) list.get(i6)).sr.get(i7)).status, ((SREntry) ((SRGroup) list2.get(i6)).sr.get(i7)).status)) {
                                return DnsChangeResult.StatusOnly;
                            }
                        }
                    }
                    return DnsChangeResult.None;
                }
                return DnsChangeResult.StatusOnly;
            }
        }
        return DnsChangeResult.ConfigChanged;
    }

    /**
     * Computes a 16-byte Poly1305 tag of bArr2 under the 32-byte one-time key bArr: the first 16
     * key bytes give the multiplier r and the last 16 the final addend s. The accumulator h is
     * kept in five 26-bit limbs so every product fits in a long. An empty message leaves h at 0,
     * so the tag equals s.
     */
    public static byte[] poly1305Mac(byte[] bArr, byte[] bArr2) {
        if (bArr.length != 32) {
            throw new IllegalArgumentException("The key length in bytes must be 32.");
        }
        // clamped r in 26-bit limbs
        long r0 = readUInt32LE(bArr, 0) & 0x3ffffffL;
        // Each limb reads an overlapping 32-bit window 26 bits further on (bytes 0, 3, 6, 9 and 12
        // with shifts 0, 2, 4, 6 and 8). The masks also clear the bits that Poly1305 clamping
        // requires to be zero.
        long r1 = readUInt32LE(bArr, 3) >> 2 & 0x3ffff03L;
        long r2 = readUInt32LE(bArr, 6) >> 4 & 0x3ffc0ffL;
        long r3 = readUInt32LE(bArr, 9) >> 6 & 0x3f03fffL;
        long r4 = readUInt32LE(bArr, 12) >> 8 & 0xfffffL;
        // 2^130 is congruent to 5 modulo the prime 2^130 - 5, so partial products that overflow
        // limb 4 wrap into the lower limbs multiplied by 5. Precomputing r times 5 saves that
        // multiplication in every block.
        long s1 = r1 * 5L;
        long s2 = r2 * 5L;
        long s3 = r3 * 5L;
        long s4 = r4 * 5L;
        byte[] block = new byte[17];
        long h1 = 0L;
        int offset = 0;
        long h2 = 0L;
        long h3 = 0L;
        long h4 = 0L;
        long h0 = 0L;
        while (offset < bArr2.length) {
            int min = Math.min(16, bArr2.length - offset);
            System.arraycopy(bArr2, offset, block, 0, min);
            // A full 16-byte block puts the 1 in block[16], which the shift by 24 places at bit
            // 128 inside limb 4. A shorter final block gets the 1 right after its last byte, with
            // zeros after it and block[16] cleared; for a 3-byte tail the 1 goes to block[3] and
            // block[4..16] are zero.
            block[min] = 1;
            if (min != 16) {
                min++;
                Arrays.fill(block, min, 17, (byte) 0);
            }
            long t0 = h0 + (readUInt32LE(block, 0) & 0x3ffffffL);
            long t1 = h1 + (readUInt32LE(block, 3) >> 2 & 0x3ffffffL);
            long t2 = h2 + (readUInt32LE(block, 6) >> 4 & 0x3ffffffL);
            long t3 = h3 + (readUInt32LE(block, 9) >> 6 & 0x3ffffffL);
            long t4 = h4 + (readUInt32LE(block, 12) >> 8 & 0x3ffffffL | block[16] << 24);
            // h plus the block is multiplied by r modulo 2^130 - 5 one limb at a time, each d
            // passing its bits above 26 on to the next, and the carry out of the top limb
            // re-enters limb 0 multiplied by 5.
            long d0 = t4 * s1 + (t3 * s2 + (t2 * s3 + (t1 * s4 + t0 * r0)));
            long d1 = t4 * s2 + (t3 * s3 + (t2 * s4 + (t1 * r0 + t0 * r1))) + (d0 >> 26);
            long d2 = t4 * s3 + (t3 * s4 + (t2 * r0 + (t1 * r1 + t0 * r2))) + (d1 >> 26);
            long d3 = t4 * s4 + (t3 * r0 + (t2 * r1 + (t1 * r2 + t0 * r3))) + (d2 >> 26);
            long d4 = t4 * r0 + (t3 * r1 + (t2 * r2 + (t1 * r3 + t0 * r4))) + (d3 >> 26);
            h4 = d4 & 0x3ffffffL;
            long carry = (d4 >> 26) * 5L + (d0 & 0x3ffffffL);
            h1 = (d1 & 0x3ffffffL) + (carry >> 26);
            offset += 16;
            h2 = d2 & 0x3ffffffL;
            h3 = d3 & 0x3ffffffL;
            h0 = carry & 0x3ffffffL;
        }
        // After the last block, one more carry pass brings every limb back under 2^26 before the
        // final reduction.
        long carry2 = h2 + (h1 >> 26);
        long g2 = carry2 & 0x3ffffffL;
        long carry3 = h3 + (carry2 >> 26);
        long g3 = carry3 & 0x3ffffffL;
        long carry4 = h4 + (carry3 >> 26);
        long g4 = carry4 & 0x3ffffffL;
        long carry0 = (carry4 >> 26) * 5L + h0;
        long g0 = carry0 & 0x3ffffffL;
        long g1 = (h1 & 0x3ffffffL) + (carry0 >> 26);
        // h + 5 - 2^130 decides whether h or h - p is the reduced value
        long f0 = g0 + 5L;
        long f1 = g1 + (f0 >> 26);
        long f2 = g2 + (f1 >> 26);
        long f3 = g3 + (f2 >> 26);
        // 67108864 is 2^26, which is 2^130 at limb 4's position, so f = h + 5 - 2^130 = h - p, and
        // a negative f4 means h < p. The sign mask then picks g, which is h itself, or f, without
        // branching on the value.
        long f4 = g4 + (f3 >> 26) - 67108864L;
        long keepMask = f4 >> 63;
        long takeMask = ~keepMask;
        long m1 = g1 & keepMask | f1 & 0x3ffffffL & takeMask;
        long m2 = g2 & keepMask | f2 & 0x3ffffffL & takeMask;
        long m3 = g3 & keepMask | f3 & 0x3ffffffL & takeMask;
        // The chosen limbs are packed into four 32-bit words and s from key bytes 16..31 is added
        // with carries. The top word's carry is dropped, so the tag is (h + s) mod 2^128 written
        // little-endian.
        long w0 = readUInt32LE(bArr, 16) + ((g0 & keepMask | f0 & 0x3ffffffL & takeMask | m1 << 26) & 0xffffffffL);
        long w1 = readUInt32LE(bArr, 20) + ((m1 >> 6 | m2 << 20) & 0xffffffffL) + (w0 >> 32);
        long w2 = readUInt32LE(bArr, 24) + ((m2 >> 12 | m3 << 14) & 0xffffffffL) + (w1 >> 32);
        long w3 = readUInt32LE(bArr, 28) + (((f4 & takeMask | g4 & keepMask) << 8 | m3 >> 18) & 0xffffffffL) + (w2 >> 32) & 0xffffffffL;
        byte[] tag = new byte[16];
        writeUInt32LE(tag, w0 & 0xffffffffL, 0);
        writeUInt32LE(tag, w1 & 0xffffffffL, 4);
        writeUInt32LE(tag, w2 & 0xffffffffL, 8);
        writeUInt32LE(tag, w3, 12);
        return tag;
    }

    /**
     * Converts a double between units using TimeUnit's integer factor. If one source unit is at
     * least one target unit, the value is multiplied, so 0.5 seconds becomes 500,000,000
     * nanoseconds. Otherwise that factor is 0 and the value is divided by the reverse factor, so
     * 1500 ms becomes 1.5 seconds.
     */
    public static final double convertDouble(double d6, DurationUnit durationUnit, DurationUnit durationUnit2) {
        Intrinsics.checkNotNullParameter(durationUnit, "sourceUnit");
        Intrinsics.checkNotNullParameter(durationUnit2, "targetUnit");
        long jConvert = durationUnit2.timeUnit.convert(1L, durationUnit.timeUnit);
        return jConvert > 0 ? d6 * jConvert : d6 / durationUnit.timeUnit.convert(1L, durationUnit2.timeUnit);
    }

    /**
     * Throws IndexOutOfBoundsException when toIndex i6 exceeds size i7; equal values pass, so an
     * end index equal to the size is allowed.
     */
    public static final void checkToIndex(int i6, int i7) {
        if (i6 <= i7) {
            return;
        }
        throw new IndexOutOfBoundsException("toIndex (" + i6 + ") is greater than size (" + i7 + ").");
    }

    /**
     * Finds a content provider that answers the emoji font action and builds an EmojiConfig
     * loading fonts from it. It returns null when no provider qualifies or the provider's package
     * cannot be found. The provider's signatures are read through SignatureApi28 on API 28 and
     * later and through KeepaliveClient before, then sent with the fixed query
     * "emojicompat-emoji-font".
     */
    public static EmojiConfig findEmojiFontProvider(Context context) {
        KeepaliveClient signatureHelper = Build.VERSION.SDK_INT >= 28 ? new SignatureApi28(28) : new KeepaliveClient(28);
        PackageManager packageManager = context.getPackageManager();
        Preconditions.checkNotNull(packageManager, "Package manager required to locate emoji font provider");
        Intent intent = new Intent("androidx.content.action.LOAD_EMOJI_FONT");
        Iterator<ResolveInfo> it = packageManager.queryIntentContentProviders(intent, 0).iterator();
        ProviderInfo providerInfo;
        while (true) {
            if (!it.hasNext()) {
                providerInfo = null;
                break;
            }
            // Entries without providerInfo are skipped. The loop keeps the first provider whose
            // application has flag bit 1, ApplicationInfo.FLAG_SYSTEM, and ends with providerInfo
            // null if none does.
            providerInfo = it.next().providerInfo;
            if (providerInfo == null) {
                continue;
            }
            ApplicationInfo applicationInfo = providerInfo.applicationInfo;
            // only a provider from a system app is used
            if (applicationInfo != null && (applicationInfo.flags & 1) == 1) {
                break;
            }
        }
        FontProviderRequest fontProviderRequest;
        if (providerInfo != null) {
            try {
                String str = providerInfo.authority;
                String str2 = providerInfo.packageName;
                Signature[] signatures = signatureHelper.getSignatures(packageManager, str2);
                ArrayList arrayList = new ArrayList();
                for (Signature signature : signatures) {
                    arrayList.add(signature.toByteArray());
                }
                // Every signature goes into one inner list, wrapped in a single-element outer
                // list, so FontProviderRequest receives one set that holds every certificate.
                fontProviderRequest = new FontProviderRequest(str, str2, "emojicompat-emoji-font", Collections.singletonList(arrayList));
            } catch (PackageManager.NameNotFoundException e6) {
                Log.wtf("emoji2.text.DefaultEmojiConfig", e6);
                fontProviderRequest = null;
            }
        } else {
            fontProviderRequest = null;
        }
        return fontProviderRequest != null ? new EmojiConfig(new EmojiFontLoader(context, fontProviderRequest)) : null;
    }

    /**
     * Wraps a throwable in a Failure, the marker that throwIfFailed unwraps and rethrows.
     */
    public static final Failure toFailure(Throwable th) {
        Intrinsics.checkNotNullParameter(th, "exception");
        return new Failure(th);
    }

    /**
     * Packs a millisecond count, so 3000 ms becomes 6001. The shift drops the top bit, and the
     * callers in this class first pass the count through HeaderParser.clampDuration.
     */
    public static final long encodeSaturated(long j6) {
        int durationInit = Duration.INIT;
        int constantsInit = DurationConstants.INIT;
        // milliseconds are stored shifted left by one with the low bit set
        return (j6 << 1) + 1;
    }

    /**
     * Packs a millisecond count. Values within about ±4.6 trillion ms are stored as nanoseconds: 2
     * ms becomes 2,000,000 ns, stored as 4,000,000. Other values are clamped through
     * HeaderParser.clampDuration and stored as milliseconds with the low bit set. The bounds keep
     * j6 times 1,000,000 below 2^62, so the shift cannot overflow.
     */
    public static final long toDurationMillis(long j6) {
        long j7;
        if (-4611686018426L <= j6 && j6 < 4611686018427L) {
            j7 = j6 * 1000000 << 1;
            int durationInit = Duration.INIT;
            int constantsInit = DurationConstants.INIT;
        } else {
            j7 = encodeSaturated(HeaderParser.clampDuration(j6));
        }
        return j7;
    }

    /**
     * Returns a new default config on each call, with TunnelMode.TUNNEL_ALL, both flags false, and
     * empty lists and set inside.
     */
    public static Q2ExtensionAdvancedConfig getQ2ExtensionAdvancedConfig() {
        return new Q2ExtensionAdvancedConfig(TunnelMode.TUNNEL_ALL, false, false, new AesCipher(TunnelMode.TUNNEL_ALL, EmptyLists.EMPTY, EmptyLists.EMPTY), EmptySets.EMPTY);
    }

    /**
     * Wraps payload bArr in an 8-byte UDP header and a 20-byte IPv4 header without options, from
     * address i6 and port i7 to address i8 and port i9, and fills in both checksums. A 29-byte
     * payload gives a UDP length of 37 and a total of 57 bytes.
     */
    public static final byte[] buildIpv4Packet(int i6, int i7, int i8, int i9, byte[] bArr) {
        int length = bArr.length;
        int udpLength = length + 8;
        int totalLength = length + 28;
        byte[] bArr2 = new byte[totalLength];
        int src0 = (i6 >>> 24) & 255;
        int srcHigh = i6 >>> 16;
        int src1 = srcHigh & 255;
        int src2 = (i6 >>> 8) & 255;
        int src3 = i6 & 255;
        int dst0 = (i8 >>> 24) & 255;
        int dstHigh = i8 >>> 16;
        int dst1 = dstHigh & 255;
        int dst2 = (i8 >>> 8) & 255;
        int dst3 = i8 & 255;
        // 0x45 is IPv4 with a five-word header. Byte 6 sets don't-fragment, the TTL is 255, and
        // protocol 17 is UDP. The identification bytes 4 and 5 stay zero.
        bArr2[0] = 69;
        bArr2[1] = 0;
        bArr2[2] = (byte) ((totalLength >>> 8) & 255);
        bArr2[3] = (byte) (totalLength & 255);
        bArr2[6] = 64;
        bArr2[7] = 0;
        bArr2[8] = -1;
        bArr2[9] = 17;
        bArr2[12] = (byte) src0;
        bArr2[13] = (byte) src1;
        bArr2[14] = (byte) src2;
        bArr2[15] = (byte) src3;
        bArr2[16] = (byte) dst0;
        bArr2[17] = (byte) dst1;
        bArr2[18] = (byte) dst2;
        bArr2[19] = (byte) dst3;
        // The header is summed while bytes 10 and 11 are still zero, as the checksum requires.
        // Carries are folded back in until the sum fits in 16 bits, and its one's complement is
        // stored.
        long headerSum = checksumWords(bArr2, 0, 20);
        while (true) {
            long carry = headerSum >> 16;
            if (carry == 0L) {
                break;
            }
            headerSum = (headerSum & 65535L) + carry;
        }
        int headerChecksum = ~(int) (headerSum & 65535L);
        int udpChecksum = 65535;
        bArr2[10] = (byte) (((headerChecksum & 65535) >>> 8) & 255);
        bArr2[11] = (byte) (headerChecksum & 255);
        bArr2[20] = (byte) ((i7 >>> 8) & 255);
        bArr2[21] = (byte) (i7 & 255);
        bArr2[22] = (byte) ((i9 >>> 8) & 255);
        bArr2[23] = (byte) (i9 & 255);
        bArr2[24] = (byte) ((udpLength >>> 8) & 255);
        bArr2[25] = (byte) (udpLength & 255);
        // The payload lands at offset 28, after UDP bytes 20..25; bytes 26 and 27 are still zero
        // while the UDP sum is taken.
        ByteArrays.copyInto(bArr, bArr2, 28);
        // UDP checksum over the segment plus the IPv4 pseudo-header
        long udpSum = checksumWords(bArr2, 20, totalLength) + ((long) (srcHigh & 65535) + (i6 & 65535) + (dstHigh & 65535) + (i8 & 65535) + 17L + udpLength);
        // The pseudo-header adds each address as two 16-bit halves, plus the protocol number 17
        // and the UDP length; the folding then works as for the IP header.
        while (true) {
            long carry = udpSum >> 16;
            if (carry == 0L) {
                break;
            }
            udpSum = (udpSum & 65535L) + carry;
        }
        int folded = ~(int) (udpSum & 65535L) & 65535;
        // a computed zero is sent as all ones
        if (folded != 0) {
            udpChecksum = folded;
        }
        bArr2[26] = (byte) ((udpChecksum >>> 8) & 255);
        bArr2[27] = (byte) (udpChecksum & 255);
        return bArr2;
    }

    /**
     * Returns the activity's own parent intent if it supplies one, or else builds one from the
     * declared parent name. A parent that declares no parent of its own gets
     * Intent.makeMainActivity, a main launcher intent; any other parent gets a plain intent for
     * its component. Missing package data for the activity itself becomes
     * IllegalArgumentException, while missing data for the parent gives null.
     */
    public static Intent getParentActivityIntent(NavigableActivity activity) {
        Intent parentActivityIntent = activity.getParentActivityIntent();
        if (parentActivityIntent != null) {
            return parentActivityIntent;
        }
        String parentName;
        try {
            parentName = getParentActivityName(activity, activity.getComponentName());
        } catch (PackageManager.NameNotFoundException e6) {
            throw new IllegalArgumentException(e6);
        }
        if (parentName == null) {
            return null;
        }
        // Pairs the parent class name with the activity's own package.
        ComponentName componentName = new ComponentName(activity, parentName);
        try {
            return getParentActivityName(activity, componentName) == null ? Intent.makeMainActivity(componentName) : new Intent().setComponent(componentName);
        } catch (PackageManager.NameNotFoundException e6) {
            return null;
        }
    }

    /**
     * Runs the same lookup for any component, resolving the parent in that component's package. A
     * NameNotFoundException from either lookup reaches the caller.
     */
    public static Intent getParentActivityIntentFor(NavigableActivity activity, ComponentName componentName) throws PackageManager.NameNotFoundException {
        String parentName = getParentActivityName(activity, componentName);
        if (parentName == null) {
            return null;
        }
        ComponentName parentComponent = new ComponentName(componentName.getPackageName(), parentName);
        return getParentActivityName(activity, parentComponent) == null ? Intent.makeMainActivity(parentComponent) : new Intent().setComponent(parentComponent);
    }

    /**
     * Rethrows any throwable without declaring it: the cast to T is erased at runtime, so checked
     * exceptions pass through. The RuntimeException return type lets callers write "throw
     * sneakyThrow(x)" to end a code path, though the method itself always throws.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * These abstract members have no body here; a concrete subclass supplies them, and none of the
     * static methods above calls them.
     */
    public abstract InputFilter[] applyFilters(InputFilter[] filters);

    public abstract boolean compareStates(StateHolder stateHolder, AppState expected, AppState update);

    public abstract boolean compareValues(StateHolder stateHolder, Object expected, Object update);

    public abstract boolean getServiceState();

    public abstract boolean handleEvent(StateHolder stateHolder, StateEvent stateEvent);

    public abstract void handleServiceState(ServiceState serviceState);

    public abstract void reportError(Throwable th);

    public abstract void setEnabledState(boolean z6);

    public abstract void setNextState(AppState appState, AppState next);

    public abstract void setReady(boolean z6);

    public abstract void setStateThread(AppState appState, Thread thread);

    public abstract TransformationMethod wrapTransformation(TransformationMethod transformationMethod);
}

/*
 * Groups stateless helpers for a VPN client: parsing echo-reply bytes and dotted IPv4 strings,
 * choosing probe targets and reporting group health from per-entry states, building a stats map,
 * picking the DNS servers for a tunnel, classifying socket errors, converting and checking JSON,
 * URL-encoding, and API-level-dependent shims for text views, tooltips, edge effects and
 * action-mode callbacks. Nothing here keeps state of its own; the only shared state read is the
 * singleton instances on MobileVpnService and MainActivity. The helpers call each other in a few
 * places: resolveDnsList falls through to withSecondaryDns or defaultDnsServers, parseIpv4 feeds
 * distinctIpv4 and is reversed by ipv4ToString, and the JSON getters and putters rely on
 * requireNonNull and checkArgument to turn bad input into exceptions.
 */
package app.vpn.util

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.system.ErrnoException
import android.system.OsConstants
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.PasswordTransformationMethod
import android.util.Base64
import android.view.ActionMode
import android.view.View
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EdgeEffect
import android.widget.TextView

import app.login.VpnMethodChannelHandler

import app.dns.DnsValidator

import app.ping.PingResult
import app.ping.PingSuccess

import app.serverlist.IpFilterHolder

import app.tunnel.TunnelStatus

import app.tunnel2.ErrorAction
import app.tunnel2.TargetAddress

import app.vpn2.VpnManager

import com.pelvafen.client.MainActivity
import com.pelvafen.client.vpn.MobileVpnService

import m.b1_2
import m.v3_2
import m.x3_2

import net.evmevik.SREntry
import net.evmevik.SRGroup

import net.alletec.EchoHeader
import net.alletec.ParsedHeader
import net.alletec.SrmonPkt

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom

import kotlin.math.abs

/**
 * Subclasses supply an Intent and a label; every helper sits in the companion and needs no
 * instance.
 */
abstract class HeaderParser {

    abstract fun buildIntent(): Intent

    abstract val label: String

    companion object {

        /**
         * A null value adds no key at all, so the builder never gets an empty or "null" parameter;
         * other values are added as their toString().
         */
        fun
        Uri.Builder.appendQueryParam(
            key: String,
            value: Any?,
        ) {
            if (value == null) {
                return
            }
            val str = value.toString() ?: return
            appendQueryParameter(key, str)
        }

        /**
         * Pins values outside ±4611686018427387903 to that bound and returns the rest unchanged,
         * e.g. Long.MAX_VALUE becomes 4611686018427387903 while -5 stays -5.
         */
        fun clampLong(value: Long): Long =
            when {
                value < -4611686018427387903L -> -4611686018427387903L
                value > 4611686018427387903L -> 4611686018427387903L
                else -> value
            }

        /**
         * Returns at once, without looking at the hierarchy, when no connection was created or the
         * field already carries a hint.
         */
        fun findParentView(
            info: EditorInfo,
            newConn: InputConnection?,
            target: TextView,
        ) {
            if (newConn == null || info.hintText != null) return
            // Walks up the view hierarchy without acting on any parent.
            var parent: ViewParent? = target.parent
            while (parent is View) {
                parent = parent.parent
            }
        }

        /**
         * Below API 31 it answers 0 without consulting the effect.
         */
        fun getPullDistance(effect: EdgeEffect): Float {
            if (Build.VERSION.SDK_INT >= 31) {
                return j0.e_2.b(effect)
            }
            return 0f
        }

        /**
         * A service that is shutting down is reported as null, the same as no service, so callers
         * never act on a stopping instance.
         */
        fun getVpnService(): MobileVpnService? {
            val service = MobileVpnService.instance ?: return null
            if (service.shuttingDown) return null
            return service
        }

        fun
        parseIpv4(raw: String): Int? {
            val parts = raw.trim().split(".")
            if (parts.size != 4) return null
            var acc = 0
            for (p in parts) {
                if (p.isEmpty() || p.length > 3) return null
                val v = p.toIntOrNull() ?: return null
                if (v < 0 || v > 255) return null
                acc = (acc shl 8) or v
            }
            return acc
        }

        fun
        ipv4ToString(v: Int): String =
            "${(v ushr 24) and 0xFF}.${(v ushr 16) and 0xFF}.${(v ushr 8) and 0xFF}.${v and 0xFF}"

        fun
        distinctIpv4(servers: List<String>): ArrayList<Int> {
            val out = ArrayList<Int>(servers.size)
            val seen = HashSet<Int>(servers.size)
            for (s in servers) {
                val v = parseIpv4(s) ?: continue
                if (seen.add(v)) out.add(v)
            }
            return out
        }

        /**
         * Parses an echo reply body: a 20-byte little-endian header, the "SRID" magic
         * followed by a big-endian SR id, and a 12-byte srmon packet.
         */
        fun parseEchoBody(body: ByteArray): ParsedHeader {
            // 40 bytes is the full layout: 20 header bytes, 4 magic bytes, a 4-byte id and a
            // 12-byte packet, so a shorter body fails here with its size in the message.
            require(body.size >= 40) { "short echo body ${body.size}" }
            require(body.size >= 20)
            // The header is one 8-byte long followed by three 4-byte ints, read in that order,
            // which consumes exactly the 20 wrapped bytes.
            val headerBuffer = ByteBuffer.wrap(body, 0, 20).order(ByteOrder.LITTLE_ENDIAN)
            val header =
                EchoHeader(headerBuffer.long, headerBuffer.int, headerBuffer.int, headerBuffer.int)
            require(body.size - 20 >= 8)
            val (srid, hasMagic) =
                if (body[20] == 'S'.code.toByte() &&
                    body[21] == 'R'.code.toByte() &&
                    body[22] == 'I'.code.toByte() &&
                    body[23] == 'D'.code.toByte()
                ) {
                    // Only the SR id is big-endian; it is read as unsigned so ids of 2^31 and
                    // above stay positive, e.g. bytes 00 00 01 00 give 256.
                    Pair(ByteBuffer.wrap(body, 24, 4).order(ByteOrder.BIG_ENDIAN).int.toUInt(), true)
                } else {
                    Pair(0u, false)
                }
            // A body without the magic fails with IllegalArgumentException instead of returning
            // the 0 placeholder id.
            require(hasMagic) { "bad SRID magic" }
            require(body.size - 28 >= 12) { "srmon_pkt buffer too small" }
            // The packet occupies bytes 28 to 39: two single bytes, a 2-byte short and two 4-byte
            // ints, all little-endian.
            val pktBuffer = ByteBuffer.wrap(body, 28, 12).order(ByteOrder.LITTLE_ENDIAN)
            val pkt = SrmonPkt(pktBuffer.get(), pktBuffer.get(), pktBuffer.short, pktBuffer.int, pktBuffer.int)
            return ParsedHeader(header, srid, pkt)
        }

        fun isNotFailed(status: TunnelStatus): Boolean = status != TunnelStatus.FAILED

        /**
         * The entries list is rebuilt and each entry goes through copy(), so swapping fields on
         * the copy's entries leaves the source group's entries as they were.
         */
        fun deepCopy(group: SRGroup): SRGroup =
            group.copy(entries = group.entries.map { it.copy() })

        /**
         * Integer division truncates, so 1999 ms after the epoch reads as second 1.
         */
        fun nowSeconds(): Long = System.currentTimeMillis() / 1000

        fun parseUIntOrNull(s: String): UInt? = s.toUIntOrNull()

        fun parseULongOrNull(s: String): ULong? = s.toULongOrNull()

        /**
         * After api.a returns, every cleanup action found in cleanUps is run, each one even if an
         * earlier one threw. The first failure is rethrown at the end with any later ones attached
         * as suppressed exceptions, so no cleanup error is lost.
         */
        suspend fun runMigrations(migrations: List<*>, api: m0.k_2) {
            val cleanUps = ArrayList<suspend () -> Unit>()
            api.a(m0.g_2(migrations, cleanUps, null))
            var cleanUpFailure: Throwable? = null
            for (cleanUp in cleanUps) {
                try {
                    cleanUp()
                } catch (e: Throwable) {
                    val failure = cleanUpFailure
                    if (failure == null) {
                        cleanUpFailure = e
                    } else {
                        failure.addSuppressed(e)
                    }
                }
            }
            cleanUpFailure?.let { throw it }
        }

        /**
         * The end is exclusive, e.g. rangeUntil(2, 5) covers 2, 3 and 4; start >= end gives an
         * empty range.
         */
        fun rangeUntil(start: Int, end: Int): IntRange = start until end

        /**
         * Builds probe targets: the selected entry of every group, plus the other entries of the
         * active group, or of a group whose selected entry was last reported with state 0.
         */
        fun buildProbeTargets(
            groups: List<SRGroup>,
            activeGroupId: Int?,
            activeSRs: List<SREntry>,
            prevRaw: Map<Int, Map<UInt, Int>>,
        ): ArrayList<TargetAddress> {
            val list = ArrayList<TargetAddress>()
            for (group in groups) {
                val entries = group.entries
                var selected: SREntry? = null
                if (entries.isNotEmpty()) {
                    // A negative or too-large activeIndex falls back to entry 0, e.g. activeIndex
                    // 5 with three entries selects entries[0].
                    val index = group.activeIndex.takeIf { it >= 0 && it < entries.size }
                    selected = entries[index ?: 0]
                }
                if (selected == null) {
                    continue
                }
                val endpoint = selected.endpoint
                // An entry with an empty host or port 0 cannot be probed; when the selected entry
                // is skipped this way, none of that group's other entries are added either.
                if (endpoint.host.length == 0) {
                    continue
                }
                val port = endpoint.port
                if (port == 0) {
                    continue
                }
                val groupId = group.id
                list.add(TargetAddress(groupId, selected.id, port, endpoint.host))
                // For the active group the extra targets come from activeSRs, not from the group's
                // own entries, and the continue keeps the prevRaw branch below from adding a
                // second set. Example: three groups, the active one with four activeSRs including
                // the selected one, give 1 + 3 targets there plus 1 per other group.
                if (activeGroupId != null && activeGroupId == groupId) {
                    for (entry in activeSRs) {
                        if (entry.id != selected.id) {
                            val entryEndpoint = entry.endpoint
                            if (entryEndpoint.host.length == 0) {
                                continue
                            }
                            val entryPort = entryEndpoint.port
                            if (entryPort == 0) {
                                continue
                            }
                            list.add(TargetAddress(groupId, entry.id, entryPort, entryEndpoint.host))
                        }
                    }
                    continue
                }
                // A group missing from prevRaw, or whose selected entry's state is absent or
                // anything but 0, contributes only its selected target; state maps are keyed by
                // the entry id as UInt.
                val rawStates = prevRaw[groupId]
                if (rawStates != null) {
                    val state = rawStates[selected.id.toUInt()]
                    if (state == null || state != 0) {
                        continue
                    }
                    for (entry in entries) {
                        if (entry.id != selected.id) {
                            val entryEndpoint = entry.endpoint
                            if (entryEndpoint.host.length == 0) {
                                continue
                            }
                            val entryPort = entryEndpoint.port
                            if (entryPort == 0) {
                                continue
                            }
                            list.add(TargetAddress(groupId, entry.id, entryPort, entryEndpoint.host))
                        }
                    }
                }
            }
            return list
        }

        /**
         * Builds a fixed set of eleven keys. When ping is not a PingSuccess the fresh measurements
         * are not used: the sub-millisecond, first-hop and loss fields become -1, the hop count 0,
         * and latency falls back to lastLatency. Example: a failed ping with lastLatency 42 yields
         * latency 42, latency_us -1, loss_pct -1, hop_count 0.
         */
        fun buildStatsMap(
            uploadSpeed: Long,
            downloadSpeed: Long,
            totalUpload: Long,
            totalDownload: Long,
            ping: PingResult,
            lastLatency: Long,
            latencyMs: Int,
            lossPct: Int,
            firstHopMs: Int,
            hopCount: Int,
            timestamp: Long,
            latencyUs: Int,
            firstHopUs: Int,
        ): Map<String, Any> {
            val measured = ping is PingSuccess
            // Latency, latency_us and the first-hop values are widened to Long, while loss_pct and
            // hop_count stay Int in the map.
            val latency = if (measured) latencyMs.toLong() else lastLatency
            val latencyMicros = if (measured) latencyUs.toLong() else -1L
            val firstHop = if (measured) firstHopMs.toLong() else -1L
            val firstHopMicros = if (measured) firstHopUs.toLong() else -1L
            val hops = if (measured) hopCount else 0
            val loss = if (measured) lossPct else -1
            return mapOf(
                "upload_speed" to uploadSpeed,
                "download_speed" to downloadSpeed,
                "total_upload" to totalUpload,
                "total_download" to totalDownload,
                "latency" to latency,
                "latency_us" to latencyMicros,
                "loss_pct" to loss,
                "first_hop_ms" to firstHop,
                "first_hop_us" to firstHopMicros,
                "hop_count" to hops,
                "timestamp" to timestamp,
            )
        }

        /**
         * Accepts 2 through 36 inclusive, e.g. 36 passes and 37 or 1 throws
         * IllegalArgumentException.
         */
        fun checkRadix(radix: Int) {
            if (2 > radix || radix >= 37) {
                throw IllegalArgumentException("radix $radix was not in valid range ${IntRange(2, 36)}")
            }
        }

        /**
         * A null stream is ignored and an IOException from close() is swallowed; any other
         * exception still propagates.
         */
        fun closeQuietly(stream: InputStream?) {
            if (stream != null) {
                try {
                    stream.close()
                } catch (_: IOException) {
                }
            }
        }

        /**
         * Calls resolver once for each entry of each group with a non-blank trimmed host, repeated
         * hosts included. The LinkedHashSet drops duplicate results across all calls while keeping
         * the order in which they first appeared.
         */
        fun <T> resolveEntryHosts(
            groups: ArrayList<SRGroup>,
            resolver: (String) -> Collection<T>,
        ): List<T> {
            val results = LinkedHashSet<T>()
            for (group in groups) {
                for (entry in group.entries) {
                    val host = entry.endpoint.host.trim()
                    if (host.isEmpty()) {
                        continue
                    }
                    results.addAll(resolver(host))
                }
            }
            return results.toList()
        }

        /**
         * Returns the name of the first entry (selected one first) reported as up, "DOWN" when
         * every entry has a state and none is up, and "UNKNOWN" otherwise.
         */
        fun groupStatus(group: SRGroup, rawStates: Map<UInt, Int>?): String {
            val entries = group.entries
            if (entries.isEmpty()) {
                return "UNKNOWN"
            }
            val ordered: List<SREntry> =
                if (entries.isEmpty()) {
                    emptyList()
                } else {
                    // Puts the selected entry first and keeps the others in their stored order; an
                    // out-of-range activeIndex selects entry 0.
                    val index = group.activeIndex.takeIf { it >= 0 && it < entries.size } ?: 0
                    val list = ArrayList<SREntry>(entries.size)
                    list.add(entries[index])
                    entries.forEachIndexed { i, entry ->
                        if (i != index) {
                            list.add(entry)
                        }
                    }
                    list
                }
            var missingState = false
            for (entry in ordered) {
                // A null rawStates makes every lookup null, so the result is then "UNKNOWN" for
                // any non-empty group.
                val state = rawStates?.get(entry.id.toUInt())
                if (state == null) {
                    missingState = true
                    continue
                }
                // Only a positive state counts as up; 0 and negative states are known non-up
                // states. Example: states {1: 0, 2: missing} give "UNKNOWN", {1: 0, 2: 0} give
                // "DOWN", and {1: 0, 2: 3} return entry 2's name.
                if (state > 0) {
                    val name = entry.name
                    // An up entry with an empty name ends the search with "UNKNOWN" rather than
                    // looking at later entries.
                    return if (name.length != 0) name else "UNKNOWN"
                }
            }
            return if (!missingState) "DOWN" else "UNKNOWN"
        }

        fun charEquals(first: Char, second: Char, ignoreCase: Boolean): Boolean =
            first.equals(second, ignoreCase)

        /**
         * 16 random bytes encoded URL-safe without padding or line breaks always give a
         * 22-character token.
         */
        fun randomToken(): String {
            val random = SecureRandom()
            val bytes = ByteArray(16)
            random.nextBytes(bytes)
            return Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
        }

        fun
        /**
         * Recurses so nested JSONObject and JSONArray values become HashMap and ArrayList values;
         * every other value, including JSONObject.NULL for an explicit null, is stored as the JSON
         * object holds it.
         */
        jsonObjectToMap(json: JSONObject): HashMap<String, Any?> {
            requireNonNull(json, "json must not be null")
            val map = HashMap<String, Any?>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value =
                    when (val v = json[key]) {
                        is JSONArray -> jsonArrayToList(v)
                        is JSONObject -> jsonObjectToMap(v)
                        else -> v
                    }
                map[key] = value
            }
            return map
        }

        fun
        /**
         * Element order is kept, and nested arrays and objects are converted the same way as in
         * jsonObjectToMap.
         */
        jsonArrayToList(jsonArray: JSONArray): ArrayList<Any?> {
            requireNonNull(jsonArray, "jsonArray must not be null")
            val list = ArrayList<Any?>()
            for (i in 0 until jsonArray.length()) {
                val value =
                    when (val v = jsonArray[i]) {
                        is JSONArray -> jsonArrayToList(v)
                        is JSONObject -> jsonObjectToMap(v)
                        else -> v
                    }
                list.add(value)
            }
            return list
        }

        fun
        /**
         * A missing key throws JSONException naming the field; present values go through
         * JSONObject.getString, which coerces non-string values to text.
         */
        getRequiredString(
            json: JSONObject,
            field: String,
        ): String {
            requireNonNull(json, "json must not be null")
            if (!json.has(field)) {
                throw JSONException("field \"$field\" not found in json object")
            }
            return json.getString(field)
                ?: throw JSONException("field \"$field\" is mapped to a null value")
        }

        fun
        /**
         * An absent field yields null, while a present one is read exactly as getRequiredString
         * reads it.
         */
        getOptionalString(
            json: JSONObject,
            field: String,
        ): String? {
            requireNonNull(json, "json must not be null")
            if (!json.has(field)) {
                return null
            }
            return json.getString(field)
                ?: throw JSONException("field \"$field\" is mapped to a null value")
        }

        fun
        /**
         * An absent field yields an empty map; a present field must hold a JSON object or
         * getJSONObject throws, and each value is read through getString.
         */
        getStringMap(
            json: JSONObject,
            field: String,
        ): LinkedHashMap<String, String> {
            val map = LinkedHashMap<String, String>()
            requireNonNull(json, "json must not be null")
            if (!json.has(field)) {
                return map
            }

            val jsonMap = json.getJSONObject(field)
            val keys = jsonMap.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = jsonMap.getString(key)
                requireNonNull(value, "additional parameter values must not be null")
                map[key] = value
            }

            return map
        }

        fun
        /**
         * There is no has() check here, so a missing field surfaces as the JSONException thrown by
         * getString itself.
         */
        getRequiredUri(
            json: JSONObject,
            field: String,
        ): Uri {
            requireNonNull(json, "json must not be null")
            val value =
                json.getString(field) ?: throw JSONException(
                    "field \"$field\" is mapped to a null value",
                )
            return Uri.parse(value)
        }

        fun
        /**
         * An absent field yields null; a present one is parsed the same way as in getRequiredUri.
         */
        getOptionalUri(
            json: JSONObject,
            field: String,
        ): Uri? {
            requireNonNull(json, "json must not be null")
            if (!json.has(field)) {
                return null
            }
            val value = json.getString(field) ?: throw JSONException(
                "field \"$field\" is mapped to a null value",
            )
            return Uri.parse(value)
        }

        fun
        /**
         * Returns null when expires_at is absent, an explicit JSON null, or a value getLong cannot
         * convert, so callers never see a JSONException from this field.
         */
        getExpiresAt(json: JSONObject): Long? {
            requireNonNull(json, "json must not be null")
            return if (json.has("expires_at") && !json.isNull("expires_at")) {
                try {
                    json.getLong("expires_at")
                } catch (_: JSONException) {
                    null
                }
            } else {
                null
            }
        }

        fun
        /**
         * Each pair goes through putString, so any JSONException reaches the caller as
         * IllegalStateException.
         */
        jsonMapToObject(values: Map<String, String>): JSONObject {
            val json = JSONObject()
            for ((key, value) in values) {
                requireNonNull(key, "map entries must not have null keys")
                requireNonNull(value, "map entries must not have null values")
                putString(json, key, value)
            }

            return json
        }

        fun
        /**
         * A JSONException from put is rethrown as IllegalStateException with the original as its
         * cause.
         */
        putString(
            json: JSONObject,
            field: String,
            value: String,
        ) {
            requireNonNull(field, "field must not be null")
            requireNonNull(value, "value must not be null")
            try {
                json.put(field, value)
            } catch (e: JSONException) {
                throw IllegalStateException("JSONException thrown in violation of contract", e)
            }
        }

        fun
        putJsonObject(
            json: JSONObject,
            field: String,
            value: JSONObject,
        ) {
            requireNonNull(value, "value must not be null")
            try {
                json.put(field, value)
            } catch (e: JSONException) {
                throw IllegalStateException("JSONException thrown in violation of contract", e)
            }
        }

        fun
        /**
         * A null value leaves the object untouched, so the field stays absent, or keeps any
         * earlier mapping, instead of being set to null.
         */
        putOptionalString(
            json: JSONObject,
            field: String,
            value: String?,
        ) {
            if (value == null) {
                return
            }

            try {
                json.put(field, value)
            } catch (e: JSONException) {
                throw IllegalStateException("JSONException thrown in violation of contract", e)
            }
        }

        fun
        /**
         * The URI is stored as its toString() text; a null URI writes nothing.
         */
        putUri(
            json: JSONObject,
            field: String,
            uri: Uri?,
        ) {
            if (uri == null) {
                return
            }
            try {
                json.put(field, uri.toString())
            } catch (e: JSONException) {
                throw IllegalStateException("JSONException thrown in violation of contract", e)
            }
        }

        fun
        /**
         * Reads to end of stream in 1024-character chunks using the platform default charset. The
         * stream is not closed here; the caller still owns it, e.g. via closeQuietly.
         */
        readStreamToString(stream: InputStream?): String {
            if (stream == null) {
                throw IOException("Input stream must not be null")
            }

            val reader = BufferedReader(InputStreamReader(stream))
            val buffer = CharArray(1024)
            val result = StringBuilder()

            var charactersRead: Int
            while (true) {
                charactersRead = reader.read(buffer)
                if (charactersRead == -1) {
                    break
                }
                result.appendRange(buffer, 0, charactersRead)
            }
            return result.toString()
        }

        fun
        /**
         * null is accepted; any non-null string must pass checkNotBlank.
         */
        checkNullableNotBlank(
            str: String?,
            message: String,
        ) {
            if (str != null) {
                checkNotBlank(str, message)
            }
        }

        fun
        /**
         * null throws NullPointerException and an empty string IllegalArgumentException, both with
         * the same message; TextUtils.isEmpty checks length only, so a string of spaces passes.
         */
        checkNotBlank(
            str: String?,
            message: String,
        ) {
            requireNonNull(str, message)
            checkArgument(message, !TextUtils.isEmpty(str))
        }

        fun requireNonNull(
            input: Any?,
            message: String,
        ) {
            if (input == null) {
                throw NullPointerException(message)
            }
        }

        fun
        checkArgument(
            message: String,
            isValid: Boolean,
        ) {
            if (!isValid) {
                throw IllegalArgumentException(message)
            }
        }

        fun
        /**
         * Form-encodes with UTF-8, so spaces become '+' and reserved characters are
         * percent-escaped, e.g. "a b&c" becomes "a+b%26c".
         */
        utf8(data: String): String {
            try {
                return URLEncoder.encode(data, "utf-8")
            } catch (uee: UnsupportedEncodingException) {
                throw IllegalStateException("Unable to encode using UTF-8")
            }
        }

        fun
        /**
         * Only values are encoded, keys are inserted as given, and HashMap iteration order decides
         * the parameter order, e.g. {"q": "a b"} gives "q=a+b"; an empty map gives "".
         */
        encode(params: HashMap<String, String>): String {
            val paramList = ArrayList<String>()
            for ((key, value) in params) {
                paramList.add("$key=${utf8(value)}")
            }
            return TextUtils.join("&", paramList)
        }

        /**
         * On API 28 and above the result is built from j0.o_2.c(textView); below that it is
         * assembled from a copy of the view's paint, a text-direction heuristic and two values
         * taken from j0.m_2.
         */
        fun TextParams(textView: b1_2): c0.d_2 =
            if (Build.VERSION.SDK_INT >= 28) {
                c0.d_2(j0.o_2.c(textView))
            } else {
                // TextPaint's copy constructor keeps later changes to the view's paint from
                // leaking into the built result.
                val textPaint = TextPaint(textView.paint)
                var heuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR
                val breakStrategy = j0.m_2.a(textView)
                val hyphenationFrequency = j0.m_2.d(textView)
                // Password fields are always laid out left-to-right, whatever the view's text
                // direction says.
                if (textView.transformationMethod is PasswordTransformationMethod) {
                    heuristic = TextDirectionHeuristics.LTR
                } else if (Build.VERSION.SDK_INT >= 28 && (textView.inputType and 15) == 3) {
                    val directionality =
                        Character.getDirectionality(
                            j0.o_2.b(j0.n_2.a(textView.textLocale))[0].codePointAt(0),
                        )
                    heuristic = if (directionality == 1.toByte() || directionality == 2.toByte()) {
                        TextDirectionHeuristics.RTL
                    } else {
                        TextDirectionHeuristics.LTR
                    }
                } else {
                    val isRtl = textView.layoutDirection == 1
                    // Maps the View text-direction constants (2 any-RTL, 3 LTR, 4 RTL, 5 locale, 7
                    // first-strong-RTL) to heuristics; 6 keeps the first-strong-LTR default, and
                    // any other value uses first-strong-RTL only when the layout direction is RTL.
                    when (textView.textDirection) {
                        2 -> heuristic = TextDirectionHeuristics.ANYRTL_LTR
                        3 -> heuristic = TextDirectionHeuristics.LTR
                        4 -> heuristic = TextDirectionHeuristics.RTL
                        5 -> heuristic = TextDirectionHeuristics.LOCALE
                        6 -> {}
                        7 -> heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL
                        else -> if (isRtl) {
                            heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL
                        }
                    }
                }
                c0.d_2(textPaint, heuristic, breakStrategy, hyphenationFrequency)
            }

        /**
         * Below API 28 the top padding is set so the first baseline sits the given distance below
         * the view's top: the font metric (top, or ascent without font padding) is negative, e.g.
         * 20 with top -15 gives padding 5. Distances not larger than that metric leave the padding
         * unchanged.
         */
        fun TextView.setFirstBaselineToTopHeight(it: Int) {
            if (it < 0) {
                throw IllegalArgumentException()
            }

            if (Build.VERSION.SDK_INT >= 28) {
                j0.o_2.d(this, it)
                return
            }

            val top = paint.getFontMetricsInt().top
            val paddingTop = if (includeFontPadding) top else paint.getFontMetricsInt().ascent
            if (it > abs(paddingTop)) {
                setPadding(
                    paddingLeft,
                    it + paddingTop,
                    paddingRight,
                    paddingBottom,
                )
            }
        }

        /**
         * The bottom metric (bottom, or descent without font padding) is positive, so the padding
         * becomes the distance minus it, e.g. 12 with descent 4 gives 8; distances not larger than
         * the metric change nothing. No API-level branch is taken here.
         */
        fun TextView.setLastBaselineToBottomHeight(it: Int) {
            if (it < 0) {
                throw IllegalArgumentException()
            }

            val bottom = paint.getFontMetricsInt().bottom
            val paddingBottom =
                if (includeFontPadding) bottom else paint.getFontMetricsInt().descent
            if (it > abs(paddingBottom)) {
                setPadding(
                    paddingLeft,
                    paddingTop,
                    paddingRight,
                    it - paddingBottom,
                )
            }
        }

        /**
         * On API 26 and above the work is delegated to v3_2.a. Below that, x3_2.b(null) is called
         * when x3_2.l refers to this view; empty text then calls a() on x3_2.m when it refers to
         * this view and detaches the long-click and hover listeners, while non-empty text
         * constructs an x3_2 for this view.
         */
        fun View.setTooltipText(tooltipText: CharSequence?) {
            if (Build.VERSION.SDK_INT >= 26) {
                v3_2.a(this, tooltipText)
                return
            }

            if (x3_2.l != null &&
                x3_2.l!!.b === this
            ) {
                x3_2.b(null)
            }

            if (TextUtils.isEmpty(tooltipText)) {
                if (x3_2.m != null && x3_2.m!!.b === this) {
                    x3_2.m!!.a()
                }

                setOnLongClickListener(null)
                // Long-clickability is cleared explicitly after removing the listener.
                isLongClickable = false
                setOnHoverListener(null)
            } else {
                x3_2(this, tooltipText)
            }
        }

        /**
         * On API 31 and above the amount consumed comes from j0.e_2.c; on older releases j0.d_2.a
         * is called and the whole delta is reported as consumed.
         */
        fun EdgeEffect.onPullDistance(deltaDistance: Float, displacement: Float): Float {
            if (Build.VERSION.SDK_INT >= 31) {
                return j0.e_2.c(this, deltaDistance, displacement)
            }

            j0.d_2.a(this, deltaDistance, displacement)
            return deltaDistance
        }

        /**
         * On API 26 and above a j0.p wrapper is replaced by its field a; any other callback, null
         * included, is returned unchanged.
         */
        fun unwrapActionModeCallback(actionModeCallback: ActionMode.Callback?): ActionMode.Callback? =
            if (actionModeCallback is j0.p &&
                Build.VERSION.SDK_INT >= 26
            ) {
                actionModeCallback.a
            } else {
                actionModeCallback
            }

        /**
         * Wraps only on API 26 and 27, and only non-null callbacks that are not already j0.p, so
         * calling it twice never nests wrappers; unwrapActionModeCallback takes the wrapper off
         * again.
         */
        fun wrapActionModeCallback(
            actionModeCallback: ActionMode.Callback?,
            textView: TextView?,
        ): ActionMode.Callback? =
            if (Build.VERSION.SDK_INT < 26 ||
                Build.VERSION.SDK_INT > 27
            ) {
                actionModeCallback
            } else {
                if (actionModeCallback !is j0.p &&
                    actionModeCallback != null
                ) {
                    j0.p(
                        actionModeCallback,
                        textView,
                    )
                } else {
                    actionModeCallback
                }
            }

        /** Maps the first [ErrnoException] in the cause chain to how the failed packet is handled. */
        fun classifyError(e: Throwable): ErrorAction {
            // Walks the cause chain starting with e itself. With no ErrnoException anywhere, or an
            // errno not listed below, the error counts as retryable, e.g. an IOException caused by
            // ErrnoException(EPIPE) maps to FATAL_DEVICE.
            val errnoException =
                generateSequence(e) { it.cause }
                    .filterIsInstance<ErrnoException>()
                    .firstOrNull()
                    ?: return ErrorAction.RETRYABLE
            return when (errnoException.errno) {
                OsConstants.EINVAL,
                OsConstants.EMSGSIZE,
                -> ErrorAction.DROP_PACKET
                OsConstants.EINTR,
                OsConstants.EAGAIN,
                OsConstants.ENOBUFS,
                -> ErrorAction.RETRYABLE
                OsConstants.EBADF,
                OsConstants.ENODEV,
                OsConstants.EPIPE,
                OsConstants.EIO,
                OsConstants.ENXIO,
                -> ErrorAction.FATAL_DEVICE
                else -> ErrorAction.RETRYABLE
            }
        }

        fun resolveDnsList(
            warn: (String, Map<String, Any>) -> Unit,
            info: (String, Map<String, Any>) -> Unit,
            rawDns: String?,
            secondaryDns: String?,
            provider: IpFilterHolder,
        ): List<String> {
            val config = provider as VpnManager
            val mode = config.dnsMode
            return if (mode == "custom") {
                val servers = config.dnsServers
                val valid = ArrayList<String>()
                for (server in servers) {
                    if (DnsValidator.isValidIpv4(server)) {
                        valid.add(server)
                    }
                }
                if (valid.isNotEmpty()) {
                    // Warns only when some servers were dropped, e.g. one valid and one invalid
                    // entry logs original_count 2 and valid_count 1 and returns the single valid
                    // server.
                    if (valid.size < servers.size) {
                        warn(
                            "Serverlist DNS custom mode: filtered out invalid IPs",
                            mapOf("original_count" to servers.size, "valid_count" to valid.size),
                        )
                    }
                    info("Using serverlist DNS servers", mapOf("servers" to valid.toString()))
                    valid
                } else if (rawDns != null && !rawDns.isBlank() && rawDns != "0.0.0.0") {
                    // No usable custom server: fall back to the DNS from OPENACK
                    if (servers.isNotEmpty()) {
                        warn(
                            "Serverlist DNS custom mode: no valid IPv4 servers, falling through to OPENACK",
                            mapOf("servers" to servers.toString()),
                        )
                    }
                    withSecondaryDns(secondaryDns, rawDns)
                } else {
                    // The reason string passed to defaultDnsServers tells the two fallback paths
                    // apart in its log entry.
                    defaultDnsServers(warn, info, rawDns, "custom_all_invalid_no_openack", provider)
                }
            } else if (mode == "disable") {
                info("DNS disabled by serverlist configuration", emptyMap())
                emptyList()
            } else if (rawDns != null && !rawDns.isBlank() && rawDns != "0.0.0.0") {
                withSecondaryDns(secondaryDns, rawDns)
            } else {
                defaultDnsServers(warn, info, rawDns, "auto_or_null_no_openack", provider)
            }
        }

        /** Only controller sources (or an unset service type) fall back to the public default servers. */
        fun defaultDnsServers(
            warn: (String, Map<String, Any>) -> Unit,
            info: (String, Map<String, Any>) -> Unit,
            rawDns: String?,
            reason: String,
            provider: IpFilterHolder,
        ): List<String> {
            val serviceType = (provider as VpnManager).serviceType
            // A null or empty serviceType counts as a controller source; any other type except
            // "controller" gets an empty list, meaning no DNS servers, together with an info log
            // instead of a warning.
            return if (serviceType != null && serviceType.length != 0 && serviceType != "controller") {
                info(
                    "Skipping DNS fallback for non-controller source",
                    mapOf(
                        "reason" to reason,
                        "service_type" to serviceType,
                        "raw_dns" to (rawDns ?: "null"),
                    ),
                )
                emptyList()
            } else {
                warn(
                    "Invalid DNS from OPENACK, using default DNS servers",
                    mapOf(
                        "reason" to reason,
                        "service_type" to (serviceType ?: "null"),
                        "raw_dns" to (rawDns ?: "null"),
                        "default_dns1" to "1.1.1.1",
                        "default_dns2" to "114.114.114.114",
                    ),
                )
                // The same two servers are returned in this order every time the fallback applies.
                listOf("1.1.1.1", "114.114.114.114")
            }
        }

        fun withSecondaryDns(secondary: String?, primary: String): List<String> =
            if (secondary != null && !secondary.isBlank() && secondary != "0.0.0.0" && secondary != primary) {
                listOf(primary, secondary)
            } else {
                listOf(primary)
            }

        /**
         * Returns null when no MainActivity instance exists.
         */
        fun getMainController(): VpnMethodChannelHandler? = MainActivity.instance?.methodChannelHandler
    }
}

/*
 * Holds the base URL, timeout and JSON decoder for server list access, and turns a response body
 * into a ServerListWithVersion. Parsing reads the body as a JSON object, takes a version string,
 * picks the server array from the serverlist or data key, and maps each item to a ServerInfo. Any
 * failure along the way is logged and rethrown as a single Exception whose message starts with a
 * fixed prefix.
 */
package app.tunnel;

import app.server.ServerInfo;
import app.server.ServerStatus;
import app.trace.a_2;
import e5.ArrayListSerializer;
import e5.StringSerializer;
import e5.g0_2;
import f5.Json;
import f5.JsonImpl;
import h4.Intrinsics;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kotlinx.serialization.json.JsonElement;
import app.keepalive2.MultiLambda;
import routing.Logger2;
import t3.Pair;
import u3.h_2;
import u3.j_2;
import u3.t_2;

public final class ServerListProvider {
    public final String baseUrl;
    public final long timeoutMillis;
    public final JsonImpl json;

    /**
     * baseUrl must be non-null. skipSslVerification is only logged, adds a warning when true, and
     * is not stored in any field.
     */
    public ServerListProvider(String baseUrl, long timeoutMillis, boolean skipSslVerification) {
        Intrinsics.checkNotNullParameter(baseUrl, "baseUrl");
        this.baseUrl = baseUrl;
        this.timeoutMillis = timeoutMillis;
        this.json = a_2.a(new MultiLambda(19));

        Logger2.logWithFields(this, "ServerListProvider initialized", t_2.mapOf(
                new Pair("base_url", baseUrl),
                new Pair("timeout", timeoutMillis),
                new Pair("skip_ssl_verification", skipSslVerification)));

        if (skipSslVerification) {
            Logger2.logWarning(this, "SSL verification bypass blocked in release build", null);
        }
    }

    public static final ServerListWithVersion parseServerList(ServerListProvider serverListProvider,
                                                               String responseBody) throws Exception {
        Map map;
        Json json = serverListProvider.json;
        try {
            map = (Map)json.decodeFromString(new g0_2(JsonElement.Companion.serializer()), responseBody);
            String versionStr;
            if (map.containsKey("version")) {
                Object versionElement = map.get("version");
                Intrinsics.checkNotNull(versionElement);
                versionStr = (String) json.decodeFromJsonElement(StringSerializer.INSTANCE, (JsonElement)versionElement);
            } else {
                // Without a version key, the version is the decimal string of the body's hashCode,
                // so identical bodies yield the same version; for example, a hashCode of -42 gives
                // "-42".
                versionStr = String.valueOf(responseBody.hashCode());
            }
            List<ServerListItem> serverList = null;
            String detectedFormat = null;
            // serverlist wins when both keys exist, and data is read only when serverlist is
            // absent. A body with neither key throws, with its keys joined by a comma and a space.
            if (map.containsKey("serverlist")) {
                Logger2.logDebug(serverListProvider, "Found serverlist format");
                Object element2 = map.get("serverlist");
                Intrinsics.checkNotNull(element2);
                serverList = (List<ServerListItem>) json.decodeFromJsonElement(
                        new ArrayListSerializer(ServerListItem.Companion.serializer()),
                        (JsonElement)element2);
                detectedFormat = "serverlist";
            } else if (map.containsKey("data")) {
                Logger2.logDebug(serverListProvider, "Found data format");
                Object element3 = map.get("data");
                Intrinsics.checkNotNull(element3);
                serverList = (List<ServerListItem>) json.decodeFromJsonElement(
                        new ArrayListSerializer(ServerListItem.Companion.serializer()),
                        (JsonElement)element3);
                detectedFormat = "data";
            } else {
                throw new Exception("No serverlist or data array found. Available keys: "
                        + h_2.r0(map.keySet(), ", ", null, null, null, 62));
            }

            // An empty array is rejected as well, so a returned list always holds at least one
            // server.
            if (serverList.isEmpty()) {
                throw new Exception("Empty server list received");
            }

            Logger2.logWithFields(serverListProvider, "Parsed server list response", t_2.mapOf(
                    new Pair("format", detectedFormat),
                    new Pair("version", versionStr),
                    new Pair("server_count", serverList.size())));

            int size = j_2.collectionSizeOrDefault(serverList, 10);
            ArrayList servers = new ArrayList(size);
            for (ServerListItem item : serverList) {
                // A port of zero or below becomes 8000, so -1 gives 8000 while 443 stays 443. The
                // id is turned into a string, and each entry starts with ServerStatus.Unknown and
                // the current time.
                servers.add(new ServerInfo(
                        String.valueOf(item.id),
                        item.name, item.nameEn, item.serverName,
                        item.serverPort > 0 ? item.serverPort : 8000,
                        item.isAuto, 0, ServerStatus.Unknown,
                        System.currentTimeMillis(), null, item.salt, 1152));
            }
            return new ServerListWithVersion(servers, versionStr);
        } catch (Exception e) {
            Logger2.logError(serverListProvider, "Failed to parse server list response", e);
            String msg = "Failed to parse server list response: " + e.getMessage();
            throw new Exception(msg);
        }
    }
}

/*
 * Turns an encrypted keepalive file into a cached, normalised KeepaliveConfigFile. loadConfig
 * checks the service type, decrypts through ConfigDecryptor, parses the JSON, and repairs or
 * blanks the endpoint, interval and defaults. It then publishes the result to the volatile
 * cachedConfig under lock. clearConfig drops the cached config under the same lock. cachedConfig
 * is the only state the two methods share.
 */
package app.keepalive2;

import com.pelvafen.client.vpn.MobileVpnService;
import app.keepalive.ConfigDecryptor;
import routing.Logger2;

/**
 * Loads, validates and holds the decrypted keepalive configuration.
 */
public final class KeepaliveManager {

    /**
     * Parsed keepalive configuration.
     */
    public volatile KeepaliveConfigFile cachedConfig;

    public final MobileVpnService service;

    /**
     * Guards every write to cachedConfig. clearConfig also reads the old endpoint inside it, so
     * the logged endpoint belongs to the config actually cleared.
     */
    public final Object lock;

    public KeepaliveManager(MobileVpnService service) {
        this.service = service;
        this.lock = new Object();
    }

    /**
     * Reads the old endpoint and nulls the cache in one locked step, then logs outside the lock.
     * With no cached config or endpoint, the log shows "".
     */
    public final void clearConfig() {
        String previousEndpoint = "";
        synchronized (lock) {
            if (cachedConfig != null && cachedConfig.keepalive != null) {
                previousEndpoint = cachedConfig.keepalive.endpoint;
                if (previousEndpoint == null) previousEndpoint = "";
            }
            cachedConfig = null;
        }
        Logger2.info(this, "Cleared keepalive config", u3.t_2.g0(new t3.f_2("previous_endpoint", previousEndpoint)));
    }

    /**
     * Throws IllegalArgumentException for a wrong serviceType, and Exception when decryption
     * yields null or parsing fails. cachedConfig is assigned only after every step succeeds, so a
     * failed call keeps the previous config.
     */
    public final void loadConfig(
        String filePath,
        String domain,
        String serviceType,
        String version,
        String deviceUuid
    ) throws Exception {
        h4.h_2.e(filePath, "filePath");
        h4.h_2.e(domain, "domain");
        h4.h_2.e(serviceType, "serviceType");
        h4.h_2.e(version, "version");
        h4.h_2.e(deviceUuid, "deviceUuid");
        Logger2.info(this, "Loading keepalive config", u3.t_2.h0(new t3.f_2("version", version), new t3.f_2("service_type", serviceType)));

        // Exact, case-sensitive match, so "Keepalive" is rejected.
        if (!serviceType.equals("keepalive")) {
            StringBuilder sb = new StringBuilder("Invalid service_type: expected 'keepalive', got '");
            sb.append(serviceType);
            sb.append("'");
            throw new IllegalArgumentException(sb.toString());
        }

        ConfigDecryptor decryptor = new ConfigDecryptor(
            this.service,
            25
        );

        // 1. Decrypt
        String decryptedJson = decryptor.decryptConfig(filePath, domain, serviceType, version);
        // A null result is the only decryption failure checked here.
        if (decryptedJson == null) {
            throw new Exception("Failed to decrypt keepalive config file");
        }
        Logger2.debug(this, "Keepalive config decrypted", u3.t_2.g0(new t3.f_2("decrypted_length", Integer.valueOf(decryptedJson.length()))));

        // 2. Parse
        KeepaliveConfigFile raw;
        try {
            raw = (KeepaliveConfigFile) KeepaliveJson.json.b(
                KeepaliveConfigFile.Companion.serializer(),
                decryptedJson
            );
        } catch (Exception e) {
            // A null message is logged as "unknown", but the thrown message appends e.getMessage()
            // directly, so it then ends in "null".
            String err = e.getMessage();
            if (err == null) err = "unknown";
            Logger2.error(this, "Failed to parse keepalive config JSON", u3.t_2.g0(new t3.f_2("error", err)), e);

            StringBuilder sb = new StringBuilder("Failed to parse keepalive config: ");
            sb.append(e.getMessage());
            throw new Exception(sb.toString());
        }

        KeepaliveEndpoint ep = raw.keepalive;
        String endpoint = ep.endpoint;
        int intervalSeconds = ep.interval;

        // 3. Validate endpoint
        if (endpoint.length() > 0) {
            // A non-empty endpoint for which p4.p.l0(endpoint, "http") is false is replaced by ""
            // with a warning. An empty endpoint skips the check.
            if (!p4.p.l0(endpoint, "http")) {
                Logger2.warn(this, "Invalid keepalive endpoint, clearing", u3.t_2.g0(new t3.f_2("endpoint", endpoint)), null);
                endpoint = "";
            }
        }
        // Example: an interval of 0 or -5 becomes 600, while 30 is kept.
        if (ep.interval <= 0) {
            intervalSeconds = 600;
        }

        // 4. Validate credentials
        AuthCredentials creds = raw.credentials;
        String accessToken = creds.accessToken;
        String appId = creds.appId;
        String appSecret = creds.appSecret;
        String deviceIdFromCreds = creds.deviceId;

        // refreshToken is not part of this test. Example: an empty appSecret with a non-empty
        // endpoint empties the endpoint. With an empty endpoint, nothing is logged.
        if ((accessToken.length() == 0 || appId.length() == 0 || appSecret.length() == 0 || deviceIdFromCreds.length() == 0) && endpoint.length() > 0) {
            endpoint = "";
            Logger2.warnMessage(this, "Incomplete credentials, clearing keepalive endpoint", null);
        }

        // 5. Build defaults
        String validType = raw.type;
        // type falls back to "android" and domain to the domain argument. deviceId falls back to
        // the credentials' deviceId only when that one is non-empty.
        if (validType.length() == 0) validType = "android";
        String validDomain = raw.domain;
        if (validDomain.length() == 0) validDomain = domain;
        String deviceId = raw.deviceId;
        if (deviceId.length() == 0 && deviceIdFromCreds.length() > 0) deviceId = deviceIdFromCreds;

        // 6. Wrap
        KeepaliveEndpoint validEp = new KeepaliveEndpoint(endpoint, intervalSeconds);
        // Credentials and oemName are carried over unchanged. Only the endpoint, interval, type,
        // domain and deviceId are normalised.
        KeepaliveConfigFile validConfig = new KeepaliveConfigFile(
            validDomain, validType, raw.oemName, deviceId, validEp, creds
        );

        // Uses the same lock as clearConfig. Readers of the volatile field see either the old
        // object or the new one, never a mix.
        synchronized (this.lock) {
            cachedConfig = validConfig;
        }

        // has_credentials reflects only whether accessToken is non-empty, not the full credential
        // check above.
        Logger2.info(this, "Keepalive config loaded successfully", u3.t_2.h0(
            new t3.f_2("endpoint", endpoint),
            new t3.f_2("interval", Integer.valueOf(intervalSeconds)),
            new t3.f_2("has_credentials", Boolean.valueOf(accessToken.length() > 0))
        ));
    }
}

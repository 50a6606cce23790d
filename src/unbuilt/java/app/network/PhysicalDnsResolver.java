/*
 * Finds the IPv4 DNS servers of the device's non-VPN network through ConnectivityManager, and also
 * validates and reads configuration files using a stored Context. Addresses travel as Integers
 * packed by collectDnsServers, and formatIpv4 turns them back into text through Ipv4Mapper for
 * logging. findPhysicalDnsServers prefers the active network and falls back to scanning all
 * networks. It and the file helpers catch their own exceptions and report failure as an empty list
 * or null. a runs a q0.d_2 callback through a short-lived single-thread executor.
 */
package app.network;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import routing.Logger2;

public final class PhysicalDnsResolver implements q0.j_2 {

    public final Context context;

    /**
     * Mode 1 keeps the application context instead of the one given; every other mode keeps the
     * given context after passing it to h4.h_2.e.
     */
    public PhysicalDnsResolver(Context context, int i) {
        switch (i) {
            case 1:
                Context applicationContext = context.getApplicationContext();
                this.context = applicationContext;
                return;
            case 2:
                h4.h_2.e(context, "context");
                this.context = context;
                return;
            default:
                h4.h_2.e(context, "context");
                this.context = context;
                return;
        }
    }

    public static String formatIpv4(int value) {
        return (value >>> 24 & 0xFF) + "." + (value >>> 16 & 0xFF) + "." + (value >>> 8 & 0xFF) + "." + (value & 0xFF);
    }

    /**
     * Returns u3.p.b when the properties or their server list are null. IPv6 servers are skipped,
     * so the result can be empty even when servers are present.
     */
    public static java.util.List collectDnsServers(android.net.LinkProperties linkProperties) {
        List<InetAddress> dnsServers;
        if (linkProperties != null && (dnsServers = linkProperties.getDnsServers()) != null) {
            ArrayList arrayList = new ArrayList(dnsServers.size());
            for (InetAddress inetAddress : dnsServers) {
                if (inetAddress instanceof Inet4Address) {
                    byte[] address = ((Inet4Address) inetAddress).getAddress();
                    // Bytes are masked with 0xFF because Java bytes are signed; address {10,0,0,1}
                    // packs to 0x0A000001 = 167772161, the inverse of formatIpv4.
                    arrayList.add(Integer.valueOf((address[3] & 0xFF) | ((address[0] & 0xFF) << 24) | ((address[1] & 0xFF) << 16) | ((address[2] & 0xFF) << 8)));
                }
            }
            return arrayList;
        }
        return u3.p.b;
    }
    @Override
    public void a(final q0.d_2 callback) {
        final q0.a_2 factory =
                new q0.a_2("EmojiCompatInitializer");
        // With core size 0, at most one thread and an unbounded queue, tasks run one at a time and
        // the worker stops after 15 idle seconds.
        final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(
                0,
                1,
                15L,
                TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(),
                factory
        );
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        // The task receives this resolver, the callback and the executor itself.
        threadPoolExecutor.execute((new androidx.fragment.app.d_2(this, callback, threadPoolExecutor, 2)));
    }

    /**
     * Returns the first non-empty IPv4 server list found, as packed Integers, or the empty list.
     */
    public java.util.List findPhysicalDnsServers() {
        try {
            android.net.ConnectivityManager manager;
            java.util.List emptyList = u3.p.b;
            // A null or other service type falls through the instanceof check to the logged empty
            // result.
            Object systemService = this.context.getSystemService("connectivity");
            if (systemService instanceof android.net.ConnectivityManager) {
                manager = (android.net.ConnectivityManager) systemService;
            } else {
                manager = null;
            }
            if (manager == null) {
                Logger2.warn(this, "ConnectivityManager unavailable for physical DNS enumeration", null);
                return emptyList;
            }
            boolean hasTransport;
            android.net.Network activeNetwork = manager.getActiveNetwork();
            if (activeNetwork != null) {
                android.net.NetworkCapabilities capabilities = manager.getNetworkCapabilities(
                        (android.net.Network) activeNetwork);
                // Missing capabilities count as non-VPN, so such a network is still queried.
                if (capabilities != null) {
                    hasTransport = capabilities.hasTransport(4);
                } else {
                    hasTransport = false;
                }
                // Transport 4 is VPN; only networks without it are used
                if (!hasTransport) {
                    android.net.LinkProperties props = manager.getLinkProperties(
                            (android.net.Network) activeNetwork);
                    List dnsServers = collectDnsServers(props);
                    if (!dnsServers.isEmpty()) {
                        String interfaceName;
                        // A missing interface name is logged as "unknown"; the list is returned
                        // either way.
                        if (props == null || (interfaceName = props.getInterfaceName()) == null) {
                            interfaceName = "unknown";
                        }
                        Logger2.info(this, "Physical DNS enumerated from active network", u3.t_2.h0(
                                new t3.f_2("interface", interfaceName)
                                , new t3.f_2("count", Integer.valueOf(dnsServers.size())), new t3.f_2("servers", u3.h_2.r0(dnsServers, ",", null, null, new Ipv4Mapper(this, 0), 30))));
                        return dnsServers;
                    }
                }
            }
            // Reached when the active network is absent, is a VPN or has no IPv4 DNS. Networks are
            // tried in getAllNetworks order, and the active network may be looked at again.
            for (android.net.Network allNetwork : manager.getAllNetworks()) {
                h4.h_2.b(allNetwork);
                android.net.NetworkCapabilities capabilities = manager.getNetworkCapabilities(allNetwork);
                if (capabilities != null) {
                    hasTransport = capabilities.hasTransport(4);
                } else {
                    hasTransport = false;
                }
                if (!hasTransport) {
                    android.net.LinkProperties props = manager.getLinkProperties(allNetwork);
                    List dnsServers = collectDnsServers(props);
                    if (!dnsServers.isEmpty()) {
                        String interfaceName;
                        if (props == null || (interfaceName = props.getInterfaceName()) == null) {
                            interfaceName = "unknown";
                        }
                        Logger2.info(this, "Physical DNS enumerated from underlying non-VPN network", u3.t_2.h0(
                                new t3.f_2("interface", interfaceName)
                                , new t3.f_2("count", Integer.valueOf(dnsServers.size())), new t3.f_2("servers", u3.h_2.r0(dnsServers, ",", null, null, new Ipv4Mapper(this, 1), 30))));
                        return dnsServers;
                    }
                }
            }
            Logger2.debug(this, "No physical DNS servers found; fallback will be used");
            return emptyList;
        } catch (Exception e) {
            Logger2.error(this, "Physical DNS enumeration failed", u3.t_2.g0(new t3.f_2(
                    "error", e.getMessage() != null ? e.getMessage() : "unknown")), null);
            return u3.p.b;
        }

    }

    /**
     * Only builds <files dir>/configs/device_salt_uuid.txt; it neither checks for nor creates the
     * file or the configs directory.
     */
    public String getSaltFilePath() {
        String absolutePath = this.context.getFilesDir().getAbsolutePath();
        StringBuilder sb = new StringBuilder();
        sb.append(absolutePath);
        sb.append(java.io.File.separator);
        sb.append("configs");
        sb.append(java.io.File.separator);
        sb.append("device_salt_uuid.txt");
        return sb.toString();
    }

    /**
     * Returns null when validation fails or reading throws; the reason is logged either by
     * isConfigFileValid or by the catch blocks here.
     */
    public String readConfigFile(String str) {
        h4.h_2.e(str, "filePath");
        try {
            String str2 = null;
            if (!isConfigFileValid(str)) {
                return null;
            }
            java.io.File file = new java.io.File(str);
            str2 = e1.a_2.D(file, p4.a_2.a);
            // content_length counts the chars of the returned String, not the file's bytes.
            Logger2.verbose(this, "Configuration file read successfully", u3.t_2.h0(
                    new t3.f_2("file_path", str), new t3.f_2("content_length", Integer.valueOf(str2.length()))));
            return str2;
        } catch (java.io.IOException e) {
            Logger2.exception(this, "IOException reading configuration file", u3.t_2.h0(
                    new t3.f_2("file_path", str), new t3.f_2("error", e.getMessage() != null ? e.getMessage() : "unknown")), e);
            return null;
        } catch (Exception e) {
            Logger2.exception(this, "Exception reading configuration file", u3.t_2.h0(
                    new t3.f_2("file_path", str), new t3.f_2("error", e.getMessage() != null ? e.getMessage() : "unknown")), e);
            return null;
        }
    }

    /**
     * Checks run in the order existence, readability, non-zero size, and the first failure is
     * logged and returns false. A missing file is therefore reported as missing, not unreadable.
     * Exceptions also give false.
     */
    public boolean isConfigFileValid(String str) {
        h4.h_2.e(str, "filePath");
        try {
            java.io.File file = new java.io.File(str);
            if (!file.exists()) {
                Logger2.error(this, "Configuration file does not exist", u3.t_2.g0(new t3.f_2("file_path", str)), null);
                return false;
            }
            boolean canRead = file.canRead();
            if (!canRead) {
                Logger2.error(this, "Configuration file is not readable", u3.t_2.g0(new t3.f_2("file_path", str)), null);
                return false;
            }
            long length = file.length();
            if (length == 0) {
                Logger2.error(this, "Configuration file is empty", u3.t_2.g0(
                        new t3.f_2("file_path", str)), null);
                return false;
            }
            Logger2.verbose(this, "Configuration file validation passed", u3.t_2.h0(
                    new t3.f_2("file_path", str), new t3.f_2("file_size", Long.valueOf(file.length()))));
            return true;
        } catch (Exception e) {
            Logger2.exception(this, "Exception validating configuration file", u3.t_2.h0(
                    new t3.f_2("file_path", str), new t3.f_2("error", e.getMessage() != null ? e.getMessage() : "unknown")), e);
            return false;
        }
    }
}

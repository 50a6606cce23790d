/*
 * Acts as a single Function2 whose behaviour is picked by the kind given at construction. Kinds 0
 * and 1 build a UDP session and a tunnel client from a host and a port, and kind 12 hands new
 * instances of those two kinds to ServerManager. Kind 2 orders two ServerInfo entries, putting
 * online servers first and then sorting by ping. Kinds 3 to 18 are Koin definitions that build or
 * look up services in a Scope, and some of them resolve types that other kinds here construct.
 * Kind 19 and the default case fold coroutine context elements into a description string or a
 * merged context.
 */
package app.tunnel;

import android.content.Context;

import com.pelvafen.client.infrastructure.error.VpnErrorNotifier;

import java.net.InetAddress;

import collections.MapsKt;
import context.ContextElement;
import context.CoroutineContext;
import context.EmptyContext;
import context.Interceptor;
import context.InterceptorKey;
import context.JoinedContext;
import contracts.IpFilterHolder;
import contracts.PluginHost;
import coroutines.CoroutineBuilders;
import coroutines.CoroutineScope;
import coroutines.DispatcherRegistry;
import coroutines.MainDispatcher;
import coroutines.ParentJob;
import app.network2.BatteryOptimizationHelper;
import dispatch.MainDispatcherHolder;
import app.sytetec.DnsEngine;
import app.sytetec.SyteTec;
import app.sytetec.DomainFilterManager;
import app.sytetec.RuleHolder;
import app.sytetec.TxTable;
import events.DnsEngineMarker;
import events.DnsRelayMarker;
import events.DomainFilterMarker;
import functions.Function2;
import app.keepalive.KeepaliveClient;
import lang.Pair;
import app.vpn2.VpnManager;
import platform.Dependencies;
import app.dns.relay.RelaySocketFactory;
import runtime.Intrinsics;
import runtime.Reflection;
import scheduling.DefaultDispatcher;
import app.transport.KeyManager;
import app.transport.TunnelClient;
import app.server.ServerConfig;
import app.server.ServerInfo;
import app.server.ServerStatus;
import app.keepalive2.DefaultValueSupplier;
import support.Logger2;
import routing.RoutingConfigManager;
import app.network.UdpSession;
import org.koin.android.ext.koin.ModuleExtKt;
import org.koin.core.parameter.ParametersHolder;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.scope.Scope;

public final class ServiceDefinitions implements Function2 {
    /**
     * Fixed for the instance; any value outside 0 to 19 falls through to the default context
     * merge.
     */
    public final int kind;

    public ServiceDefinitions(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Every throwable, checked ones included, goes through rethrow unchanged, so callers see
        // the original exception type.
        try {
            // Logged as the error detail when an exception's getMessage returns null.
            String fallbackMessage = "unknown";
            // Starting value for the comparator in kind 2; it stays 1 when only the second server
            // is online.
            int result = 1;
            switch (this.kind) {
                case 0: {
                    String domain = (String) p1;
                    // Unboxing the port throws NullPointerException if p2 is null.
                    int port2 = (Integer) p2;
                    Intrinsics.checkNotNullParameter(domain, "host");
                    try {
                        // The lookup can block, and a host that cannot be resolved throws
                        // UnknownHostException, which the catch below logs and rethrows.
                        InetAddress resolvedAddress = InetAddress.getByName(domain);
                        Intrinsics.checkNotNull(resolvedAddress);
                        return new UdpSession(resolvedAddress, port2);
                    } catch (Exception e) {
                        // The failure is logged as a Warning with host, port and error text, and
                        // then the same exception is rethrown, so creation still fails for the
                        // caller.
                        ErrorLevel level = ErrorLevel.Warning;
                        Pair[] errDetails = new Pair[3];
                        errDetails[0] = new Pair("host", domain);
                        errDetails[1] = new Pair("port", Integer.valueOf(port2));
                        String message = e.getMessage();
                        errDetails[2] = new Pair("error", message != null ? message : fallbackMessage);
                        Logger2.logError(level, "Failed to create UDP connection", MapsKt.mapOf(errDetails), e);
                        throw e;
                    }
                }
                case 1: {
                    String domain2 = (String) p1;
                    int p = (Integer) p2;
                    Intrinsics.checkNotNullParameter(domain2, "host");
                    try {
                        // Any exception from the TunnelClient constructor is logged the same way
                        // before it is rethrown.
                        return new TunnelClient(domain2, p);
                    } catch (Exception e2) {
                        ErrorLevel level = ErrorLevel.Warning;
                        Pair[] errDetails2 = new Pair[3];
                        errDetails2[0] = new Pair("host", domain2);
                        errDetails2[1] = new Pair("port", Integer.valueOf(p));
                        String message = e2.getMessage();
                        errDetails2[2] = new Pair("error", message != null ? message : fallbackMessage);
                        Logger2.logError(level, "Failed to create SDWAN protocol", MapsKt.mapOf(errDetails2), e2);
                        throw e2;
                    }
                }
                case 2: {
                    ServerInfo a = (ServerInfo) p1;
                    ServerInfo b = (ServerInfo) p2;
                    // Online servers sort first; when both or neither are online, the lower ping
                    // wins.
                    ServerStatus serverStatusType = ServerStatus.Online;
                    if (a.status == serverStatusType && b.status != serverStatusType) {
                        result = -1;
                    } else if (a.status != serverStatusType && b.status == serverStatusType) {
                        // an offline server sorts after an online one
                    } else {
                        // A ping of zero or below counts as 9999. Example: a is online with ping 0
                        // and b is online with ping 40, so compare(9999, 40) puts b first.
                        int pingA = a.ping > 0 ? a.ping : 9999;
                        int pingB = b.ping > 0 ? b.ping : 9999;
                        result = Intrinsics.compare(pingA, pingB);
                    }
                    return result;
                }
                case 3: {
                    Scope single = (Scope) p1;
                    ParametersHolder it = (ParametersHolder) p2;
                    Intrinsics.checkNotNullParameter(single, "$this$single");
                    Intrinsics.checkNotNullParameter(it, "it");
                    // Uses the Android Context that was registered with Koin, as kinds 7, 8, 12
                    // and 18 also do.
                    Context context = ModuleExtKt.androidContext(single);
                    return new VpnErrorNotifier(context);
                }
                case 4: {
                    Intrinsics.checkNotNullParameter((Scope) p1, "$this$single");
                    Intrinsics.checkNotNullParameter((ParametersHolder) p2, "it");
                    return new RoutingConfigManager();
                }
                case 5: {
                    Intrinsics.checkNotNullParameter((Scope) p1, "$this$single");
                    Intrinsics.checkNotNullParameter((ParametersHolder) p2, "it");
                    return new KeyManager();
                }
                case 6: {
                    Intrinsics.checkNotNullParameter((Scope) p1, "$this$single");
                    Intrinsics.checkNotNullParameter((ParametersHolder) p2, "it");
                    return new KeepaliveClient(18);
                }
                case 7: {
                    Scope single3 = (Scope) p1;
                    ParametersHolder it2 = (ParametersHolder) p2;
                    Intrinsics.checkNotNullParameter(single3, "$this$single");
                    Intrinsics.checkNotNullParameter(it2, "it");
                    Context context2 = ModuleExtKt.androidContext(single3);
                    return new BatteryOptimizationHelper(context2);
                }
                case 8: {
                    Scope single4 = (Scope) p1;
                    ParametersHolder it3 = (ParametersHolder) p2;
                    Intrinsics.checkNotNullParameter(single4, "$this$single");
                    Intrinsics.checkNotNullParameter(it3, "it");
                    Context context3 = ModuleExtKt.androidContext(single4);
                    return new VpnManager(context3);
                }
                case 9: {
                    Scope single5 = (Scope) p1;
                    ParametersHolder it4 = (ParametersHolder) p2;
                    Intrinsics.checkNotNullParameter(single5, "$this$single");
                    Intrinsics.checkNotNullParameter(it4, "it");
                    // Returns whatever Koin resolves for VpnManager, cast to PluginHost; the cast
                    // throws ClassCastException if that object is not one.
                    return (PluginHost) single5.get(Reflection.getOrCreateKotlinClass(VpnManager.class), null, null);
                }
                case 10: {
                    Scope single6 = (Scope) p1;
                    ParametersHolder it5 = (ParametersHolder) p2;
                    Intrinsics.checkNotNullParameter(single6, "$this$single");
                    Intrinsics.checkNotNullParameter(it5, "it");
                    DefaultDispatcher defaultDispatcher = DispatcherRegistry.defaultDispatcher;
                    MainDispatcher mainDispatcher = MainDispatcherHolder.dispatcher;
                    ParentJob job = CoroutineBuilders.newJob();
                    mainDispatcher.getClass();
                    // The scope pairs the main dispatcher with a job created just for it.
                    return CoroutineBuilders.createScope(Logger2.combine(mainDispatcher, job));
                }
                case 11: {
                    Scope single7 = (Scope) p1;
                    ParametersHolder it6 = (ParametersHolder) p2;
                    Intrinsics.checkNotNullParameter(single7, "$this$single");
                    Intrinsics.checkNotNullParameter(it6, "it");
                    // Makes the same VpnManager lookup as kind 9, this time returned as an
                    // IpFilterHolder.
                    return (IpFilterHolder) single7.get(Reflection.getOrCreateKotlinClass(VpnManager.class), null, null);
                }
                case 12: {
                    Scope single8 = (Scope) p1;
                    ParametersHolder it7 = (ParametersHolder) p2;
                    Intrinsics.checkNotNullParameter(single8, "$this$single");
                    Intrinsics.checkNotNullParameter(it7, "it");
                    Context context4 = ModuleExtKt.androidContext(single8);
                    // Needs a CoroutineScope registered under the name "vpnServiceScope"; Koin
                    // throws if it finds none.
                    CoroutineScope coroutineScope = (CoroutineScope) single8.get(Reflection.getOrCreateKotlinClass(CoroutineScope.class), QualifierKt.named("vpnServiceScope"), null);
                    Intrinsics.checkNotNullParameter(context4, "context");
                    Intrinsics.checkNotNullParameter(coroutineScope, "serviceScope");
                    ServerConfig.Companion.getClass();
                    // New instances of kinds 0 and 1 are passed in, giving ServerManager its
                    // UDP-session and tunnel-client builders, each of which takes a host and a
                    // port.
                    return new ServerManager(context4, new ServiceDefinitions(0), new ServiceDefinitions(1), coroutineScope);
                }
                case 13: {
                    Intrinsics.checkNotNullParameter((Scope) p1, "$this$single");
                    Intrinsics.checkNotNullParameter((ParametersHolder) p2, "it");
                    return new RuleHolder();
                }
                case 14: {
                    Intrinsics.checkNotNullParameter((Scope) p1, "$this$single");
                    Intrinsics.checkNotNullParameter((ParametersHolder) p2, "it");
                    DomainFilterMarker marker = DomainFilterMarker.INSTANCE;
                    return new DomainFilterManager();
                }
                case 15: {
                    Intrinsics.checkNotNullParameter((Scope) p1, "$this$single");
                    Intrinsics.checkNotNullParameter((ParametersHolder) p2, "it");
                    return new RelaySocketFactory(new DefaultValueSupplier(10));
                }
                case 16: {
                    Scope single9 = (Scope) p1;
                    ParametersHolder it8 = (ParametersHolder) p2;
                    Intrinsics.checkNotNullParameter(single9, "$this$single");
                    Intrinsics.checkNotNullParameter(it8, "it");
                    // Resolves the RelaySocketFactory that kind 15 builds and pairs it with a new
                    // TxTable.
                    RelaySocketFactory relaySocketFactory = (RelaySocketFactory) single9.get(Reflection.getOrCreateKotlinClass(RelaySocketFactory.class), null, null);
                    TxTable txTable = new TxTable();
                    DnsRelayMarker marker = DnsRelayMarker.INSTANCE;
                    return new SyteTec(relaySocketFactory, txTable);
                }
                case 17: {
                    Scope single10 = (Scope) p1;
                    ParametersHolder needs = (ParametersHolder) p2;
                    Intrinsics.checkNotNullParameter(single10, "$this$single");
                    Intrinsics.checkNotNullParameter(needs, "it");
                    // DnsEngine depends on DomainFilterManager and SyteTec, and both are resolved
                    // from the same scope before the engine is built.
                    DomainFilterManager filterManager = (DomainFilterManager) single10.get(Reflection.getOrCreateKotlinClass(DomainFilterManager.class), null, null);
                    SyteTec syteTec = (SyteTec) single10.get(Reflection.getOrCreateKotlinClass(SyteTec.class), null, null);
                    androidx.activity.e_2 scopeCallback = new androidx.activity.e_2(6, single10);
                    int engineMarker = DnsEngineMarker.value;
                    return new DnsEngine(filterManager, syteTec, scopeCallback);
                }
                case 18: {
                    Scope single11 = (Scope) p1;
                    ParametersHolder it9 = (ParametersHolder) p2;
                    Intrinsics.checkNotNullParameter(single11, "$this$single");
                    Intrinsics.checkNotNullParameter(it9, "it");
                    // Builds the session from the Android context, the "vpnServiceScope" scope and
                    // the ServerManagerContract, RoutingConfigManager and VpnErrorNotifier that
                    // Koin provides, plus a new Dependencies built on the same context.
                    return new TunnelSession(ModuleExtKt.androidContext(single11), (ServerManagerContract) single11.get(Reflection.getOrCreateKotlinClass(ServerManagerContract.class), null, null), (CoroutineScope) single11.get(Reflection.getOrCreateKotlinClass(CoroutineScope.class), QualifierKt.named("vpnServiceScope"), null), (RoutingConfigManager) single11.get(Reflection.getOrCreateKotlinClass(RoutingConfigManager.class), null, null), (VpnErrorNotifier) single11.get(Reflection.getOrCreateKotlinClass(VpnErrorNotifier.class), null, null), new Dependencies(ModuleExtKt.androidContext(single11)));
                }
                case 19: {
                    String acc = (String) p1;
                    ContextElement element = (ContextElement) p2;
                    Intrinsics.checkNotNullParameter(acc, "acc");
                    Intrinsics.checkNotNullParameter(element, "element");
                    // Joins element descriptions with ", ". Example: acc "" and element X give
                    // "X", and a later acc of "A" gives "A, X".
                    return acc.length() == 0 ? element.toString() : acc + ", " + element;
                }
                default: {
                    // Adds an element to a context while keeping the interceptor outermost.
                    CoroutineContext acc = (CoroutineContext) p1;
                    ContextElement element = (ContextElement) p2;
                    CoroutineContext merged = element;
                    Intrinsics.checkNotNullParameter(acc, "acc");
                    Intrinsics.checkNotNullParameter(merged, "element");
                    // Any element with the same key is removed first, so the new element replaces
                    // it instead of appearing twice.
                    CoroutineContext remaining = acc.minusKey(element.getKey());
                    EmptyContext empty = EmptyContext.INSTANCE;
                    // If nothing else remains, the element alone is the result.
                    if (remaining != empty) {
                        InterceptorKey key = InterceptorKey.INSTANCE;
                        Interceptor interceptor = (Interceptor) remaining.get(key);
                        // Without an interceptor, the element is simply joined in front of what
                        // remains.
                        if (interceptor == null) {
                            merged = new JoinedContext(element, remaining);
                        } else {
                            // Example: acc {Job, Dispatcher} with element Name leaves rest {Job}
                            // and yields Joined(Dispatcher, Joined(Name, Job)).
                            CoroutineContext rest = remaining.minusKey(key);
                            // When the interceptor was the only other element, the result joins
                            // just the interceptor and the element.
                            if (rest == empty) {
                                merged = new JoinedContext(interceptor, merged);
                            } else {
                                merged = new JoinedContext(interceptor, new JoinedContext(element, rest));
                            }
                        }
                    }
                    return merged;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast never fails and the throwable keeps its own type; nothing is
        // ever returned, which lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}

/*
 * Implements Function1 for many small conversions and setup steps, with the int given to the
 * constructor choosing which body invoke runs. The bodies format bytes as hex or unsigned decimal,
 * turn RouteInfo values into CIDR text, and format int addresses through HeaderParser. Others set
 * flags on f5.e_2 objects, return a Throwable's cause, register Koin singleton definitions into a
 * module, or accept a byte array and do nothing. Each id expects one argument type and invoke
 * casts without checking, so any other type fails with ClassCastException.
 */
package app.keepalive2;

import java.util.Arrays;

import app.dns.relay.RelaySocketFactory;
import app.sytetec.DnsEngine;
import app.sytetec.SyteTec;
import app.sytetec.DomainFilterManager;
import app.sytetec.RuleHolder;
import app.network2.BatteryOptimizationHelper;
import app.plugin.IpFilterHolder;
import app.plugin.PluginHost;
import app.transport.Encryptor;
import app.transport.KeyManager;
import app.tunnel.ServerManagerContract;
import app.tunnel.ServiceDefinitions;
import app.tunnel.TunnelSession;
import app.util.HeaderParser;
import app.vpn.RouteInfo;
import app.vpn2.VpnManager;
import com.pelvafen.client.infrastructure.error.VpnErrorNotifier;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlinx.coroutines.CoroutineScope;
import org.koin.core.definition.BeanDefinition;
import org.koin.core.definition.Kind;
import org.koin.core.definition.KoinDefinition;
import org.koin.core.instance.SingleInstanceFactory;
import org.koin.core.qualifier.QualifierKt;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.registry.ScopeRegistry;
import routing.RoutingConfigManager;

// Several one-argument lambdas grouped into one class; the id picks the body.
public final class MultiLambda implements Function1 {
    /**
     * Fixed at construction and read on every invoke, so one instance always runs the same body.
     */
    public final int $r8$classId;

    public MultiLambda(int i) {
        this.$r8$classId = i;
    }

    /**
     * Dispatches on $r8$classId. Each branch casts obj to the type it needs and returns either a
     * result or Unit.
     */
    @Override
    public final Object invoke(Object obj) {
        // Ids above 28 and negative ids reach the default branch, which behaves like case 28.
        int i = this.$r8$classId;
        switch (i) {
            // Ids 0, 1, 2, 13 and 18 share this body. The %02x format prints a Byte as two
            // lowercase hex digits, read as unsigned, so (byte) 10 gives 0a and (byte) -1 gives
            // ff. Arrays.copyOf only builds the one-element varargs array.
            case 0:
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) obj}, 1));
            case 1:
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) obj}, 1));
            case 2:
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) obj}, 1));
            case 3:
                // Ids 3, 4 and 19 differ only in the fields they set. Id 3 sets c, d, a and h to
                // true. Id 4 sets c, d and h but clears a and b. Id 19 sets only c and d and
                // leaves the rest as they were.
                f5.e_2 jsonBuilder = (f5.e_2) obj;
                Intrinsics.checkNotNullParameter(jsonBuilder, "$this$Json");
                jsonBuilder.c = true;
                jsonBuilder.d = true;
                jsonBuilder.a = true;
                jsonBuilder.h = true;
                return Unit.INSTANCE;
            case 4:
                f5.e_2 jsonBuilder2 = (f5.e_2) obj;
                Intrinsics.checkNotNullParameter(jsonBuilder2, "$this$Json");
                jsonBuilder2.c = true;
                jsonBuilder2.d = true;
                jsonBuilder2.a = false;
                jsonBuilder2.h = true;
                jsonBuilder2.b = false;
                return Unit.INSTANCE;
            case 5:
                // Ids 5 and 6 both return the route's CIDR text. A null route fails the check
                // before toCidr is reached.
                RouteInfo routeInfo = (RouteInfo) obj;
                Intrinsics.checkNotNullParameter(routeInfo, "it");
                return routeInfo.toCidr();
            case 6:
                RouteInfo routeInfo2 = (RouteInfo) obj;
                Intrinsics.checkNotNullParameter(routeInfo2, "it");
                return routeInfo2.toCidr();
            case 7:
                // Ids 7 and 8 mask the byte with 255 to read it as unsigned, so (byte) -56 prints
                // 200 rather than -56.
                return String.valueOf(((Byte) obj).byteValue() & 255);
            case 8:
                return String.valueOf(((Byte) obj).byteValue() & 255);
            case 9:
                // Takes two numbers from the argument's b and c members. intValue narrows any
                // wider Number, and a value there that is not a Number throws ClassCastException.
                t3.f_2 pair = (t3.f_2) obj;
                Intrinsics.checkNotNullParameter(pair, "it");
                int firstValue = ((Number) pair.b).intValue();
                int secondValue = ((Number) pair.c).intValue();
                // The first number goes through HeaderParser.formatAddress and the second is
                // appended raw after a colon. For example, 7 and 443 give formatAddress(7)
                // followed by :443.
                return HeaderParser.formatAddress(firstValue) + ":" + secondValue;
            case 10:
                // Ids 10, 11, 12, 14, 15, 16 and 17 all hand the boxed Integer straight to
                // HeaderParser.formatAddress.
                return HeaderParser.formatAddress((Integer) obj);
            case 11:
                return HeaderParser.formatAddress((Integer) obj);
            case 12:
                return HeaderParser.formatAddress((Integer) obj);
            case 13:
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) obj}, 1));
            case 14:
                return HeaderParser.formatAddress((Integer) obj);
            case 15:
                return HeaderParser.formatAddress((Integer) obj);
            case 16:
                return HeaderParser.formatAddress((Integer) obj);
            case 17:
                return HeaderParser.formatAddress((Integer) obj);
            case 18:
                return String.format("%02x", Arrays.copyOf(new Object[]{(Byte) obj}, 1));
            case 19:
                f5.e_2 jsonBuilder3 = (f5.e_2) obj;
                Intrinsics.checkNotNullParameter(jsonBuilder3, "$this$Json");
                jsonBuilder3.c = true;
                jsonBuilder3.d = true;
                return Unit.INSTANCE;
            case 20:
                // Ids 20 to 23 each return the argument's cause, which is null when none was set.
                // A null Throwable fails the check first.
                Throwable th = (Throwable) obj;
                Intrinsics.checkNotNullParameter(th, "it");
                return th.getCause();
            case 21:
                Throwable th2 = (Throwable) obj;
                Intrinsics.checkNotNullParameter(th2, "it");
                return th2.getCause();
            case 22:
                Throwable th3 = (Throwable) obj;
                Intrinsics.checkNotNullParameter(th3, "it");
                return th3.getCause();
            case 23:
                Throwable th4 = (Throwable) obj;
                Intrinsics.checkNotNullParameter(th4, "it");
                return th4.getCause();
            case 24:
                // Ids 24 to 27 take a Koin module as receiver and add singleton definitions to it.
                // Each definition is built the same way and varies only in its type, its qualifier
                // and the ServiceDefinitions it receives.
                org.koin.core.module.Module module = (org.koin.core.module.Module) obj;
                Intrinsics.checkNotNullParameter(module, "$this$module");
                // Each registration gets its own ServiceDefinitions, created with a distinct int.
                // BeanDefinition takes it as the definition Koin calls to build the instance.
                ServiceDefinitions serviceDefinitions = new ServiceDefinitions(3);
                ScopeRegistry.Companion companion = ScopeRegistry.Companion;
                StringQualifier rootScopeQualifier = companion.getRootScopeQualifier();
                Kind kind = Kind.Singleton;
                EmptyList emptyList = EmptyList.INSTANCE;
                // The definition lives in the root scope and has no qualifier. EmptyList as its
                // secondary types binds no extra interfaces or supertypes, so only
                // VpnErrorNotifier itself resolves to it.
                BeanDefinition beanDefinition = new BeanDefinition(rootScopeQualifier, Reflection.getOrCreateKotlinClass(VpnErrorNotifier.class), null, serviceDefinitions, kind, emptyList);
                // SingleInstanceFactory builds the instance once and returns that same object to
                // every later lookup.
                SingleInstanceFactory singleInstanceFactory = new SingleInstanceFactory(beanDefinition);
                // Indexing is what makes the factory resolvable from the module. Without this call
                // the definition would exist but never be found.
                module.indexPrimaryType(singleInstanceFactory);
                // When the module was declared created-at-start, the factory is also queued so
                // Koin builds the instance as the module loads rather than on first lookup.
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory);
                }
                // The returned KoinDefinition is not kept, so no extra bindings or options are
                // chained onto this definition.
                new KoinDefinition(module, singleInstanceFactory);
                // The second singleton, RoutingConfigManager, goes through the same steps with its
                // own ServiceDefinitions.
                ServiceDefinitions serviceDefinitions2 = new ServiceDefinitions(4);
                SingleInstanceFactory singleInstanceFactory2 = new SingleInstanceFactory(new BeanDefinition(companion.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(RoutingConfigManager.class), null, serviceDefinitions2, kind, emptyList));
                module.indexPrimaryType(singleInstanceFactory2);
                if (module.get_createdAtStart()) {
                    module.prepareForCreationAtStart(singleInstanceFactory2);
                }
                new KoinDefinition(module, singleInstanceFactory2);
                // Returning Unit fits a Function1 whose whole effect lies in the registrations
                // above.
                return Unit.INSTANCE;
            case 25:
                org.koin.core.module.Module module2 = (org.koin.core.module.Module) obj;
                Intrinsics.checkNotNullParameter(module2, "$this$module");
                // Id 25 registers KeyManager and then Encryptor as root-scope singletons, each
                // with its own ServiceDefinitions.
                ServiceDefinitions serviceDefinitions3 = new ServiceDefinitions(5);
                ScopeRegistry.Companion companion2 = ScopeRegistry.Companion;
                StringQualifier rootScopeQualifier2 = companion2.getRootScopeQualifier();
                Kind kind2 = Kind.Singleton;
                EmptyList emptyList2 = EmptyList.INSTANCE;
                SingleInstanceFactory singleInstanceFactory3 = new SingleInstanceFactory(new BeanDefinition(rootScopeQualifier2, Reflection.getOrCreateKotlinClass(KeyManager.class), null, serviceDefinitions3, kind2, emptyList2));
                module2.indexPrimaryType(singleInstanceFactory3);
                if (module2.get_createdAtStart()) {
                    module2.prepareForCreationAtStart(singleInstanceFactory3);
                }
                new KoinDefinition(module2, singleInstanceFactory3);
                ServiceDefinitions serviceDefinitions4 = new ServiceDefinitions(6);
                SingleInstanceFactory singleInstanceFactory4 = new SingleInstanceFactory(new BeanDefinition(companion2.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(Encryptor.class), null, serviceDefinitions4, kind2, emptyList2));
                module2.indexPrimaryType(singleInstanceFactory4);
                if (module2.get_createdAtStart()) {
                    module2.prepareForCreationAtStart(singleInstanceFactory4);
                }
                new KoinDefinition(module2, singleInstanceFactory4);
                return Unit.INSTANCE;
            case 26:
                org.koin.core.module.Module module3 = (org.koin.core.module.Module) obj;
                Intrinsics.checkNotNullParameter(module3, "$this$module");
                ServiceDefinitions serviceDefinitions5 = new ServiceDefinitions(7);
                // Id 26 registers only BatteryOptimizationHelper, building the same root-scope
                // singleton definition in one expression.
                SingleInstanceFactory singleInstanceFactory5 = new SingleInstanceFactory(new BeanDefinition(ScopeRegistry.Companion.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(BatteryOptimizationHelper.class), null, serviceDefinitions5, Kind.Singleton, EmptyList.INSTANCE));
                module3.indexPrimaryType(singleInstanceFactory5);
                if (module3.get_createdAtStart()) {
                    module3.prepareForCreationAtStart(singleInstanceFactory5);
                }
                new KoinDefinition(module3, singleInstanceFactory5);
                return Unit.INSTANCE;
            case 27:
                // Id 27 wires eleven root-scope singletons into one module, starting with a named
                // CoroutineScope.
                org.koin.core.module.Module module4 = (org.koin.core.module.Module) obj;
                Intrinsics.checkNotNullParameter(module4, "$this$module");
                // This named qualifier makes the CoroutineScope definition reachable only by
                // asking for that name. An unqualified request for CoroutineScope does not match
                // it.
                StringQualifier stringQualifierNamed = QualifierKt.named("vpnServiceScope");
                ServiceDefinitions serviceDefinitions6 = new ServiceDefinitions(10);
                ScopeRegistry.Companion companion3 = ScopeRegistry.Companion;
                // The qualifier goes in as the third BeanDefinition argument. It is the only
                // non-null qualifier passed anywhere in this class.
                SingleInstanceFactory singleInstanceFactory6 = new SingleInstanceFactory(new BeanDefinition(companion3.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(CoroutineScope.class), stringQualifierNamed, serviceDefinitions6, Kind.Singleton, EmptyList.INSTANCE));
                module4.indexPrimaryType(singleInstanceFactory6);
                if (module4.get_createdAtStart()) {
                    module4.prepareForCreationAtStart(singleInstanceFactory6);
                }
                new KoinDefinition(module4, singleInstanceFactory6);
                // The remaining ten definitions of id 27 are unqualified root-scope singletons,
                // registered in the order written. Each is checked against createdAtStart on its
                // own.
                ServiceDefinitions serviceDefinitions7 = new ServiceDefinitions(12);
                Kind kind3 = Kind.Singleton;
                EmptyList emptyList3 = EmptyList.INSTANCE;
                SingleInstanceFactory singleInstanceFactory7 = new SingleInstanceFactory(new BeanDefinition(companion3.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(ServerManagerContract.class), null, serviceDefinitions7, kind3, emptyList3));
                module4.indexPrimaryType(singleInstanceFactory7);
                if (module4.get_createdAtStart()) {
                    module4.prepareForCreationAtStart(singleInstanceFactory7);
                }
                new KoinDefinition(module4, singleInstanceFactory7);
                ServiceDefinitions serviceDefinitions8 = new ServiceDefinitions(13);
                SingleInstanceFactory singleInstanceFactory8 = new SingleInstanceFactory(new BeanDefinition(companion3.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(RuleHolder.class), null, serviceDefinitions8, kind3, emptyList3));
                module4.indexPrimaryType(singleInstanceFactory8);
                if (module4.get_createdAtStart()) {
                    module4.prepareForCreationAtStart(singleInstanceFactory8);
                }
                new KoinDefinition(module4, singleInstanceFactory8);
                ServiceDefinitions serviceDefinitions9 = new ServiceDefinitions(14);
                SingleInstanceFactory singleInstanceFactory9 = new SingleInstanceFactory(new BeanDefinition(companion3.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(DomainFilterManager.class), null, serviceDefinitions9, kind3, emptyList3));
                module4.indexPrimaryType(singleInstanceFactory9);
                if (module4.get_createdAtStart()) {
                    module4.prepareForCreationAtStart(singleInstanceFactory9);
                }
                new KoinDefinition(module4, singleInstanceFactory9);
                ServiceDefinitions serviceDefinitions10 = new ServiceDefinitions(15);
                SingleInstanceFactory singleInstanceFactory10 = new SingleInstanceFactory(new BeanDefinition(companion3.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(RelaySocketFactory.class), null, serviceDefinitions10, kind3, emptyList3));
                module4.indexPrimaryType(singleInstanceFactory10);
                if (module4.get_createdAtStart()) {
                    module4.prepareForCreationAtStart(singleInstanceFactory10);
                }
                new KoinDefinition(module4, singleInstanceFactory10);
                ServiceDefinitions serviceDefinitions11 = new ServiceDefinitions(16);
                SingleInstanceFactory singleInstanceFactory11 = new SingleInstanceFactory(new BeanDefinition(companion3.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(SyteTec.class), null, serviceDefinitions11, kind3, emptyList3));
                module4.indexPrimaryType(singleInstanceFactory11);
                if (module4.get_createdAtStart()) {
                    module4.prepareForCreationAtStart(singleInstanceFactory11);
                }
                new KoinDefinition(module4, singleInstanceFactory11);
                ServiceDefinitions serviceDefinitions12 = new ServiceDefinitions(17);
                SingleInstanceFactory singleInstanceFactory12 = new SingleInstanceFactory(new BeanDefinition(companion3.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(DnsEngine.class), null, serviceDefinitions12, kind3, emptyList3));
                module4.indexPrimaryType(singleInstanceFactory12);
                if (module4.get_createdAtStart()) {
                    module4.prepareForCreationAtStart(singleInstanceFactory12);
                }
                new KoinDefinition(module4, singleInstanceFactory12);
                ServiceDefinitions serviceDefinitions13 = new ServiceDefinitions(18);
                SingleInstanceFactory singleInstanceFactory13 = new SingleInstanceFactory(new BeanDefinition(companion3.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(TunnelSession.class), null, serviceDefinitions13, kind3, emptyList3));
                module4.indexPrimaryType(singleInstanceFactory13);
                if (module4.get_createdAtStart()) {
                    module4.prepareForCreationAtStart(singleInstanceFactory13);
                }
                new KoinDefinition(module4, singleInstanceFactory13);
                ServiceDefinitions serviceDefinitions14 = new ServiceDefinitions(8);
                SingleInstanceFactory singleInstanceFactory14 = new SingleInstanceFactory(new BeanDefinition(companion3.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(VpnManager.class), null, serviceDefinitions14, kind3, emptyList3));
                module4.indexPrimaryType(singleInstanceFactory14);
                if (module4.get_createdAtStart()) {
                    module4.prepareForCreationAtStart(singleInstanceFactory14);
                }
                new KoinDefinition(module4, singleInstanceFactory14);
                ServiceDefinitions serviceDefinitions15 = new ServiceDefinitions(9);
                SingleInstanceFactory singleInstanceFactory15 = new SingleInstanceFactory(new BeanDefinition(companion3.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(PluginHost.class), null, serviceDefinitions15, kind3, emptyList3));
                module4.indexPrimaryType(singleInstanceFactory15);
                if (module4.get_createdAtStart()) {
                    module4.prepareForCreationAtStart(singleInstanceFactory15);
                }
                new KoinDefinition(module4, singleInstanceFactory15);
                ServiceDefinitions serviceDefinitions16 = new ServiceDefinitions(11);
                SingleInstanceFactory singleInstanceFactory16 = new SingleInstanceFactory(new BeanDefinition(companion3.getRootScopeQualifier(), Reflection.getOrCreateKotlinClass(IpFilterHolder.class), null, serviceDefinitions16, kind3, emptyList3));
                module4.indexPrimaryType(singleInstanceFactory16);
                if (module4.get_createdAtStart()) {
                    module4.prepareForCreationAtStart(singleInstanceFactory16);
                }
                new KoinDefinition(module4, singleInstanceFactory16);
                return Unit.INSTANCE;
            case 28:
                // Id 28 only checks that a byte array was passed and then drops it, acting as a
                // consumer that does nothing. A null array throws from the check.
                Intrinsics.checkNotNullParameter((byte[]) obj, "<unused var>");
                return Unit.INSTANCE;
            default:
                // Any id not matched above lands here with the same behavior, so an id out of
                // range fails only when the argument is not a byte array.
                Intrinsics.checkNotNullParameter((byte[]) obj, "<unused var>");
                return Unit.INSTANCE;
        }
    }
}

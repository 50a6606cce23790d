/*
 * Builds a ServerManagerImpl and passes it two factory functions that turn a host and port into a
 * UDPConnection or an SDWANProtocol. The two-argument create fills in ServerConfiguration's
 * default and delegates to the three-argument one. If building either object fails, the factory
 * function logs the host, port and error message, then rethrows the same exception to its caller.
 */
package com.pelvafen.client.connection;

import android.content.Context;

import com.pelvafen.client.connection.models.ServerConfiguration;
import com.pelvafen.client.infrastructure.logging.LoggingExtensionsKt;
import com.pelvafen.client.network.UDPConnection;
import com.pelvafen.client.protocol.SDWANProtocol;

import java.net.InetAddress;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

/**
 * 服务器管理工厂
 */
public final class ServerManagerFactory {
	/**
	 * Single shared instance; it also serves as the logging receiver in both failure paths.
	 */
	public static final ServerManagerFactory INSTANCE = new ServerManagerFactory();

	private ServerManagerFactory() {
	}

	public final ServerManager create(Context context, CoroutineScope serviceScope) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(serviceScope, "serviceScope");
		return create(context, serviceScope, ServerConfiguration.Companion.getDefault());
	}

	public final ServerManager create(Context context, CoroutineScope serviceScope, ServerConfiguration configuration) {
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(serviceScope, "serviceScope");
		Intrinsics.checkNotNullParameter(configuration, "configuration");
		// The lambdas take (host, port) but the public helpers take (port, host); the helpers swap
		// the order back before reaching the private builders.
		Function2<String, Integer, UDPConnection> serverFactoryLambda = (host, port) -> createUdpConnection(port, host);
		Function2<String, Integer, SDWANProtocol> serverFactoryLambda2 = (host, port) -> createSdwanProtocol(port, host);
		return new ServerManagerImpl(context, serverFactoryLambda, serverFactoryLambda2, serviceScope, configuration);
	}

	public static UDPConnection createUdpConnection(int port, String host) {
		return create$lambda$0(host, port);
	}

	public static SDWANProtocol createSdwanProtocol(int port, String host) {
		return create$lambda$1(host, port);
	}

	/**
	 * getByName can throw the checked UnknownHostException, which this method does not declare;
	 * the outer catch passes anything, including that already logged exception, through rethrow
	 * unchanged, so it is logged only once.
	 */
	private static final UDPConnection create$lambda$0(String host, int port) {
		try {
			Intrinsics.checkNotNullParameter(host, "host");
			try {
				InetAddress byName = InetAddress.getByName(host);
				Intrinsics.checkNotNull(byName);
				return new UDPConnection(byName, port);
			} catch (Exception e) {
				ServerManagerFactory serverManagerFactory = INSTANCE;
				String message = e.getMessage();
				// A null exception message is logged as "unknown".
				if (message == null) {
					message = "unknown";
				}
				LoggingExtensionsKt.logError(serverManagerFactory, "Failed to create UDP connection", MapsKt.mapOf(new Pair("host", host), new Pair("port", Integer.valueOf(port)), new Pair("error", message)), e);
				throw e;
			}
		} catch (Throwable throwable) {
			throw rethrow(throwable);
		}
	}

	private static final SDWANProtocol create$lambda$1(String host, int port) {
		Intrinsics.checkNotNullParameter(host, "host");
		try {
			return new SDWANProtocol(host, port);
		} catch (Exception e) {
			ServerManagerFactory serverManagerFactory = INSTANCE;
			String message = e.getMessage();
			if (message == null) {
				message = "unknown";
			}
			// Same logging as the UDP path, with the exception attached, after which the same
			// object is rethrown.
			LoggingExtensionsKt.logError(serverManagerFactory, "Failed to create SDWAN protocol", MapsKt.mapOf(new Pair("host", host), new Pair("port", Integer.valueOf(port)), new Pair("error", message)), e);
			throw e;
		}
	}

	// 不声明受检异常地原样重新抛出
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

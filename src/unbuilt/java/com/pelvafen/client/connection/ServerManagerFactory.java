package com.pelvafen.client.connection;

import android.content.Context;

import com.pelvafen.client.connection.models.ServerConfiguration;
import com.pelvafen.client.infrastructure.logging.LoggingExtensionsKt;
import com.pelvafen.client.network.UDPConnection;
import com.pelvafen.client.protocol.SDWANProtocol;

import java.net.InetAddress;

import l3.h_2;

import u3.b0_2;

import x2.f_2;

import y2.t_2;

/**
 * 服务器管理工厂
 */
public final class ServerManagerFactory {
	public static final ServerManagerFactory INSTANCE = new ServerManagerFactory();

	private ServerManagerFactory() {
	}

	/**
	 * Same as the three-argument overload, using the default ServerConfiguration.
	 */
	public final ServerManager create(Context context, b0_2 serviceScope) {
		h_2.e("context", context);
		h_2.e("serviceScope", serviceScope);
		return create(context, serviceScope, ServerConfiguration.Companion.getDefault());
	}

	public final ServerManager create(Context context, b0_2 serviceScope, ServerConfiguration configuration) {
		h_2.e("context", context);
		h_2.e("serviceScope", serviceScope);
		h_2.e("configuration", configuration);
		// The integer tags pick two distinct factory behaviours. Their order must match the
		// parameter order of ServerManagerImpl.
		ServerFactoryLambda serverFactoryLambda = new ServerFactoryLambda(2);
		ServerFactoryLambda serverFactoryLambda2 = new ServerFactoryLambda(3);
		return new ServerManagerImpl(context, serverFactoryLambda, serverFactoryLambda2, serviceScope, configuration);
	}

	public static UDPConnection createUdpConnection(int i, String str) {
		return create$lambda$0(str, i);
	}

	public static SDWANProtocol createSdwanProtocol(int i, String str) {
		return create$lambda$1(str, i);
	}

	/**
	 * The host is resolved with InetAddress.getByName, which can block on a DNS lookup. On
	 * failure, the host, port and message are logged ("unknown" when the message is null), and the
	 * exception is rethrown.
	 */
	private static final UDPConnection create$lambda$0(String str, int i) {
		try {
			h_2.e("host", str);
			try {
				InetAddress byName = InetAddress.getByName(str);
				h_2.b(byName);
				return new UDPConnection(byName, i);
			} catch (Exception e) {
				ServerManagerFactory serverManagerFactory = INSTANCE;
				String message = e.getMessage();
				if (message == null) {
					message = "unknown";
				}
				LoggingExtensionsKt.logError(serverManagerFactory, "Failed to create UDP connection", t_2.g(new f_2("host", str), new f_2("port", Integer.valueOf(i)), new f_2("error", message)), e);
				throw e;
			}
		} catch (Throwable throwable) {
			// Rethrows the original throwable without wrapping it, so callers see the resolution
			// exception type itself.
			throw rethrow(throwable);
		}
	}

	/**
	 * Same logging as the UDP factory. The constructor's exception is logged with host and port,
	 * then rethrown as is.
	 */
	private static final SDWANProtocol create$lambda$1(String str, int i) {
		h_2.e("host", str);
		try {
			return new SDWANProtocol(str, i);
		} catch (Exception e) {
			ServerManagerFactory serverManagerFactory = INSTANCE;
			String message = e.getMessage();
			if (message == null) {
				message = "unknown";
			}
			LoggingExtensionsKt.logError(serverManagerFactory, "Failed to create SDWAN protocol", t_2.g(new f_2("host", str), new f_2("port", Integer.valueOf(i)), new f_2("error", message)), e);
			throw e;
		}
	}

	// 不声明受检异常地原样重新抛出
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

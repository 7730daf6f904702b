/*
 * Builds Apache HttpClient instances that share one lazily created pooled connection manager.
 * getDefaultClientConnectionManager creates that manager on first use with a limit of 20
 * connections, and createHttpClient gives it to each new client along with the caller's params.
 * shutdownDefaultClientConnectionManager shuts the manager down and clears it, so the next call
 * builds a fresh one, while clients made before the shutdown still hold the closed one.
 * createClientConnectionManager can also be called directly for a separately sized manager.
 */
package evratix.framework.net.http;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class HttpUtility {

	public static final String			HTTP_SCHEMA					= "http";
	public static final String			HTTPS_SCHEMA				= "https";

	public static final int				HTTP_SCHEMA_PORT			= 80;
	public static final int				HTTPS_SCHEMA_PORT			= 443;
	public static final int				DEFAULT_MAX_CONNECTIONS		= 20;

	private static final Object			sLockConnManager			= new Object();

	/**
	 * Volatile so that the unlocked null check in the double-checked locking sees a fully built
	 * manager published by another thread.
	 */
	private static volatile ClientConnectionManager	sDefaultClientConnectionManager;

	private HttpUtility() {}

	public static HttpClient createHttpClient(HttpParams httpParams) {
		return new DefaultHttpClient(getDefaultClientConnectionManager(),
				httpParams);
	}

	public static ClientConnectionManager getDefaultClientConnectionManager() {
		if (sDefaultClientConnectionManager == null) {
			synchronized (sLockConnManager) {
				if (sDefaultClientConnectionManager == null) {
					// Checked again under the lock so that two threads racing past the first check
					// create only one manager.
					sDefaultClientConnectionManager = createClientConnectionManager(DEFAULT_MAX_CONNECTIONS);
				}
			}
		}
		return sDefaultClientConnectionManager;
	}

	public static void shutdownDefaultClientConnectionManager() {
		if (sDefaultClientConnectionManager != null) {
			synchronized (sLockConnManager) {
				if (sDefaultClientConnectionManager != null) {
					sDefaultClientConnectionManager.shutdown();
					sDefaultClientConnectionManager = null;
				}
			}
		}
	}

	public static ClientConnectionManager createClientConnectionManager(
			int maxConnections) {
		final SchemeRegistry registry = new SchemeRegistry();
		SocketFactory socketFactory = PlainSocketFactory.getSocketFactory();
		registry.register(new Scheme(HTTP_SCHEMA,
				socketFactory,
				HTTP_SCHEMA_PORT));
		registry.register(new Scheme(HTTPS_SCHEMA,
				SSLSocketFactory.getSocketFactory(),
				HTTPS_SCHEMA_PORT));
		HttpParams params = new BasicHttpParams();
		// The total connection limit shares this params object with the HTTP/1.1 version, UTF-8
		// charset and expect-continue settings, all given to the manager.
		ConnManagerParams.setMaxTotalConnections(params, maxConnections);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, true);
		ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(params,
				registry);
		return connManager;
	}

}

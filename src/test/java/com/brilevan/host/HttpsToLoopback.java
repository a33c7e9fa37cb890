package com.brilevan.host;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The test's side of a fixed https address in the code: once installed, https requests of this
 * JVM go to the loopback server set here, by plain http with the same path.
 */
public final class HttpsToLoopback {

	/** A system property, so the copies of this class in each Robolectric sandbox share it. */
	private static final String ROUTE = "https.to.loopback";

	static {
		try {
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					return new URL(System.getProperty(ROUTE) + url.getFile()).openConnection();
				}
			});
		} catch (Error e) {
			// installed by this class in another sandbox; it reads the same property
		}
	}

	private HttpsToLoopback() {
	}

	public static void route(LoopbackServer server) {
		System.setProperty(ROUTE, server.url(""));
	}
}

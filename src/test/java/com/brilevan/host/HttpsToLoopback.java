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

	private static volatile LoopbackServer sServer;

	static {
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				return new URL(sServer.url(url.getFile())).openConnection();
			}
		});
	}

	private HttpsToLoopback() {
	}

	public static void route(LoopbackServer server) {
		sServer = server;
	}
}

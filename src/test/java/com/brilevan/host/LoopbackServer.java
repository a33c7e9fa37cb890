/*
 * Runs an HTTP server on a free loopback port, answering each path from files a test registers.
 * Every request path is recorded before any wait on gate, so a test can see that a request arrived
 * while its answer is held. Unregistered paths get 404 with no body.
 */
package com.brilevan.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * A small HTTP server on this machine's loopback: it answers the files a test gives it, 404 for
 * the rest, and keeps the paths asked for.
 */
public class LoopbackServer implements AutoCloseable {

	private final HttpServer mServer;
	/**
	 * mFiles and mStatus share their keys, since serve() writes both for a path.
	 */
	private final Map<String, byte[]> mFiles = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, Integer> mStatus = new ConcurrentHashMap<String, Integer>();
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** When set, answers wait until it is counted down. */
	public volatile CountDownLatch gate;

	public LoopbackServer() throws IOException {
		// Port 0 lets the system pick a free port; getPort() reports it.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// One context at "/" handles every path.
		mServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			try {
				if (gate != null) {
					gate.await();
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag and goes on to answer.
				Thread.currentThread().interrupt();
			}
			byte[] body = mFiles.get(path);
			// A registered path answers with the status given to serve(), which may be other than
			// 200.
			int status = body == null ? 404 : mStatus.get(path);
			// A length of -1 means no body, while 0 would mean a chunked body.
			exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		// With no executor set, exchanges run on the server's own thread, so a closed gate holds
		// up every later request as well.
		mServer.start();
	}

	/**
	 * Serving a path again replaces its body and status.
	 */
	public void serve(String path, int status, byte[] body) {
		mFiles.put(path, body);
		mStatus.put(path, status);
	}

	public void serve(String path, String body) {
		serve(path, 200, body.getBytes());
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String url(String path) {
		return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort() + path;
	}

	/** Waits until the server has been asked count times. */
	public void awaitRequests(int count) throws InterruptedException {
		// Polls about 10 s.
		for (int i = 0; i < 1000 && requests.size() < count; i++) {
			Thread.sleep(10);
		}
		if (requests.size() < count) {
			throw new AssertionError("asked " + requests + ", expected " + count + " requests");
		}
	}

	@Override
	public void close() {
		mServer.stop(0);
	}
}

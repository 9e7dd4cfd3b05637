package com.cymelin.Hussain;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The stream server the screens' track arrays name on this machine (http://localhost:8765/): it
 * answers /7.html with the stream's statistics line, or 404 once told that the stream is down.
 */
final class LocalServer implements AutoCloseable {

	/**
	 * The seven comma-separated fields are in the same order MetadataFetchTask reads them, with
	 * the title last.
	 */
	static final String STATUS_LINE = "12,1,30,100,9,128,Local Tone Hour";

	private final HttpServer server;
	/**
	 * It is volatile because the server's threads read it while the test thread sets it.
	 */
	volatile boolean streamDown;

	LocalServer() throws IOException, InterruptedException {
		server = HttpServer.create();
		// another test run on this machine may hold the port for a moment
		for (long end = System.currentTimeMillis() + 120000; ; Thread.sleep(50)) {
			try {
				server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
				break;
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) throw e;
			}
		}
		server.createContext("/7.html", exchange -> {
			byte[] body = ("<html><body>" + STATUS_LINE + "</body></html>").getBytes(StandardCharsets.UTF_8);
			// A length of -1 sends no body, so a down stream answers with a bare 404.
			exchange.sendResponseHeaders(streamDown ? 404 : 200, streamDown ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (!streamDown) out.write(body);
			}
		});
		server.start();
	}

	@Override
	public void close() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}
}

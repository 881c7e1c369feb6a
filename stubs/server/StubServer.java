/*
 * Stand-in for the remote servers the app talks to (its own content server and, through the
 * other files of this folder, the outside servers). One plain program on the JDK's built-in
 * HTTP server: stubs/hosts maps every host name the code uses to 127.0.0.1, and each request
 * is handed to the handler registered for its Host header. Not part of the app.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {
	static final Map<String, HttpHandler> HOSTS = new HashMap<>();
	private static final Map<Integer, HttpServer> SERVERS = new HashMap<>();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server on 127.0.0.1:" + SERVERS.keySet());
	}

	/** Starts the servers once; later calls do nothing. */
	public static synchronized void start() throws IOException {
		if (!SERVERS.isEmpty())
			return;
		ContentServer.register();
		AdServers.register();
		SiteServer.register();
		IxServer.register();
		UmengServer.register();
		listen(80);
	}

	/** Stops every port, so callers can try the app with its servers down. */
	public static synchronized void stop() {
		for (HttpServer s : SERVERS.values())
			s.stop(0);
		SERVERS.clear();
		HOSTS.clear();
	}

	static void listen(int port) throws IOException {
		// Listens where stubs/hosts points the app's names (127.0.0.1 unless a copy says otherwise).
		HttpServer server = HttpServer.create(
				new InetSocketAddress(java.net.InetAddress.getByName("video.videosite.example"), port), 50);
		server.createContext("/", StubServer::dispatch);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		SERVERS.put(port, server);
	}

	static void route(HttpHandler handler, String... hosts) {
		for (String h : hosts)
			HOSTS.put(h, handler);
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
		HttpHandler h = HOSTS.get(host);
		try {
			if (h == null)
				send(ex, 404, "text/plain", "no such host");
			else
				h.handle(ex);
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** The query's parameters, URL-decoded. */
	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> m = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null)
			for (String kv : q.split("&")) {
				int i = kv.indexOf('=');
				String k = i < 0 ? kv : kv.substring(0, i);
				String v = i < 0 ? "" : kv.substring(i + 1);
				m.put(java.net.URLDecoder.decode(k, StandardCharsets.UTF_8),
						java.net.URLDecoder.decode(v, StandardCharsets.UTF_8));
			}
		return m;
	}
}

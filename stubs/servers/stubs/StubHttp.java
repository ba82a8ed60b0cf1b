/* Stand-in helper for the maker's services: the JDK's HTTP server with query and body reading. */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StreamUtils;

public abstract class StubHttp {

	protected final HttpServer server;

	protected StubHttp(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
	}

	public StubHttp start() {
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * A pair with no '=' or an empty name is dropped, and a repeated name keeps its last value,
	 * unlike the servlet API's getParameter, which returns the first.
	 */
	static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> map = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		if (q != null) {
			for (String pair : q.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	static byte[] body(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return StreamUtils.copyToByteArray(in);
		}
	}

	static void reply(HttpExchange ex, int code, byte[] data, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	static void replyJson(HttpExchange ex, String json) throws IOException {
		reply(ex, 200, json.getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
	}

}

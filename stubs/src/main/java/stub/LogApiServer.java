// Stand-in for the tenant's log API server: serves the logs of a data file on 127.0.0.1 over plain HTTP.
package stub;

import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.util.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Serves GET /tenant/api/admin/v1/logs/get/ with basic auth. The data file, read on each request,
 * maps app to subtype to a list of logs.
 */
public final class LogApiServer {
	private LogApiServer() {
	}

	/**
	 * Takes the port, tenant, key_id and key_secret from the collector's settings file, then the
	 * data file and the page size.
	 */
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws IOException {
		final Map<String, Object> settings = (Map<String, Object>) JsonParser.parse(Files.readAllBytes(Path.of(args[0])));
		start(URI.create((String) settings.get("api_server")).getPort(), (String) settings.get("tenant"),
			(String) settings.get("key_id"), (String) settings.get("key_secret"), Path.of(args[1]), Integer.parseInt(args[2]));
	}

	/**
	 * Port 0 takes a free port.
	 */
	public static HttpServer start(int port, String tenant, String keyId, String keySecret, Path data, int pageSize)
		throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final String path = '/' + tenant + "/api/admin/v1/logs/get/";
		final String authorization = "Basic " + Base64.getEncoder().encodeToString((keyId + ':' + keySecret).getBytes(StandardCharsets.UTF_8));
		server.createContext(path, exchange -> {
			try (exchange) {
				if (!path.equals(exchange.getRequestURI().getPath())) {
					exchange.sendResponseHeaders(404, -1);
				} else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"logs\"");
					exchange.sendResponseHeaders(401, -1);
				} else {
					respond(exchange, data, pageSize);
				}
			}
		});
		server.start();
		return server;
	}

	@SuppressWarnings("unchecked")
	private static void respond(HttpExchange exchange, Path data, int pageSize) throws IOException {
		final Map<String, String> query = new HashMap<>();
		for (NameValuePair pair : URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)) {
			query.put(pair.getName(), pair.getValue());
		}
		final Map<String, Object> apps = (Map<String, Object>) JsonParser.parse(Files.readAllBytes(data));
		final Object all = ((Map<String, Object>) apps.getOrDefault(query.get("app"), Map.of())).get(query.get("subtype"));
		if (!(all instanceof List)) {
			exchange.sendResponseHeaders(400, -1);
			return;
		}
		final List<Map<String, Object>> logs = new ArrayList<>();
		for (Map<String, Object> log : (List<Map<String, Object>>) all) {
			if (atOrAfter(log, query, "inserted_timestamp") && atOrAfter(log, query, "created_timestamp")) {
				logs.add(log);
			}
		}
		logs.sort(Comparator.comparing(log -> (String) log.get("inserted_timestamp")));

		final int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
		final int end = Math.min(offset + pageSize, logs.size());
		final Map<String, Object> body = new HashMap<>();
		body.put("logs", logs.subList(Math.min(offset, end), end));
		if (end < logs.size()) {
			try {
				body.put("next_url", new URIBuilder("http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI())
					.setParameter("offset", String.valueOf(end)).build().toString());
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
		} else {
			body.put("next_url", null);
		}
		final byte[] bytes = Json.toBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static boolean atOrAfter(Map<String, Object> log, Map<String, String> query, String key) {
		final String floor = query.get(key);
		return null == floor || String.valueOf(log.get(key)).compareTo(floor) >= 0;
	}
}

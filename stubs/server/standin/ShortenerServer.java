// Stands in for the URL shortening service that LinkShortener calls (TinyURL's plain API:
// GET /api-create.php?url=<long url> answers the short link as plain text). Each long URL gets one
// short code, and GET /<code> redirects (301) back to the long URL. The server sets
// dict.shortener.url to its base URL; setDown(true) makes every request fail with HTTP 500.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class ShortenerServer {

	private static HttpServer server;
	private static String baseUrl;
	private static volatile boolean down;
	private static final Map<String, String> codesByUrl = new HashMap<String, String>();
	private static final Map<String, String> urlsByCode = new HashMap<String, String>();

	private ShortenerServer() {}

	/** Starts the server once, points dict.shortener.url at it and returns its base URL. */
	public static synchronized String start() {
		if (server == null) {
			try {
				server = StandInHttp.create();
				server.createContext("/", ShortenerServer::handle);
				server.start();
				baseUrl = StandInHttp.baseUrl(server);
			} catch (IOException e) {
				throw new IllegalStateException("link shortener stand-in did not start", e);
			}
		}
		System.setProperty("dict.shortener.url", baseUrl);
		return baseUrl;
	}

	/** While down, every request is answered with HTTP 500. */
	public static void setDown(boolean isDown) {
		down = isDown;
	}


	private static void handle(HttpExchange exchange) throws IOException {
		if (down) {
			StandInHttp.send(exchange, 500, "text/plain", "Error");
			return;
		}
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/api-create.php")) {
			String url = StandInHttp.query(exchange).get("url");
			if (url == null || !url.matches("(?i)(https?|ftp)://\\S+")) {
				StandInHttp.send(exchange, 400, "text/plain", "Error");
				return;
			}
			StandInHttp.send(exchange, 200, "text/plain", baseUrl + "/" + shorten(url));
		} else if (path.equals("/")) {
			StandInHttp.send(exchange, 200, "text/html", "<html><body><h1>URL shortener</h1><p>GET /api-create.php?url=...</p></body></html>");
		} else {
			String url;
			synchronized (ShortenerServer.class) {
				url = urlsByCode.get(path.substring(1));
			}
			if (url == null) {
				StandInHttp.send(exchange, 404, "text/plain", "Not Found");
				return;
			}
			exchange.getResponseHeaders().set("Location", url);
			StandInHttp.send(exchange, 301, "text/plain", "");
		}
	}

	private static synchronized String shorten(String url) {
		String code = codesByUrl.get(url);
		if (code == null) {
			// Base 36 of a running number, padded to look like a short link's code.
			code = "s" + Integer.toString(1000 + codesByUrl.size(), 36);
			codesByUrl.put(url, code);
			urlsByCode.put(code, url);
		}
		return code;
	}
}

// Stands in for the dictionary download servers that DictionaryManager fetches the database zip
// from (http://203.0.113.10/ and the mirror http://downloads.example/, + db_zip_name). It serves,
// on 127.0.0.1, the zip DictionaryWriter builds from stubs/data/words.txt at GET /<name>.zip, and
// points the system properties dict.download.url and dict.mirror.url (read by DictionaryManager's
// constructor) at itself.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class DictionaryServer {

	private static HttpServer server;
	private static String baseUrl;
	private static final List<String> requests = new ArrayList<>();

	/**
	 * Starts the server once and points both download addresses at it. Returns its base URL,
	 * "http://127.0.0.1:<port>/".
	 */
	public static synchronized String start() {
		if (server == null) {
			try {
				final byte[] zip = DictionaryWriter.buildZip();
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
				server.createContext("/", new HttpHandler() {
					@Override
					public void handle(HttpExchange exchange) throws IOException {
						String path = exchange.getRequestURI().getPath();
						synchronized (requests) {
							requests.add(path);
						}
						if (exchange.getRequestMethod().equals("GET") && path.matches("/[^/]+\\.zip")) {
							exchange.getResponseHeaders().set("Content-Type", "application/zip");
							exchange.sendResponseHeaders(200, zip.length);
							OutputStream out = exchange.getResponseBody();
							out.write(zip);
							out.close();
						} else {
							exchange.sendResponseHeaders(404, -1);
							exchange.close();
						}
					}
				});
				server.start();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		}
		System.setProperty("dict.download.url", baseUrl);
		System.setProperty("dict.mirror.url", baseUrl);
		return baseUrl;
	}

	/**
	 * Like start(), but the first address answers 404 ("<base>broken/<name>.zip"), so the download
	 * only succeeds through the mirror. Returns the base URL.
	 */
	public static synchronized String startWithBrokenPrimary() {
		start();
		System.setProperty("dict.download.url", baseUrl + "broken/");
		return baseUrl;
	}

	/**
	 * The paths asked for so far, in order, e.g. "/broken/engpol.zip" then "/engpol.zip".
	 */
	public static List<String> getRequests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}
}

// Stands in for Wikipedia's MediaWiki API (https://<lang>.wikipedia.org/w/api.php) as
// WikiSearchTask calls it, with GET: action=opensearch (a JSON array [query, [titles],
// [descriptions], [urls]], titles starting with the query, ignoring case) and action=query
// &titles=...&prop=revisions&rvprop=content&rvsection=0 (the legacy format=json reply, query.pages
// keyed by page id, each page's section 0 under revisions[0]["*"], a missing title under a
// negative id).
// The articles are the wikitext files stubs/data/wiki/<lang>/<Title>.txt (an underscore in the
// file name is a space in the title). The server answers under /<lang>/w/api.php and sets
// dict.wiki.url to "<base>/%s", so the app's "%s" picks the language. setDown(true) makes every
// request fail with HTTP 503.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class WikiServer {

	private static final Pattern HEADING = Pattern.compile("(?m)^(={2,6})[^=\n].*?\\1[ \t]*$");

	private static HttpServer server;
	private static String baseUrl;
	private static volatile boolean down;
	/** articles.get(lang) maps titles to wikitext, in title order; a page's id is its place there plus one. */
	private static final Map<String, TreeMap<String, String>> articles = new TreeMap<String, TreeMap<String, String>>();

	private WikiServer() {}

	/** Starts the server once, sets dict.wiki.url to "<base>/%s" and returns the base URL. */
	public static synchronized String start() {
		if (server == null) {
			try {
				loadArticles();
				server = StandInHttp.create();
				server.createContext("/", WikiServer::handle);
				server.start();
				baseUrl = StandInHttp.baseUrl(server);
			} catch (Exception e) {
				throw new IllegalStateException("Wikipedia stand-in did not start", e);
			}
		}
		System.setProperty("dict.wiki.url", baseUrl + "/%s");
		return baseUrl;
	}

	/** While down, every request is answered with HTTP 503. */
	public static void setDown(boolean isDown) {
		down = isDown;
	}


	private static void loadArticles() throws Exception {
		URI uri = WikiServer.class.getResource("/stubdata/wiki").toURI();
		Path root;
		try {
			root = Paths.get(uri);
		} catch (FileSystemNotFoundException e) {
			root = FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap()).getPath("/stubdata/wiki");
		}
		try (Stream<Path> files = Files.walk(root)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				String name = file.getFileName().toString();
				if (!Files.isRegularFile(file) || !name.endsWith(".txt")) continue;
				String lang = file.getParent().getFileName().toString();
				String title = name.substring(0, name.length() - 4).replace('_', ' ');
				articles.computeIfAbsent(lang, l -> new TreeMap<String, String>())
						.put(title, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
			}
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		if (down) {
			StandInHttp.send(exchange, 503, "text/html", "<html><body>Service Unavailable</body></html>");
			return;
		}
		String[] path = exchange.getRequestURI().getPath().split("/");
		TreeMap<String, String> pages = path.length == 4 && path[2].equals("w") && path[3].equals("api.php") ? articles.get(path[1]) : null;
		if (pages == null) {
			StandInHttp.send(exchange, 404, "text/html", "<html><body>Not Found</body></html>");
			return;
		}
		Map<String, String> params = StandInHttp.query(exchange);
		if ("opensearch".equals(params.get("action"))) {
			StandInHttp.send(exchange, 200, "application/json", opensearch(path[1], pages, params));
		} else {
			StandInHttp.send(exchange, 200, "application/json", query(pages, params));
		}
	}

	private static String opensearch(String lang, TreeMap<String, String> pages, Map<String, String> params) {
		String search = params.getOrDefault("search", "");
		String prefix = search.trim().replace('_', ' ').toLowerCase(Locale.ROOT);
		StringBuilder titles = new StringBuilder(), descriptions = new StringBuilder(), urls = new StringBuilder();
		int count = 0;
		// Every matching title is listed, while MediaWiki's opensearch returns at most 10 unless
		// limit is set.
		for (String title : pages.keySet()) {
			if (prefix.isEmpty() || !title.toLowerCase(Locale.ROOT).startsWith(prefix)) continue;
			String separator = count++ == 0 ? "" : ",";
			titles.append(separator).append(StandInHttp.quote(title));
			descriptions.append(separator).append("\"\"");
			urls.append(separator).append(StandInHttp.quote(String.format(System.getProperty("dict.wiki.url", baseUrl + "/%s"), lang) + "/wiki/" + title.replace(' ', '_')));
		}
		return "[" + StandInHttp.quote(search) + ",[" + titles + "],[" + descriptions + "],[" + urls + "]]";
	}

	/** The pages of the titles asked, each with its section 0 (the text before the first heading). */
	private static String query(TreeMap<String, String> pages, Map<String, String> params) {
		List<String> titleList = new ArrayList<String>(pages.keySet());
		StringBuilder found = new StringBuilder();
		int missingId = 0;
		for (String title : params.getOrDefault("titles", "").split("\\|")) {
			if (found.length() > 0) found.append(',');
			// Titles must match exactly, unlike MediaWiki, which turns underscores into spaces and
			// capitalizes the first letter before lookup.
			String text = pages.get(title);
			if (text == null) {
				found.append("\"").append(--missingId).append("\":{\"ns\":0,\"title\":").append(StandInHttp.quote(title)).append(",\"missing\":\"\"}");
				continue;
			}
			Matcher heading = HEADING.matcher(text);
			String section = (heading.find() ? text.substring(0, heading.start()) : text).trim();
			int id = titleList.indexOf(title) + 1;
			found.append('"').append(id).append("\":{\"pageid\":").append(id).append(",\"ns\":0,\"title\":").append(StandInHttp.quote(title))
					.append(",\"revisions\":[{\"contentformat\":\"text/x-wiki\",\"contentmodel\":\"wikitext\",\"*\":").append(StandInHttp.quote(section)).append("}]}");
		}
		return "{\"batchcomplete\":\"\",\"query\":{\"pages\":{" + found + "}}}";
	}
}

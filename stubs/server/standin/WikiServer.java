// Stands in for Wikipedia's MediaWiki API (https://<lang>.wikipedia.org/w/api.php) as
// WikiSearchTask calls it: action=opensearch (a JSON array [query, [titles], [descriptions],
// [urls]], titles starting with the query, ignoring case) and action=query&prop=revisions
// &rvprop=content with an optional rvsection (the legacy format=json reply, query.pages keyed by
// page id, each page's wikitext under revisions[0]["*"], a missing title under a negative id).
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
		if (exchange.getRequestMethod().equals("POST")) params.putAll(StandInHttp.decodeForm(StandInHttp.body(exchange)));
		if (!"json".equals(params.get("format"))) {
			StandInHttp.send(exchange, 400, "text/plain", "This stand-in answers format=json only");
			return;
		}
		String action = params.get("action");
		if ("opensearch".equals(action)) {
			StandInHttp.send(exchange, 200, "application/json", opensearch(path[1], pages, params));
		} else if ("query".equals(action)) {
			StandInHttp.send(exchange, 200, "application/json", query(pages, params));
		} else {
			StandInHttp.send(exchange, 200, "application/json", error("badvalue", "Unrecognized value for parameter \"action\": " + action + "."));
		}
	}

	private static String opensearch(String lang, TreeMap<String, String> pages, Map<String, String> params) {
		String search = params.getOrDefault("search", "");
		int limit = params.containsKey("limit") ? Math.max(1, Math.min(100, Integer.parseInt(params.get("limit")))) : 10;
		String prefix = search.trim().replace('_', ' ').toLowerCase(Locale.ROOT);
		StringBuilder titles = new StringBuilder(), descriptions = new StringBuilder(), urls = new StringBuilder();
		int count = 0;
		for (String title : pages.keySet()) {
			if (prefix.isEmpty() || !title.toLowerCase(Locale.ROOT).startsWith(prefix) || count == limit) continue;
			String separator = count++ == 0 ? "" : ",";
			titles.append(separator).append(StandInHttp.quote(title));
			descriptions.append(separator).append("\"\"");
			urls.append(separator).append(StandInHttp.quote(String.format(System.getProperty("dict.wiki.url", baseUrl + "/%s"), lang) + "/wiki/" + title.replace(' ', '_')));
		}
		return "[" + StandInHttp.quote(search) + ",[" + titles + "],[" + descriptions + "],[" + urls + "]]";
	}

	private static String query(TreeMap<String, String> pages, Map<String, String> params) {
		String titlesParam = params.get("titles");
		if (titlesParam == null) return "{\"batchcomplete\":\"\"}";
		boolean content = "revisions".equals(params.get("prop")) && params.getOrDefault("rvprop", "ids|timestamp|flags|comment|user").contains("content");
		Integer section = params.containsKey("rvsection") ? Integer.valueOf(params.get("rvsection")) : null;
		List<String> titleList = new ArrayList<String>(pages.keySet());

		StringBuilder normalized = new StringBuilder(), found = new StringBuilder();
		int missingId = 0;
		for (String asked : titlesParam.split("\\|")) {
			String title = asked.replace('_', ' ').trim();
			if (!title.isEmpty()) title = title.substring(0, 1).toUpperCase(Locale.ROOT) + title.substring(1);
			if (!title.equals(asked)) {
				normalized.append(normalized.length() == 0 ? "" : ",").append("{\"from\":").append(StandInHttp.quote(asked)).append(",\"to\":").append(StandInHttp.quote(title)).append('}');
			}
			if (found.length() > 0) found.append(',');
			String text = pages.get(title);
			if (text == null) {
				found.append("\"").append(--missingId).append("\":{\"ns\":0,\"title\":").append(StandInHttp.quote(title)).append(",\"missing\":\"\"}");
				continue;
			}
			int id = titleList.indexOf(title) + 1;
			found.append('"').append(id).append("\":{\"pageid\":").append(id).append(",\"ns\":0,\"title\":").append(StandInHttp.quote(title));
			if (content) {
				String part = section == null ? text : section(text, section);
				if (part == null) return error("rvnosuchsection", "There is no section " + section + " in r" + id + ".");
				found.append(",\"revisions\":[{\"contentformat\":\"text/x-wiki\",\"contentmodel\":\"wikitext\",\"*\":").append(StandInHttp.quote(part)).append("}]");
			}
			found.append('}');
		}
		return "{\"batchcomplete\":\"\",\"query\":{" + (normalized.length() > 0 ? "\"normalized\":[" + normalized + "]," : "")
				+ "\"pages\":{" + found + "}}}";
	}

	/** Section 0 is the text before the first heading; section n runs from the n-th heading to the next heading of its level or higher. */
	private static String section(String text, int number) {
		List<int[]> headings = new ArrayList<int[]>();
		Matcher matcher = HEADING.matcher(text);
		while (matcher.find()) headings.add(new int[] { matcher.start(), matcher.group(1).length() });
		if (number == 0) return (headings.isEmpty() ? text : text.substring(0, headings.get(0)[0])).trim();
		if (number < 0 || number > headings.size()) return null;
		int[] start = headings.get(number - 1);
		int end = text.length();
		for (int i = number; i < headings.size(); i++) {
			if (headings.get(i)[1] <= start[1]) {
				end = headings.get(i)[0];
				break;
			}
		}
		return text.substring(start[0], end).trim();
	}

	private static String error(String code, String info) {
		return "{\"error\":{\"code\":" + StandInHttp.quote(code) + ",\"info\":" + StandInHttp.quote(info) + "}}";
	}
}

// Stands in for the two web translation services that TranslateTask calls: Google Translate's
// public form (GET /translate_a/single?client=gtx&sl=..&tl=..&dt=t&q=.., answering a JSON array
// with one [translation, source, ...] entry per sentence) and Microsoft's Bing Translator V2 Ajax
// form (GET /V2/Ajax.svc/Translate?appId=..&from=..&to=..&text=.., answering one JSON string led
// by a byte order mark). Both translate word by word, either way between en and pl, from the
// glossary stubs/data/translate.txt (english<TAB>polish per line), trying the longest phrase
// first; words it does not know pass through unchanged. setDown(true) makes every request fail
// with HTTP 500.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TranslateServer {

	private static final String[] LANGUAGES = { "en", "pl" };
	private static final Pattern WORD = Pattern.compile("\\p{L}+(?:['-]\\p{L}+)*");

	private static HttpServer server;
	private static String baseUrl;
	private static volatile boolean down;
	/** glossary.get("en").get("pl") maps lower-cased English phrases to Polish ones as written, and so on. */
	private static final Map<String, Map<String, Map<String, String>>> glossary = new HashMap<String, Map<String, Map<String, String>>>();
	private static int longestPhrase = 1;

	private TranslateServer() {}

	/** Starts the server once, points dict.translate.google.url and dict.translate.bing.url at it and returns its base URL. */
	public static synchronized String start() {
		if (server == null) {
			try {
				loadGlossary();
				server = StandInHttp.create();
				server.createContext("/translate_a/single", TranslateServer::google);
				server.createContext("/V2/Ajax.svc/Translate", TranslateServer::bing);
				server.start();
				baseUrl = StandInHttp.baseUrl(server);
			} catch (IOException e) {
				throw new IllegalStateException("translation stand-in did not start", e);
			}
		}
		System.setProperty("dict.translate.google.url", baseUrl);
		System.setProperty("dict.translate.bing.url", baseUrl);
		return baseUrl;
	}

	/** While down, every request is answered with HTTP 500. */
	public static void setDown(boolean isDown) {
		down = isDown;
	}


	private static void loadGlossary() throws IOException {
		for (String from : LANGUAGES) {
			Map<String, Map<String, String>> byTarget = new HashMap<String, Map<String, String>>();
			for (String to : LANGUAGES) byTarget.put(to, new HashMap<String, String>());
			glossary.put(from, byTarget);
		}
		for (String line : StandInHttp.resource("translate.txt").split("\r?\n")) {
			String[] pair = line.split("\t");
			if (line.startsWith("#") || pair.length != 2) continue;
			String en = pair[0].trim(), pl = pair[1].trim();
			glossary.get("en").get("pl").putIfAbsent(en.toLowerCase(Locale.ROOT), pl);
			glossary.get("pl").get("en").putIfAbsent(pl.toLowerCase(Locale.ROOT), en);
			longestPhrase = Math.max(longestPhrase, Math.max(en.split(" ").length, pl.split(" ").length));
		}
	}

	private static void google(HttpExchange exchange) throws IOException {
		if (down) {
			StandInHttp.send(exchange, 500, "text/html", "<html><body>Error 500 (Server Error)</body></html>");
			return;
		}
		Map<String, String> query = StandInHttp.query(exchange);
		String from = query.get("sl"), to = query.get("tl"), text = query.get("q");
		if (!"gtx".equals(query.get("client")) || !isLanguage(from) || !isLanguage(to) || text == null) {
			StandInHttp.send(exchange, 400, "text/html", "<html><body>Error 400 (Bad Request)</body></html>");
			return;
		}
		StringBuilder sentences = new StringBuilder();
		// One entry per sentence, each sentence keeping the space that follows it.
		for (String sentence : text.split("(?<=[.!?]\\s)")) {
			if (sentences.length() > 0) sentences.append(',');
			sentences.append('[').append(StandInHttp.quote(translate(sentence, from, to))).append(',')
					.append(StandInHttp.quote(sentence)).append(",null,null,1]");
		}
		StandInHttp.send(exchange, 200, "application/json", "[[" + sentences + "],null," + StandInHttp.quote(from) + "]");
	}

	private static void bing(HttpExchange exchange) throws IOException {
		if (down) {
			StandInHttp.send(exchange, 500, "text/plain", "Internal Server Error");
			return;
		}
		Map<String, String> query = StandInHttp.query(exchange);
		String from = query.get("from"), to = query.get("to"), text = query.get("text");
		String appId = query.get("appId");
		if (appId == null || appId.isEmpty() || !isLanguage(from) || !isLanguage(to) || text == null) {
			StandInHttp.send(exchange, 400, "text/plain", "ArgumentException: appId, from, to and text are required");
			return;
		}
		StandInHttp.send(exchange, 200, "application/x-javascript", "\ufeff" + StandInHttp.quote(translate(text, from, to)));
	}

	private static boolean isLanguage(String code) {
		return "en".equals(code) || "pl".equals(code);
	}

	/** Word by word, longest known phrase first; separators and unknown words are kept as they are. */
	static String translate(String text, String from, String to) {
		if (from.equals(to)) return text;
		Map<String, String> words = glossary.get(from).get(to);
		List<int[]> spans = new ArrayList<int[]>();
		Matcher matcher = WORD.matcher(text);
		while (matcher.find()) spans.add(new int[] { matcher.start(), matcher.end() });

		StringBuilder out = new StringBuilder();
		int copied = 0;
		for (int i = 0; i < spans.size();) {
			int taken = 0;
			String translation = null;
			for (int n = Math.min(longestPhrase, spans.size() - i); n >= 1 && translation == null; n--) {
				String phrase = text.substring(spans.get(i)[0], spans.get(i + n - 1)[1]);
				// A phrase spans words split by single spaces only.
				if (n > 1 && !phrase.matches("[\\p{L}'-]+( [\\p{L}'-]+)*")) continue;
				translation = words.get(phrase.toLowerCase(Locale.ROOT));
				taken = n;
			}
			int start = spans.get(i)[0], end = spans.get(i + taken - 1)[1];
			out.append(text, copied, start);
			if (translation == null) {
				out.append(text, start, end);
			} else if (Character.isUpperCase(text.charAt(start))) {
				out.append(Character.toUpperCase(translation.charAt(0))).append(translation.substring(1));
			} else {
				out.append(translation);
			}
			copied = end;
			i += taken;
		}
		return out.append(text.substring(copied)).toString();
	}
}

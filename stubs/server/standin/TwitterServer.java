// Stands in for Twitter's API as twitter4j calls it for TwitterSocialCenter: the OAuth 1.0a
// PIN flow (POST /oauth/request_token, the GET /oauth/authorize page that shows the PIN, POST
// /oauth/access_token with the PIN as oauth_verifier) and POST /1.1/statuses/update.json, which
// answers the new status as JSON. Every call must carry a valid HMAC-SHA1 OAuth signature; the
// registered application is the one whose key and secret this JVM gives twitter4j
// (twitter4j.oauth.consumerKey / consumerSecret). start() sets twitter4j's own address settings
// (twitter4j.restBaseURL, twitter4j.oauth.requestTokenURL, .authorizationURL, .accessTokenURL);
// twitter4j reads them once, on its first configuration in the JVM, so start() must run before the
// first TwitterFactory. setDown(true) makes every request fail with HTTP 503.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class TwitterServer {

	public static final long USER_ID = 1001L;
	public static final String SCREEN_NAME = "standin_user";

	private static final Pattern HEADER_PARAM = Pattern.compile("([\\w.-]+)=\"([^\"]*)\"");
	private static final Pattern PIN = Pattern.compile("<code id=\"oauth_pin\">(\\d+)</code>");
	private static final SecureRandom random = new SecureRandom();

	private static HttpServer server;
	private static String baseUrl;
	private static volatile boolean down;
	/** Request token -> {secret, PIN}, until it is exchanged. */
	private static final Map<String, String[]> requestTokens = new HashMap<String, String[]>();
	/** Access token -> secret. */
	private static final Map<String, String> accessTokens = new HashMap<String, String>();
	private static final List<String> statuses = new ArrayList<String>();
	private static long nextStatusId = 1050118621198921728L;

	private TwitterServer() {}

	/** Starts the server once, points twitter4j's address settings at it and returns its base URL. */
	public static synchronized String start() {
		if (server == null) {
			try {
				server = StandInHttp.create();
				server.createContext("/oauth/request_token", TwitterServer::requestToken);
				server.createContext("/oauth/authorize", TwitterServer::authorize);
				server.createContext("/oauth/access_token", TwitterServer::accessToken);
				server.createContext("/1.1/statuses/update.json", TwitterServer::updateStatus);
				server.start();
				baseUrl = StandInHttp.baseUrl(server);
			} catch (IOException e) {
				throw new IllegalStateException("Twitter stand-in did not start", e);
			}
		}
		System.setProperty("twitter4j.restBaseURL", baseUrl + "/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", baseUrl + "/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", baseUrl + "/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", baseUrl + "/oauth/access_token");
		return baseUrl;
	}

	/** While down, every request is answered with HTTP 503. */
	public static void setDown(boolean isDown) {
		down = isDown;
	}


	/** The texts of the statuses posted so far, oldest first. */
	public static synchronized List<String> statuses() {
		return new ArrayList<String>(statuses);
	}

	/** Reads the PIN off an authorization page, as the user would: fetches the page and returns its PIN, or null. */
	public static String readPin(String authorizationUrl) throws IOException {
		InputStream in = new URL(authorizationUrl).openStream();
		try {
			Matcher matcher = PIN.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			return matcher.find() ? matcher.group(1) : null;
		} finally {
			in.close();
		}
	}

	private static void requestToken(HttpExchange exchange) throws IOException {
		Map<String, String> params = signedParams(exchange, false);
		if (params == null) return;
		String token = randomText(40), secret = randomText(40);
		String pin = String.format("%07d", random.nextInt(10000000));
		synchronized (TwitterServer.class) {
			requestTokens.put(token, new String[] { secret, pin });
		}
		StandInHttp.send(exchange, 200, "text/html", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
	}

	private static void authorize(HttpExchange exchange) throws IOException {
		if (down) {
			StandInHttp.send(exchange, 503, "text/html", "<html><body>Twitter is over capacity.</body></html>");
			return;
		}
		String token = StandInHttp.query(exchange).get("oauth_token");
		String[] issued;
		synchronized (TwitterServer.class) {
			issued = token == null ? null : requestTokens.get(token);
		}
		if (issued == null) {
			StandInHttp.send(exchange, 403, "text/html", "<html><body><p>This page is no longer valid. It looks like someone already used the token information you provided.</p></body></html>");
			return;
		}
		StandInHttp.send(exchange, 200, "text/html", "<html><head><title>Twitter / Authorize an application</title></head><body>"
				+ "<p>You've granted access to the application as @" + SCREEN_NAME + ".</p>"
				+ "<p id=\"code-desc\">Next, return to the application and enter this PIN to complete the authorization process:</p>"
				+ "<kbd aria-labelledby=\"code-desc\"><code id=\"oauth_pin\">" + issued[1] + "</code></kbd></body></html>");
	}

	private static void accessToken(HttpExchange exchange) throws IOException {
		Map<String, String> params = signedParams(exchange, true);
		if (params == null) return;
		String[] issued;
		synchronized (TwitterServer.class) {
			issued = requestTokens.get(params.get("oauth_token"));
			if (issued != null && issued[1].equals(params.get("oauth_verifier"))) {
				requestTokens.remove(params.get("oauth_token"));
			} else {
				issued = null;
			}
		}
		if (issued == null) {
			StandInHttp.send(exchange, 401, "text/plain", "Error processing your OAuth request: Invalid oauth_verifier parameter");
			return;
		}
		String token = USER_ID + "-" + randomText(40), secret = randomText(45);
		synchronized (TwitterServer.class) {
			accessTokens.put(token, secret);
		}
		StandInHttp.send(exchange, 200, "text/html", "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME);
	}

	private static void updateStatus(HttpExchange exchange) throws IOException {
		Map<String, String> params = signedParams(exchange, true);
		if (params == null) return;
		String text = params.get("status");
		if (text == null || text.trim().isEmpty()) {
			StandInHttp.send(exchange, 400, "application/json", "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
			return;
		}
		if (text.codePointCount(0, text.length()) > 280) {
			StandInHttp.send(exchange, 403, "application/json", "{\"errors\":[{\"code\":186,\"message\":\"Tweet needs to be a bit shorter.\"}]}");
			return;
		}
		long id;
		synchronized (TwitterServer.class) {
			statuses.add(text);
			id = nextStatusId++;
		}
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String now = StandInHttp.quote(format.format(new Date()));
		StandInHttp.send(exchange, 200, "application/json", "{\"created_at\":" + now + ",\"id\":" + id + ",\"id_str\":\"" + id + "\""
				+ ",\"text\":" + StandInHttp.quote(text) + ",\"full_text\":" + StandInHttp.quote(text)
				+ ",\"truncated\":false,\"source\":\"<a href=\\\"" + baseUrl + "\\\" rel=\\\"nofollow\\\">app</a>\""
				+ ",\"entities\":{\"hashtags\":[],\"symbols\":[],\"user_mentions\":[],\"urls\":[]}"
				+ ",\"user\":{\"id\":" + USER_ID + ",\"id_str\":\"" + USER_ID + "\",\"name\":\"Stand-in User\",\"screen_name\":\"" + SCREEN_NAME + "\""
				+ ",\"created_at\":\"Mon Jan 02 10:00:00 +0000 2012\",\"followers_count\":0,\"friends_count\":0,\"statuses_count\":" + statuses().size()
				+ ",\"protected\":false,\"verified\":false,\"lang\":null}"
				+ ",\"retweet_count\":0,\"favorite_count\":0,\"favorited\":false,\"retweeted\":false,\"lang\":\"en\"}");
	}

	/**
	 * The request's parameters (OAuth header, query and form body) when its OAuth signature holds
	 * for the registered application and, if withToken, for a token this server issued (a request
	 * token at /oauth/access_token, an access token elsewhere). Otherwise answers the request with
	 * 401 (or 503 while down) and returns null.
	 */
	private static Map<String, String> signedParams(HttpExchange exchange, boolean withToken) throws IOException {
		if (down) {
			StandInHttp.send(exchange, 503, "application/json", "{\"errors\":[{\"code\":130,\"message\":\"Over capacity\"}]}");
			return null;
		}
		Map<String, String> oauth = new TreeMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			Matcher matcher = HEADER_PARAM.matcher(header.substring(6));
			while (matcher.find()) oauth.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
		}
		Map<String, String> params = new HashMap<String, String>(StandInHttp.query(exchange));
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			params.putAll(StandInHttp.decodeForm(StandInHttp.body(exchange)));
		}

		String consumerKey = System.getProperty("twitter4j.oauth.consumerKey");
		String consumerSecret = System.getProperty("twitter4j.oauth.consumerSecret");
		String tokenSecret = "";
		if (withToken) {
			synchronized (TwitterServer.class) {
				String token = oauth.get("oauth_token");
				String[] request = requestTokens.get(token);
				boolean exchangesRequestToken = exchange.getRequestURI().getPath().equals("/oauth/access_token");
				tokenSecret = exchangesRequestToken ? (request == null ? null : request[0]) : accessTokens.get(token);
			}
		}
		if (consumerKey == null || consumerSecret == null || !consumerKey.equals(oauth.get("oauth_consumer_key"))
				|| tokenSecret == null || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))
				|| !signature(exchange.getRequestMethod(), baseUrl + exchange.getRequestURI().getPath(), oauth, params, consumerSecret, tokenSecret).equals(oauth.get("oauth_signature"))) {
			StandInHttp.send(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
			return null;
		}
		params.putAll(oauth);
		return params;
	}

	/** OAuth 1.0a HMAC-SHA1 over the method, the URL and every parameter but the signature itself. */
	private static String signature(String method, String url, Map<String, String> oauth, Map<String, String> params, String consumerSecret, String tokenSecret) {
		TreeMap<String, String> encoded = new TreeMap<String, String>();
		Map<String, String> all = new HashMap<String, String>(params);
		all.putAll(oauth);
		all.remove("oauth_signature");
		all.remove("realm");
		for (Map.Entry<String, String> param : all.entrySet()) {
			encoded.put(StandInHttp.encode(param.getKey()), StandInHttp.encode(param.getValue()));
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> param : encoded.entrySet()) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
		}
		String base = method + "&" + StandInHttp.encode(url) + "&" + StandInHttp.encode(normalized.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((StandInHttp.encode(consumerSecret) + "&" + StandInHttp.encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String randomText(int length) {
		String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < length; i++) out.append(letters.charAt(random.nextInt(letters.length())));
		return out.toString();
	}
}

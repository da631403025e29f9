// Starts every stand-in service of stubs/ on 127.0.0.1 and points the app's settings at them; the
// rating prompt's reachability check (dict.connectivity.url) asks the link shortener's front page.
package standin;

public final class StandIns {

	private StandIns() {}

	public static void startAll() {
		DictionaryServer.start();
		TranslateServer.start();
		WikiServer.start();
		System.setProperty("dict.connectivity.url", ShortenerServer.start() + "/");
		TwitterServer.start();
	}
}

// Starts every stand-in service of stubs/ on 127.0.0.1 and points the app's settings at them.
package standin;

public final class StandIns {

	private StandIns() {}

	public static void startAll() {
		DictionaryServer.start();
		TranslateServer.start();
		WikiServer.start();
		ShortenerServer.start();
		TwitterServer.start();
	}
}

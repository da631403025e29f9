package com.mibetia.dict.text;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shortens a link through a URL shortening service in the background. The callback runs on the UI
 * thread and gets the long link back when the service fails.
 */
public class LinkShortener {
	private static final String TAG = LinkShortener.class.getName();

	public interface ShortenCallback {
		void onShortened(String shortUrl);
	}

	public static void shorten(final String url, final ShortenCallback callback) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String shortUrl = null;
				try {
					// The service's base address can be changed through a system property.
					HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("dict.shortener.url", "https://tinyurl.com")
							+ "/api-create.php?url=" + Uri.encode(url)).openConnection();
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
					// The service replies with the short link as its first line.
					shortUrl = reader.readLine();
					reader.close();
				} catch (Exception e) {
					Log.e(TAG, "Error while shortening " + url, e);
				}
				// On any failure, or an empty reply, the original link is returned, so the
				// callback always gets a usable link.
				return TextUtils.isEmpty(shortUrl) ? url : shortUrl.trim();
			}

			@Override
			protected void onPostExecute(String shortUrl) {
				callback.onShortened(shortUrl);
			}
		}.execute();
	}
}

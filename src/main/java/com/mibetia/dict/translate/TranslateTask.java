/*
 * Sends the text to Google or Bing, as Provider chooses, on a background thread, and passes either
 * the translated string or the exception caught to the callback on the UI thread. The language
 * codes come from the lang0 and lang1 string resources: languageIndex picks the source and the
 * other one is the target. fetch reads each reply whole as UTF-8 text before it is parsed. Each
 * request is a new instance started through start, as an AsyncTask runs only once.
 */
package com.mibetia.dict.translate;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.mibetia.dict.StaticContextApplication;
import com.mibetia.dict.engpol.free.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONTokener;

/**
 * One web translation request from languageIndex (0 = lang0, 1 = lang1) into the other language.
 * The request runs in the background and the callback is called on the UI thread.
 */
public class TranslateTask extends AsyncTask<Void, Void, String> {

	public enum Provider {
		GoogleTranslate,
		BingTranslate
	}

	public interface Callback {
		void onTranslated(String translation, int languageIndex);
		void onError(Exception e);
	}

	private Provider provider;
	private int languageIndex;
	private String text;
	private Callback callback;
	/**
	 * This is set on the background thread only when the request fails, and onPostExecute reads it
	 * afterwards to choose the callback.
	 */
	private Exception error;

	public static void start(Provider provider, int languageIndex, String text, Callback callback) {
		new TranslateTask(provider, languageIndex, text, callback).execute();
	}

	/**
	 * The constructor is private, so start is the only way to create and run a task.
	 */
	private TranslateTask(Provider provider, int languageIndex, String text, Callback callback) {
		this.provider = provider;
		this.languageIndex = languageIndex;
		this.text = text;
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Void... params) {
		Context ctx = StaticContextApplication.getAppInstance();
		// Index 1 translates from lang1 into lang0; any other index counts as lang0.
		String from = ctx.getString(languageIndex == 0 ? R.string.lang0 : R.string.lang1);
		String to = ctx.getString(languageIndex == 0 ? R.string.lang1 : R.string.lang0);

		try {
			// Any provider other than GoogleTranslate takes the Bing request below.
			if (provider == Provider.GoogleTranslate) {
				// The reply's first element holds one [translation, source, ...] array per sentence.
				JSONArray sentences = new JSONArray(fetch(System.getProperty("dict.translate.google.url", "https://translate.googleapis.com")
						+ "/translate_a/single?client=gtx&dt=t&sl=" + from + "&tl=" + to + "&q=" + Uri.encode(text))).getJSONArray(0);
				StringBuilder translation = new StringBuilder();
				// The text of each sentence is joined with nothing in between, so two sentences
				// come back as one string in their original order.
				for (int i = 0; i < sentences.length(); i++)
					translation.append(sentences.getJSONArray(i).getString(0));
				return translation.toString();
			}

			// The reply is one JSON string, led by a byte order mark.
			return (String) new JSONTokener(fetch(System.getProperty("dict.translate.bing.url", "http://api.microsofttranslator.com")
					+ "/V2/Ajax.svc/Translate?appId=YOUR_BING_APP_ID&from=" + from + "&to=" + to + "&text=" + Uri.encode(text)).replace("\ufeff", "")).nextValue();
		} catch (Exception e) {
			// Network, JSON and cast failures all end here; the null result is then ignored in
			// favour of the error.
			error = e;
			return null;
		}
	}

	@Override
	protected void onPostExecute(String translation) {
		if (error != null)
			callback.onError(error);
		else
			callback.onTranslated(translation, languageIndex);
	}

	/**
	 * Reads the whole reply into memory and decodes it as UTF-8. getInputStream throws on an HTTP
	 * error status, so such replies reach the caller's catch as exceptions.
	 */
	private static String fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			in.close();
			return out.toString("UTF-8");
		} finally {
			// The connection is disconnected even when reading throws.
			connection.disconnect();
		}
	}
}

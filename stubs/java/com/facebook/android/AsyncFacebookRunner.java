// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: a request keeps its parameters in
// memory as a new post and answers, off the UI thread as the SDK does, with the post's id
// ({"id":"<n>"}). posts() gives the kept posts to tests.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class AsyncFacebookRunner {
	private static final List<Bundle> posts = new ArrayList<Bundle>();

	public AsyncFacebookRunner(Facebook facebook) {
	}

	/** The posts made so far, oldest first. */
	public static synchronized List<Bundle> posts() {
		return new ArrayList<Bundle>(posts);
	}

	public void request(String graphPath, final Bundle parameters, String httpMethod, final RequestListener listener, final Object state) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int id;
				synchronized (AsyncFacebookRunner.class) {
					posts.add(parameters);
					id = posts.size();
				}
				listener.onComplete("{\"id\":\"" + id + "\"}", state);
			}
		}).start();
	}

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);
	}
}

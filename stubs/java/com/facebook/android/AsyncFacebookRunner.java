// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: a request keeps its parameters in
// memory as a new post and answers, off the UI thread as the SDK does, with the post's id
// ({"id":"<n>"}). posts() gives the kept posts to tests. Only a test's own call,
// setPostRefusedForTest(true), makes it keep nothing and answer the Graph API's error body for a
// refused permission.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class AsyncFacebookRunner {
	private static final List<Bundle> posts = new ArrayList<Bundle>();
	private static volatile boolean postRefusedForTest;

	public AsyncFacebookRunner(Facebook facebook) {
	}

	/** The posts made so far, oldest first. */
	public static synchronized List<Bundle> posts() {
		return new ArrayList<Bundle>(posts);
	}

	/** Makes every later post be refused (true) or kept again (false). Only tests call this. */
	public static void setPostRefusedForTest(boolean refused) {
		postRefusedForTest = refused;
	}

	/**
	 * Ignores graphPath and httpMethod, unlike the SDK: every request, even a GET, is kept as a
	 * new post.
	 */
	public void request(String graphPath, final Bundle parameters, String httpMethod, final RequestListener listener, final Object state) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (postRefusedForTest) {
					listener.onComplete("{\"error\":{\"message\":\"(#200) The user hasn't authorized the application to perform this action\",\"type\":\"OAuthException\",\"code\":200}}", state);
					return;
				}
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

		void onFacebookError(FacebookError e, Object state);
	}
}

// Stand-in for the Facebook Android SDK's Facebook client (a sign-in service): authorize answers
// as a user who accepts the sign-in (DialogListener.onComplete). Only a test's own call,
// setSignInFailsForTest(true), makes it answer as a sign-in dialog that failed (onError).
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {
	private static volatile boolean signInFailsForTest;

	public Facebook(String appId) {
	}

	/** Makes every later sign-in fail (true) or succeed again (false). Only tests call this. */
	public static void setSignInFailsForTest(boolean fails) {
		signInFailsForTest = fails;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		// Answers before authorize returns, while the SDK answers only after its dialog ends.
		if (signInFailsForTest) {
			listener.onError(new DialogError("The sign-in dialog could not be loaded."));
		} else {
			listener.onComplete(new Bundle());
		}
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}

// Stand-in for the Facebook Android SDK's Facebook client: no Facebook service is reachable, so
// authorize answers as a sign-in whose dialog failed to load (DialogListener.onError).
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

public class Facebook {
	private final String appId;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
		listener.onError(new DialogError("The sign-in dialog of app " + appId + " could not be loaded: Facebook is not reachable."));
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}

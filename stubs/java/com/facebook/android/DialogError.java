// Stand-in for the Facebook Android SDK's DialogError: the error a Facebook dialog reports when it
// cannot be shown.
package com.facebook.android;

public class DialogError extends Exception {
	public DialogError(String message) {
		super(message);
	}
}

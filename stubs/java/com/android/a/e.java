// Stand-in for the in-app billing helper's result (obfuscated name e): a response code and message.
package com.android.a;

public class e {
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;

	private final int response;
	private final String message;

	e(int response, String message) {
		this.response = response;
		this.message = message;
	}

	/** The response code. */
	public int a() {
		return response;
	}

	/** The message. */
	public String b() {
		return message;
	}

	/** Whether it succeeded. */
	public boolean c() {
		return response == RESULT_OK;
	}

	/** Whether it failed. */
	public boolean d() {
		return !c();
	}

	@Override
	public String toString() {
		return "Billing result: " + message + " (response " + response + ")";
	}
}

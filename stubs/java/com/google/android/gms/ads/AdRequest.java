// Stand-in for the Google Mobile Ads SDK's AdRequest: a request built through its Builder. No ad
// server is asked with it.
package com.google.android.gms.ads;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	/** Error code reported to AdListener.onAdFailedToLoad when no ad fills the request. */
	static final int ERROR_CODE_NO_FILL = 3;

	public static class Builder {
		/**
		 * The device id is dropped, while the SDK keeps it in the request.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}

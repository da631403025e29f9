// Stand-in for the Google Mobile Ads SDK's AdListener: the callbacks an AdView or InterstitialAd
// reports to; each does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdClosed() {
	}
}

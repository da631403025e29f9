// Stand-in for the Google Mobile Ads SDK's AdView: an empty frame that layouts can hold. No ad
// ever fills it, so it keeps a zero height under wrap_content, and each loadAd reports
// ERROR_CODE_NO_FILL to the listener later on the main looper, as the SDK answers asynchronously.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * Skips the SDK's check that the ad size and unit id are set.
	 */
	public void loadAd(AdRequest adRequest) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the answer arrives, so one removed meanwhile hears nothing.
				if (adListener != null) {
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public void pause() {
		// nothing is refreshing: no ad is ever shown
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
	}
}

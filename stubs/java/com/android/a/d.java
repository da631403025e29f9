// Stand-in for the in-app billing helper (called under its obfuscated names com.android.a.d, e, f,
// g, i). No store is reachable: setup succeeds, the inventory holds no purchase unless a test
// recorded one with setPurchasedForTest, and a purchase never completes (the user cancels it).
// Answers arrive later on the main looper, as the real helper's do.
package com.android.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class d {
	/** Listener told when a purchase flow ends. */
	public interface a {
		void a(e result, g purchase);
	}

	/** Listener told when setup ends. */
	public interface b {
		void a(e result);
	}

	/** Listener told when an inventory query ends. */
	public interface c {
		void a(e result, f inventory);
	}

	/** Price given in the sku details of every queried sku. */
	private static final String PRICE = "$1.99";

	private static final Set<String> purchasedForTest = Collections.synchronizedSet(new HashSet<String>());

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLog;
	private boolean setupDone;
	private boolean disposed;

	public d(Context context, String base64PublicKey) {
	}

	/** Records a purchase of sku, so later inventory queries answer it as purchased. Only tests call this. */
	public static void setPurchasedForTest(String sku) {
		purchasedForTest.add(sku);
	}

	/** Forgets the purchases recorded by setPurchasedForTest. Only tests call this. */
	public static void clearPurchasesForTest() {
		purchasedForTest.clear();
	}

	/** Enables debug logging. */
	public void a(boolean enable) {
		debugLog = enable;
	}

	/** Starts setup; it always succeeds. */
	public void a(final b listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					setupDone = true;
					log("Setup successful.");
					listener.a(new e(e.RESULT_OK, "Setup successful."));
				}
			}
		});
	}

	/** Whether setup has finished. */
	public boolean c() {
		return setupDone;
	}

	/** Queries the owned purchases and, with querySkuDetails, the details of moreSkus. */
	public void a(boolean querySkuDetails, List<String> moreSkus, final c listener) {
		final f inventory = new f();
		synchronized (purchasedForTest) {
			for (String sku : purchasedForTest) {
				inventory.addPurchase(sku, new g(g.STATE_PURCHASED));
			}
		}
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				inventory.addSkuDetails(sku, new i(PRICE));
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					log("Inventory query finished.");
					listener.a(new e(e.RESULT_OK, "Inventory refresh successful."), inventory);
				}
			}
		});
	}

	/** Starts a purchase flow; the user cancels it. */
	public void a(Activity activity, String sku, int requestCode, final a listener, String developerPayload) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					log("Purchase canceled by the user.");
					listener.a(new e(e.RESULT_USER_CANCELED, "User canceled."), null);
				}
			}
		});
	}

	/** Handles an activity result of a purchase flow; this helper starts no activity, so none is its. */
	public boolean a(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Disposes of the helper; no answer is given after this. */
	public void a() {
		disposed = true;
		setupDone = false;
	}

	private void log(String message) {
		if (debugLog) {
			Log.d("IabHelper", message);
		}
	}
}

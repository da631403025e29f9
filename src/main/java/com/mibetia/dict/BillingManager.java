/*
 * Drives the in-app purchase of the single product "com.mibetia.dict.pro" through the object held
 * in helper, and keeps InAppPreference and the enabled app components in step with what it
 * reports. init creates the helper and starts setup. A successful setup requests the product's
 * inventory, and inventoryListener records the price, marks the inventory loaded and switches
 * between full and free versions as needed. Observers registered before that point are notified
 * with a null argument when the query ends, and purchase is allowed only afterwards. The string
 * XXX0 serves as the log tag and as the lock guarding this shared state.
 */
package com.mibetia.dict;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.a.d;
import com.android.a.e;
import com.android.a.f;
import com.android.a.g;
import com.android.a.i;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.preference.InAppPreference;
import com.mibetia.dict.text.ComponentSwitcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BillingManager {

	private static BillingManager instance;

	/**
	 * The literal is interned, so every block that synchronizes on XXX0 shares one lock.
	 */
	private static final String XXX0 = "Iab";

	private d helper;

	private boolean inventoryLoaded;

	private final PurchaseObservable observable = new PurchaseObservable();

	private String price = "...";

	/**
	 * Exposes setChanged, which is protected in Observable, so that notifyObservers actually
	 * reaches the registered observers.
	 */
	private class PurchaseObservable extends Observable {
		public void notifyListeners(Object o) {
			setChanged();
			notifyObservers(o);
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	private final d.c inventoryListener = new d.c() {
		// When result.d() is true the query is treated as failed and observers are only notified.
		// Otherwise the local bought flag is compared with the returned product record. A record
		// whose c() is 0 while not bought locally marks it bought and calls
		// ComponentSwitcher.enableFullVersionAndRestart. A missing record while bought locally
		// clears both flags and enables the free version. Observers are dropped in those two
		// switching cases and notified in the rest.
		public void a(final e result, final f inventory) {
			synchronized (XXX0) {
				if (result.d()) {
					Log.e(XXX0, "Failed to query inventory: " + result);
					observable.notifyListeners(null);
				} else {
					final g purchase = inventory.b("com.mibetia.dict.pro");

					final i detail = inventory.a("com.mibetia.dict.pro");
					InAppPreference.getInstance().markDataArrived();
					if (detail != null)
						setPrice(detail.b());

					inventoryLoaded = true;

					//We already own the purchase (state 0 is purchased)
					if (purchase != null && purchase.c() == 0) {
						if (!InAppPreference.getInstance().isBought()) {
							InAppPreference.getInstance().setBought(true);
							InAppPreference.getInstance().setFullFromFree(true);
							//Won't be needed any more
							observable.deleteObservers();
							//Let's enable full version
							ComponentSwitcher.enableFullVersionAndRestart();
						} else {
							// Already bought but not yet switched: sets the flag and enables the
							// full version without the restart variant.
							if (!InAppPreference.getInstance().isFullFromFree()) {
								InAppPreference.getInstance().setFullFromFree(true);
								ComponentSwitcher.enableFullVersion();
							}
							observable.notifyListeners(null);
						}
					} else {
						if (!InAppPreference.getInstance().isBought())
							observable.notifyListeners(null);
						else {
							InAppPreference.getInstance().setBought(false);
							InAppPreference.getInstance().setFullFromFree(false);
							observable.deleteObservers();
							ComponentSwitcher.enableFreeVersion();
						}
					}
				}
			}
		}
	};

	// Callback for when a purchase is finished
	private final d.a purchaseListener =
			new d.a() {
				// Returns early once dispose has cleared helper. On failure, a dialog appears only
				// when result.a() is above 1, with result.b() placed into the purchase_failed
				// string. On success the purchase is recorded, but fullFromFree is left for the
				// next inventory query to set.
				public void a(final e result, final g purchase) {
					if (helper == null) return;

					if (result.d()) {
						Log.e(XXX0, "Error purchasing: " + result);
						if (result.a() > 1) {
							final AlertDialog.Builder builder = new AlertDialog.Builder(
									StaticContextApplication.getCurrentContext());
							builder.setTitle("Info");
							builder.setCancelable(false);
							builder.setMessage(
									String.format(StaticContextApplication.getCurrentContext().getString(R.string.purchase_failed),
											result.b()));
							builder.setPositiveButton("Ok",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});

							builder.show();
						}
					} else if (purchase != null && purchase.c() == 0) {
						InAppPreference.getInstance().markDataArrived();
						if (!InAppPreference.getInstance().isBought()) {
							InAppPreference.getInstance().setBought(true);
							ComponentSwitcher.enableFullVersionAndRestart();
						}
					}
				}
			};

	public static BillingManager getInstance() {
		// Lazily created under the shared lock, so concurrent first calls get the same instance.
		synchronized (XXX0) {
			if (instance == null)
				instance = new BillingManager();
			return instance;
		}
	}

	public void init() {
		final String xxx1 = StaticContextApplication.getCurrentContext().getString(R.string.xxx1);
		// Needs a current context, and startSetup then runs immediately on the new helper.
		helper = new d(StaticContextApplication.getCurrentContext(), xxx1);
		helper.a(true);
		startSetup();
	}

	public void dispose() {
		Log.d(XXX0, "Destroying helper.");
		// Setting helper to null makes late purchase and setup callbacks return without acting.
		if (helper != null)
			helper.a();
		helper = null;
	}

	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 100011 is the request code that purchase passes to the helper, so only that result is
		// forwarded.
		if (requestCode == 100011 && helper != null)
			helper.a(requestCode, resultCode, data);
	}

	private void startSetup() {
		synchronized (XXX0) {
			if (helper != null) {
				try {
					helper.a(new d.b() {
						public void a(final e result) {
							// Stops when result.c() is false, or when the helper was disposed or
							// reports c() false meanwhile. Otherwise it requests details of the
							// one product, with inventoryListener as the callback.
							if (!result.c()) {
								Log.e(XXX0, "Problem setting up in-app billing: " + result);
								return;
							}

							if (helper == null || !helper.c()) return;

							final List<String> skws = new ArrayList<String>();
							skws.add("com.mibetia.dict.pro");
							helper.a(true, skws, inventoryListener);
						}
					});
				} catch (final IllegalStateException e) {
					Log.e(XXX0, "startIabSetup", e);
				}
			}
		}
	}

	public void addObserver(final Observer observer) {
		synchronized (XXX0) {
			// Ignored once the inventory has loaded, since the query that would notify such an
			// observer has already finished.
			if (!inventoryLoaded) {
				observable.addObserver(observer);
			}
		}
	}

	public void removeObserver(final Observer observer) {
		synchronized (XXX0) {
			observable.deleteObserver(observer);
		}
	}

	public void purchase(final Activity activity) {
		synchronized (XXX0) {
			if (helper != null) {
				// Before the inventory has loaded, a toast reports that the query is still
				// running; an IllegalStateException from the helper is shown as a restart hint.
				if (inventoryLoaded) {
					try {
						helper.a(activity, "com.mibetia.dict.pro", 100011, purchaseListener, "");
					} catch (final IllegalStateException e) {
						Toast.makeText(StaticContextApplication.getAppInstance(), "Please restart the app and try again!", Toast.LENGTH_LONG).show();
					}
				} else
					Toast.makeText(StaticContextApplication.getAppInstance(), R.string.inventory_in_progress, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void setPrice(final String price) {
		// Guarded by this rather than XXX0; the price stays "..." until a product record with
		// details arrives.
		synchronized (this) {
			this.price = price;
		}
	}

	public String getPrice() {
		synchronized (this) {
			return price;
		}
	}
}

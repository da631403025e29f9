/*
 * Checks the free build's extras: house banners when no ad fills the slot and the store link each
 * opens, the interstitial before every fourth word opening, the buy prompt after the voice data
 * check on the first start and every sixth one after, the offer to open an installed full version,
 * the switch to the full alias after a purchase, and the rate button's network check. Most tests
 * install the database first so the main screen reaches its word list rather than the download
 * prompt; those that look for a prompt answer the voice data check first, as the prompts come
 * after it.
 */
package com.mibetia.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetia.dict.detail.DetailActivity;
import com.mibetia.dict.engpol.free.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ShortenerServer;

public class FreeBuildTest extends AppTestCase {

	/**
	 * Store page prefix; each banner's package id is appended to it.
	 */
	private static final String STORE = "https://play.google.com/store/apps/details?id=";

	@Test
	public void withNoAdFillAHouseBannerShowsAndEachBannerOpensItsStoreLink() throws Exception {
		installDatabase();
		ReferenceActivity activity = startMain(null).get();
		View[] banners = { find(activity, R.id.mibetia_banner_layout), find(activity, R.id.mnemo_banner_image),
				find(activity, R.id.translator_banner_image) };

		// The ad container stays visible, and with no ad to fill it exactly one of the three house
		// banners shows.
		assertEquals(View.VISIBLE, find(activity, R.id.adContainer).getVisibility());
		int shown = 0;
		for (View banner : banners) {
			shown += banner.getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(1, shown);
		assertEquals("Buy the full version of English-Polish Dictionary!",
				((TextView) find(activity, R.id.mibetia_banner_text)).getText().toString());

		// Activities started during startup are cleared so each banner click's intent is the next
		// one read.
		shadowOf(activity).clearNextStartedActivities();
		String[] links = { STORE + "com.mibetia.dict.engpol", STORE + "com.mibetia.mnemolingo", STORE + "com.mibetia.translator" };
		for (int i = 0; i < banners.length; i++) {
			banners[i].performClick();
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, started.getAction());
			assertEquals(links[i], started.getDataString());
		}
	}

	@Test
	public void everyFourthWordOpeningGoesThroughTheInterstitial() throws Exception {
		// The expected openings 4 and 8 fit a frequency of 3: the loop then runs 2*(3+1)+1 = 9
		// openings, passing both ad points and one plain opening after the second.
		int frequency = context.getResources().getInteger(R.integer.interstitialDisplayFrequency);
		installDatabase();
		ReferenceActivity activity = startMain(null).get();
		ListView list = find(activity, R.main.referenceList);
		idleUntilWords(list);
		shadowOf(activity).clearNextStartedActivities();

		List<Integer> afterAd = new ArrayList<Integer>();
		for (int opening = 1; opening <= 2 * (frequency + 1) + 1; opening++) {
			// The same row, position 2, is clicked each time, so every opened detail must carry
			// index 2 as its WORD_IDX extra.
			list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
			Intent started = shadowOf(activity).getNextStartedActivity();
			// No started intent means the interstitial came first; idling closes it and lets the
			// word open.
			if (started == null) {
				// the interstitial shows first, and the word opens once it is closed
				idle();
				started = shadowOf(activity).getNextStartedActivity();
				afterAd.add(opening);
			}
			assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(2, started.getIntExtra("com.mibetia.dict.WORD_IDX", -1));
		}
		assertEquals(Arrays.asList(4, 8), afterAd);
	}

	@Test
	public void theBuyPromptFollowsTheTtsCheckOnEverySixthStart() throws Exception {
		installDatabase();
		List<Integer> prompted = new ArrayList<Integer>();
		// Seven starts are enough to see the prompt on start 1 and again six starts later on start
		// 7.
		for (int start = 1; start <= 7; start++) {
			if (start > 1) {
				// Calling freshApp directly renews the singletons while the stored settings stay,
				// as a new process would.
				freshApp(); // a new process: fresh singletons, the stored settings stay
			}
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			ActivityController<ReferenceActivity> main = startMain(null);
			answerTtsCheck(main.get(), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			// A new latest dialog after the voice check means a prompt showed on this start; the
			// same object means none did.
			if (prompt != before) {
				assertTrue(shadowOf(prompt).getMessage().toString().startsWith("You are using the FREE version of the application.\n\n"
						+ "Do you want to buy the full version for $1.99?"));
				prompted.add(start);
			}
			// Each start but the last is finished and destroyed so the next start builds a new
			// activity.
			if (start < 7) {
				main.get().finish();
				main.pause().stop().destroy();
			}
		}
		assertEquals(Arrays.asList(1, 7), prompted);
	}

	@Test
	public void anInstalledFullVersionIsOfferedInsteadOfTheBuyPrompt() throws Exception {
		// The full package is registered with a launcher activity so the app can find it and start
		// it.
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		PackageInfo full = new PackageInfo();
		full.packageName = "com.mibetia.dict.engpol";
		packages.installPackage(full);
		ComponentName fullMain = new ComponentName("com.mibetia.dict.engpol", "com.mibetia.dict.ReferenceActivity");
		packages.addActivityIfNotPresent(fullMain);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(fullMain, launcher);
		installDatabase();
		ReferenceActivity activity = startMain(null).get();

		answerTtsCheck(activity, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You have the FULL version of the dictionary installed, but still using the FREE version. Choose what you would like to do!",
				shadowOf(choice).getMessage().toString());
		// Choosing the full version starts its main activity and finishes this one.
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(fullMain, shadowOf(activity).getNextStartedActivity().getComponent());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aPurchaseFoundInTheInventoryTurnsTheBuildPremium() throws Exception {
		// The product is marked bought before the start, so the billing setup after the voice
		// check finds it in the inventory.
		com.android.a.d.setPurchasedForTest("com.mibetia.dict.pro");
		installDatabase();
		ReferenceActivity activity = startMain(null).get();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

		answerTtsCheck(activity, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		PackageManager packageManager = context.getPackageManager();
		// The purchase enables the full alias and disables the free one.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(
				new ComponentName(context, "com.mibetia.dict.ReferenceActivityFull")));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(
				new ComponentName(context, "com.mibetia.dict.ReferenceActivityFree")));
		// No new dialog showed, so a premium build gets no buy prompt.
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		// the app restarts through the full alias, without ads
		Intent restart = shadowOf((Application) context).getNextStartedActivity();
		assertEquals("com.mibetia.dict.ReferenceActivityFull", restart.getComponent().getClassName());
		ReferenceActivity premium = startMain(restart).get();
		assertEquals(View.GONE, find(premium, R.id.adContainer).getVisibility());
	}

	@Test
	public void theRateButtonPromptsWhenTheNetworkAnswers() throws Exception {
		// The finally block clears the shortener server's down flag so a failing assertion does
		// not leave it down for later tests.
		try {
			installDatabase();
			ReferenceActivity activity = startMain(null).get();
			View rate = find(activity, R.tabFooter.rateButton);
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();

			ShortenerServer.setDown(true);
			rate.performClick();
			// With the server down the click shows no dialog.
			assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
			ShortenerServer.setDown(false);

			rate.performClick();
			AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
			assertNotSame(before, prompt);
			assertEquals("Rate English-Polish Dictionary", shadowOf(prompt).getTitle().toString());

			// with no store app to open, Rate records nothing and the prompt comes again
			shadowOf((Application) context).checkActivities(true);
			prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			rate.performClick();
			// The old prompt is compared with the one fetched after the click, and prompt then
			// holds the new dialog for the steps below.
			assertNotSame(prompt, prompt = ShadowAlertDialog.getLatestAlertDialog());

			// declining stops the prompt
			prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			rate.performClick();
			assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			ShortenerServer.setDown(false);
		}
	}

	@Test
	public void theRatingCheckGivesUpOnANetworkThatNeverAnswers() throws Exception {
		installDatabase();
		ReferenceActivity activity = startMain(null).get();
		// Listens on loopback with a backlog of one; its thread accepts each connection and holds
		// it for 15 s without answering.
		try (final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				while (!silent.isClosed()) {
					try (Socket client = silent.accept()) {
						Thread.sleep(15000);
					} catch (Exception e) {
					}
				}
			}).start();
			// Points the connectivity check at the silent socket.
			System.setProperty("dict.connectivity.url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
			long start = System.currentTimeMillis();
			find(activity, R.tabFooter.rateButton).performClick();
			// The click must return within 10 s, under the 15 s the socket holds each connection,
			// so the check gives up on its own rather than waiting for an answer.
			assertTrue(System.currentTimeMillis() - start < 10000);
		}
	}
}

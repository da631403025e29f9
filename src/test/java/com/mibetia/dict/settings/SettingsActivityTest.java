/*
 * Tests for SettingsActivity, opened the way a user opens it from the main screen's footer. The
 * fields main and settingsIntent come from startMainWithDatabase and openSettings, and a settings
 * result is fed back to main through receiveResult with that intent. Rows are found by preference
 * key in the list adapter and clicked through the ListView. The tests cover the rows shown for the
 * free and bought versions, result code 38290 after colour or list changes (main then restarts the
 * app and kills its process), result code 47525 from the sources entry (main then opens its
 * drawer), the clipboard notification, voice rows that follow the text-to-speech check, and a
 * purchase that ends unpaid.
 */
package com.mibetia.dict.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.speech.tts.TextToSpeech;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mibetia.dict.AppTestCase;
import com.mibetia.dict.ReferenceActivity;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.wordlists.FileManagerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivityTest extends AppTestCase {

	/**
	 * The main screen that started the settings; results are handed back to it.
	 */
	private ReferenceActivity main;
	/**
	 * Kept from openSettings so that receiveResult can name the request that started the settings.
	 */
	private Intent settingsIntent;

	private void startMainWithDatabase() throws Exception {
		installDatabase();
		main = startMain(null).get();
	}

	/** Opens the settings from the main screen's footer button, as a user does. */
	private SettingsActivity openSettings() {
		find(main, R.tabFooter.settingsButton).performClick();
		settingsIntent = started(SettingsActivity.class);
		// Fails here if the footer button did not start the settings.
		assertNotNull(settingsIntent);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		// Idles once after setup so the settings' startup work has run before rows are read.
		idle();
		return settings;
	}

	/** The texts of each row of the settings list. */
	private static List<String> rows(SettingsActivity settings) {
		ListView list = settings.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row's view through the adapter and joins all its texts with " | ",
			// giving title and summary.
			rows.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
		}
		return rows;
	}

	private static int position(SettingsActivity settings, String key) {
		ListAdapter adapter = settings.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The adapter can hold items that are not preferences; those are skipped by the
			// instanceof check.
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
				return i;
			}
		}
		// The failure message lists every row, which helps when a key is missing.
		throw new AssertionError("no row " + key + " in " + rows(settings));
	}

	private static boolean enabled(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		// The enabled state is read from a freshly built row view.
		return list.getAdapter().getView(position(settings, key), null, list).isEnabled();
	}

	private static void click(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		int i = position(settings, key);
		// Passes the row view, position and id as a real tap would.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		idle();
	}

	/** Opens a list preference and picks one of its entries. */
	private static void pick(SettingsActivity settings, String key, int entry) {
		click(settings, key);
		// A list preference shows its choices in a dialog, which is the latest dialog after the
		// click.
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		choices.performItemClick(choices.getAdapter().getView(entry, null, choices), entry, entry);
		idle();
	}

	@Test
	public void showsThePreferencesOfTheFreeVersion() throws Exception {
		startMainWithDatabase();
		SettingsActivity settings = openSettings();

		assertEquals("Settings (free version)", settings.getTitle().toString());
		List<String> rows = rows(settings);
		// Row 1 is the purchase entry, whose summary begins with its first benefit.
		assertTrue(rows.toString(), rows.get(1).startsWith("Buy the full version | - no adverts"));
		assertEquals("Search options | Choose the search sources in the side panel", rows.get(3));
		assertEquals("Clipboard translation | Tap to translate the text on the clipboard.", rows.get(4));
		assertEquals("Colour scheme", rows.get(6));
		assertEquals("Word colour", rows.get(7));
		// The last row is the voice pitch, showing its value 5 as the summary.
		assertEquals("Voice pitch | 5", rows.get(rows.size() - 1));
		// small screens have no list layout entry, the free version no file manager
		assertFalse(rows.contains("Word list layout"));
		assertFalse(rows.toString(), rows.toString().contains("Word lists"));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void colourAndListChangesReturn38290AndTheMainScreenRestartsTheApp() throws Exception {
		startMainWithDatabase();
		SettingsActivity settings = openSettings();
		click(settings, "tapModeHelp");
		// Opening the help entry leaves the result at RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		pick(settings, "schemeColorIndex", 0);
		// Picking a colour scheme changes the result code to 38290.
		assertEquals(38290, shadowOf(settings).getResultCode());

		// Each pick happens on a newly opened settings screen, so each result code comes from that
		// pick alone.
		settings = openSettings();
		pick(settings, "wordColorIndex", 2);
		assertEquals(38290, shadowOf(settings).getResultCode());
		settings = openSettings();
		pick(settings, "listOnTablet", 2);
		assertEquals(38290, shadowOf(settings).getResultCode());

		// Handing 38290 back makes main start the launch intent and kill its own process.
		shadowOf(main).receiveResult(settingsIntent, 38290, null);
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent(), restart.getComponent());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	private static int wordColor(Activity activity) {
		TypedValue value = new TypedValue();
		// Resolving references lets data hold the colour value itself.
		activity.getTheme().resolveAttribute(R.attr.wordColor, value, true);
		return value.data;
	}

	@Test
	public void theChosenColourSchemeIsTheOneTheMainScreenShowsAfterTheRestart() throws Exception {
		startMainWithDatabase();
		// Before any change, the main screen uses the light word colour.
		assertEquals(context.getColor(R.color.word_light), wordColor(main));
		SettingsActivity settings = openSettings();
		pick(settings, "schemeColorIndex", 0);
		shadowOf(main).receiveResult(settingsIntent, 38290, null);

		// The new main screen is started from the restart intent that main just sent.
		ReferenceActivity restarted = startMain(shadowOf(main).getNextStartedActivity()).get();
		assertEquals(context.getColor(R.color.word_dark), wordColor(restarted));
	}

	@Test
	public void configureSourcesReturns47525AndTheMainScreenOpensTheDrawer() throws Exception {
		startMainWithDatabase();
		SettingsActivity settings = openSettings();
		click(settings, "configScreen");
		// The sources entry returns 47525 and closes the settings right away.
		assertEquals(47525, shadowOf(settings).getResultCode());
		assertTrue(settings.isFinishing());

		DrawerLayout drawer = find(main, R.id.slidingmenulayout);
		// The drawer is checked as closed first, so the later check shows it was opened by the
		// result.
		assertFalse(drawer.isDrawerVisible(Gravity.LEFT));
		shadowOf(main).receiveResult(settingsIntent, 47525, null);
		// the drawer slides in over the next frames the screen draws
		frames(main, 480);
		assertTrue(drawer.isDrawerVisible(Gravity.LEFT));
	}

	@Test
	public void translateClipboardPostsAndCancelsTheNotification() throws Exception {
		startMainWithDatabase();
		SettingsActivity settings = openSettings();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		click(settings, "translateClipboard");
		// Turning the entry on posts notification 6234 with this title.
		assertEquals("Clipboard translation", shadowOf(shadowOf(notifications).getNotification(6234)).getContentTitle());
		click(settings, "translateClipboard");
		// A second click cancels it, and no other notification is left.
		assertNull(shadowOf(notifications).getNotification(6234));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void voiceEntriesFollowTheTtsCheck() throws Exception {
		startMainWithDatabase();
		SettingsActivity settings = openSettings();
		// Before the text-to-speech check is answered, the install row is disabled.
		assertFalse(enabled(settings, "voiceInstall"));
		answerTtsCheck(settings, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		// When voice data is present, install stays disabled and says so, and the speed and pitch
		// rows are enabled.
		assertFalse(enabled(settings, "voiceInstall"));
		assertEquals("Install voice data | The voice data is installed.", rows(settings).get(position(settings, "voiceInstall")));
		assertTrue(enabled(settings, "voiceSpeed"));
		assertTrue(enabled(settings, "voicePitch"));

		// A newly opened settings screen gets the missing-data answer.
		settings = openSettings();
		answerTtsCheck(settings, TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA);
		assertTrue(enabled(settings, "voiceInstall"));
		assertFalse(enabled(settings, "voiceSpeed"));
		assertFalse(enabled(settings, "voicePitch"));
		click(settings, "voiceInstall");
		// With data missing, the install row starts the system's install action.
		assertNotNull(started(i -> TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA.equals(i.getAction())));
	}

	@Test
	public void buyingStartsThePurchaseWhichTheStoreLeavesUnpaid() throws Exception {
		startMainWithDatabase();
		answerTtsCheck(main, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		SettingsActivity settings = openSettings();
		// The log is cleared so the first "Iab" entry comes from this purchase.
		ShadowLog.clear();
		// Remembered so the test can show that the purchase opened no dialog of its own.
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		click(settings, "buyfullversion");

		// The store refuses the purchase, and the error is only logged.
		assertTrue(ShadowLog.getLogsForTag("Iab").get(0).msg.startsWith("Error purchasing: "));
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		settings = openSettings();
		assertEquals("Settings (free version)", settings.getTitle().toString());
		// After the refused purchase, a newly opened settings screen still shows the free title
		// and the buy row.
		assertTrue(rows(settings).get(1).startsWith("Buy the full version"));
	}

	@Test
	public void theFileManagerEntryShowsOnlyWhenPremium() throws Exception {
		installDatabase();
		// Starts the main screen as a bought version, unlike the other tests.
		main = startBought().get();
		SettingsActivity settings = openSettings();

		assertEquals("Settings", settings.getTitle().toString());
		List<String> rows = rows(settings);
		assertFalse(rows.toString(), rows.toString().contains("Buy the full version"));
		// In the bought version, the word-list entry is the last row and the buy row is gone.
		assertEquals("Word lists | Exported word lists", rows.get(rows.size() - 1));
		click(settings, "fileManager");
		// Clicking the entry starts the file manager.
		assertNotNull(started(FileManagerActivity.class));
	}
}

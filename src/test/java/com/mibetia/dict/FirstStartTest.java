/*
 * Drives the main screen's first start through the database prompts: the download prompt when no
 * dictionary is on storage, accepting or declining it, a download that falls back to the mirror
 * when the first address fails, a failed download that leaves the list empty until the next resume
 * asks again, and the update prompt for an outdated database. Each test starts the main screen
 * with startMain, answers the latest alert dialog and then waits on the list, because the download
 * and the load finish in the background and post back to the main looper.
 */
package com.mibetia.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;

import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import standin.DictionaryServer;

public class FirstStartTest extends AppTestCase {

	@Test
	public void acceptingTheDownloadInstallsTheDatabaseAndFillsTheList() {
		ReferenceActivity activity = startMain(null).get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt is already up once setup ends, because no database was written before the
		// activity started.
		assertTrue(shadowOf(prompt).getMessage().toString().startsWith("The dictionary database has not been downloaded yet!"));

		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView list = activity.findViewById(R.main.referenceList);
		// Polls the looper until the first row is a word with a non-negative type rather than the
		// status row shown while loading.
		idleUntilWords(list);

		assertEquals("apple", ((Entry) list.getAdapter().getItem(0)).getStem());
		assertEquals("at home", ((Entry) list.getAdapter().getItem(1)).getStem());
	}

	@Test
	public void decliningLeavesTheNoDatabaseRowAndDownloadsNothing() {
		// Requests are counted before the start, so the last check only sees what this test asked
		// for; declining must add none.
		int asked = DictionaryServer.getRequests().size();
		ReferenceActivity activity = startMain(null).get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		ListView list = activity.findViewById(R.main.referenceList);
		// The list then holds a single status row instead of words.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("The dictionary is not installed", ((Entry) list.getAdapter().getItem(0)).getStem());
		assertEquals(asked, DictionaryServer.getRequests().size());
	}

	@Test
	public void theMirrorServesTheDownloadWhenTheFirstAddressFails() throws Exception {
		DictionaryServer.startWithBrokenPrimary();
		// The manager is renewed after the server restarts, so the instance this test uses is
		// created under the new server setup.
		renew(DictionaryManager.class);
		int asked = DictionaryServer.getRequests().size();
		ReferenceActivity activity = startMain(null).get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView list = activity.findViewById(R.main.referenceList);
		idleUntilWords(list);

		assertEquals("apple", ((Entry) list.getAdapter().getItem(0)).getStem());
		List<String> requests = DictionaryServer.getRequests();
		// The slice after the earlier count shows the order: the broken path first, then the plain
		// path that answers.
		assertEquals(Arrays.asList("/broken/engpol.zip", "/engpol.zip"), requests.subList(asked, requests.size()));
	}

	@Test
	public void aFailedDownloadLeavesTheNoDatabaseRowAndTheNextResumeAsksAgain() throws Exception {
		// The mirror property points at the broken path as well, so both addresses fail.
		System.setProperty("dict.mirror.url", DictionaryServer.startWithBrokenPrimary() + "broken/");
		renew(DictionaryManager.class);
		ActivityController<ReferenceActivity> controller = startMain(null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The latest dialog closing marks the end of the failed download attempt.
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		idle();

		ListView list = controller.get().findViewById(R.main.referenceList);
		assertEquals("The dictionary is not installed", ((Entry) list.getAdapter().getItem(0)).getStem());
		controller.pause().resume();
		idle();
		// A different dialog object shows the prompt was built again on resume, not left over from
		// the first one.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != prompt);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("The dictionary database has not been downloaded yet!"));
	}

	@Test
	public void anOutdatedDatabaseAsksForTheUpdateAndDecliningKeepsTheOldOne() throws Exception {
		installDatabase();
		// Back-dating the file named l1 to 1000 ms after the epoch makes the installed database
		// look outdated, so the update prompt shows instead of the download prompt.
		new File(Environment.getExternalStorageDirectory() + context.getString(R.string.db_path_end), "l1")
				.setLastModified(1000L);
		ReferenceActivity activity = startMain(null).get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(prompt).getMessage().toString().startsWith("The dictionary database needs update!"));

		// Declining the update keeps the installed files, so the list still fills with their
		// words.
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ListView list = activity.findViewById(R.main.referenceList);
		idleUntilWords(list);
		assertEquals("apple", ((Entry) list.getAdapter().getItem(0)).getStem());
	}
}

/*
 * Tests for the translator panel, reached by choosing the TRANSLATOR drawer row: it translates its
 * own field with its own button, swaps the direction and keeps the swap across a new main screen,
 * shares and speaks the result, drops a reply that arrives while the screen is paused, and shows
 * error dialogs. The main controller is kept in a field so a test can pause, resume or destroy the
 * screen. TranslateServer is switched back on after each test.
 */
package com.mibetia.dict.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetia.dict.ReferenceActivity;
import com.mibetia.dict.engpol.free.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import standin.TranslateServer;

public class TranslatorSourceTest extends SourceTestCase {

	@After
	public void serviceUp() {
		TranslateServer.setDown(false);
	}

	/**
	 * Kept so tests can drive the lifecycle; openTranslator replaces it each time it runs.
	 */
	private ActivityController<ReferenceActivity> main;

	private ReferenceActivity openTranslator() throws Exception {
		// The dictionary files are installed before the main screen starts.
		installDatabase();
		main = startMain(null);
		choose(main.get(), TRANSLATOR);
		return main.get();
	}

	/** Types into the panel's own field, presses its translate button and waits for the button to come back. */
	private static void translate(ReferenceActivity activity, String text) {
		((EditText) find(activity, R.gtrans.tfTranslatandText)).setText(text);
		find(activity, R.id.translatorTranslate).performClick();
		// A disabled button just after the click shows that a request actually started.
		assertFalse(find(activity, R.id.translatorTranslate).isEnabled());
		// Re-enabling marks that the reply has been handled, so the result can be read after this
		// wait.
		idleUntil(() -> find(activity, R.id.translatorTranslate).isEnabled());
	}

	/** The text of a view in the translator's title bar or panel. */
	private static String text(ReferenceActivity activity, int id) {
		// Looked for in the title bar first, where the language labels are, then in the whole
		// activity, where the text fields are.
		View view = find(activity, R.id.translatorTitleBar).findViewById(id);
		return ((TextView) (view != null ? view : find(activity, id))).getText().toString();
	}

	@Test
	public void translatesItsOwnInputWithItsButtonAndKeepsASwappedDirectionAcrossRuns() throws Exception {
		ReferenceActivity activity = openTranslator();
		// The button starts disabled while the field is empty.
		assertFalse(find(activity, R.id.translatorTranslate).isEnabled());
		translate(activity, "good morning");
		assertEquals("dzień dobry", text(activity, R.gtrans.tfTranslatedText));
		assertEquals("English", text(activity, R.langChangeBar.fromLangText));
		// The swap exchanges both the languages and the two texts, as the next four checks show.
		find(activity, R.id.translatorTitleBar).findViewById(R.langChangeBar.langChangeIcon).performClick();
		assertEquals("Polish", text(activity, R.langChangeBar.fromLangText));
		assertEquals("English", text(activity, R.langChangeBar.toLangText));
		assertEquals("dzień dobry", text(activity, R.gtrans.tfTranslatandText));
		assertEquals("good morning", text(activity, R.gtrans.tfTranslatedText));

		// The activity is finished and its controller torn down, so the new main screen can only
		// know the swapped direction from stored state.
		activity.finish();
		main.pause().stop().destroy();
		activity = openTranslator();
		assertEquals("Polish", text(activity, R.langChangeBar.fromLangText));
		translate(activity, "pies");
		assertEquals("dog", text(activity, R.gtrans.tfTranslatedText));
	}

	@Test
	public void sharesAndSpeaksTheTranslation() throws Exception {
		// Polish is made available before the activity creates its text-to-speech engine.
		ShadowTextToSpeech.addLanguageAvailability(new Locale("pl"));
		ReferenceActivity activity = openTranslator();
		// Answering the voice-data check as passed is what leads the screen to create the engine
		// fetched next.
		answerTtsCheck(activity, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The shadow does not report init by itself, so success is signalled by hand.
		speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		translate(activity, "good morning");

		find(activity, R.id.translatorShare).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text names each language and indents each text with a tab.
		assertEquals("Your Quillmark Lexicon translation\n\nFrom English:\n\tgood morning\n\nTo Polish:\n\tdzień dobry\n\n",
				share.getStringExtra(Intent.EXTRA_TEXT));

		find(activity, R.id.translatorSpeak).performClick();
		assertEquals("dzień dobry", speech.getLastSpokenText());
		// The translation is spoken in the target language.
		assertEquals(new Locale("pl"), speech.getCurrentLanguage());
	}

	@Test
	public void aTranslationArrivingAfterThePanelIsHiddenIsDroppedAndThePanelWorksAgain() throws Exception {
		// The request runs at once; its reply waits on the main looper until the screen has paused.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The executor override has to be set before the screen opens.
		ReferenceActivity activity = openTranslator();
		((EditText) find(activity, R.gtrans.tfTranslatandText)).setText("dog");
		// With the direct executor the request runs during the click, and its reply is left queued
		// on the main looper.
		find(activity, R.id.translatorTranslate).performClick();
		main.pause();
		// This idle delivers the reply while the screen is paused, and the reply must be dropped.
		idle();
		main.resume();
		idle();
		// The translate helper requires the button to be enabled again and a new request to run
		// after the dropped reply.
		translate(activity, "good morning");
		assertEquals("dzień dobry", text(activity, R.gtrans.tfTranslatedText));
	}

	@Test
	public void aFailingServiceShowsTheErrorDialog() throws Exception {
		ReferenceActivity activity = openTranslator();
		// Switched off after opening, so the panel starts normally and only the request fails.
		TranslateServer.setDown(true);
		translate(activity, "dog");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("We've encountered a problem!", shadowOf(dialog).getTitle().toString());
		// The message has to include the server's 500 status.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("500"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button closes the dialog.
		assertFalse(dialog.isShowing());

		// Offline, the same text can be sent again and the dialog says why it failed.
		context.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// Lets the connectivity receiver run before the next request.
		idle();
		translate(activity, "dog");
		// While offline, the same request shows the no-connection message instead of the server
		// error.
		assertEquals("No internet connection!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}

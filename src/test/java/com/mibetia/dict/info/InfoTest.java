package com.mibetia.dict.info;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mibetia.dict.AppTestCase;
import com.mibetia.dict.ReferenceActivity;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.social.SocialPageActivity;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import standin.ShortenerServer;
import standin.TwitterServer;

public class InfoTest extends AppTestCase {

	/**
	 * Set by openInfo, or directly by the first test; every helper that clicks or reads started
	 * activities goes through it.
	 */
	private Info info;

	/**
	 * JUnit runs this after each test, including a failed one, so a test that switched a service
	 * off still leaves working services behind.
	 */
	@After
	public void servicesUp() {
		TwitterServer.setDown(false);
		Facebook.setSignInFailsForTest(false);
		AsyncFacebookRunner.setPostRefusedForTest(false);
	}

	private Info openInfo() {
		info = Robolectric.buildActivity(Info.class, new Intent(context, Info.class)).setup().get();
		return info;
	}

	private Intent click(int button) {
		// Idling after the click lets the click's posted work run before the started activity is
		// read.
		find(info, button).performClick();
		idle();
		// Pops the next intent the screen started; Robolectric returns null if the click started
		// none.
		return shadowOf(info).getNextStartedActivity();
	}

	/** Waits for a newly shown dialog (other than the one given) and returns it. */
	private static AlertDialog nextDialog(final AlertDialog previous) {
		// Matching by identity skips the dialog that was current before; the isShowing check skips
		// a new dialog that exists but is not yet on screen.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** Taps Tweet and waits for the tweet editor with the shortened link. */
	private AlertDialog tweetEditor() {
		// Taken before the click so the wait ends on the editor itself and not on a dialog left
		// over from an earlier flow.
		AlertDialog previous = ShadowAlertDialog.getLatestAlertDialog();
		find(info, R.info.btnTweetButton).performClick();
		return nextDialog(previous);
	}

	/** Waits until the tweet's login page is opened. */
	private Intent loginPage() {
		final Intent[] started = new Intent[1];
		// The one-element array lets the lambda keep the intent it found, because a lambda can
		// only assign into an effectively final holder.
		idleUntil(() -> (started[0] = shadowOf(info).getNextStartedActivity()) != null);
		assertEquals(SocialPageActivity.class.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	@Test
	public void showsVersionAndCopyrightAndOpensTheLinksAndTheSupportEmail() throws Exception {
		installDatabase();
		ReferenceActivity main = startMain(null).get();
		find(main, R.tabFooter.infoButton).performClick();
		Intent intent = started(Info.class);
		assertNotNull(intent);
		// Building from the intent the footer button actually started checks that the launch
		// intent works, which openInfo's hand-made intent would not.
		info = Robolectric.buildActivity(Info.class, intent).setup().get();

		assertEquals("Version: 1.0", ((TextView) find(info, R.info.version)).getText().toString());
		// The expected year comes from the calendar, so the assertion holds in any year the test
		// runs.
		assertEquals("Copyright © " + Calendar.getInstance().get(Calendar.YEAR), ((TextView) find(info, R.info.copyright)).getText().toString());
		// Each click returns the intent it started, and the data string is the address that intent
		// opens.
		assertEquals("http://www.exampleapps.example", click(R.info.btnWebpageButton).getDataString());
		assertEquals("https://facebook.com/pages/Example-Apps/000000000000000", click(R.info.btnFacebookButton).getDataString());
		assertEquals("https://twitter.com/#!/exampledev", click(R.info.btnFollowButton).getDataString());
		assertEquals("http://www.facebook.com/exampledev", click(R.info.btnLikeButton).getDataString());

		// The email button starts a chooser; the real email intent is carried inside it as
		// EXTRA_INTENT.
		Intent chooser = click(R.info.btnEmail);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send an email", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "support.android@exampledev.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("English - Polish English-Polish Dictionary 1.0", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	/** Taps Share on Facebook, sends the text and waits for the result dialog. */
	private AlertDialog shareOnFacebook(String message) {
		find(info, R.info.btnShareButton).performClick();
		// The editor is read without idling, so it has to be shown during the click itself.
		AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
		EditText text = editor.findViewById(R.id.alert_dialog_editor);
		assertEquals("I look words up with the English-Polish Dictionary", text.getText().toString());
		text.setText(message);
		press(editor, DialogInterface.BUTTON_POSITIVE);
		// Pressing Send first closes the editor, so waiting for a dialog other than the editor
		// yields the result dialog.
		return nextDialog(editor);
	}

	@Test
	public void sharingToFacebookPostsTheTextWithTheAppLink() {
		openInfo();
		AlertDialog result = shareOnFacebook("Great dictionary");
		assertEquals("Your post is on Facebook.", message(result));
		// The last post is taken, so posts recorded earlier in the run do not change which one is
		// checked.
		Bundle post = AsyncFacebookRunner.posts().get(AsyncFacebookRunner.posts().size() - 1);
		assertEquals("Great dictionary", post.getString("message"));
		assertEquals("Posted by English-Polish Dictionary", post.getString("name"));
		assertEquals("https://play.google.com/store/apps/details?id=com.mibetia.dict.engpol.free", post.getString("link"));
	}

	@Test
	public void aFailedFacebookSignInShowsTheFailureDialogAndItsRetry() {
		openInfo();
		// Switched on after the screen opens, so only the share's sign-in fails.
		Facebook.setSignInFailsForTest(true);
		AlertDialog result = shareOnFacebook("Great dictionary");
		assertEquals("The post could not be sent to Facebook.", message(result));
		assertEquals("Try again", result.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// The failure switch stays on, so the retry fails again and shows a new dialog object with
		// the same message.
		press(result, DialogInterface.BUTTON_POSITIVE);
		AlertDialog retried = nextDialog(result);
		assertNotSame(result, retried);
		assertEquals("The post could not be sent to Facebook.", message(retried));
	}

	@Test
	public void aPostTheFeedRefusesShowsTheFailureDialog() {
		openInfo();
		// Here sign-in works and only the post itself is refused, and it ends in the same failure
		// message.
		AsyncFacebookRunner.setPostRefusedForTest(true);
		assertEquals("The post could not be sent to Facebook.", message(shareOnFacebook("Great dictionary")));
	}

	@Test
	public void tweetingShortensTheLinkAndLogsInWithThePinFirst() throws Exception {
		openInfo();
		AlertDialog editor = tweetEditor();
		String tweet = ((EditText) editor.findViewById(R.id.alert_dialog_editor)).getText().toString();
		// The tweet is the fixed text, ": ", then a short link under the base address
		// ShortenerServer.start returns.
		String prefix = "I look words up with the English-Polish Dictionary: " + ShortenerServer.start() + "/";
		assertTrue(tweet, tweet.startsWith(prefix));
		// The short link is everything after ": "; redirects are not followed, so the Location
		// header shows where the link points.
		HttpURLConnection shortLink = (HttpURLConnection) new URL(tweet.substring(tweet.indexOf(": ") + 2)).openConnection();
		shortLink.setInstanceFollowRedirects(false);
		assertEquals("https://play.google.com/store/apps/details?id=com.mibetia.dict.engpol.free", shortLink.getHeaderField("Location"));

		// With no saved token, sending opens the login page instead of tweeting.
		press(editor, DialogInterface.BUTTON_POSITIVE);
		Intent login = loginPage();
		SocialPageActivity page = Robolectric.buildActivity(SocialPageActivity.class, login).setup().get();
		assertEquals("Share", ((Button) page.findViewById(R.share.okButton)).getText().toString());
		((EditText) page.findViewById(R.share.pinCode)).setText(TwitterServer.readPin(login.getStringExtra("SocialPageActivity::INTENT_URL")));
		page.findViewById(R.share.okButton).performClick();
		// Robolectric does not pass a result from one activity to another by itself, so the page's
		// result code and intent are handed back to info by hand.
		shadowOf(info).receiveResult(login, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

		// The result dialog is the first one after the editor; it appears once the PIN login has
		// produced a token.
		assertEquals("Your tweet is sent.", message(nextDialog(editor)));
		List<String> statuses = TwitterServer.statuses();
		assertEquals(tweet, statuses.get(statuses.size() - 1));

		// the stored token lets the next tweet go out without a login
		openInfo();
		// editor is reassigned so the wait skips the new editor and ends on the result dialog.
		press(editor = tweetEditor(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Your tweet is sent.", message(nextDialog(editor)));
		// A null here means this second tweet started no login page.
		assertNull(shadowOf(info).getNextStartedActivity());
		assertEquals(statuses.size() + 1, TwitterServer.statuses().size());
	}

	@Test
	public void aSavedTokenTwitterNoLongerTakesLeadsToTheLoginPage() {
		// Stores a token pair under the preference names the app reads, with a token that
		// TwitterServer rejects; the test expects the login page when such a token is refused.
		context.getSharedPreferences("AbstractSocialCenter::SHARED_PREFERENCE_TOKENS", 0).edit()
				.putString("AbstractSocialCenter::SHARED_PREFERENCE_TOKEN_TWITTER_ACCESS_TOKEN", TwitterServer.USER_ID + "-expired")
				.putString("AbstractSocialCenter::SHARED_PREFERENCE_TOKEN_TWITTER_ACCESS_TOKEN_SECRET", "expired").commit();
		openInfo();
		press(tweetEditor(), DialogInterface.BUTTON_POSITIVE);
		loginPage();
	}

	@Test
	public void aFailedTweetOffersARetry() {
		openInfo();
		// Set before the editor opens, so only the tweet itself fails.
		TwitterServer.setDown(true);
		AlertDialog editor = tweetEditor();
		press(editor, DialogInterface.BUTTON_POSITIVE);
		AlertDialog result = nextDialog(editor);
		assertEquals("The tweet could not be sent.", message(result));

		// The service is back before the retry, which goes on to the login page as a first tweet
		// does.
		TwitterServer.setDown(false);
		press(result, DialogInterface.BUTTON_POSITIVE);
		loginPage();
	}
}

package com.mibetia.dict;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.DictionaryWriter;
import standin.StandIns;

/**
 * Base of the app's tests: starts the stand-in services, and gives every test the app's singletons
 * fresh (Robolectric keeps static state between the tests of one sandbox, while each test has its
 * own application and storage).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * AppSettings comes first: a textSizeLevel field in a later class is filled from the settings
	 * that have just been renewed.
	 */
	private static final String[] SINGLETONS = {
			"com.mibetia.dict.AppSettings", "com.mibetia.dict.BillingManager",
			"com.mibetia.dict.license.LicenseManager", "com.mibetia.dict.preference.InAppPreference",
			"com.mibetia.dict.detail.ClipboardHolder", "com.mibetia.dict.DictionaryManager",
			"com.mibetia.dict.search2.WordSearcher", "com.mibetia.dict.wordlists.WordListManager",
			"com.mibetia.dict.wordlists.ExportDatabase", "com.mibetia.dict.Speaker",
			"com.mibetia.dict.search.SourceRegistry", "com.mibetia.dict.detail.DetailLayout" };

	protected Context context;

	@Before
	public void freshApp() throws Exception {
		// The services must run before the application and singletons are built against them.
		StandIns.startAll();
		context = RuntimeEnvironment.getApplication();
		((List<?>) staticField(StaticContextApplication.class, "contexts").get(null)).clear();
		com.android.a.d.clearPurchasesForTest();
		// Observers that earlier tests' screens registered on SourceRegistry's public Observable
		// fields are removed.
		for (Field field : com.mibetia.dict.search.SourceRegistry.class.getFields()) {
			if (field.get(null) instanceof java.util.Observable) {
				((java.util.Observable) field.get(null)).deleteObservers();
			}
		}
		// PREFS_NAME is static and assignable, so a value a previous test set is put back here.
		AppSettings.PREFS_NAME = "MibeTiaDictDatas";
		for (String name : SINGLETONS) {
			renew(Class.forName(name));
		}
	}

	/**
	 * Gives every static field of the class's own type a fresh instance (null where lazy). Compiled
	 * code may hold a static final as a constant, so that instance stays the same object and takes
	 * a fresh one's state instead.
	 */
	protected static void renew(Class<?> type) throws Exception {
		for (Field field : type.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			field.setAccessible(true);
			// Takes the zoom level from the renewed settings, as a freshly started process would.
			if (field.getName().equals("textSizeLevel")) {
				field.setInt(null, AppSettings.getInstance().getZoomModeOnDetail());
			} else if (field.getType() == type && Modifier.isFinal(field.getModifiers())) {
				Constructor<?> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				// For WordListManager this builds a new helper bound to the current test's
				// application.
				Object fresh = constructor.newInstance();
				// Observable is a java.* class, so the copy loop below never reaches its observer
				// list; it is cleared here instead.
				if (fresh instanceof java.util.Observable) {
					((java.util.Observable) field.get(null)).deleteObservers();
				}
				// Walks up the superclasses and stops at the first java.* class, so android.*
				// state is copied too (for example SQLiteOpenHelper's).
				for (Class<?> c = type; !c.getName().startsWith("java."); c = c.getSuperclass()) {
					for (Field state : c.getDeclaredFields()) {
						if (!Modifier.isStatic(state.getModifiers())) {
							state.setAccessible(true);
							state.set(field.get(null), state.get(fresh));
						}
					}
				}
			} else if (type == AppSettings.class && field.getType() == type) {
				Constructor<?> constructor = type.getDeclaredConstructor(Context.class);
				constructor.setAccessible(true);
				field.set(null, constructor.newInstance(RuntimeEnvironment.getApplication()));
			} else if (field.getType() == type || field.getName().equals("instance")) {
				field.set(null, null);
			}
		}
	}

	private static Field staticField(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Writes the stand-in dictionary where the app keeps its database, as an install would. */
	protected void installDatabase() throws Exception {
		DictionaryWriter.writeFiles(new File(Environment.getExternalStorageDirectory()
				+ context.getString(R.string.db_path_end)));
	}

	/** Launches the main screen the way the launcher does, through the enabled alias. */
	protected ActivityController<ReferenceActivity> startMain(Intent intent) {
		// Without an intent, the package's launch intent is used, which resolves to whichever
		// alias is enabled.
		ActivityController<ReferenceActivity> controller = Robolectric.buildActivity(ReferenceActivity.class,
				intent != null ? intent : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		controller.setup();
		idle();
		return controller;
	}

	/**
	 * Starts the main screen with the full version bought in the stand-in store: billing, which the
	 * main screen sets up after the voice data check, turns the build premium.
	 */
	protected ActivityController<ReferenceActivity> startBought() {
		com.android.a.d.setPurchasedForTest("com.mibetia.dict.pro");
		ActivityController<ReferenceActivity> main = startMain(null);
		answerTtsCheck(main.get(), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		idleUntil(() -> AppSettings.getInstance().isPremium());
		return main;
	}

	/** Answers the voice data check the activity started, as a device with (or without) voices does. */
	protected static void answerTtsCheck(Activity activity, int result) {
		Shadows.shadowOf(activity).receiveResult(started(i -> TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(i.getAction())),
				result, null);
		idle();
	}

	/** The next activity intent the app started that is wanted, skipping the others; null if none is left. */
	protected static Intent started(Predicate<Intent> wanted) {
		Intent intent;
		// Intents that are skipped are consumed from the queue, so a later call cannot find them.
		while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
				&& !wanted.test(intent)) {
		}
		return intent;
	}

	/** The next intent the app started for that activity, skipping the others; null if none is left. */
	protected static Intent started(Class<? extends Activity> activity) {
		return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName()));
	}

	/** Picks a source in the drawer (by SourceRegistry's order, after the drawer's header row). */
	protected static void choose(Activity activity, int source) {
		ListView drawer = find(activity, R.main.naviList);
		// The drawer's header rows come first, so the list position is shifted past them while the
		// id stays the source index.
		drawer.performItemClick(null, source + drawer.getHeaderViewsCount(), source);
		idle();
	}

	/** Types into the search field of the main screen's action bar. */
	protected static void type(Activity activity, String text) {
		((EditText) find(activity, R.bar0.EditText)).setText(text);
		idle();
	}

	/** The rows of the main screen's list. */
	protected static List<Entry> entries(Activity activity) {
		ListView list = find(activity, R.main.referenceList);
		List<Entry> entries = new ArrayList<Entry>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			entries.add((Entry) list.getAdapter().getItem(i));
		}
		return entries;
	}

	/** Waits until the list shows dictionary words rather than a status row (loading, not installed). */
	protected static void idleUntilWords(AdapterView<?> list) {
		// Status rows carry a negative type, so a non-negative type on the first row means real
		// words are shown.
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItem(0) instanceof Entry
				&& ((Entry) list.getAdapter().getItem(0)).getType() >= 0);
	}

	protected ClipboardManager clipboard() {
		return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Lets the time pass on the main looper's clock, running what falls due. */
	protected static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Lets the time pass frame by frame, drawing the window, so that animations such as the drawer's slide run. */
	protected static void frames(Activity activity, int millis) {
		View decor = activity.getWindow().getDecorView();
		// Needs a laid-out window: a width or height of 0 makes createBitmap throw.
		Canvas screen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// One step per 16 ms frame, about 60 per second. For example, 100 ms runs 7 steps, 112 ms
		// of looper time.
		for (int t = 0; t < millis; t += 16) {
			idle(16);
			decor.draw(screen);
		}
	}

	/**
	 * Runs the main looper until the condition holds (background work posts back to it). The time
	 * limit is generous so that a slow or busy machine does not fail a test that would pass.
	 */
	protected static void idleUntil(BooleanSupplier condition) {
		// Measured in real time, because the work being waited on runs on real threads.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				// Gives background threads time to post back between looper runs.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The visible texts under a view, depth first. */
	protected static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews add nothing, and hidden or gone subtrees are skipped whole.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	protected static <T extends View> T find(Activity activity, int id) {
		return activity.findViewById(id);
	}

	/** A line of text a view paints itself (as DetailView does), with where it starts and its paint. */
	protected static final class DrawnText {
		public final String text;
		public final float x, y;
		public final Paint paint;

		DrawnText(String text, float x, float y, Paint paint) {
			this.text = text;
			this.x = x;
			this.y = y;
			this.paint = paint;
		}
	}

	/** The lines of text the view paints, in drawing order (text size needs @GraphicsMode NATIVE). */
	protected static List<DrawnText> drawn(final View view) {
		final List<DrawnText> out = new ArrayList<DrawnText>();
		// The 1x1 bitmap is never read. Only this drawText overload is recorded.
		view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				out.add(new DrawnText(text.substring(start, end), x, y, paint));
			}

			@Override
			public boolean getClipBounds(Rect bounds) {
				// Reports the whole view as the clip, so the view does not skip lines that lie
				// outside the 1x1 bitmap.
				bounds.set(0, 0, view.getWidth(), view.getHeight());
				return true;
			}
		});
		return out;
	}

	protected static List<String> drawnTexts(View view) {
		List<String> texts = new ArrayList<String>();
		for (DrawnText line : drawn(view)) {
			texts.add(line.text);
		}
		return texts;
	}
}

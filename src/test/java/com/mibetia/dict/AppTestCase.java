package com.mibetia.dict;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mibetia.dict.engpol.free.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DictionaryWriter;
import standin.StandIns;

/**
 * Base of the app's tests: starts the stand-in services, and gives every test the app's singletons
 * fresh (Robolectric keeps static state between the tests of one sandbox, while each test has its
 * own application and storage).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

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
		StandIns.startAll();
		context = RuntimeEnvironment.getApplication();
		((List<?>) staticField(StaticContextApplication.class, "contexts").get(null)).clear();
		com.android.a.d.clearPurchasesForTest();
		for (Field field : com.mibetia.dict.search.SourceRegistry.class.getFields()) {
			if (field.get(null) instanceof java.util.Observable) {
				((java.util.Observable) field.get(null)).deleteObservers();
			}
		}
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
			if (field.getName().equals("textSizeLevel")) {
				field.setInt(null, AppSettings.getInstance().getZoomModeOnDetail());
			} else if (field.getType() == type && Modifier.isFinal(field.getModifiers())) {
				Constructor<?> constructor = type.getDeclaredConstructor();
				constructor.setAccessible(true);
				Object fresh = constructor.newInstance();
				if (fresh instanceof java.util.Observable) {
					((java.util.Observable) field.get(null)).deleteObservers();
				}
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
		ActivityController<ReferenceActivity> controller = Robolectric.buildActivity(ReferenceActivity.class,
				intent != null ? intent : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		controller.setup();
		idle();
		return controller;
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds (background work posts back to it). */
	protected static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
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
		view.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				out.add(new DrawnText(text.substring(start, end), x, y, paint));
			}

			@Override
			public boolean getClipBounds(Rect bounds) {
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

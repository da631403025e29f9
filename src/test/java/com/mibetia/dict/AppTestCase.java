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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DictionaryWriter;
import standin.StandIns;
import sun.misc.Unsafe;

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

	/** Gives every static field of the class's own type a new instance (null where lazy). */
	protected static void renew(Class<?> type) throws Exception {
		Unsafe unsafe = unsafe();
		for (Field field : type.getDeclaredFields()) {
			if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			Object fresh;
			if (field.getType() == type) {
				fresh = null;
				if (type == AppSettings.class) {
					Constructor<?> constructor = type.getDeclaredConstructor(Context.class);
					constructor.setAccessible(true);
					fresh = constructor.newInstance(RuntimeEnvironment.getApplication());
				} else if (java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
					Constructor<?> constructor = type.getDeclaredConstructor();
					constructor.setAccessible(true);
					fresh = constructor.newInstance();
				}
			} else if (field.getName().equals("textSizeLevel") || field.getName().equals("instance")) {
				fresh = field.getName().equals("textSizeLevel")
						? (Object) AppSettings.getInstance().getZoomModeOnDetail() : null;
			} else {
				continue;
			}
			Object base = unsafe.staticFieldBase(field);
			long offset = unsafe.staticFieldOffset(field);
			if (field.getType() == int.class) {
				unsafe.putInt(base, offset, (Integer) fresh);
			} else if (fresh != null && java.lang.reflect.Modifier.isFinal(field.getModifiers())
					&& unsafe.getObject(base, offset) != null) {
				// Compiled code may hold a static final as a constant, so the instance stays the
				// same object and takes the fresh one's state instead.
				copyState(fresh, unsafe.getObject(base, offset), unsafe);
			} else {
				unsafe.putObject(base, offset, fresh);
			}
		}
	}

	/** Copies every instance field (superclasses' included) of source into target. */
	private static void copyState(Object source, Object target, Unsafe unsafe) {
		for (Class<?> c = source.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				long offset = unsafe.objectFieldOffset(f);
				Class<?> t = f.getType();
				if (t == int.class) {
					unsafe.putInt(target, offset, unsafe.getInt(source, offset));
				} else if (t == long.class) {
					unsafe.putLong(target, offset, unsafe.getLong(source, offset));
				} else if (t == boolean.class) {
					unsafe.putBoolean(target, offset, unsafe.getBoolean(source, offset));
				} else if (t == float.class) {
					unsafe.putFloat(target, offset, unsafe.getFloat(source, offset));
				} else if (t == double.class) {
					unsafe.putDouble(target, offset, unsafe.getDouble(source, offset));
				} else if (t == byte.class) {
					unsafe.putByte(target, offset, unsafe.getByte(source, offset));
				} else if (t == short.class) {
					unsafe.putShort(target, offset, unsafe.getShort(source, offset));
				} else if (t == char.class) {
					unsafe.putChar(target, offset, unsafe.getChar(source, offset));
				} else {
					unsafe.putObject(target, offset, unsafe.getObject(source, offset));
				}
			}
		}
	}

	private static Unsafe unsafe() throws Exception {
		Field field = Unsafe.class.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		return (Unsafe) field.get(null);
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

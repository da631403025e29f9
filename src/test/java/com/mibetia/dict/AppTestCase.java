package com.mibetia.dict;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

	/** Replaces every static field of the class's own type with a new instance (null where lazy). */
	private static void renew(Class<?> type) throws Exception {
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
			} else {
				unsafe.putObject(base, offset, fresh);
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
}

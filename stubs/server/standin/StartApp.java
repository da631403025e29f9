// The start command's host part: starts the stand-in services, launches the activity that the
// manifest's enabled launcher alias names under Robolectric, runs its posted work, saves a PNG of
// its window (with any dialog over it) to target/start.png and prints the dialogs and list rows.
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StandIns.startAll();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityInfo info = context.getPackageManager().getActivityInfo(launch.getComponent(), 0);
		String target = info.targetActivity != null ? info.targetActivity : info.name;
		System.out.println("launcher: " + launch.getComponent().getClassName() + " -> " + target);
		Activity activity = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), launch)
				.setup().get();
		ShadowLooper.idleMainLooper();

		View root = activity.getWindow().getDecorView();
		System.out.println("title: " + activity.getTitle());
		printRows(root);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View dialogRoot = null;
		if (dialog != null && dialog.isShowing()) {
			dialogRoot = dialog.getWindow().getDecorView();
			System.out.println("dialog:");
			for (String text : texts(dialogRoot, new ArrayList<String>())) {
				System.out.println("  " + text);
			}
		}
		save(root, dialogRoot);
	}

	private static void printRows(View view) {
		if (view instanceof AdapterView && view.isShown()) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			System.out.println("list " + view.getClass().getSimpleName() + " (" + (adapter == null ? 0 : adapter.getCount()) + " rows):");
			for (int i = 0; adapter != null && i < Math.min(adapter.getCount(), 20); i++) {
				View row = adapter.getView(i, null, (ViewGroup) view);
				List<String> texts = texts(row, new ArrayList<String>());
				System.out.println("  " + (texts.isEmpty() ? String.valueOf(adapter.getItem(i)) : String.join(" | ", texts)));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printRows(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	private static List<String> texts(View view, List<String> out) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
		return out;
	}

	private static void save(View root, View dialogRoot) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (dialogRoot != null) {
			canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
			dialogRoot.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window saved to target/start.png");
	}
}

// Stand-in for the appcompat v7 library's ActionBarActivity: a support-v4 FragmentActivity whose
// getSupportActionBar() wraps the window's own framework action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
	private ActionBar supportActionBar;

	public ActionBar getSupportActionBar() {
		// Never null, unlike appcompat, which returns null when the window has no action bar.
		if (supportActionBar == null) {
			supportActionBar = new ActionBar(getActionBar());
		}
		return supportActionBar;
	}
}

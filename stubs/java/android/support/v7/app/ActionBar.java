// Stand-in for the appcompat v7 library's ActionBar: passes each call on to the framework
// android.app.ActionBar of the activity's window.
package android.support.v7.app;

import android.view.View;

public class ActionBar {
	/**
	 * Every call goes straight to this framework action bar, whereas the real appcompat ActionBar
	 * is abstract and its subclasses implement each call.
	 */
	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setHomeAsUpIndicator(int resId) {
		actionBar.setHomeAsUpIndicator(resId);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setHomeButtonEnabled(boolean enabled) {
		actionBar.setHomeButtonEnabled(enabled);
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		actionBar.setDisplayShowHomeEnabled(showHome);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		actionBar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		actionBar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setCustomView(View view) {
		actionBar.setCustomView(view);
	}
}

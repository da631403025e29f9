// Stand-in for the appcompat v7 library's AlertDialog: its Builder is the framework
// android.app.AlertDialog.Builder, so the dialogs it shows are framework alert dialogs.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {

	/**
	 * Unlike appcompat, create() here gives a framework android.app.AlertDialog.
	 */
	public static class Builder extends android.app.AlertDialog.Builder {
		public Builder(Context context) {
			super(context);
		}
	}
}

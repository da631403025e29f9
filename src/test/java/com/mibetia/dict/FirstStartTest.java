package com.mibetia.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FirstStartTest extends AppTestCase {

	@Test
	public void acceptingTheDownloadInstallsTheDatabaseAndFillsTheList() {
		ReferenceActivity activity = startMain(null).get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(prompt).getMessage().toString().startsWith("The dictionary database has not been downloaded yet!"));

		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ListView list = activity.findViewById(R.main.referenceList);
		idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 5
				&& list.getAdapter().getItem(0) instanceof Entry);

		assertEquals("apple", ((Entry) list.getAdapter().getItem(0)).getStem());
		assertEquals("at home", ((Entry) list.getAdapter().getItem(1)).getStem());
	}

	private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
		return org.robolectric.Shadows.shadowOf(dialog);
	}
}

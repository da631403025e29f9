/*
 * Tests for the GOOGLE and BING drawer sources and for the GOOGLE row title that follows
 * connectivity. Rows are checked through assertRows, which compares sorted "type stem: examples"
 * strings because replies for the two directions can arrive in either order. TranslateServer is
 * switched back on after each test.
 */
package com.mibetia.dict.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.mibetia.dict.ReferenceActivity;
import com.mibetia.dict.engpol.free.R;

import org.junit.After;
import org.junit.Test;

import standin.TranslateServer;

public class WebSourcesTest extends SourceTestCase {

	@After
	public void serviceUp() {
		TranslateServer.setDown(false);
	}

	@Test
	public void googleAndBingShowARowPerDirectionAfterTheirDelay() throws Exception {
		installDatabase();
		ReferenceActivity activity = startMain(null).get();
		choose(activity, GOOGLE);
		type(activity, "Dom dog");
		// At 999 only the no-results row shows, and one more unit of idling brings the results, so
		// the results wait a delay of 1000.
		idle(999);
		assertRows(activity, "-876 No results: Try another spelling or another search option.");
		idle(1);
		// Each translation direction gives one row: type 0 for one direction and type 1 for the
		// other.
		assertRows(activity, "0 dom dog: dom pies", "1 dom dog: house dog");

		// Bing got the text while hidden and searches it when chosen.
		choose(activity, BING);
		assertRows(activity, "0 dom dog: dom pies", "1 dom dog: house dog");
		// A translation equal to the text, ignoring case, gives no row.
		type(activity, "Pies");
		idle(1000);
		assertRows(activity, "1 pies: dog");
	}

	@Test
	public void aFailingServiceGivesAnErrorRow() throws Exception {
		installDatabase();
		ReferenceActivity activity = startMain(null).get();
		choose(activity, GOOGLE);
		TranslateServer.setDown(true);
		type(activity, "dog");
		idle(1000);
		String error = "-1 Something went wrong: There is no internet connection. Please check it and try again.";
		// Each direction fails on its own, so there are two identical error rows.
		assertRows(activity, error, error);
		// Earlier started activities are cleared so only a start caused by this click would be
		// seen.
		shadowOf(activity).clearNextStartedActivities();
		ListView list = find(activity, R.main.referenceList);
		list.performItemClick(null, 0, 0);
		// Tapping an error row starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theTabTitleFollowsConnectivity() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Setting no active network before the screen starts makes the title begin as OFF.
		shadowOf(manager).setActiveNetworkInfo(null);
		installDatabase();
		ReferenceActivity activity = startMain(null).get();
		assertEquals("OFF", googleTitle(activity));

		shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		// The broadcast makes the receiver read the new Wi-Fi network, which turns the title ON.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals("ON", googleTitle(activity));

		// The active network is still Wi-Fi, so the EXTRA_NO_CONNECTIVITY flag alone is what turns
		// the title OFF.
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		assertEquals("OFF", googleTitle(activity));
	}

	private static String googleTitle(ReferenceActivity activity) {
		// Idles so the receiver's title change reaches the drawer before it is read.
		idle(100);
		ListView drawer = find(activity, R.main.naviList);
		// getChildAt counts only visible children, so the index is the row plus the header rows
		// minus the first visible position.
		return texts(drawer.getChildAt(GOOGLE + drawer.getHeaderViewsCount() - drawer.getFirstVisiblePosition())).get(0);
	}
}

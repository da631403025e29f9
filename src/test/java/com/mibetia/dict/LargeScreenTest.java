package com.mibetia.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jess.ui.TwoWayGridView;
import com.mibetia.dict.detail.FloatingDetailActivity;
import com.mibetia.dict.engpol.free.R;
import com.mibetia.dict.entry.Entry;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class LargeScreenTest extends AppTestCase {

	@Test
	@Config(qualifiers = "xlarge-land")
	public void aLandscapeTabletShowsTheWordGridAndOpensWordsInAFloatingWindow() throws Exception {
		installDatabase();
		ReferenceActivity activity = startMain(null).get();
		final TwoWayGridView grid = find(activity, R.main.referenceGrid);
		assertNull(find(activity, R.main.referenceList));
		idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 5
				&& grid.getAdapter().getItem(0) instanceof Entry);
		assertTrue(grid.getAdapter() instanceof DetailedWordListAdapter);
		assertTrue(grid.getChildCount() > 0);
		assertEquals("apple", ((Entry) grid.getItemAtPosition(0)).getStem());

		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
		grid.performItemClick(grid.getChildAt(2), 2, grid.getItemIdAtPosition(2));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FloatingDetailActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("com.mibetia.dict.WORD_IDX", -1));
	}
}

/*
 * Checks the sponsor list screen under Robolectric. One test reads the first adapter row and
 * clicks rows to see which of them start a browser intent. The other checks how the saved
 * background colour becomes the colour of the row's gradient.
 */
package com.jallevo.tabletennistime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SponsorListActivityTest {

	@Test
	public void rowsShowSponsorsAndOnlyALinkedRowOpensIt() {
		SponsorListActivity activity = Robolectric.buildActivity(SponsorListActivity.class).setup().get();
		assertEquals(2, activity.getListAdapter().getCount());
		View row = activity.getListAdapter().getView(0, null, null);
		assertEquals("XIOM", ((TextView) row.findViewById(R.id.tvlinkname)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.ivlink)).getDrawable());

		// Row 1 has no link, so clicking it starts nothing. A null view is enough, because
		// performItemClick still hands the position to the list's item click listener.
		activity.getListView().performItemClick(null, 1, 1);
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.getListView().performItemClick(null, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://xiom.tt", intent.getDataString());
	}

	private int rowBackground(SponsorListActivity activity) {
		View row = activity.getListAdapter().getView(0, null, null);
		// Only the last gradient colour is checked, since that is the one the saved preference
		// sets.
		int[] colors = ((GradientDrawable) row.getBackground()).getColors();
		return colors[colors.length - 1];
	}

	@Test
	public void rowBackgroundKeepsTheChosenColourAtMostHalfOpaque() {
		assertEquals(0x60FFFFFF, rowBackground(Robolectric.buildActivity(SponsorListActivity.class).setup().get()));
		// With no saved bgc the row gets 0x60FFFFFF. After storing the opaque 0xFF112233, the
		// alpha drops to 0x7F (127, just under half of 255) and the RGB part 112233 is kept.
		RuntimeEnvironment.getApplication().getSharedPreferences("TableTennisTimePrefs", 0).edit().putInt("bgc", 0xFF112233).commit();
		assertEquals(0x7F112233, rowBackground(Robolectric.buildActivity(SponsorListActivity.class).setup().get()));
	}
}

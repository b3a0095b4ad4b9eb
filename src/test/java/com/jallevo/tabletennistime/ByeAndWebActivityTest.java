/*
 * Checks two small screens: the first text view of the bye screen, and the intent from the
 * rating-info button, which is fed to MyWebActivity to check its title and the URL its web view
 * loads.
 */
package com.jallevo.tabletennistime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByeAndWebActivityTest {

	@Test
	public void byeScreenShowsItsLayout() {
		Activity bye = Robolectric.buildActivity(ByeActivity.class).setup().get();
		// The content frame holds what setContentView set, so its first child is the layout root
		// and that root's first child must be the text view.
		ViewGroup content = (ViewGroup) bye.findViewById(android.R.id.content);
		ViewGroup root = (ViewGroup) content.getChildAt(0);
		assertEquals("Bye!", ((TextView) root.getChildAt(0)).getText().toString());
	}

	@Test
	public void ratingInfoOpensThePageInAWebViewUnderItsTitle() {
		Activity ratings = Robolectric.buildActivity(RatingsTeamUSAActivity.class).setup().get();
		ratings.findViewById(R.id.bratinginfo).performClick();
		// Robolectric only records the started intent, so the test builds MyWebActivity from it
		// and the sitetitle and website extras travel as they would on a device.
		Intent intent = shadowOf(ratings).getNextStartedActivity();
		Activity web = Robolectric.buildActivity(MyWebActivity.class, intent).setup().get();
		assertEquals("USATT Rating Info", web.getTitle().toString());
		WebView wv = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://www.teamusa.org/USA-Table-Tennis/Ratings/Rating-System", shadowOf(wv).getLastLoadedUrl());
		assertTrue(wv.isShown());
	}
}

/*
 * Exercises MainMenu after a full setup: its tab icons and the buttons each tab shows, the help
 * menu, the about and notice dialogs, and the intents its link and search buttons start.
 * Robolectric records started intents instead of launching them, so each click is followed by
 * getNextStartedActivity. Clicks on dialog buttons are followed by idling the main looper, so work
 * they post runs before the recorded intent is read.
 */
package com.jallevo.tabletennistime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private MainMenu mActivity;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	private int iconOf(TabHost tabHost, int tab) {
		ImageView iv = (ImageView) tabHost.getTabWidget().getChildAt(tab).findViewById(android.R.id.icon);
		// The drawable shadow records the resource id a drawable was created from, which tells
		// infoon from infooff where comparing drawables would not.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tabsShowTheirButtonsAndOnlyTheCurrentIconIsOn() {
		TabHost tabHost = mActivity.getTabHost();
		assertEquals(4, tabHost.getTabWidget().getTabCount());
		// With tab 2 current, only that tab's icon is infoon and the other three are infooff;
		// bscore is in the shown tab's content and bratings in a hidden one.
		tabHost.setCurrentTab(2);
		for (int i = 0; i < 4; i++)
			assertEquals(i == 2 ? R.drawable.infoon : R.drawable.infooff, iconOf(tabHost, i));
		assertTrue(mActivity.findViewById(R.id.bscore).isShown());
		assertTrue(!mActivity.findViewById(R.id.bratings).isShown());
	}

	@Test
	public void helpMenuShowsTheHelpText() {
		shadowOf((Activity) mActivity).clickMenuItem(R.id.menuhelp);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(mActivity.getString(R.string.s_help), dialog.getMessage().toString());
	}

	@Test
	public void aboutShowsTheVersionAndItsButtonsOpenPages() {
		mActivity.findViewById(R.id.babout).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView tv = (TextView) dialog.findViewById(R.id.mytext1);
		// The about text must carry the version label, and its negative button must open a page
		// rather than only close the dialog.
		assertTrue(tv.getText().toString().contains("[VERSION]: 2.0"));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf((Activity) mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://site.example/apps", intent.getDataString());
	}

	@Test
	public void ittfLinkShowsTheNoticeThenOpensThePage() {
		mActivity.findViewById(R.id.bumpireittf).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Tapping the link only shows the notice; no intent may be started until its neutral
		// button is pressed.
		assertNull(shadowOf((Activity) mActivity).getNextStartedActivity());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf((Activity) mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://www.ittf.com/hpd/hpd-databases/", intent.getDataString());
	}

	@Test
	public void webSearchesCarryTheYearAndMonth() {
		// The expected queries are built from the current clock at test time. For year Y in March,
		// the video query is "Y March, Table Tennis" and the news query is a search URL with the
		// same words joined by plus signs.
		Calendar now = Calendar.getInstance();
		String year = "" + now.get(Calendar.YEAR);
		String month = now.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);

		mActivity.findViewById(R.id.btopvideo).performClick();
		Intent video = shadowOf((Activity) mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, video.getAction());
		assertEquals("com.google.android.youtube", video.getPackage());
		assertEquals(year + " " + month + ", Table Tennis", video.getStringExtra(SearchManager.QUERY));

		mActivity.findViewById(R.id.btopnews).performClick();
		Intent news = shadowOf((Activity) mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, news.getAction());
		// The news search passes a whole search URL as its query text, spaces turned into plus
		// signs and more parameters after the ampersand.
		assertTrue(news.getStringExtra(SearchManager.QUERY)
				.startsWith("https://www.google.com/search?q=" + year + "+" + month + ",+Table+Tennis&"));

		mActivity.findViewById(R.id.btopapp).performClick();
		Intent app = shadowOf((Activity) mActivity).getNextStartedActivity();
		// The app search carries only the year, followed by a plus, a comma and the words joined
		// by plus signs.
		assertTrue(app.getStringExtra(SearchManager.QUERY).contains("q=" + year + "+,+Table+Tennis"));

		// The button zzz1 starts a view of a fixed address, checked through the intent's data
		// string.
		mActivity.findViewById(R.id.zzz1).performClick();
		assertEquals("http://xiom.tt/", shadowOf((Activity) mActivity).getNextStartedActivity().getDataString());
	}

	@Test
	public void buttonsOpenTheirScreens() {
		mActivity.findViewById(R.id.bplayer).performClick();
		// Only the component's class name is checked; the target activity is never created.
		assertEquals(PlayerListActivity.class.getName(),
				shadowOf((Activity) mActivity).getNextStartedActivity().getComponent().getClassName());
		mActivity.findViewById(R.id.bclub).performClick();
		assertEquals(ClubTeamUSAActivity.class.getName(),
				shadowOf((Activity) mActivity).getNextStartedActivity().getComponent().getClassName());
	}
}

/*
 * Covers the main menu's version check and the Ratings Central and ITTF screens under Robolectric.
 * Forms are filled through SiteScreens, and the shown text or started list intent is compared with
 * the expected pages. The version tests read the alert or toast MainMenu raises when its check
 * ends. One of them writes a non-numeric store version straight into MainMenu's field and handler
 * to see that it is ignored.
 */
package com.jallevo.tabletennistime;

import static com.jallevo.tabletennistime.SiteScreens.search;
import static com.jallevo.tabletennistime.SiteScreens.searchList;
import static com.jallevo.tabletennistime.SiteScreens.type;
import static com.jallevo.tabletennistime.SiteScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorldSitesTest {

	@Test
	public void versionCheckOffersTheStoresNewerVersion() throws Exception {
		// Building MainMenu alone starts the check. A dialog appears because the store reports
		// 2.5, which is newer than the installed version.
		Robolectric.buildActivity(MainMenu.class).setup();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("There is a new version 2.5 available."));
	}

	@Test
	public void versionCheckSaysUpToDateWhenTheAppIsNotOlder() throws Exception {
		// Setting the installed versionName equal to the store's 2.5 gives a toast from the
		// tvtoasttext layout instead of a dialog.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.jallevo.tabletennistime").versionName = "2.5";
		Robolectric.buildActivity(MainMenu.class).setup();
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvtoasttext);
		assertEquals("Your app version is up-to-date!", text.getText().toString());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void versionCheckIgnoresAStoreVersionThatIsNoNumber() throws Exception {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The first run's dialog is awaited and then cleared, so any dialog seen after this comes
		// from the forced message.
		ShadowAlertDialog.reset();
		java.lang.reflect.Field result = MainMenu.class.getDeclaredField("mQueryResult");
		result.setAccessible(true);
		// mQueryResult is private, so reflection writes it. Message 0 then makes mHandler act on
		// it once idle() runs the main looper.
		result.set(menu, "Varies with device");
		menu.mHandler.sendEmptyMessage(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Builds a Ratings Central screen with a last name, an empty first name, a 300-row limit, a
	 * last-played-after date, a country code, the ratings radio and a gender.
	 */
	private Activity ratingsCentral(String last, String after, String country, boolean female) {
		Activity a = Robolectric.buildActivity(RatingsCentralActivity.class).setup().get();
		type(a, R.id.etlastname, last);
		type(a, R.id.etfirstname, "");
		type(a, R.id.etrclimit, "300");
		type(a, R.id.rcafterdate, after);
		type(a, R.id.rcccode, country);
		((RadioButton) a.findViewById(R.id.rbratings)).setChecked(true);
		((RadioButton) a.findViewById(female ? R.id.rbsexf : R.id.rbsexm)).setChecked(true);
		return a;
	}

	@Test
	public void ratingsCentralRanksPlayersByNameGenderDateAndCountry() throws Exception {
		// Rows run from the highest rating down, each shown as rating ± deviation. DOE, JANE is
		// female and so not listed.
		assertEquals("[1] DORN, PAUL (USA), 2244 \u00b1 25 pts\n[2] DOE, JOHN (USA), 2105 \u00b1 18 pts\n"
				+ "[3] DOLAN, RICK (CAN), 1980 \u00b1 30 pts",
				search(ratingsCentral("Do", "2025-01-01", "", false), R.id.bsearch).trim());
		// A date without leading zeros still works. USA with a 2026 date keeps only DOE, JOHN, so
		// DORN last played before then.
		assertEquals("[1] DOE, JOHN (USA), 2105 \u00b1 18 pts",
				search(ratingsCentral("Do", "2026-1-1", "USA", false), R.id.bsearch).trim());
		assertEquals("[1] DOE, JANE (USA), 1850 \u00b1 20 pts",
				search(ratingsCentral("", "2020-01-01", "", true), R.id.bsearch).trim());
	}

	@Test
	public void ratingsCentralFindsANameWithASpaceAndKeepsTheLimitOfAnEmptyField() throws Exception {
		Activity a = ratingsCentral("Van Dyke", "", "", false);
		// Clearing the limit still returns the player, so an empty limit does not mean zero. A
		// name with a space is matched whole.
		type(a, R.id.etrclimit, "");
		assertEquals("[1] VAN DYKE, TOM (NED), 2010 \u00b1 26 pts", search(a, R.id.bsearch).trim());
	}

	@Test
	public void ittfRatingsFetchPageAfterPageAndFilterByName() throws Exception {
		Activity a = Robolectric.buildActivity(RatingsITTFActivity.class).setup().get();
		((Spinner) a.findViewById(R.id.sprankingtypes)).setSelection(1);
		String all = search(a, R.id.bsearch);
		assertTrue(all.startsWith("World Ranking as of "));
		assertTrue(all.contains("\n[1] LOKAGI, Viso (BRA), 4975 pts\n[2] "));
		assertTrue(all.contains("\n[130] "));
		// Ranking type 1 gives a header line plus 130 ranked rows, 131 lines in all, fetched page
		// after page.
		assertEquals(131, all.split("\n").length);

		type(a, R.id.etlastnameittf, "mikaso");
		String one = search(a, R.id.bsearch);
		// The filtered player keeps his own rank, [2], rather than being renumbered.
		assertTrue(one.trim().endsWith(":\n[2] MIKASO, Fefe (SWE), 4950 pts"));

		((RadioButton) a.findViewById(R.id.rbgenderf)).setChecked(true);
		assertEquals("No results.", search(a, R.id.bsearch));
	}

	@Test
	public void ittfRatingsOfRankingTypeZeroEndWithNoResults() throws Exception {
		Activity a = Robolectric.buildActivity(RatingsITTFActivity.class).setup().get();
		((Spinner) a.findViewById(R.id.sprankingtypes)).setSelection(0);
		// Ranking type 0 ends with 'No results.' with a period, unlike the USATT screens.
		assertEquals("No results.", search(a, R.id.bsearch));
	}

	@Test
	public void ittfTournamentsOfTheCheckedEventKindsUpToTheChosenMonth() throws Exception {
		Activity search = Robolectric.buildActivity(TourneyITTFActivity.class).setup().get();
		int[] boxes = {R.id.cbtolympic, R.id.cbtworld, R.id.cbtcontinent, R.id.cbtprotour, R.id.cbtchallenge, R.id.cbtjunior};
		for (int box : boxes)
			((CheckBox) search.findViewById(box)).setChecked(box == R.id.cbtworld || box == R.id.cbtprotour);
		type(search, R.id.ettyear, "" + Calendar.getInstance().get(Calendar.YEAR));
		type(search, R.id.ettmonth, "7");
		Intent intent = searchList(search, R.id.bcheckgame);
		// Only World and Pro Tour are checked, up to July of this year. The intent is marked ittf
		// and holds three events.
		assertTrue(intent.getBooleanExtra("ittf", false));
		assertEquals(3, intent.getIntExtra("tourneycount", 0));

		ListActivity list = Robolectric.buildActivity(TourneyListActivity.class, intent).setup().get();
		assertEquals("ITTF Tournaments", list.getTitle().toString());
		TextView first = (TextView) list.getListAdapter().getView(0, null, null).findViewById(R.id.tvtsanction);
		// In ITTF rows the sanction field shows the event title.
		assertEquals("World Team Championships", first.getText().toString());
		list.getListView().performItemClick(null, 2, 2);
		assertEquals("http://www.ittf.com/tournaments/USA", shadowOf(list).getNextStartedActivity().getDataString());
	}

	@Test
	public void ittfCoachesAndUmpiresByLastNameAndCountry() throws Exception {
		Activity coaches = Robolectric.buildActivity(CoachITTFActivity.class).setup().get();
		type(coaches, R.id.etcoachlastname, "w");
		type(coaches, R.id.etcoachcountry, "");
		// With an empty country, 'w' matches both WONG and WALKER. Each row gives country, year,
		// level and who awarded it.
		assertEquals("[1] WONG Mei (HKG), 2019, Level 2 by ITTF\n[2] WALKER Ben (USA), 2021, Level 1 by USATT\n",
				search(coaches, R.id.bcheckcoach));

		Activity umpires = Robolectric.buildActivity(UmpireITTFActivity.class).setup().get();
		type(umpires, R.id.etumplastname, "w");
		type(umpires, R.id.etumpcountry, "USA");
		// The country narrows the umpires: USA keeps WELLS, and FRA leaves none.
		assertEquals("[1] WELLS Amy (USA) International Umpire 2018\n", search(umpires, R.id.bcheckump));
		type(umpires, R.id.etumpcountry, "FRA");
		assertEquals("No results", search(umpires, R.id.bcheckump));
	}
}

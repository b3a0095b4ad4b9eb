/*
 * Drives each USATT search screen end to end under Robolectric. A test fills the form through the
 * SiteScreens helpers, clicks search, and waits for either tvresult or the started list intent. It
 * then compares the result with the players, officials, clubs and events expected for Kansas. The
 * club and tournament tests pass the captured intent on to ClubListActivity or
 * TourneyListActivity. Two tests build those intents by hand to check how odd rows are parsed. The
 * tournament expectations depend on today's month.
 */
package com.jallevo.tabletennistime;

import static com.jallevo.tabletennistime.SiteScreens.search;
import static com.jallevo.tabletennistime.SiteScreens.searchList;
import static com.jallevo.tabletennistime.SiteScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsattSitesTest {

	/**
	 * Position in the spsstates spinner that these tests take as Kansas; every expected row ends
	 * in KS.
	 */
	private static final int KANSAS = 16;

	/**
	 * Builds a fresh ratings screen with Kansas, a last name, an empty first name, a result limit
	 * and either the current-member or the all-member radio, ready for a search click.
	 */
	private Activity ratings(String last, String limit, boolean allMembers) {
		Activity a = Robolectric.buildActivity(RatingsTeamUSAActivity.class).setup().get();
		((Spinner) a.findViewById(R.id.spsstates)).setSelection(KANSAS);
		type(a, R.id.etlastname, last);
		type(a, R.id.etfirstname, "");
		type(a, R.id.etusattlimit, limit);
		((RadioButton) a.findViewById(allMembers ? R.id.rbmemall : R.id.rbmemcur)).setChecked(true);
		return a;
	}

	@Test
	public void ratingsListNumberedPlayersWithLinksOfTheStateAndName() throws Exception {
		Activity a = ratings("doe", "50", false);
		String result = search(a, R.id.bsearch);
		// Rows are numbered from 1. Doering is listed because its name also starts with doe.
		assertEquals("[1] Doe, Jane#81001, 1850 pts (Wichita, KS)\n[2] Doe, John#81002, 2105 pts (Topeka, KS)\n"
				+ "[3] Doering, Ken#81005, 960 pts (Salina, KS)", result.trim());
		// The result keeps its spans, and the first URLSpan is the full profile address of member
		// 81001.
		URLSpan[] links = ((Spanned) ((TextView) a.findViewById(R.id.tvresult)).getText()).getSpans(0, result.length(), URLSpan.class);
		assertEquals("https://usatt.simplycompete.com/userAccount/up/81001", links[0].getURL());

		a.findViewById(R.id.bytvideo).performClick();
		Intent video = shadowOf(a).getNextStartedActivity();
		assertEquals("com.google.android.youtube", video.getPackage());
		// The video button gives the YouTube app the query 'table tennis  doe'. There are two
		// spaces, with the first name field left empty.
		assertEquals("table tennis  doe", video.getStringExtra("query"));
	}

	@Test
	public void ratingsKeepExpiredMembersOnlyWhenAllAreAskedForAndStopAtTheLimit() throws Exception {
		// Current members only gives four rows. Lee, Mia (81003) shows up only when all members
		// are asked for.
		assertEquals(4, search(ratings("", "50", false), R.id.bsearch).split("\n").length);
		assertTrue(search(ratings("", "50", true), R.id.bsearch).contains("Lee, Mia#81003"));
		// A limit of 2 cuts the list to two lines, and an empty limit field also yields two.
		assertEquals(2, search(ratings("", "2", true), R.id.bsearch).split("\n").length);
		assertEquals(2, search(ratings("", "", true), R.id.bsearch).split("\n").length);
		// search() waits past any 'No results for current' text. So a zero limit and an unknown
		// name both end on the plain 'No results'.
		assertEquals("No results", search(ratings("", "0", true), R.id.bsearch));
		assertEquals("No results", search(ratings("nobody", "50", true), R.id.bsearch));
	}

	@Test
	public void umpiresCoachesAndRefereesOfTheStateFilteredByLastName() throws Exception {
		Activity umpires = Robolectric.buildActivity(UmpireTeamUSAActivity.class).setup().get();
		((Spinner) umpires.findViewById(R.id.spsstates)).setSelection(KANSAS);
		// With no last name, every Kansas umpire is listed. Each line has an upper-cased last
		// name, sex, grade, number and place, and ends in a newline.
		assertEquals("[1] HART, Sam(M) (National Umpire), #70101, Wichita, KS\n"
				+ "[2] STONE, Ivy(F) (Club Umpire), #70102, Topeka, KS\n", search(umpires, R.id.bcheckump));
		// Typing 'sto' leaves only STONE.
		type(umpires, R.id.etumplastname, "sto");
		assertEquals("[1] STONE, Ivy(F) (Club Umpire), #70102, Topeka, KS\n", search(umpires, R.id.bcheckump));

		Activity coaches = Robolectric.buildActivity(CoachTeamUSAActivity.class).setup().get();
		((Spinner) coaches.findViewById(R.id.spsstates)).setSelection(KANSAS);
		type(coaches, R.id.etcoachlastname, "pr");
		// Coach rows put the place before the number, followed by an expiry date and a level. Both
		// PRICE and PRYOR start with 'pr'.
		assertEquals("[1] PRICE, Joy(F) (Wichita, KS), #70301, 2027/06/30, State Coach\n"
				+ "[2] PRYOR, Ned(M) (Olathe, KS), #70302, 2028/01/31, Club Coach\n", search(coaches, R.id.bcheckcoach));

		Activity referees = Robolectric.buildActivity(RefereeTeamUSAActivity.class).setup().get();
		((Spinner) referees.findViewById(R.id.spsstates)).setSelection(KANSAS);
		assertEquals("[1] HARTLEY, Dee(F) (Regional Referee), Lawrence, KS, #70201\n", search(referees, R.id.bcheckref));
		// No Kansas referee matches 'moss', so the screen shows 'No results'.
		type(referees, R.id.etreflastname, "moss");
		assertEquals("No results", search(referees, R.id.bcheckref));
	}

	/**
	 * Reads the given TextView of every row the adapter builds, in adapter order.
	 */
	private List<String> rows(ListActivity list, int textId) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++)
			rows.add(((TextView) list.getListAdapter().getView(i, null, null).findViewById(textId)).getText().toString());
		return rows;
	}

	@Test
	public void clubsJoinListAndDetailPagesWithTheBundledClubsOfTheState() throws Exception {
		Activity search = Robolectric.buildActivity(ClubTeamUSAActivity.class).setup().get();
		((RadioButton) search.findViewById(R.id.rbcwebsite)).setChecked(true);
		Intent intent = searchList(search, R.id.bccheckclub);
		assertEquals(4, intent.getIntExtra("clubcount", 0));
		// Each club line holds website, name, address with city and zip, hours, email, admin and
		// phone, split by '|'. A club without a website has '-' in the first field.
		assertTrue(intent.getStringExtra("clublist").startsWith(
				"http://prairiespin.example|Prairie Spin Club|12 Elm St,Wichita, KS 67202|Mon and Wed 6pm-9pm"
				+ "|hello@prairiespin.example|Dana Ross|316-555-0110\n-|Flint Hills Paddlers|"));

		ListActivity list = Robolectric.buildActivity(ClubListActivity.class, intent).setup().get();
		assertEquals(List.of("Prairie Spin Club", "Flint Hills Paddlers", "Wichita Table Tennis Club", "Topeka Spin Club"),
				rows(list, R.id.tvctitle));
		list.getListView().performItemClick(null, 0, 0);
		assertEquals("http://prairiespin.example", shadowOf(list).getNextStartedActivity().getDataString());
		// Flint Hills has '-' instead of a site, so its click opens the Maps app. The geo query is
		// its place, 'Manhattan, KS 66502', URL-encoded with %2C and %20.
		list.getListView().performItemClick(null, 1, 1);
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals("com.google.android.apps.maps", map.getPackage());
		assertEquals("geo:0,0?q=Manhattan%2C%20KS%2066502", map.getData().toString());
	}

	@Test
	public void clubRowsKeepEmptyColumnsAndRowsWithoutAPlaceOpenNothing() throws Exception {
		// The first line has an empty website and an address with a 'Directions:' part. The second
		// line has only two fields, and clubcount 3 is one more than the lines given.
		Intent intent = new Intent().putExtra("itemmode", 0).putExtra("clubcount", 3)
				.putExtra("clublist", "|Hall Club|North Hall,Directions: back door|Mon||Ann Lee|555-0100\nhttp://short.example|Short\n");
		ListActivity list = Robolectric.buildActivity(ClubListActivity.class, intent).setup().get();
		assertEquals("Hall Club", rows(list, R.id.tvctitle).get(0));
		list.getListView().performItemClick(null, 0, 0);
		// With no website the first row opens Maps, but with an empty query for this address.
		assertEquals("geo:0,0?q=", shadowOf(list).getNextStartedActivity().getDataString());
		list.getListView().performItemClick(null, 1, 1);
		list.getListView().performItemClick(null, 2, 2);
		// Neither the two-field row nor position 2 starts anything.
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void clubsOfAStateWithNoneListNothing() throws Exception {
		Activity search = Robolectric.buildActivity(ClubTeamUSAActivity.class).setup().get();
		((Spinner) search.findViewById(R.id.spcstates)).setSelection(0);
		// State position 0 gives a club count of 0. The -1 default would show only if the extra
		// were missing.
		assertEquals(0, searchList(search, R.id.bccheckclub).getIntExtra("clubcount", -1));
	}

	/** The year TourneyTeamUSAActivity gives an event of the month. */
	private int eventYear(int month) {
		Calendar now = Calendar.getInstance();
		// A month already past goes to next year. In May (MONTH 4, plus 1 is 5), month 3 gives
		// next year and month 6 gives this year. The current month stays in this year.
		return now.get(Calendar.MONTH) + 1 > month ? now.get(Calendar.YEAR) + 1 : now.get(Calendar.YEAR);
	}

	@Test
	public void tournamentsOfTheCheckedRegionsUpToTheChosenMonth() throws Exception {
		Activity search = Robolectric.buildActivity(TourneyTeamUSAActivity.class).setup().get();
		int[] boxes = {R.id.cbteast, R.id.cbtmidwest, R.id.cbtmountain, R.id.cbtnorth, R.id.cbtnorthwest,
				R.id.cbtpacific, R.id.cbtsouthcentral, R.id.cbtsoutheast};
		for (int box : boxes)
			((CheckBox) search.findViewById(box)).setChecked(box == R.id.cbtmidwest || box == R.id.cbtsouthcentral);
		// The upper bound is March in eventYear's reckoning, so the expected set holds in any
		// month.
		type(search, R.id.ettyear, "" + eventYear(3));
		type(search, R.id.ettmonth, "3");
		Intent intent = searchList(search, R.id.bcheckgame);

		String[] titles = {"Heartland Open", "Spring Round Robin", "Prairie Summer Classic", "Lone Star Open", "Gulf Coast Games"};
		int[] months = {1, 3, 6, 2, 9};
		List<String> expected = new ArrayList<String>();
		// An event is expected when its year*100+month, for example 202603, is at most the
		// bound's. Months already past roll into next year and can fall out.
		for (int i = 0; i < titles.length; i++)
			if (eventYear(months[i]) * 100 + months[i] <= eventYear(3) * 100 + 3)
				expected.add(titles[i]);
		ListActivity list = Robolectric.buildActivity(TourneyListActivity.class, intent).setup().get();
		List<String> shown = rows(list, R.id.tvttitle);
		// Rolled years can change the order, so only the count and the titles are compared.
		assertEquals(expected.size(), shown.size());
		assertTrue(shown.containsAll(expected));
		assertFalse(shown.contains("Atlantic Cup"));
		assertEquals("USATT Tournaments", list.getTitle().toString());

		list.getListView().performItemClick(null, 0, 0);
		assertTrue(shadowOf(list).getNextStartedActivity().getDataString()
				.startsWith("https://www.teamusa.org/USA-Table-Tennis/Events/"));
	}

	@Test
	public void tournamentWithoutADayStillListsItAndSortsTheOthers() {
		Intent intent = new Intent().putExtra("tourneycount", 3).putExtra("tourneylist",
				"u1|Fall Open|Salina, KS|10/4/2030|**|a|b|c\nu2|Date Later|Hays, KS|TBA|*|a|b|c\nu3|Spring Open|Ames, IA|3/9/2030|*|a|b|c\n");
		ListActivity list = Robolectric.buildActivity(TourneyListActivity.class, intent).setup().get();
		// The undated row comes first, then the dated ones by date: March before October, though
		// October was given first.
		assertEquals(List.of("Date Later", "Spring Open", "Fall Open"), rows(list, R.id.tvttitle));
	}
}

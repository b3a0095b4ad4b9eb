/*
 * Searches a web player list for one state, filters the rows by name and membership expiry, and
 * shows the matches as linked HTML in a scrolling text view. The search button first calls onPause
 * to copy the input fields into member fields and preferences, then makeQueryString, the progress
 * dialog and doLengthyCalc. doLengthyCalc runs queryServer on a worker thread, which scrapes the
 * page row by row and posts progress updates. When the worker ends it sends HANDLER_ID_QUERY to
 * mHandler, which fills tvresult on the UI thread. mQueryResult, mPlayerCount and lengthy_s are
 * shared between the worker and the UI thread, and onResume restores the saved search from the
 * "TableTennisTimePrefs" preferences.
 */
package com.jallevo.tabletennistime;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RatingsTeamUSAActivity extends Activity {
	/**
	 * Id passed to showDialog; onCreateDialog builds mypd for it once and onPrepareDialog
	 * reconfigures it on each show.
	 */
	private static final int DIALOG_PROGRESS = 2000;
	/**
	 * Message code that only opens the progress dialog; the handler neither dismisses the dialog
	 * nor toasts for it.
	 */
	protected static final int HANDLER_DIALOG_QUERY = 5002;
	protected static final int HANDLER_ID_QUERY = 5000;
	private static final int HTTP_STATUS_SUCCESS = 200;
	/**
	 * Value of lengthy_id that makes the worker run queryServer; no other value does any work.
	 */
	private static final int LENGTHY_ID_QUERY = 4000;
	/**
	 * Static, so shared by every instance; set on the UI thread before the worker starts and read
	 * inside run().
	 */
	public static int lengthy_id;
	/**
	 * Error text from the worker; when non-empty, the handler shows it as a toast with any final
	 * message.
	 */
	public static String lengthy_s = "";
	// ----------------------------------------------------------

	private EditText etlastname;
	private EditText etfirstname;
	private EditText etusattlimit;
	private Spinner spsstates;
	private TextView tvresult;
	int mSearchState = 0; // index to spstates
	int mMemberMode = 0; // 0 for current members, 1 for all
	RadioButton rbmemcur;
	RadioButton rbmemall;
	// get values from UI objects
	// ----------------------------------------------------------
	private String mLastName = "";
	private String mFirstName = "";
	private String mState = "";
	private int mPlayerID = 0;
	private int mSearchType = 2;
	/**
	 * Row cap for a query and divisor for the progress percent; default 50, limited to 2000 in
	 * onPause.
	 */
	private int mPlayerLimit = 50;
	/**
	 * Matches found so far; written by the worker and read by the progress runnable and myDialog.
	 */
	private int mPlayerCount = 0;

	// field index in data table
	private int mRatingCol = 3;

	// get HTML related data and form string
	// ----------------------------------------------------------
	private String mAspViewState = "";
	private String mAspViewStateGenerator = "";
	private String mAspEventValid = "";
	private String mAspEventTarget = "";
	private String mAspEventArgument = "";
	private String mWebsite = "216.119.100.169";

	private String mQueryString = "";
	/**
	 * HTML built by queryServer; an empty string means no match, and null means the worker failed.
	 */
	private String mQueryResult = "";

	// progress bar
	protected ProgressDialog mypd = null;

	// Handler to show the query results on the UI thread
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A dialog-only message keeps the dialog open; every other message closes it and shows
			// any pending error.
			if (null != mypd && msg.what != HANDLER_DIALOG_QUERY)
				mypd.dismiss();
			if (lengthy_s.length() > 0 && msg.what != HANDLER_DIALOG_QUERY)
				showMyToast(lengthy_s);

			// Null comes only from the worker's catch block, so this branch reports a failed
			// query.
			if (mQueryResult != null) {
				switch (msg.what) {
				case HANDLER_ID_QUERY:
					if (0 < mQueryResult.length()) {
						tvresult.setText(Html.fromHtml(mQueryResult));
						showMyToast("Query completed!");
					} else { // if
						// Existing text shorter than 20 characters, such as "No results" with 10,
						// counts as no earlier list and is replaced; a longer list is kept.
						if (tvresult.getText().toString().trim().length() < 20) {
							tvresult.setText("No results");
							showMyToast("No results from query!");
						} else
							showMyToast("No results. Keep old results");
					}
					// Puts back the trimmed names that onPause stored, so the fields show exactly
					// what was searched.
					etlastname.setText(mLastName);
					etfirstname.setText(mFirstName);
					break;
				case HANDLER_DIALOG_QUERY:
					showDialog(DIALOG_PROGRESS);
					break;
				}
			} else
				showMyToast("No results from query!");
			super.handleMessage(msg);
		}
	};

	/**
	 * Builds a long toast from the my_toast layout with the app icon and the given text; it
	 * touches views, so it must run on the UI thread, as it does from the handler.
	 */
	void showMyToast(String s) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.my_toast, null);
		ImageView alertImage = (ImageView) layout
				.findViewById(R.id.ivtoasticon);
		alertImage.setImageResource(R.drawable.ttticon2);
		TextView alertMsg = (TextView) layout.findViewById(R.id.tvtoasttext);
		alertMsg.setText(s);
		Toast toast = new Toast(this);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	// ----------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// allow NetworkOnMainThread
		if (Build.VERSION.SDK_INT >= 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		setContentView(R.layout.ratings_teamusa);

		etlastname = (EditText) findViewById(R.id.etlastname);
		etfirstname = (EditText) findViewById(R.id.etfirstname);
		etusattlimit = (EditText) findViewById(R.id.etusattlimit);
		tvresult = (TextView) findViewById(R.id.tvresult);
		// Makes the <a> links in the result HTML clickable.
		tvresult.setMovementMethod(LinkMovementMethod.getInstance());

		// list of states
		spsstates = (Spinner) findViewById(R.id.spsstates);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.states3,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spsstates.setAdapter(adapter);
		spsstates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
				// Child 0 is the view that shows the current choice; it is recolored light gray.
				TextView tv0 = (TextView) parent.getChildAt(0);
				tv0.setTextColor(Color.LTGRAY);
				// The same position indexes the states4 array in onPause, which turns it into the
				// state code for the URL.
				mSearchState = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		rbmemcur = (RadioButton) findViewById(R.id.rbmemcur);
		rbmemall = (RadioButton) findViewById(R.id.rbmemall);

		Button bt = (Button) findViewById(R.id.bsearch);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A search pressed while the last one still runs waits for it.
				if (mWorker != null && mWorker.isAlive()) { showDialog(DIALOG_PROGRESS); return; }
				// Calling onPause directly saves the fields and sets mState and the name filters,
				// which makeQueryString and queryServer read.
				onPause();
				if (AppInfo.DEBUG)
					Log.e("TableTennisTime", "RatingsTeamUSAActivity.onCreate(): mWebsite = " + mWebsite);
				makeQueryString();
				// doLengthyCalc shows the dialog again; showDialog works on the one managed dialog
				// for this id.
				showDialog(DIALOG_PROGRESS);
				// Set before the worker starts, because run() reads it to choose the work.
				lengthy_id = LENGTHY_ID_QUERY;
				doLengthyCalc();
			}
		});

		Button bti = (Button) findViewById(R.id.bratinginfo);
		bti.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String website = "http://www.teamusa.org/USA-Table-Tennis/Ratings/Rating-System";
				Intent webIntent = new Intent(
						RatingsTeamUSAActivity.this, MyWebActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("website", website);
				bundle.putString("sitetitle", "USATT Rating Info");
				webIntent.putExtras(bundle);
				startActivity(webIntent);
			}
		});

		Button btv = (Button) findViewById(R.id.bytvideo);
		btv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Refreshes mFirstName and mLastName from the fields so the search uses the
				// current text.
				onPause();
				
				Intent it = new Intent(Intent.ACTION_SEARCH);
				it.setPackage("com.google.android.youtube");
				// The search text is "table tennis", then the first name and the last name.
				it.putExtra(SearchManager.QUERY, "table tennis " + mFirstName + " " + mLastName);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(it);
			}
		});

		// cancel
		Button bcancel = (Button) findViewById(R.id.bcancel);
		bcancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		// Loads the saved preferences into the views now; the framework still calls onResume
		// itself after onCreate.
		onResume();
	} // onCreate()

	/**
	 * Builds the list URL from mState and clears the count and the previous result before a new
	 * query.
	 */
	private void makeQueryString() {
		mQueryString = "https://usatt.simplycompete.com/userAccount/s2?state=" + mState + "&pageSize=500";
		mSearchType = 2;
		mPlayerCount = 0;
		mQueryResult = "";
	} // makeQueryString

	/**
	 * Downloads the page and, on status 200, reads the whole body into a string with the platform
	 * default charset. For each hidden field name, it finds the next "value=" and adds 7, the
	 * length of value=" with its quote, so si points at the first character of the value. The
	 * value then runs to a quote searched for from 10 characters further on, or 4 for the
	 * generator field.
	 */
	private void getAspViewState(String url) {
		int si = 0;
		int sFlen = 7;
		int eFlen = 10;
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		httpGet.setHeader("User-Agent", String.format("%s/%s (Linux; Android)", "x", "1.00"));
		try {
			HttpResponse response = httpClient.execute(httpGet);
			// A non-200 reply returns early and leaves all five stored fields as they were.
			if (response.getStatusLine().getStatusCode() != HTTP_STATUS_SUCCESS) return;
			InputStream inputStream = response.getEntity().getContent();
			BufferedInputStream bis = new BufferedInputStream(inputStream, 1024*1024);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(buf, 1024*1024);
			int result;
			byte[] b = new byte[4096];
			while((result = bis.read(b)) != -1)
				bos.write(b,0, result);
			bos.flush();
			String s = new String(buf.toByteArray());
			inputStream.close();
			bis.close();
			bos.close();
			buf.close();

			String s2;
			String item = "__VIEWSTATE";
			int startPos = s.indexOf(item);
			if (startPos > -1) {
				// Moves 5 characters into the found name so the "value=" search starts inside that
				// field's tag.
				startPos += 5;
				si = s.indexOf("value=", startPos) + sFlen;
				s2 = s.substring(si, s.indexOf("\"", si + eFlen));
				mAspViewState = s2.trim();
			} else if (AppInfo.DEBUG)
				Log.e("TableTennisTime", "RatingsTeamUSAActivity.getAspViewState(): no events for __VIEWSTATE, s = " + s);

			item = "__VIEWSTATEGENERATOR";
			startPos = s.indexOf(item);
			if (startPos > -1) {
				startPos += 5;
				si = s.indexOf("value=", startPos) + sFlen;
				s2 = s.substring(si, s.indexOf("\"", si + 4));
				mAspViewStateGenerator = s2.trim();
			} else if (AppInfo.DEBUG)
				Log.e("TableTennisTime", "RatingsTeamUSAActivity.getAspViewState(): no events for __VIEWSTATEGENERATOR, s = " + s);

			item = "__EVENTVALIDATION";
			startPos = s.indexOf(item);
			if (startPos > -1) {
				startPos += 5;
				si = s.indexOf("value=", startPos) + sFlen;
				s2 = s.substring(si, s.indexOf("\"", si + eFlen));
				mAspEventValid = s2.trim();
			} else if (AppInfo.DEBUG)
				Log.e("TableTennisTime", "RatingsTeamUSAActivity.getAspViewState(): no events for __EVENTVALIDATION");

			item = "__EVENTTARGET";
			startPos = s.indexOf(item);
			if (startPos > -1) {
				startPos += 5;
				si = s.indexOf("value=", startPos) + sFlen;
				s2 = s.substring(si, s.indexOf("\"", si + eFlen));
				mAspEventTarget = s2.trim();
			} else if (AppInfo.DEBUG)
				Log.e("TableTennisTime", "RatingsTeamUSAActivity.getAspViewState(): no events for __EVENTTARGET");

			item = "__EVENTARGUMENT";
			startPos = s.indexOf(item);
			if (startPos > -1) {
				startPos += 5;
				si = s.indexOf("value=", startPos) + sFlen;
				s2 = s.substring(si, s.indexOf("\"", si + eFlen));
				mAspEventArgument = s2.trim();
			} else if (AppInfo.DEBUG)
				Log.e("TableTennisTime", "RatingsTeamUSAActivity.getAspViewState(): no events for __EVENTARGUMENT");

		} catch(Exception e) {
			Log.e("TableTennisTime", "getAspViewState(): URL: " + url + ", Error: " + e.toString());
		}
	} // getAspViewState

	// query the player list of the selected state
	private String queryServer() throws MalformedURLException {
		// open connection, follow link and get search result
		String[] states = getResources().getStringArray(R.array.coachstatecodes);
		mQueryString = "https://usatt.simplycompete.com/userAccount/s2?state=" + mState + "&pageSize=500";

		if (AppInfo.DEBUG)
			Log.e("TableTennisTime", "RatingsTeamUSAActivity.queryServer(): url = " + mQueryString);

		String s = CliuUtils.GetResultStringFromURL(mQueryString);
		// remove line-feeds
		s = s.replaceAll("\n", "");
		s = s.replaceAll("&nbsp;", "");
		s = s.replaceAll("&#39;", "\'");
		try {
			// select columns of interest
			String item = "<tbody>";
			int startPos = s.indexOf(item);
			if (AppInfo.DEBUG) {
				Log.e("TableTennisTime", "RatingsTeamUSAActivity.queryServer(): startPos = " + startPos);
				Log.e("TableTennisTime", "RatingsTeamUSAActivity.queryServer(): s = " + s);
			}
			if (startPos > -1) {
				// s2 holds the text after <tbody> and is cut down row by row at the end of each
				// pass.
				String s2 = s.substring(startPos + item.length(), s.length());
				s2 = s2.trim();
				if (AppInfo.DEBUG) Log.e("TableTennisTime", "RatingsTeamUSAActivity.queryServer(): s = " + s2);

				String col_usatt = "";
				String col_citystate = "";
				String col_rating = "0";
				String col_playerlname = "";
				String col_playerfname = "";
				String col_expdate = "0000/00/00";
				String col_link = "";
				String lastname = "";
				String firstname = "";
				// upper-case names of the current row
				String playerlname = "";
				String playerfname = "";
				int si = 0;
				int ei = 0;
				
				mPlayerCount = 0;
				// Filter names are upper-cased like the row names, so matching ignores case.
				lastname = mLastName.toUpperCase();
				firstname = mFirstName.toUpperCase();
				Date dt = new Date();
				// getYear counts from 1900 and getMonth from 0, hence the additions. Zero-padded
				// yyyy/MM/dd strings sort lexically in date order, which the expiry comparison
				// relies on.
				int y = dt.getYear() + 1900;
				int m = dt.getMonth() + 1;
				int d = dt.getDate();
				String cdate = String.format("%04d/%02d/%02d", y, m, d);
				String s3 = "";

				// Each pass finds the next row marker in s2, since the previous pass cut s2 past
				// that row.
				while ((startPos = s2.indexOf("list-item-bar")) > -1) {
					// get one row from the returned start position
					si = startPos + 1;

					// get name
					si = s2.indexOf("/userAccount/up/", si);
					// The link runs from "/userAccount/up/" to the next `">` and is made absolute
					// with the site host.
					ei = s2.indexOf("\">", si + 5);
					if (si > -1 && ei > -1) {
						col_link = "https://usatt.simplycompete.com" + s2.substring(si, ei).trim();
						if (AppInfo.DEBUG)
							Log.e("TableTennisTime", "RatingsTeamUSAActivity.queryServer(): col_link = " + col_link);
					} else col_link = "";
					// The first name is the text between that `">` and the next closing tag.
					si = ei + 2;
					ei = s2.indexOf("</", si + 2);
					if (si > -1 && ei > -1) {
						col_playerfname = s2.substring(si, ei).trim();
					} else col_playerfname = "-";
					// The last name sits after the second `">` following the next column; the +2
					// below skips those two characters.
					si = s2.indexOf("list-column", si + 2);
					si = s2.indexOf("\">", si + 1);
					si = s2.indexOf("\">", si + 2);
					ei = s2.indexOf("</", si + 2);
					if (si > -1 && ei > -1) {
						col_playerlname = s2.substring(si + 2, ei).trim();
						playerlname = col_playerlname.toUpperCase();
						playerfname = col_playerfname.toUpperCase();
						if (AppInfo.DEBUG)
							Log.e("TableTennisTime", "RatingsTeamUSAActivity.queryServer(): col_playerlname = " + col_playerlname
									+ ", col_playerfname = " + col_playerfname);
					} else col_playerlname = "-";

					// USATT id
					si = s2.indexOf("list-column", ei+2);
					if (si < 0) break;
					si = s2.indexOf("\">", si+1);
					ei = s2.indexOf("</", si+2);
					if (si > -1 && ei > -1) {
						col_usatt = s2.substring(si + 2, ei).trim();
						if (AppInfo.DEBUG)
							Log.e("TableTennisTime", "RatingsTeamUSAActivity.queryServer(): col_usatt = " + col_usatt);
					} else col_usatt = "999999";

					// state
					si = s2.indexOf("list-column", ei + 2);
					if (si < 0) break;
					si = s2.indexOf("\">", si + 1);
					ei = s2.indexOf("</", si + 2);
					if (si > -1 && ei > -1) {
						col_citystate = s2.substring(si + 2, ei).trim();
						if (AppInfo.DEBUG)
							Log.e("TableTennisTime", "RatingsTeamUSAActivity.ver(): col_citystate = " + col_citystate);
					} else col_citystate = "";

					// rating
					si = s2.indexOf("list-column", ei + 2);
					if (si < 0) break;
					si = s2.indexOf("list-column", si + 2);
					if (si < 0) break;
					si = s2.indexOf("\">", si + 1);
					ei = s2.indexOf("</", si + 2);
					if (si > -1 && ei > -1) {
						col_rating = s2.substring(si + 2, ei).trim();
						if (AppInfo.DEBUG)
							Log.e("TableTennisTime", "RatingsTeamUSAActivity.queryServer(): col_rating = " + col_rating);
					} else col_rating = "0";

					// expiration date
					si = s2.indexOf("list-column", ei + 2);
					if (si < 0) break;
					si = s2.indexOf("list-column", si + 5);
					si = s2.indexOf("list-column", si + 5);
					si = s2.indexOf("list-column", si + 5);
					si = s2.indexOf("\">", si + 5);
					
					ei = s2.indexOf("</", si+1);
					// Reset each row so a missing expiry does not reuse the previous row's date.
					col_expdate = "0000/00/00";
					if (si > -1 && ei > -1) {
						col_expdate = s2.substring(si + 2, ei).trim();
						if (AppInfo.DEBUG)
							Log.e("TableTennisTime", "RatingsTeamUSAActivity.queryServer(): col_expdate = " + col_expdate);
					}

					// add the row if it passes the filters
					if (mPlayerCount< mPlayerLimit) {
						String item1 = "";
						boolean filteritem = true;
						// Mode 0 drops rows that expire before today; the "0000/00/00" placeholder
						// sorts before any real date, so such rows are dropped too. Mode 1 keeps
						// every row.
						if (mMemberMode == 0 && col_expdate.compareTo(cdate) < 0) filteritem = false;
						// Each name filter applies only when its field is non-empty and is a
						// substring test, so "SMI" matches "SMITH".
						if (filteritem && mLastName.length() > 0 && playerlname.indexOf(lastname) < 0)
							filteritem = false;
						if (filteritem && mFirstName.length() > 0 && playerfname.indexOf(firstname) < 0)
							filteritem = false;
						if (filteritem) {
							++mPlayerCount;
							// Each line reads "[n]", a white link "LAST, First", then "#id, rating
							// pts (city/state)" and a <br>.
							item1 = "[" + mPlayerCount + "] ";
							item1 += " <font color=#ffffff><a href=\"" + col_link + "\">";
							item1 += col_playerlname + ", " + col_playerfname + "</a></font>" + 
									"#" + col_usatt + ", " + col_rating + " pts (" + col_citystate + ")<br>";
							if (AppInfo.DEBUG)
								Log.e("TableTennisTime", "[" + mPlayerCount+ "] RatingsTeamUSAActivity.queryServer():" +
										" item = " + item1);
							s3 += item1;

							// update the progress bar every 10 players
							if (mPlayerCount > 0 && 0 == (mPlayerCount % 10)) {
								mHandler.post(new Runnable() {
									public void run() {
										if (null != mypd) {
											mypd.setProgress(0);
											mypd.setProgress(mPlayerCount*100/mPlayerLimit);
										}
									}
								}); // mHandler.post
								try {
									// The short pause gives the UI thread time to draw the
									// progress.
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							} // if
						} // if
					} else break;
					// skip ahead to next row
					s2 = s2.substring(ei + 5, s2.length()).trim();
				} // while
				s = s3;
			} else s = "";
		} catch (Exception e) {
			Log.e("TableTennisTime", "RatingsTeamUSAActivity.queryServer(): Error: " + e.toString());
			s = "";
		}
		return s;
	} // queryServer

	// set up the progress dialog
	// ----------------------------------------------------------
	void myDialog() {
		if (null == mypd)
			mypd = new ProgressDialog(this);

		mypd.setIcon(R.drawable.ttticon1);
		mypd.setTitle("Request for " + mPlayerLimit + " items");
		mypd.setMessage("Please wait...");
		mypd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mypd.setIndeterminate(false);
		mypd.setProgress(0);
		mypd.setProgress(mPlayerLimit > 0 ? mPlayerCount*100/mPlayerLimit : 0);
		mypd.setButton2("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mypd.dismiss();
			}
		}); // mypd.setButton2
	} // myDialog()

	@Override
	protected void onPrepareDialog(int iId, Dialog mypd) {
		switch(iId) {
		case DIALOG_PROGRESS:
			// We don't setVisibility(true) here, Android takes care of it!
			myDialog();
			break;
		}
		super.onPrepareDialog(iId, mypd);
	} // onPrepareDialog()

	// This is called when showDialog is first called for a given Id
	// ----------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int iId) {
		switch (iId) {
		case DIALOG_PROGRESS:
			myDialog();
			return mypd;
		}
		return null;
	}

	/**
	 * Read by the search button through isAlive to keep two queries from running at once.
	 */
	private Thread mWorker;	// the query running now, if any

	//-----------------------------------------------------
	// set up a thread to do the lengthy query
	private void doLengthyCalc() {
		showDialog(DIALOG_PROGRESS);
		// The worker stores its result in mQueryResult before sending the message, so the handler
		// reads the finished value.
		mWorker = new Thread() {
			public void run() {
				// Cleared first so the handler only toasts an error from this run.
				lengthy_s = "";
				try {
					if (lengthy_id == LENGTHY_ID_QUERY)
						mQueryResult = queryServer();
					// to dismiss the progress dialog
					if (null != mypd) mypd.dismiss();
					Message msg = new Message();
					msg.what = HANDLER_ID_QUERY;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					// On failure the handler closes the dialog and shows the error text.
					lengthy_s = "[ERROR]: " + e.toString();
					mQueryResult = null;
					mHandler.sendEmptyMessage(HANDLER_ID_QUERY);
				} // catch
			} // void run()
		};
		mWorker.start();
	} // doLengthyCalc()

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences myPreferences
		= getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE);

		etlastname.setText(myPreferences.getString("lastname", mLastName), TextView.BufferType.EDITABLE);
		
		etfirstname.setText(myPreferences.getString("firstname", mFirstName), TextView.BufferType.EDITABLE);
		
		mPlayerLimit = myPreferences.getInt("usattlimit", mPlayerLimit);
		etusattlimit.setText("" + mPlayerLimit, TextView.BufferType.EDITABLE);

		mSearchState = myPreferences.getInt("sstate", mSearchState);
		// Setting the spinner also fires onItemSelected, which stores the same position in
		// mSearchState.
		if (mSearchState >= 0) spsstates.setSelection(mSearchState);

		mMemberMode = myPreferences.getInt("membermode", mMemberMode);
		// Any saved mode other than 1 is shown as current members.
		if (mMemberMode != 1) {
			rbmemcur.setChecked(true);
			rbmemall.setChecked(false);
		} else {
			rbmemcur.setChecked(false);
			rbmemall.setChecked(true);
		}
	} // onResume()

	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferences myPreferences
		= getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPreferences.edit();

		// save search parameters
		mLastName = etlastname.getText().toString().trim();
		prefsEditor.putString("lastname", mLastName);

		mFirstName = etfirstname.getText().toString().trim();
		prefsEditor.putString("firstname", mFirstName);
		
		// -1 means nothing is selected, and the first state is used instead.
		if (-1 == spsstates.getSelectedItemPosition()) mSearchState = 0;
		else mSearchState = spsstates.getSelectedItemPosition();
		prefsEditor.putInt("sstate", mSearchState);
		
		// An empty or non-numeric field keeps the previous limit.
		try { mPlayerLimit = Integer.valueOf(etusattlimit.getText().toString().trim()); } catch (NumberFormatException e) { }
		// Values above 2000 are saved as 2000; for example, 5000 becomes 2000.
		if (mPlayerLimit > 2000) mPlayerLimit = 2000;
		prefsEditor.putInt("usattlimit", mPlayerLimit);

		String[] s = getResources().getStringArray(R.array.states4);
		// states4 is read in parallel with the states3 entries shown in the spinner, so both
		// arrays need the same order and length.
		mState = s[mSearchState].trim();

		if (rbmemall.isChecked()) mMemberMode = 1;
		else mMemberMode = 0;
		prefsEditor.putInt("membermode", mMemberMode);

		// commit writes the preferences synchronously before the query starts.
		prefsEditor.commit();
	} // onPause()

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Drops everything from the first '#', splits the rest on '/', and trims each token; for
	 * example, "a / b #x" gives ["a", "b"].
	 */
	String[] parse(String input) {
		String[] sArray = null;
		int sLen = 0;

		// remove comment
		int index = input.indexOf("#");
		if (index > -1) input = input.substring(0, index);
		input.trim();

		StringTokenizer st = new StringTokenizer (input, "/");
		sLen = st.countTokens();
		sArray = new String[sLen];

		for (int i = 0; i < sLen; ++i) {
			String token = st.nextToken();
			sArray[i] = token.trim();
		}
		return sArray;
	} // parse()

	// parse '/'-separated numbers
	int[] parseInt(String input) {
		int[] tArray = null;
		int tLen = 0;

		// remove comment
		int index = input.indexOf("#");
		if (index > -1) input = input.substring(0, index);
		input = input.trim();

		StringTokenizer st = new StringTokenizer (input, "/");
		tLen = st.countTokens();
		tArray = new int[tLen];

		for (int i = 0; i < tLen; ++i) {
			String token = st.nextToken();
			char c = token.charAt(0);
			if (!Character.isLetter(c))
				tArray[i] = Integer.parseInt(token);
		}
		return tArray;
	} // parseInt()
} // RatingsTeamUSAActivity

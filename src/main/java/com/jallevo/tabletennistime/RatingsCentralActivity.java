package com.jallevo.tabletennistime;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.Date;

public class RatingsCentralActivity extends Activity
{
	// HTTP status code for success
	private static final int HTTP_STATUS_SUCCESS = 200;

	// Lengthy calculator id
	private static final int LENGTHY_ID_QUERY = 4000;

	// Message id to be sent by lengthy calculator after finished
	protected static final int HANDLER_ID_QUERY = 5000;

	// Progress dialog id
	private static final int DIALOG_PROGRESS = 2000;

	// Class fields...
	private String mRCAfterDate = "";
	private String mRCCCode = "";
	int mSortMode = 1; // 0=by name, 1=by ranks
	int mSexMode = 0; // 0=male, 1=female

	// The fields below represent:
	//
	// - The last name
	// - The first name
	// - The state name
	// - The player ID
	// - The search type used with queries
	//
	private String mLastName = "";
	private String mFirstName = "";
	private String mState = "";
	private int mPlayerID = 0;
	private int mSearchType = 0;
	private int mLimit = 300;
	private int mRatingCol = 3;

	// The query string
	private String mQueryString = "";

	// The query result
	private String mQueryResult = "";

	// Lengthy calculations ...
	protected ProgressDialog mypd = null;

	// This handler is called when a lengthy (time consuming) calculation is
	// completed. If the supplied msg.what equals to the handler id, then
	// we may proceed with displaying the result.
	protected Handler mHandler = new Handler()
	{
		// Runs on the thread that created the activity, so views may be updated here.
		public void handleMessage(Message msg)
		{
			// Close the progress dialog
			mypd.dismiss();

			// First check for exceptions...
			if (lengthy_s.length() > 0)
				showMyToast(lengthy_s);

			// If no exception raised, process requested algorithm...
			if (mQueryResult != null)
			{
				// Perform action based on the message id
				switch (msg.what)
				{
				// Case: Query items...
				case HANDLER_ID_QUERY:
					if (mQueryResult.length() > 0)
					{
						tvresult.setText(Html.fromHtml(mQueryResult));
						showMyToast("Query completed!");
					}
					else
					{
						tvresult.setText("No results");
						showMyToast("No results from query!");
					}

					// Puts back the trimmed names saved by onPause().
					etlastname.setText(mLastName);
					etfirstname.setText(mFirstName);
					break;
				}
			}
			else
			{
				showMyToast("No results from query!");
			}

			super.handleMessage(msg);
		}
	};

	private EditText etlastname;
	private EditText etfirstname;
	private EditText etrclimit;
	private EditText rcafterdate;
	private EditText rcccode;
	private TextView tvresult;

	RadioButton rbname;
	RadioButton rbratings;
	RadioButton rbsexm;
	RadioButton rbsexf;

	// User's message ...
	void showMyToast(String msg)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.my_toast, null);

		ImageView iv = (ImageView) layout.findViewById(R.id.ivtoasticon);
		iv.setImageResource(R.drawable.ttticon2);

		TextView tv = (TextView) layout.findViewById(R.id.tvtoasttext);
		tv.setText(msg);

		Toast toast = new Toast(this);

		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView().
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.ratings_central);

		// Set up controls
		etlastname = (EditText) findViewById(R.id.etlastname);
		etfirstname = (EditText) findViewById(R.id.etfirstname);
		etrclimit = (EditText) findViewById(R.id.etrclimit);

		tvresult = (TextView) findViewById(R.id.tvresult);
		// Lets the links produced by Html.fromHtml() be tapped.
		tvresult.setMovementMethod(LinkMovementMethod.getInstance());

		rcafterdate = (EditText) findViewById(R.id.rcafterdate);
		rcccode = (EditText) findViewById(R.id.rcccode);

		rbname = (RadioButton) findViewById(R.id.rbname);
		rbratings = (RadioButton) findViewById(R.id.rbratings);

		rbsexm = (RadioButton) findViewById(R.id.rbsexm);
		rbsexf = (RadioButton) findViewById(R.id.rbsexf);

		// Buttons
		Button bi = (Button) findViewById(R.id.bsearch);
		bi.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A search pressed while the last one still runs waits for it.
				if (mWorker != null && mWorker.isAlive()) { showDialog(DIALOG_PROGRESS); return; }
				// Calling onPause() copies the edit fields into the members and saves them;
				// makeQueryString() reads only the members.
				onPause();

				// Perform the search right here!
				makeQueryString();
				lengthy_id = LENGTHY_ID_QUERY;
				doLengthyCalc();
			}
		});

		bi = (Button) findViewById(R.id.bytvideo);
		bi.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Refreshes mFirstName and mLastName from the fields before building the search
				// text.
				onPause();

				// Perform a YouTube search using intent...
				{
					// Create the Intent -
					Intent search = new Intent(Intent.ACTION_SEARCH);
					search.setPackage("com.google.android.youtube");

					// Search for players
					{
						// Create search query for search engine
						String query = "table tennis" + " " + mFirstName + " "
								+ mLastName;

						// Add query object to intent...
						search.putExtra(SearchManager.QUERY, query);

						// Set flags if required...
						search.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						startActivity(search);
					}
				}
			}
		});

		bi = (Button) findViewById(R.id.bcancel);
		bi.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		// Sets the default date before onResume(), so it is only the fallback when no stored value
		// exists.
		setDefaultLastPlay();

		// Trigger resume to load stored preferences into the controls
		onResume();
	}

	void setDefaultLastPlay()
	{
		Calendar rightNow = Calendar.getInstance();
		int current_year = rightNow.get(Calendar.YEAR);
		int current_month = rightNow.get(Calendar.MONTH) + 1;
		int current_day = rightNow.get(Calendar.DAY_OF_MONTH);

		// Calendar.MONTH is 0-based, hence the +1 above. Parts are not zero-padded, so the 7th of
		// March gives "...-3-7".
		mRCAfterDate = "" + (current_year - 2) + "-"
				+ current_month + "-" + current_day;
	}

	// Make query string here...
	private void makeQueryString()
	{
		Date d = new Date();

		mQueryString = "https://www.ratingscentral.com/PlayerList.php?";

		// Specify sort order
		if (mSortMode == 1)
		{
			mQueryString += "SortOrder=Rating";
		}
		else
		{
			mQueryString += "SortOrder=Name";
		}

		mSearchType = 1;
		mRatingCol = 3;

		// Search parameters
		mQueryString += "&CurrentRankingCutoff=" + mLimit;
		mQueryString += "&PlayerName=" + Uri.encode(mLastName);

		// "%2C+" is a URL-encoded ", ", giving "Last, First".
		if (mFirstName.length() > 0)
			mQueryString += "%2C+" + Uri.encode(mFirstName);
		// Any mode other than 1 searches male players.
		mQueryString += "&PlayerGender=" + (mSexMode == 1 ? "F" : "M");

		if (mRCAfterDate.length() > 0)
		{
			// A date containing '/' is replaced by the default, year-month-day two years back.
			if (mRCAfterDate.indexOf("/") > -1)
				setDefaultLastPlay();
			mQueryString += "&MinLastPlayed=" + mRCAfterDate;
		}

		if (mRCCCode.length() > 0)
		{
			mQueryString += "&PlayerCountry=" + mRCCCode;
		}

		mQueryString += "&PlayerSport=1&StateProvinceDisplay=Player";

		// Reset
		mQueryResult = "";
		tvresult.setText("");

		if (AppInfo.DEBUG)
			Log.e("TableTennisTime", "makeQueryString(): mQueryString = "
					+ mQueryString);
	}

	// Read server and build result ...
	private String queryServer(String queryString)
			throws MalformedURLException
	{
		String result = "";

		String s = CliuUtils.GetResultStringFromURL(queryString);

		try
		{
			// Position of the end of the previous row
			int k1 = -5;
			// Number of rows processed
			int rcRank = 0;

			// Okay, perform stuff...
			{
				int p1 = s.indexOf("Last Played");
				int p2 = s.indexOf("Email");

				if (p1 < 0)
					p1 = 0;
				if (p2 < 0)
					p2 = s.length();

				if (p1 > -1 && p2 > -1)
					s = s.substring(p1 + 32, p2).trim();

				if (AppInfo.DEBUG)
					Log.e("TableTennisTime", "queryServer(): p1 = " + p1 + ", p2 = "
							+ p2 + ", s = " + s);
			}
			do
			{
				int p1 = s.indexOf("<tr>", k1 + 5);
				int k = p1 + 4;

				k1 = s.indexOf("</tr>", k);

				if (p1 < 0 || k1 < 0)
					break;

				String line = s.substring(k, k1).trim();
				String ln = "";
				String fn = "";
				String pid = "";
				String ratings = "";
				String ccode = "";

				boolean do_next_line = false;

				if (AppInfo.DEBUG)
					Log.e("TableTennisTime", "queryServer(): pos1 = " + p1
							+ ", pos2 = " + k1 + ", line = " + line);

				// Get the columns up to the country code (column 5)
				{
					// Same -5 trick: the first "<td" search starts at 0, and later ones resume
					// past the previous "</td>".
					int pos1 = -5;
					int pos2 = -5;
					// In rating order the table has one extra leading column, so starting at 0
					// instead of 1 keeps ratings in cell 1 and the name link in cell 2 in both
					// modes.
					int col = (mSortMode == 1) ? 0 : 1;

					do
					{
						pos1 = line.indexOf("<td", pos2 + 5);
						pos2 = line.indexOf("</td>", pos1 + 3);

						// Process line if valid, otherwise definitely
						// not a player or country...
						if (pos1 < 0 || pos2 < 0)
						{
							// A row without a complete cell ends the whole parse, not just that
							// row.
							do_next_line = false;
							break;
						}
						else
							do_next_line = true;

						// Skips the 4 characters of "<td>"; the cell text runs up to "</td>".
						int kk = pos1 + 4;
						String tmp = line.substring(kk, pos2).trim();

						if (AppInfo.DEBUG)
							Log.e("TableTennisTime", "queryServer(): cell = " + tmp);

						// Check the cell contents...
						switch (col)
						{
						// Process ratings
						case 1:
							// Uppercasing first lets a single pattern match "&plusmn;" in any
							// case; it is replaced by a plain " ± ".
							ratings = tmp.toUpperCase().replaceAll(
									"&PLUSMN;", " \u00b1 ");

							if (AppInfo.DEBUG)
								Log.e("TableTennisTime", "queryServer(): ratings = "
										+ ratings);
							break;

						// Process Player ID and re-pack name
						case 2:
						{
							int q1 = tmp.indexOf("PlayerID=", 0);
							int q2 = tmp.indexOf("\">", q1 + 2);

							if (q1 > -1 && q2 > -1)
							{
								pid = tmp.substring(q1 + 9, q2).trim();

								if (AppInfo.DEBUG)
									Log.e("TableTennisTime", "queryServer(): pid = "
											+ pid);
							}

							// The name is the text of the second "\">" in the cell, up to "</a>".
							// Names are split at the first comma, "LAST, FIRST"; without a comma
							// the whole name becomes the last name.
							q1 = tmp.indexOf("\">", 0);
							q1 = tmp.indexOf("\">", q1 + 2);
							q2 = tmp.indexOf("</a>", q1 + 3);

							if (q1 > -1 && q2 > -1)
							{
								String name = tmp.substring(q1 + 2, q2).trim();
								int komma = name.indexOf(",");

								if (komma > -1)
								{
									ln = name.substring(0, komma).trim();
									fn = name.substring(komma + 1).trim();
								}
								else
								{
									ln = name;
									fn = "";
								}

								if (AppInfo.DEBUG)
									Log.e("TableTennisTime", "queryServer(): ln = "
											+ ln + ", fn = " + fn);

								ln = ln.toUpperCase();
								fn = fn.toUpperCase();
							}
							else
							{
								ln = "";
								fn = "";
							}
						}
							break;

						// Process country code
						case 5:
							ccode = "(" + tmp.toUpperCase() + ")";

							if (AppInfo.DEBUG)
								Log.e("TableTennisTime", "queryServer(): ccode = "
										+ ccode);
							break;
						}
					}
					while (++col < 6);
				}

				if (do_next_line == false)
					break;

				// Append the formatted player entry
				if (mSortMode == 1)
				{
					// The rank is the 1-based row position, e.g. "[1] LAST, FIRST (CC), 1500 ± 20
					// pts".
					result += "["
							+ (rcRank + 1)
							+ "] "
							+ "<font color=#ffffff><a href=http://ratingscentral.com/Player.php?PlayerID="
							+ pid + ">" + ln + ", " + fn + "</a></font> "
							+ ccode + ", " + ratings + " pts<br>";
				}
				else
				{
					// Skip over players whose name contains '?'
					if (ln.indexOf("?") > -1 || fn.indexOf("?") > -1)
					{
					}
					else
					{
						result += "* "
								+ "<font color=#ffffff><a href=http://ratingscentral.com/Player.php?PlayerID="
								+ pid + ">" + ln + ", " + fn + "</a></font> "
								+ ccode + ", " + ratings + " pts<br>";
					}
				}

				// Counts every parsed row, including rows skipped for '?' names, so mLimit caps
				// rows read, not entries shown.
				if (++rcRank >= mLimit)
					break;
			}
			while (true);
		}
		catch (Exception e)
		{
			Log.e("TableTennisTime", "queryServer(): Error: " + e.toString());
		}

		return result;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog activeDialog = null;

		switch (id)
		{
		case DIALOG_PROGRESS:
			// The dialog is created once and reused on later searches.
			if (mypd == null)
				mypd = new ProgressDialog(RatingsCentralActivity.this);
			mypd.setIcon(R.drawable.ttticon1);
			mypd.setTitle("Server Request");
			mypd.setMessage("Please wait...");
			mypd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mypd.setButton2("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Only closes the dialog. The worker thread keeps running, and its result is
					// still displayed.
					mypd.dismiss();
					/* User clicked Cancel */
				}
			});
			activeDialog = mypd;
			break;
		}

		return activeDialog;
	}

	private Thread mWorker;	// the query running now, if any

	private void doLengthyCalc()
	{
		// Ensure we have a progress dialog created and do the
		// Lengthy calculation within a separate thread ...
		showDialog(DIALOG_PROGRESS);
		mWorker = new Thread()
		{
			@Override
			public void run()
			{
				// lengthy_s and lengthy_id are static, so they are shared by every instance; the
				// error text is cleared at the start of each run.
				lengthy_s = "";
				try
				{
					switch (lengthy_id)
					{
					case LENGTHY_ID_QUERY:
						mQueryResult = queryServer(mQueryString);
						break;
					}

					mypd.dismiss();
					// Notify the handler that the query has finished
					Message msgobj = new Message();
					msgobj.what = HANDLER_ID_QUERY;
					// Hands the result to mHandler; the catch below sends it after an exception.
					mHandler.sendMessage(msgobj);
				}
				catch (Exception e)
				{
					lengthy_s = "[ERROR]: " + e.toString();
					// The handler closes the dialog and shows the error.
					mQueryResult = null;
					mHandler.sendEmptyMessage(HANDLER_ID_QUERY);
				}
			}
		};
		mWorker.start();
	}

	public static int lengthy_id = 0;
	public static String lengthy_s = "";

	@Override
	protected void onResume()
	{
		super.onResume();

		// Retrieve our stored prefs (used to restore state)
		SharedPreferences settings = getSharedPreferences(
				"TableTennisTimePrefs", MODE_PRIVATE);

		etlastname.setText(settings.getString("lastname", mLastName),
				TextView.BufferType.EDITABLE);
		etfirstname.setText(settings.getString("firstname", mFirstName),
				TextView.BufferType.EDITABLE);

		rcccode.setText(settings.getString("rcccode", mRCCCode),
				TextView.BufferType.EDITABLE);
		rcafterdate.setText(settings.getString("rcafterdate", mRCAfterDate),
				TextView.BufferType.EDITABLE);

		mLimit = settings.getInt("rclimit", mLimit);
		etrclimit.setText("" + mLimit, TextView.BufferType.EDITABLE);

		mSortMode = settings.getInt("sortmode", mSortMode);
		// Any stored value other than 1 selects sorting by name.
		switch (mSortMode)
		{
		default:
			rbname.setChecked(true);
			rbratings.setChecked(false);
			break;
		case 1:
			rbname.setChecked(false);
			rbratings.setChecked(true);
			break;
		}

		mSexMode = settings.getInt("sexmode", mSexMode);
		switch (mSexMode)
		{
		default:
			rbsexm.setChecked(true);
			rbsexf.setChecked(false);
			break;
		case 1:
			rbsexm.setChecked(false);
			rbsexf.setChecked(true);
			break;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Save user preferences.
		// We need an Editor object to make preference changes.
		SharedPreferences settings = getSharedPreferences(
				"TableTennisTimePrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		mLastName = etlastname.getText().toString().trim();
		editor.putString("lastname", mLastName);

		mFirstName = etfirstname.getText().toString().trim();
		editor.putString("firstname", mFirstName);

		// The date and country code are stored uppercased and trimmed.
		mRCAfterDate = rcafterdate.getText().toString().trim().toUpperCase();
		editor.putString("rcafterdate", mRCAfterDate);

		mRCCCode = rcccode.getText().toString().trim().toUpperCase();
		editor.putString("rcccode", mRCCCode);

		// Values above 2000 are clamped to 2000. The same value is sent as the ranking cutoff and
		// caps the parsed rows. An empty or non-numeric field keeps the previous limit.
		try { mLimit = Integer.valueOf(etrclimit.getText().toString().trim()); } catch (NumberFormatException e) { }
		if (mLimit > 2000)
			mLimit = 2000;
		editor.putInt("rclimit", mLimit);

		if (rbratings.isChecked() == true)
			mSortMode = 1;
		else
			mSortMode = 0;
		editor.putInt("sortmode", mSortMode);

		if (rbsexf.isChecked() == true)
			mSexMode = 1;
		else
			mSexMode = 0;
		editor.putInt("sexmode", mSexMode);

		// Don't forget to commit your edits!!!
		editor.commit();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}

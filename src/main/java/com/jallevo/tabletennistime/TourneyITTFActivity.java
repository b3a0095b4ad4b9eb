/*
 * Lets the user pick ITTF tournament categories and an optional year/month limit, then downloads
 * the ITTF calendar page for each category in turn and hands the collected rows to
 * TourneyListActivity. The search button saves the filters through onPause, then doLengthyCalc
 * starts a worker thread that runs queryServer for the region at mProgressIndex and posts
 * HANDLER_ID_QUERY. mHandler advances the index and starts the next worker until all six regions
 * are done. queryServer splits the page into table cells, getField normalizes each cell, and
 * isGoodDate drops rows that start after the chosen month. Filter choices live in static fields
 * and are persisted in the "TableTennisTimePrefs" preferences.
 */
package com.jallevo.tabletennistime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
* <b>Application</b>:: TableTennisTime for Android <br>
* <b>Function</b>     :: Reading ITTF tournaments info <br>
* 
*/
public class TourneyITTFActivity extends Activity {
	
	/**
	 * These values follow the index order shared by mURL, mRegion and mChecked.
	 */
	private final static int	OLYMPIC	                      = 0;  // Enumerate tournament types
	private final static int	WORLD                         = 1;
	private final static int	CONTINENT                     = 2;
	private final static int	PROTOUR                       = 3;
	private final static int	CHALLENGE                     = 4;
	private final static int	JUNIOR                        = 5;
	
	private final static int	DIALOG_PROGRESS               = 2000;
	
	private final static int	LENGTHY_ID_QUERY              = 4000;
	/**
	 * Message code that the worker thread posts to mHandler when one region's query has ended.
	 */
	protected final static int	HANDLER_ID_QUERY              = 5000;
	
	private final static String[]  months =
	        { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	/**
	 * Region codes sent as the Reg query parameter, one per category, in the same order as
	 * mChecked and mRegion.
	 */
	private final static String[]  mURL = { "og", "wttc_wc", "cont", "pt", "ptc", "jr", };
	/**
	 * Static, so the category selection is shared by every instance; onPause and onResume keep it
	 * in step with the check boxes and preferences.
	 */
	private static boolean[]       mChecked = { false, true, false, true, true, false, };
	private final static String[]	mRegion                       = { "Olympic", "World Champ",
	        "Continent", "World/Pro Tour", "Challenge Tour", "Junior" };
	/**
	 * Index of the region being queried; it is reset to 0 when a search starts and after the last
	 * region, and moved forward only by mHandler.
	 */
	private static int             mProgressIndex = 0;
	
	private final static int	    HTTP_STATUS_SUCCESS	= 200;
	
	/**
	 * Selects the work done by doLengthyCalc's thread; only LENGTHY_ID_QUERY does anything.
	 */
	public static int    lengthy_id = 0;
	/**
	 * Holds the error text when the worker thread throws; it is cleared when each thread starts.
	 */
	public static String lengthy_s = "";
	
	private EditText ettyear;
	private EditText ettmonth;
	private CheckBox cbtolympic;
	private CheckBox cbtworld;
	private CheckBox cbtcontinent;
	private CheckBox cbtprotour;
	private CheckBox cbtchallenge;
	private CheckBox cbtjunior;
	private int mYear  = 0;
	private int mMonth = 0;
	private String mQueryString = "";
	private String mQueryResult = "";
	private int    mQueryResultCount = 0;
	
	// General Methods
	void showMyToast(String s) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		View layout = inflater.inflate(R.layout.my_toast, null);
		
		ImageView image = (ImageView) layout.findViewById(R.id.ivtoasticon);
		image.setImageResource(R.drawable.ttticon2);
		TextView text = (TextView) layout.findViewById(R.id.tvtoasttext);
		text.setText(s);
		
		Toast toast = new Toast(this);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}   // showMyToast

	// Called when the activity is first created. 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    setContentView(R.layout.tourney_ittf);
		
		ettyear       = (EditText) findViewById(R.id.ettyear);
		ettmonth      = (EditText) findViewById(R.id.ettmonth);
		cbtolympic    = (CheckBox) findViewById(R.id.cbtolympic);
		cbtworld      = (CheckBox) findViewById(R.id.cbtworld);
		cbtcontinent  = (CheckBox) findViewById(R.id.cbtcontinent);
		cbtprotour    = (CheckBox) findViewById(R.id.cbtprotour);
		cbtchallenge  = (CheckBox) findViewById(R.id.cbtchallenge);
		cbtjunior     = (CheckBox) findViewById(R.id.cbtjunior);
		
		Button b = (Button) findViewById(R.id.bcheckgame);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A search pressed while the last one still runs waits for it.
				if (mWorker != null && mWorker.isAlive()) return;
				// Calling onPause here copies the year, month and check boxes into mYear, mMonth
				// and mChecked, and saves them, before any query reads those fields.
				onPause();
				
				mQueryResult = "";
				mQueryResultCount = 0;
				mProgressIndex    = 0;
				
				if (AppInfo.DEBUG) Log.e("TableTennisTime", "onCreate():clicked");
				lengthy_id = LENGTHY_ID_QUERY;
				doLengthyCalc();
			}
		});

		Button b2 = (Button) findViewById(R.id.bcancel);
		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Fills the widgets from saved preferences; the widget fields must already be bound above,
		// or onResume would dereference null.
		onResume();
    }   // onCreate

	private String queryServer() {
		// Fetch the ITTF calendar page of the current year for the region at mProgressIndex
		// and collect one "region|from-to|name|-|-|-" line per tournament
		Date date = new Date();
		// The URL always asks for the current calendar year (getYear counts from 1900); the user's
		// year only filters rows later in isGoodDate.
		mQueryString = "http://www.old.ittf.com/ittf_calendar/calendar1.asp?s_Year=" +
								(date.getYear()+1900) + "&Reg=" + mURL[mProgressIndex];
		// An unchecked region adds nothing, but mHandler still moves on to the next index.
		if ((!mChecked[mProgressIndex])||(mProgressIndex >= mChecked.length)) return "";
		if (AppInfo.DEBUG) Log.e("TableTennisTime", "makeQueryString(): mQueryString = " + mQueryString);

		String res = "";
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpGet httpget = new HttpGet(mQueryString);
	    httpget.setHeader("User-Agent", String.format("%s/%s (Linux; Android)", 
	    		"x", "1.00"));
	    try {
	        HttpResponse response = httpclient.execute(httpget);
	        
	        int status = response.getStatusLine().getStatusCode();
		    // Any status other than 200 adds nothing for this region.
		    if (status != HTTP_STATUS_SUCCESS) return "";
		    
	        InputStream is = response.getEntity().getContent();	        
	        // The whole body is copied into memory in 4 KB reads, then decoded with the platform
	        // default charset.
	        BufferedInputStream bis = new BufferedInputStream(is, 1024*1024);
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        BufferedOutputStream bos = new BufferedOutputStream(baos, 1024*1024);
	        
	        byte[] bytes = new byte[4096];
	        int len;
	        while ((len = bis.read(bytes)) != -1) bos.write(bytes, 0, len);
	        bos.flush();
	        
	        String s = new String(baos.toByteArray());
	        is.close(); bis.close(); bos.close(); baos.close();
	        
	        // Remove newline, non-breaking-space
	        s = s.replaceAll("\n", "");
	        s = s.replaceAll("&nbsp;", "");
	        
	        // [0] = From
	        // [1] = To
	        // [2] = Region
	        // [3] = Country
	        // [4] = City
	        // [5] = Event
	        // [6] = Tourney Name
	        // [7] = Stage
	        // [8] = Medals
	        String[] a = new String[9];
	
    	    // Table cells are read only after the "Last Update<" marker; a page without it adds no
    	    // rows.
    	    int i1 = s.indexOf("Last Update<");
    	    if (i1 > -1) {
    	        String res1 = "";
    	    	int col = 0;
    	        while (true) {
    	    		// Each pass finds the next "<td " cell after the previous cell's end; its text
    	    		// sits between the end of the opening tag (p3) and "</td>".
    	    		int p1 = s.indexOf("<td ", i1+5);
    	    		int p2 = s.indexOf("</td>", p1+1);
    	    		int p4 = s.indexOf("</table>", p1+1);
    	    		// Running out of cells ends the scan and returns the rows gathered so far.
    	    		if ((p1 < 0)||(p2 < 0)) return res1;
    	
    	    		if ((p1 > -1)&&(p2 > -1)) {
    	        		int p3 = s.indexOf(">", p1+2);
    	        		String ss = s.substring(p3+1, p2).trim();
    	        		a[col] = getField(ss, col);
    	        		col++;
    	        		// Nine consecutive cells make one calendar row; col then wraps to 0 for
    	        		// the next row.
    	        		if (col >= a.length) {
    	        			col = 0;
    	        			if (isGoodDate(a[0])) {
    	            			// a[2] already holds "link|name|code" from getField, so a row
    	            			// looks like "link|Germany|GER|03/05/2010-03/07/2010|Title|-|-|-".
    	            			String eol = a[2] + "|" + a[0] + "-" + a[1] + "|" + a[6] + "|-|-|-" + "\n";
    	            			res1 += eol;
    	                		if (AppInfo.DEBUG) Log.e("TableTennisTime", "queryServer(): res = " + res1);
    	            			
    	                		mQueryResultCount++;
    	        			}
    	        		}
    	        		// Moving i1 to this cell's end makes the next search start past it.
    	        		i1 = p2;
    	    		} else break;
    	        }
        		return s;                        
    	    } else {
        		if (AppInfo.DEBUG) Log.e("TableTennisTime", "queryServer(): no events for " + mQueryString);
    	    }
	    } catch (Exception e) {
	    	Log.e("TableTennisTime", "queryServer(): Error: " + e.toString());
	    }
	    return res;
	}   // queryServer

	/**
	 * Keeps a row whose start month is not later than the chosen year and month; with either of
	 * them 0 every row is kept.
	 */
	private boolean isGoodDate(String str) {
		boolean r = true;
		// 0        1
		// 1234567890
		// 02/04/2010
		if ((mYear == 0)||(mMonth == 0)) return r;
		// For 2010 and month 3, s0 is "201003"; a row dated "05/12/2010" parses to [5,12,2010],
		// giving "201005", which sorts after s0 and is dropped, while "02/04/2010" gives "201002"
		// and is kept.
		String s0 = String.format("%04d%02d", mYear, mMonth);
		String s1 = str.replaceAll("-", "/");
		int[] a = parseInt(s1);
		try {
			s1 = String.format("%04d%02d", a[a.length-1], a[0]);
		} catch (Exception e) { }
		if (s0.compareTo(s1)<0) r = false;
		return r;
	}   // isGoodDate
	
	/**
	 * Normalizes one table cell by column: 0 and 1 are dates, 2 is the region link and name, 6 is
	 * the title; other columns come back trimmed.
	 */
	private String getField(String s, int col) {
		if (AppInfo.DEBUG) Log.e("TableTennisTime", "getField(): col = " + col + ", s = " + s);
		switch (col) {
		case 0:
		case 1:
			/*----------------------------------------
			 *  [0] = From
			 *  [1] = To
			 *  Convert date from 'Mar 05 2010'
			 *                to '03/05/2010'
			 *----------------------------------------*/
			s = s.trim();
			// "Mar 05 2010" splits into ["Mar","05","2010"].
			String[] ary1 = parse(s, " ");
			try {
				int month = 1;
				for (int i=0; i<months.length; i+=1) {
					// The first month name that contains the token wins, so "Mar" gives 3 and
					// "03/05/2010"; an unknown token leaves month 1.
					if (months[i].indexOf(ary1[0]) > -1) {
						month = i+1; break;
					}
				}
				s = String.format("%02d", month) + "/" + ary1[1] + "/" + ary1[2];
			} catch (Exception e) {
				// Fewer than three tokens throws an index error and yields this placeholder date.
				s = "00/00/0000";
			}
			break;
		case 2: {
			/*----------------------------------------------------
			 *  [2] = Region, parsed into "<US> USA"
			 *                   ^      ^
			 *			URL-Begin    URL-End
			 *----------------------------------------------------*/
			String v = "-|";
	        int p1 = s.indexOf("http");
	        if (p1 < 0) {
	        	// A relative link is taken after `href="`, which is six characters long.
	        	p1 = s.indexOf("href=");
	        	if (p1 > -1) p1 += 6;
	        }
	        int p2 = s.indexOf("\"",p1+4);
	        if ((p1 > -1)&&(p2 > -1)) {
	        	String url = s.substring(p1, p2);
	        	url = url.trim();
	        	
	        	if ((url.indexOf("http")<=-1)&&(url.indexOf("HTTP")<=-1)) {
		        	// Links without a scheme get the site root in front.
		        	url = "http://www.ittf.com/" + url;               // Map link
	        	}
	        	
	        	int p3 = s.indexOf(">",p2+1);
	        	// The visible text after the tag's closing ">" replaces the cell.
	        	s = s.substring(p3+1).trim();
				v = url + "|";
	        }
	        
			if (AppInfo.DEBUG) Log.e("TableTennisTime", "getField(): col = " + col + ", v = " + v + ", s = " + s);
	        
	        if (s.indexOf('(')>-1) {
	        	int p3 = s.lastIndexOf('(');
	        	int p4 = s.lastIndexOf(')');
	        	// Text is split at its last parentheses, so "Germany (GER)" becomes
	        	// "link|Germany|GER"; without them the code part is "-".
	        	s = v + s.substring(0,p3).trim() + "|" + s.substring(p3+1,p4).trim();
	        } else {
				s = v + s + "|" + "-";
	        }
			if (AppInfo.DEBUG) Log.e("TableTennisTime", "getField(): col = " + col + ", v = " + s);
		} break;
		
		case 6: {
			/*----------------------------------------------------
			 *  [6] = Tournament name, just need the title
			 *		  <x><b>Tournament Title</b><x>
			 *                ^               ^
			 *                p1              p2
			 *----------------------------------------------------*/
			int p1 = s.indexOf("<b>");
			// Only the text between the first "<b>" and the following "</b>" is kept; a missing or
			// empty title gives "-".
			int p2 = s.indexOf("</b>",p1+3);
			if ((p1 > -1)&&(p2 > -1)) {
				// <b>Tournament Title</b>
				//     ^               ^
				// 0='<', 1='b', 2='>', 3=^...
				String ps = s.substring(p1+3,p2).trim(); 
				if (AppInfo.DEBUG) Log.e("TableTennisTime", 
					"getField(): col = " + col + ", p1 = " + p1 + ", p2 = " + p2 + ", ps = " + ps);
				s = ps.trim();
				if (s.length() == 0) s = "-";
			} else s = "-";
		} break;
		
		}   // switch
		return s.trim();
	}   // getField
	
	// return an array of strings
	String[] parse(String s, String delim) {
		// Text from the first '#' on is cut off before the string is split into tokens.
		int p = s.indexOf("#");
		
		if (p > -1) s = s.substring(0,p);
		s.trim();
		
		StringTokenizer st = new StringTokenizer(s, delim);
		int cnt = st.countTokens();
		String[] a = new String[cnt];
		for (int i=0; i<a.length; i+=1) {
			String s1 = st.nextToken().trim();
			a[i] = s1;
		}
		return a;
	}   // parse
	
	/**
	 * Splits a slashed date into numbers; a token that starts with a letter counts as 0, while
	 * other text that is not a number makes Integer.parseInt throw.
	 */
	int[] parseInt(String s) {
		int p = s.indexOf("#");
		
		if (p > -1) s = s.substring(0,p);
		s = s.trim();
		
		StringTokenizer st = new StringTokenizer(s, "/");
		int cnt = st.countTokens();
		int[] a = new int[cnt];
		for (int i=0; i<a.length; i+=1) {
			String s1 = st.nextToken();
			char c = s1.charAt(0);
			if (Character.isLetter(c)) {
				a[i] = 0;
			} else a[i] = Integer.parseInt(s1);
		}
		return a;
	}  // parseInt

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The dialog is built once and reused, so its title is set here each time it is shown,
		// naming the current region.
		if (id == DIALOG_PROGRESS) {
			((AlertDialog) dialog).setTitle("Get '" + mRegion[mProgressIndex] + "'");
		}    // if
		super.onPrepareDialog(id, dialog);
	}    // onPrepareDialog

	protected ProgressDialog mypd = null;
	/**
	 * Built on the UI thread, so each message from a worker thread is handled there and can touch
	 * dialogs and start activities.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismisses only when doLengthyCalc showed the dialog, which it did only for a checked
			// region.
			if (mChecked[mProgressIndex]) mypd.dismiss();
			if (msg.what == HANDLER_ID_QUERY) {
				if (AppInfo.DEBUG) Log.e("TableTennisTime", 
						"handleMessage(): mProgressIndex = " + mProgressIndex +
						", mQueryResult = " + mQueryResult +
						", mQueryResultCount = " + mQueryResultCount);
				mProgressIndex += 1;
				// After the sixth region, the collected rows, their count and the ITTF flag go to
				// TourneyListActivity.
				if (mProgressIndex >= mChecked.length) {
					showMyToast("Finished getting all ITTF tournament schedules");
					
			        Bundle b = new Bundle();
			        b.putInt("tourneycount", mQueryResultCount);
			        b.putString("tourneylist", mQueryResult);
		    		b.putBoolean("ittf", true);						// IS ITTF!!
					
					Intent i = new Intent(TourneyITTFActivity.this, TourneyListActivity.class);
		            i.putExtras(b);
		            startActivity(i); 
					mProgressIndex = 0;
				} else {
					lengthy_id = LENGTHY_ID_QUERY;
					doLengthyCalc();
				}
			}
			super.handleMessage(msg);
		}    // handleMessage
	};   // mHandler

	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_PROGRESS:
			// The dialog object is kept in mypd so that mHandler can dismiss it.
			if (mypd == null) mypd = new ProgressDialog(this);
			mypd.setIcon(R.drawable.ttticon1);
			mypd.setTitle("Get Tourney Info");
			mypd.setMessage("Please wait...");
			mypd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mypd.setButton2("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancel only closes the dialog; the running query and the following regions
					// continue.
					mypd.dismiss();				
				}
			});
			return mypd;
        }    //switch
        
		return null;
	}    //onCreateDialog

	private Thread mWorker;	// the query running now, if any

	/**
	 * Runs one region's query off the UI thread; each message it posts to mHandler triggers the
	 * next call, chaining through all regions.
	 */
	private void doLengthyCalc() {
		if (mChecked[mProgressIndex]) showDialog(DIALOG_PROGRESS);
		mWorker = new Thread() {
			@Override
			public void run() {
				lengthy_s = "";
				try {
					if (lengthy_id == LENGTHY_ID_QUERY) {
						mQueryResult += queryServer();
						if (AppInfo.DEBUG) Log.e("TableTennisTime", 
								"doLengthyCalc(): mProgressIndex = " + mProgressIndex +
								", mQueryResult = " + mQueryResult +
								", mQueryResultCount = " + mQueryResultCount);
					}
					Message msg = new Message();
					msg.what = HANDLER_ID_QUERY;
					// If run throws before this point, no message is sent, so the chain of regions
					// stops and lengthy_s holds the error text.
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					lengthy_s = "[ERROR]: " + e.toString();
				}
			};    // run
		};    // thread
		mWorker.start();
	}    // doLengthyCalc

	// Restores the saved filter settings
	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences prefs = getSharedPreferences("TableTennisTimePrefs", Context.MODE_PRIVATE);
		
		// Saved values win; the current fields are only defaults when nothing has been stored.
		ettyear.setText(prefs.getInt("year", mYear) + "", TextView.BufferType.EDITABLE);
		ettmonth.setText(prefs.getInt("month", mMonth) + "", TextView.BufferType.EDITABLE);
		mChecked[0] = prefs.getBoolean("tolympic", mChecked[0]);
		cbtolympic.setChecked(mChecked[0]);
		mChecked[1] = prefs.getBoolean("tworld", mChecked[1]);
		cbtworld.setChecked(mChecked[1]);
		mChecked[2] = prefs.getBoolean("tcontinent", mChecked[2]);
		cbtcontinent.setChecked(mChecked[2]);
		mChecked[3] = prefs.getBoolean("tprotour", mChecked[3]);
		cbtprotour.setChecked(mChecked[3]);
		mChecked[4] = prefs.getBoolean("tchallenge", mChecked[4]);
		cbtchallenge.setChecked(mChecked[4]);
		mChecked[5] = prefs.getBoolean("tjunior", mChecked[5]);
		cbtjunior.setChecked(mChecked[5]);
	}    // onResume

	// Saves the filter settings
	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferences.Editor prefEditor = 
				getSharedPreferences("TableTennisTimePrefs", Context.MODE_PRIVATE).edit();

		mYear = 0;
		if ((ettyear.getText() != null)&&
			(ettyear.getText().toString().trim().length() > 0)) {
			// The text is trimmed and must be a plain integer for Integer.valueOf to parse it.
			mYear = Integer.valueOf(ettyear.getText().toString().trim());
		}
		prefEditor.putInt("year", mYear);
		
		mMonth = 0;
		if ((ettmonth.getText() != null)&&
			(ettmonth.getText().toString().trim().length() > 0)) {
			mMonth = Integer.valueOf(ettmonth.getText().toString().trim());
		}
		prefEditor.putInt("month", mMonth);
		
		mChecked[0] = cbtolympic.isChecked();
		prefEditor.putBoolean("tolympic", mChecked[0]);
		mChecked[1] = cbtworld.isChecked();
		prefEditor.putBoolean("tworld", mChecked[1]);
		mChecked[2] = cbtcontinent.isChecked();
		prefEditor.putBoolean("tcontinent", mChecked[2]);
		mChecked[3] = cbtprotour.isChecked();
		prefEditor.putBoolean("tprotour", mChecked[3]);
		mChecked[4] = cbtchallenge.isChecked();
		prefEditor.putBoolean("tchallenge", mChecked[4]);
		mChecked[5] = cbtjunior.isChecked();
		prefEditor.putBoolean("tjunior", mChecked[5]);
		
		// commit writes the preferences before the query thread starts reading mYear, mMonth and
		// mChecked.
		prefEditor.commit();
	}    // onPause
	
	// Called when the application is minimized
	@Override
	protected void onStop() {
		super.onStop();
	}    // onStop

}

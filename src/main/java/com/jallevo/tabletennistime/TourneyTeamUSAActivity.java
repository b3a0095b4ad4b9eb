/*
 * Lets the user pick USA table tennis regions and an optional year and month limit. It then
 * fetches each chosen region's event listing page from the Team USA site one region at a time,
 * scrapes the events out of the HTML into pipe-separated lines, and hands the joined text to
 * TourneyListActivity. A button click saves the screen settings, resets the shared progress state
 * and calls doLengthyCalc. doLengthyCalc runs queryServer on a new thread for the region at
 * mProgressIndex and posts a message to mHandler. The handler runs on the activity's thread; it
 * advances mProgressIndex and either starts the next region or, once past the last one, opens the
 * list.
 */
package com.jallevo.tabletennistime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TourneyTeamUSAActivity extends Activity {
	private static final int HTTP_STATUS_SUCCESS = 200;
	private static final String[] mURL = {"major.shtml","east.shtml","midwest.shtml","mountain.shtml","north.shtml","northwest.shtml","pacific.shtml","southcentral.shtml","southeast.shtml"};
	/**
	 * Region identifiers, indexed like mRegion and mChecked; queryServer puts the entry for
	 * mProgressIndex between URL-encoded braces in the RegionId parameter. Entry 0 is empty.
	 */
	private static final String[] mRegionCode = {"","4A6EB62E-21A3-46ED-A5F9-C057DC7F4AF7","79FD5FB5-3439-4513-9FAA-9F45A9AA4644","C8678E7E-A8CB-48E0-8F8B-4F1378B037E7","494173C1-4858-47B8-8B1E-1B19EC19CF47","EB6E5685-0066-4E8A-823B-A6268FE7DE53","CA92D2D2-E2B8-4C56-AA36-88BA3A2724B5","F5D75C9A-BDA9-4DC3-A3DF-510B2A6C82A2","CE05B96F-3A79-4DF1-858A-EAFF722740E7"};
	/**
	 * Which regions to fetch, by the same index. It is static, so the choice outlives one activity
	 * instance. Slots 1 to 8 are loaded from preferences and saved to them; slot 0 (MAJOR) has no
	 * checkbox here, and when true it makes queryServer fetch every region.
	 */
	private static boolean[] mChecked = {false,false,false,false,false,false,false,true,false};
	/**
	 * Display names by index, used in the progress dialog title and in the debug logs.
	 */
	private static final String[] mRegion = {"All Regions","East","Midwest","Mountain","North","Northwest","Pacific","South Central","Southeast"};
	/**
	 * Indexes shared by mRegionCode, mRegion and mChecked.
	 */
	private static final int MAJOR = 0;
	private static final int EAST = 1;
	private static final int MIDWEST = 2;
	private static final int MOUNTAIN = 3;
	private static final int NORTH = 4;
	private static final int NORTHWEST = 5;
	private static final int PACIFIC = 6;
	private static final int SOUTHCENTRAL = 7;
	private static final int SOUTHEAST = 8;	
	/**
	 * Region being fetched now. The worker thread reads it and only the handler or the button
	 * advances or resets it; the handler acts after the worker has posted, so each worker sees a
	 * stable index.
	 */
	private static int mProgressIndex = 0;
	/**
	 * The first three letters of a scraped month are matched against these; position plus one
	 * gives the month number.
	 */
	private static final String[] mMonths = { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC" };
	/**
	 * Chooses which job the worker thread runs; only LENGTHY_ID_QUERY does anything in
	 * doLengthyCalc.
	 */
	public static int lengthy_id = 0;
	/**
	 * Holds an error text when the worker thread throws; cleared at the start of each worker run.
	 */
	public static String lengthy_s = "";				
	private static final int LENGTHY_ID_QUERY = 4000;
	protected static final int HANDLER_ID_QUERY = 5000;
	private static final int DIALOG_PROGRESS = 2000;
	
	// data elements
	private CheckBox cbteast;
	private CheckBox cbtmidwest;
	private CheckBox cbtmountain;
	private CheckBox cbtnorth;
	private CheckBox cbtnorthwest;
	private CheckBox cbtpacific;
	private CheckBox cbtsouthcentral;
	private CheckBox cbtsoutheast;
	private EditText ettyear;
	private EditText ettmonth;	
	/**
	 * Upper limit for kept events, read from the screen in onPause; 0 in either field turns the
	 * filter off in isGoodDate.
	 */
	private int mYear = 0;	
	private int mMonth = 0;
	private String mWebsite = "www.teamusa.org";
	/**
	 * Records from all regions are appended here by the worker threads and read by the handler
	 * after the last region.
	 */
	private String mQueryString = "";
	private String mQueryResult = "";
	private int mQueryResultCount = 0;
	
	/**
	 * Created once in onCreateDialog and reused for every region.
	 */
	protected ProgressDialog mypd = null;		
	/**
	 * Created while the activity is constructed, so messages are handled on that thread's looper,
	 * not on the worker thread.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// update the selected region
			if (mChecked[mProgressIndex]) {
				// doLengthyCalc only showed the dialog for a checked region, so it is only
				// dismissed for one.
				mypd.dismiss();
			}
			if (msg.what == HANDLER_ID_QUERY) {
				// get the next one
				mProgressIndex++;
				// Past the last index means every region has been tried, fetched or skipped.
				if (mProgressIndex >= mChecked.length) {					
					// The button shows the dialog even when no region is checked.
					mypd.dismiss();
					showMyToast("Finished getting all USATT tournament schedules");
					
		  	    	if (AppInfo.DEBUG) {
		  	    		Log.e("TableTennisTime", "TourneyTeamUSAActivity.handleMessage(): mQueryResult = \""+ mQueryResult +"\"");
		  	    	}

					// TourneyListActivity receives the record count, the newline-separated records
					// and an ittf flag of false.
					Bundle b = new Bundle();
					b.putInt("tourneycount", mQueryResultCount);					
				    b.putString("tourneylist", mQueryResult);
				    b.putBoolean("ittf", false); // USA
				    Intent i = new Intent(TourneyTeamUSAActivity.this, TourneyListActivity.class);
				    i.putExtras(b);		
				    startActivity(i);

				    // done, reset
				    mProgressIndex = 0;
					
				} else {
					// init 
					lengthy_id = LENGTHY_ID_QUERY;				
					// Starts the worker for the region that mProgressIndex now points at.
					doLengthyCalc(); 				    
				}
			}			
			super.handleMessage(msg);
		}
	};
	/**
	 * Shows msg for a long duration using the custom my_toast layout with the app icon.
	 */
	void showMyToast(String msg)
	{
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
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
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);    	
		
    	// Lifts every thread-policy check for this thread on API 9 and later.
    	if (Build.VERSION.SDK_INT >= 9) {
    		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();	
    		StrictMode.setThreadPolicy(policy);
    	}
    	    	
        setContentView(R.layout.tourney);
        
        ettyear = (EditText) findViewById(R.id.ettyear);
        ettmonth = (EditText) findViewById(R.id.ettmonth);
    	cbteast = (CheckBox) findViewById(R.id.cbteast);
    	cbtmidwest = (CheckBox) findViewById(R.id.cbtmidwest);
    	cbtmountain = (CheckBox) findViewById(R.id.cbtmountain);
    	cbtnorth = (CheckBox) findViewById(R.id.cbtnorth);
    	cbtnorthwest = (CheckBox) findViewById(R.id.cbtnorthwest);
    	cbtpacific = (CheckBox) findViewById(R.id.cbtpacific);
    	cbtsouthcentral = (CheckBox) findViewById(R.id.cbtsouthcentral);
    	cbtsoutheast = (CheckBox) findViewById(R.id.cbtsoutheast);
    	
        // Set the click listener for the game button
		final Button bcheckgame = (Button) findViewById(R.id.bcheckgame);
		bcheckgame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A search pressed while the last one still runs waits for it.
				if (mWorker != null && mWorker.isAlive()) return;
				
				// save the current settings
				onPause();
				
				// The title is set in onPrepareDialog from mProgressIndex, which is reset only
				// after this call.
				showDialog(DIALOG_PROGRESS);
				// Clears the results of any earlier search before the chain of regions starts
				// again at index 0.
				mQueryResult = "";
				mQueryResultCount = 0;
				mProgressIndex = 0;

		    	if (AppInfo.DEBUG) {
		    		Log.e("TableTennisTime", "TourneyTeamUSAActivity.onCreate():clicked");
		    	}
				
				// init 
				lengthy_id = LENGTHY_ID_QUERY;				
				doLengthyCalc();
			}
		});
		
		// Button to cancel out
		final Button bcancel = (Button) findViewById(R.id.bcancel);
		bcancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Leaves without searching.
				finish();
			}
		});
		
		// get preferences
		onResume();
    }	
	
	/**
	 * Fetches one region's page and returns its events as newline-terminated records, or "" when
	 * the region is skipped or the server does not answer 200. Each kept record also increments
	 * mQueryResultCount. A parse error part way through returns the records built so far.
	 */
	private String queryServer() throws Exception {
		
		// A region is fetched when its own box is checked or when slot 0 is set.
		if (!mChecked[mProgressIndex] && !mChecked[MAJOR]) {
			return "";
		}
		
		if (mProgressIndex < mChecked.length) {
			// Builds the URL as https, mWebsite, the events path, the region code between %7b and
			// %7d, and page 1.
			mQueryString = "https://" + mWebsite + "/USA-Table-Tennis/Events?RegionId=%7b"+ mRegionCode[mProgressIndex] +"%7d&pg=1";
		} else {
			return "";
		}
		if (AppInfo.DEBUG) {
			Log.e("TableTennisTime", "TourneyTeamUSAActivity.makeQueryString(): mQueryString = " + mQueryString);
		}
	  	
		String result = ""; 
		
    	HttpClient httpclient = new DefaultHttpClient();
    	  
    	// form the query
		HttpGet httpget = new HttpGet(mQueryString);    
		// Sends the fixed agent text x/1.00 (Linux; Android).
		httpget.setHeader("User-Agent", String.format("%s/%s (Linux; Android)", "x", "1.00"));
								
  	    try	{	
   	  	    HttpResponse response = httpclient.execute(httpget);
    		StatusLine status = response.getStatusLine();
			// A non-200 answer ends this region with no records; the chain still moves on.
			if (status.getStatusCode() != HTTP_STATUS_SUCCESS) {
				if (AppInfo.DEBUG) {
					Log.e("TableTennisTime", "TourneyTeamUSAActivity.queryServer(): region = \""+ mRegion[mProgressIndex]  +"\", status line = " + status.toString());
				}
				return "";
			}    
	  	    
		    // read data
			HttpEntity entity = response.getEntity();			
	    	InputStream instream = entity.getContent();						    
			// The whole body is copied into memory with 100 KB buffers and decoded with the
			// platform default charset.
			final BufferedInputStream in = new BufferedInputStream(instream, 102400);    

			// copy to memory
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final BufferedOutputStream out = new BufferedOutputStream(byteArrayOutputStream, 102400);
			byte read[] = new byte[102400];
			int n = 0;
			while ((n = in.read(read)) != -1) {
				out.write(read, 0, n);
			}
			out.flush();	

	    	// grab the data
	    	final String xml = new String(byteArrayOutputStream.toByteArray());	    			    		
	    	
	    	// goodbye
		    instream.close();
		    in.close();
		    out.close();
		    byteArrayOutputStream.close();		    
	  	    
	    	String s = xml;
	    	// Newlines are removed so each table cell can be found with plain indexOf.
	    	// Non-breaking space entities are dropped, apostrophe entities are restored, and &amp;
	    	// becomes the word "and".
	    	s = s.replace("\n",""); // flatten
	    	s = s.replace("&nbsp;","");
	    	s = s.replace("&#39;","'"); // apostrophe
	    	s = s.replaceAll("&amp;","and");
	    	
        	// Slot 0 holds path|name, 1 the location, 3 the date, 4 the stars and 5 filler; slot 2
        	// is never filled.
        	String[] eventstuff = new String[6];
	    	    			
	    	// just get the part we want
	    	int startpos = s.indexOf(">Event Type</div");
	    	int endpos = s.indexOf("\"fullsite\""); 
	    	if (AppInfo.DEBUG) {
	    		Log.e("TableTennisTime", "TourneyTeamUSAActivity.queryServer(): startPos = " + startpos + ", endPos = " + endpos);
	    	}
	    	// When both markers are found in order, the text is cut down to the event table.
	    	// Otherwise the whole page is kept, but the check below then finds nothing.
	    	if (startpos >  -1 && endpos > -1 && endpos > startpos) {
	    		s = s.substring(startpos, endpos).trim();
	    		if (AppInfo.DEBUG) {
	    			Log.e("TableTennisTime", "TourneyTeamUSAActivity.queryServer(): s = " + s);
	    		}
	    	}
	    	
	    	// current year and month
			Date myDate;
			myDate = new Date();
	    	// Date.getYear counts from 1900 and getMonth from 0, so these hold the calendar year
	    	// and the month 1 to 12.
	    	int year = myDate.getYear() + 1900;
	    	int eventmonth = myDate.getMonth() + 1;
			
	    	if (startpos > -1 && endpos > -1 && s.length() > 10)
    		{
	    		int nextpos = 0; // start search here
	    		int eventdate = 0; 
	    		String eventtime = "";
	    		// Each pass reads one event row; a missing marker or a failed field ends the loop.
	    		while (startpos > -1 && endpos > -1) {	    	    
	    			startpos = s.indexOf("event-date-cell", nextpos); 
	    			endpos = s.indexOf("</p>", startpos + 4); 
					if (startpos > -1 && endpos > -1) { 
						// Skips the 15-character marker and the two characters after it, landing
						// on the date text.
						startpos += 17;
    	    			// format date/time
    	    			String z = s.substring(startpos, endpos).trim();
						// Turns commas, dots and spaces into "/" and closes up " - ". For example,
						// "Mar 5 - 7, YYYY" becomes "Mar/5-7/YYYY".
						z = z.replace(" ,",",").trim();
						z = z.replace(", ",",");
						z = z.replace(",","/");	
						z = z.replace(" .",".");
						z = z.replace(". ",".");
						z = z.replace(".","/");
						z = z.replace(" - ","-");
						z = z.replace(" - ","-");
						z = z.replace("<p>","");
						z = z.replace("</p>","");
						z = z.replace("  "," ");				
						z = z.replace(" ","/"); // sync with data from server (after nbsp conversion above)
				    	if (AppInfo.DEBUG) {
				    		Log.e("TableTennisTime", "TourneyTeamUSAActivity.queryServer(): ("+ mQueryResultCount +") z = "+ z);
				    	}						
						 
						// Fewer than three tokens ends the whole region, returning the records so
						// far.
						String[] datetime = parse(z);
						if (datetime.length < 3) {
							return result;
						} 
						// trim all of them to clean up whitespace
						datetime[1] = datetime[1].replace(" ", "").trim();
						
						// get the date for lengthy
						eventdate = -1;
						// The day is the number before any "-" of a range, one or two digits. If it
						// is not a number, the exception is caught by the outer catch and this
						// region ends with the rows already built.
						eventdate = Integer.parseInt(datetime[1].split("-")[0].trim());
    				    if (AppInfo.DEBUG) {
    				    	Log.e("TableTennisTime", "TourneyTeamUSAActivity.queryServer(): ("+ mQueryResultCount +") eventdate = "+ eventdate);
    				    }

						// get the month
						String m = datetime[0].trim().toUpperCase().substring(0,3);		
						// Tries each month name in order and stops at the first match, so n1
						// becomes 1 to 12, or stays -1 when none matches.
						int n1 = -1;
						for (int m2=0; m2<mMonths.length && n1<0; m2++) {
							n1 = m.indexOf(mMonths[m2],0);
							if (n1 > -1) {
								// found it: 0=JAN, 1=FEB, etc, so...
								n1 = m2 + 1;
							} 
						}
						int eventmonth2 = n1;
    				    if (AppInfo.DEBUG) {
    				    	Log.e("TableTennisTime", "TourneyTeamUSAActivity.queryServer(): ("+ mQueryResultCount +") eventmonth = "+ eventmonth2);
    				    }
    				    
    				    int eventyear = year;
    				    // The page's year token is not used; a month earlier than the current one
    				    // is taken as next year. For example, in month 11 an event in month 2 gets
    				    // year plus one.
    				    if (eventmonth > eventmonth2) {
    				    	eventyear = year + 1;
    				    }
    				    if (AppInfo.DEBUG) {
    				    	Log.e("TableTennisTime", "TourneyTeamUSAActivity.queryServer(): ("+ mQueryResultCount +") eventyear = "+ eventyear);
    				    }
							
						// An unknown month ends the loop.
						if (eventmonth2 > -1) {
							// reconstruct it in US format mm/dd/yyyy
							n1 = eventmonth2; 
							// Keeps the day range as scraped, e.g. "3/5-7/YYYY".
							eventtime = n1 + "/"+ datetime[1] + "/" + eventyear;
							eventstuff[3] = eventtime;
        				    if (AppInfo.DEBUG) {
        				    	Log.e("TableTennisTime", "TourneyTeamUSAActivity.queryServer(): ("+ mQueryResultCount +") eventtime = "+ eventstuff[3]);
        				    }
						} else {
							break; // finished parsing everything					                
						}
	    				
	    	    		// get the link to the event page
	    	    		startpos = endpos + 5; 
	    	    		// The link path is the text between href=" and the next quote-angle pair;
	    	    		// an empty path becomes "-".
	    	    		int startpos0 = s.indexOf("href=\"",startpos); 
	    	    		endpos = s.indexOf("\">",startpos0 + 6);
	    	    		if (startpos0 < 0 || endpos < 0) {
	    	    			break;
	    	    		}
	    	    		String eventpath = s.substring(startpos0 + 6, endpos).trim();
	    	    		if (eventpath.length() == 0) eventpath = "-";
	    	    		// get the tournament name
	    	    		int startpos2 = endpos + 2;
	    	    		// The name runs to the closing anchor tag, or to the cell end when the row
	    	    		// has no link.
	    	    		int endpos2 = s.indexOf("</a>",startpos2);
	    	    		// no link - just do name
	    	    		if (endpos2 < 0) {
		    	    		endpos2 = s.indexOf("</td>",startpos2); 
	    	    		}
    	    			String eventname = s.substring(startpos2, endpos2).trim();
	    	    		if (eventname.length() == 0) eventname = "-";
	    	    		// event
    	    			eventstuff[0] = eventpath +"|"+ eventname;
    				    if (AppInfo.DEBUG) {
    				    	Log.e("TableTennisTime", "TourneyTeamUSAActivity.queryServer(): ("+ mQueryResultCount +") event = "+ eventstuff[0]);
    				    }
    	    	    
	    	    		// get the city
	    	    		startpos = s.indexOf("event-location-cell",endpos2 + 4); 
	    	    		endpos = s.indexOf("</p",startpos+1); 
	    	    		if (startpos > -1 && endpos > -1) {
		    	    		// Skips the 19-character marker and two more characters.
		    	    		String eventlocation = s.substring(startpos + 21, endpos).trim();
		    	    		eventlocation = eventlocation.replace("<p>","").replace("</p>","").replace("\r","");
	    	    			if (eventlocation.trim().length() == 0) {
	    	    				eventlocation = "-";
	    	    			}
    	    			
	    	    			eventstuff[1] = eventlocation.trim();
    				    	if (AppInfo.DEBUG) {
    				    		Log.e("TableTennisTime", "TourneyTeamUSAActivity.queryServer(): ("+ mQueryResultCount +") location = "+ eventstuff[1]);
    				    	}
	    	    		} else {
	    	    			break;
	    	    		}
	    	    		
	    	    		// get the star category
	    	    		int starcount = 0;
	    	    		startpos = s.indexOf("event-cell-4", endpos + 5);
	    	    		endpos = s.indexOf("</p>",startpos+1);
	    	    		if (startpos > -1 && endpos > -1) {
		    	    		// Skips the 12-character marker and two more characters.
		    	    		String starcat = s.substring(startpos + 14, endpos).trim(); 
		    	    		starcat = starcat.replace("<p>","").replace("</p>","").replace("\r","");
		    	    		int i1 = starcat.indexOf("Star");
		    	    		if (i1 < 0) {
		    	    			starcount = 0;
		    	    		} else {
		    	    			// "3 Star" gives 3; a remainder that is not a number throws, and
		    	    			// the outer catch ends this region.
		    	    			starcount = Integer.parseInt(starcat.replace("Star","").trim());					                    			
		    	    		}
	    	    		} else {
	    	    			break;
	    	    		}
	    	    		
	    	    		// The star count is shown as that many asterisks, e.g. 3 gives "***"; no
	    	    		// star text gives "-".
	    	    		if (starcount == 0) {
		    	    		eventstuff[4] = "-";
	    	    		} else {
	    	    			eventstuff[4] = "";
	    	    			for (int i=0; i<starcount; i++) {
	    	    				eventstuff[4] += "*";
	    	    			}
	    	    		}
    				    if (AppInfo.DEBUG) {
    				    	Log.e("TableTennisTime", "TourneyTeamUSAActivity.queryServer(): ("+ mQueryResultCount +") star = "+ eventstuff[4]);
    				    }
    	    			
    	    			eventstuff[5] = "-|-|-";
    	    			
	    	    		// new game element (the unused slot 2 is skipped)
	    	    		if (isGoodDate(eventstuff[3])) {
	    	    			// Record layout: path|name|location|date|stars|-|-|-, eight fields
	    	    			// split by pipes.
	    	    			String newgame = eventstuff[0] + "|" + eventstuff[1] + "|" + eventstuff[3] + "|" + eventstuff[4] + "|" + eventstuff[5] + "\n";
	    	    			result += newgame;
    	    				mQueryResultCount++;
					    	if (AppInfo.DEBUG) {
					    		Log.e("TableTennisTime", "TourneyTeamUSAActivity.queryServer(): ("+ mQueryResultCount +") "+ newgame);
					    	}
	    	    		}		    	    			
    	    			
		    	    	// move up new start pos
						nextpos = s.indexOf("striped-grid-row", endpos + 5); 
						// The next row marker sets where the following event-date search starts;
						// without one, the region is done.
						if (nextpos < 0) {
							// all done
							break;
						}
    	    		} else {
    	    			break;
    	    		}
	    	    } // end while events
    		} else {
    	    	if (AppInfo.DEBUG) {
    	    		Log.e("TableTennisTime", "TourneyTeamUSAActivity.queryServer(): no events for "+ mQueryString);
    	    	}
    	    }
  	    } catch (Exception e) {
  		   // Any exception here ends this region; the records built before it are still returned.
  		   Log.e("TableTennisTime", "TourneyTeamUSAActivity.queryServer(): Error: " + e.toString());
  	    }  
		return result;
	}

	// extract name/value pair from a key/value
	private String getField(String s, int pos) {
		String out = "";
		int pos0 = -1;
		int pos1 = -1;
		int pos2 = -1;
		int pos3 = -1;
		
		// Pulls one field out of a table cell text s; pos chooses the field. Unknown values of pos
		// give "".
		switch (pos) {
		case 0:
			// get the link (if any)
			pos0 = s.indexOf("=\"");
			// pos1 is first used as the length of the =" marker, then reused as the index of the
			// closing quote.
			pos1 = +2; 
			pos1 = s.indexOf("\"",pos0+pos1);
			if (pos0 > -1 && pos1 > -1) {
				String eventpath = s.substring(pos0+2, pos1).trim();
				if (eventpath.indexOf("http") < 0) {
					// Relative paths are joined to a fixed events base address.
					eventpath = "http://usatt.org/events/"+ eventpath;					
				}
				out +=  eventpath + "|";
			} else {
				out += "-|";
			}
			// get the name
			if (pos1 > -1) {
				// The name is the text between the first > after the link and the next <.
				pos2 = s.indexOf(">",pos1+1); 
				pos3 = s.indexOf("<",pos2+1); 
				if (pos2 > -1 && pos3 > -1) {
					out += s.substring(pos2+1, pos3).trim();
				} else {
					out += "-";
				}
			} else {
				pos2 = s.indexOf(">"); 
				pos3 = s.indexOf("<",pos2+2); 
				if (pos2 > -1 && pos3 > -1) {
					out = out + s.substring(pos2+1, pos3).trim();
				} else {
					out = out + s.trim();
				}
			}
			break;
		// Location text is returned as it is.
		case 1:
		case 2:
			out = s;
			break;
		case 3:
			// Dates have all spaces removed.
			out = s.replace(" ","");
			break;
		case 4:
			// get number of stars
			String str = s.trim();
			if (str.length() == 0) {
				out = "-";
			} else {
				// Text that is not a number throws to the caller.
				int starcount = Integer.parseInt(str);
				for (int i=0; i<starcount; i++) {
					out += "*";
				}
			}
			break;
		case 5:
			// get the start date
			pos1 = s.indexOf("to:");
			// The start date runs from after "to:" up to the quote-angle pair; fewer than 4
			// characters becomes "-".
			pos2 = s.indexOf("\">",pos1+1);
			if (pos1 > -1 && pos2 > -1) {
				String startdate = s.substring(pos1+3, pos2).trim();
				if (startdate.length() < 4) startdate = "-";
				out += startdate + "|";
			} else {
				out += "-|";
			}

			// get the end date
			if (pos2 > -1) {
				// The end date is the tag text after the quote-angle pair, up to the next <; fewer
				// than 2 characters becomes "-".
				pos2 += +2;
				pos3 = s.indexOf("<",pos2+1);
				if (pos2 > -1 && pos3 > -1) {
					String enddate = s.substring(pos2, pos3).trim();
					if (enddate.length() < 2) enddate = "-";
					out += enddate + "|";
				} else {
					out += "-|";
				}
				pos2 = pos3;
			} else {
				out += "-|";
			}
			
			// get the place
			pos0 = s.indexOf(",",pos2 + 1);
			if (pos0 > -1) {
				// The place is everything after the first comma past the end date; fewer than 5
				// characters becomes "-". The result is start|end|place.
				String place = s.substring(pos0+1, s.length()).trim();
				if (place.length() < 5) {
					place = "-";
				}
				out += place;
			} else {
				out += "-";
			}
			
			break;
		default:
			break;
		}
				
		return out;
	}
		
	
	/**
	 * Keeps an event unless it falls in a month after the saved year and month. Both sides are
	 * compared as zero-padded YYYYMM text, so string order matches date order. For example, with
	 * settings year Y and month 4, an event "3/5-7/Y" gives Y03, which is not after Y04, so it is
	 * kept.
	 */
	private boolean isGoodDate(String evdate) {
		// if not checking then it's a good date
		if (mYear == 0 || mMonth == 0) {
			return true;
		}

		// check this date
		String goodDate = String.format("%04d%02d", mYear, mMonth);
		
		// Splitting a day range into its own tokens leaves the month first and the year last.
		evdate = evdate.replace("-","/");
		
		// flip month
		int[] datetime = parseInt(evdate);
		String eventDate = String.format("%04d%02d", datetime[datetime.length-1], datetime[0]);	
		
		// event after the selected month so don't do this date
		if (goodDate.compareTo(eventDate) < 0) {
			// A later month than the limit drops the event from the results.
			return false;
		}
	
		return true;
	}		
	
    // take raw string, return array
    String [] parse(String line)
    {
	 // strip comments
	 int n = line.indexOf("#");
	 // Anything from # onward is dropped before splitting on "/".
	 if (n > -1) {
		 line = line.substring(0,n);
	 } 
	 line.trim();
	 
	 StringTokenizer myString;
	
	 // parse string
	 myString = new StringTokenizer(line, "/");
	 // StringTokenizer skips empty tokens, so repeated slashes do not create blank entries.
	 int i = myString.countTokens();
	 String[] out = new String[i];
	 i = 0;
	
	 while (myString.hasMoreTokens()) {
		 out[i] = myString.nextToken().trim();
		 i++;
	 }
	 return out;
    }
    
    // take raw string, return array
    int [] parseInt(String line)
    {
	 // strip comments
	 int n = line.indexOf("#");
	 if (n > -1) {
		 line = line.substring(0,n);
	 } 
	 line = line.trim();
	 
	 StringTokenizer myString;
	
	 // parse string
	 myString = new StringTokenizer(line, "/");
	 int i = myString.countTokens();
	 int[] out = new int[i];
	 i = 0;
	
	 while (myString.hasMoreTokens()) {
		 String tmp = myString.nextToken();
		 // Tokens starting with a letter stay 0. Other tokens that are not numbers throw, which
		 // inside queryServer ends the region.
		 char c = tmp.charAt(0);
		 if (!Character.isLetter(c)) {
	        	out[i] = Integer.parseInt(tmp);
		 }		 
         i++;
	 }
	 return out;
    }
    

	/**
	 * Retitles the reused dialog with the current region's name each time it is shown.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_PROGRESS) {
			// reset the dialog title every time called
			((AlertDialog) dialog).setTitle("Get '"+ mRegion[mProgressIndex] +"'");
		}
		super.onPrepareDialog(id, dialog);
	}    
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case DIALOG_PROGRESS:
			if (mypd == null) {
				mypd = new ProgressDialog(this);
			}
			mypd.setIcon(R.drawable.ttticon1);
			mypd.setTitle("Get Tourney Info");
			mypd.setMessage("Please wait...");		
			mypd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cancel only closes the dialog; the handler keeps starting the remaining regions.
			mypd.setButton2("Cancel", new DialogInterface.OnClickListener() {		
				public void onClick(DialogInterface dialog, int which) {
					mypd.dismiss();	
				}
			});
			return mypd;	
		}
		return null;
	}

	/**
	 * Checked by the search button so that a second click is ignored while a fetch runs.
	 */
	private Thread mWorker;	// the query running now, if any

	// thread handler
	private void doLengthyCalc() {
		if (mChecked[mProgressIndex]) {
			showDialog(DIALOG_PROGRESS);
		}
		// If queryServer throws, no message is sent, so the chain stops at this region and the
		// error text is left in lengthy_s.
		mWorker = new Thread() {				
			@Override
			public void run() {
				lengthy_s = "";
				try {	
					// server calc
					if (lengthy_id == LENGTHY_ID_QUERY) {
						// server query
						String result = queryServer();												
						// The result is appended before the message is posted, so the handler sees
						// this region's records.
						mQueryResult += result;
					}
					Message msg = new Message();
					msg.what = HANDLER_ID_QUERY;
					mHandler.sendMessage(msg);
				} 
				catch (Exception e) {
					lengthy_s = "[ERROR]: " + e.toString();
				}
			}
		};
		mWorker.start();
	}
	
	/**
	 * Fills the year, month and region boxes from preferences, using the current values as
	 * defaults; an unset year or month shows as 0.
	 */
	@Override
    protected void onResume() {
		super.onResume();
		// watch for preference changes
		SharedPreferences preferences = getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE);
		ettyear.setText("" + preferences.getInt("year", mYear), TextView.BufferType.EDITABLE);
		ettmonth.setText("" + preferences.getInt("month", mMonth), TextView.BufferType.EDITABLE);
		mChecked[EAST] = preferences.getBoolean("teast", mChecked[EAST]);
		cbteast.setChecked(mChecked[EAST]);
		mChecked[MIDWEST] = preferences.getBoolean("tmidwest", mChecked[MIDWEST]);
		cbtmidwest.setChecked(mChecked[MIDWEST]);
		mChecked[MOUNTAIN] = preferences.getBoolean("tmountain", mChecked[MOUNTAIN]);
		cbtmountain.setChecked(mChecked[MOUNTAIN]);
		mChecked[NORTH] = preferences.getBoolean("tnorth", mChecked[NORTH]);
		cbtnorth.setChecked(mChecked[NORTH]);
		mChecked[NORTHWEST] = preferences.getBoolean("tnorthwest", mChecked[NORTHWEST]);
		cbtnorthwest.setChecked(mChecked[NORTHWEST]);
		mChecked[PACIFIC] = preferences.getBoolean("tpacific", mChecked[PACIFIC]);
		cbtpacific.setChecked(mChecked[PACIFIC]);
		mChecked[SOUTHCENTRAL] = preferences.getBoolean("tsouthcentral", mChecked[SOUTHCENTRAL]);
		cbtsouthcentral.setChecked(mChecked[SOUTHCENTRAL]);
		mChecked[SOUTHEAST] = preferences.getBoolean("tsoutheast", mChecked[SOUTHEAST]);
		cbtsoutheast.setChecked(mChecked[SOUTHEAST]);
	}
	
	/**
	 * Copies the screen into mYear, mMonth and mChecked and saves them. Blank fields save 0; text
	 * that is not a whole number throws here.
	 */
	@Override
	protected void onPause() {
		super.onPause();	
		SharedPreferences preferences = getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		mYear = 0;
		if (ettyear.getText() != null && ettyear.getText().toString().trim().length() > 0) {
			mYear = Integer.valueOf(ettyear.getText().toString().trim());
		}
		editor.putInt("year", mYear);
		mMonth = 0;
		if (ettmonth.getText() != null && ettmonth.getText().toString().trim().length() > 0) {
			mMonth = Integer.valueOf(ettmonth.getText().toString().trim());
		}
		editor.putInt("month", mMonth);
		mChecked[EAST] = cbteast.isChecked();
		editor.putBoolean("teast", mChecked[EAST]);
		mChecked[MIDWEST] = cbtmidwest.isChecked();
		editor.putBoolean("tmidwest", mChecked[MIDWEST]);
		mChecked[MOUNTAIN] = cbtmountain.isChecked();
		editor.putBoolean("tmountain", mChecked[MOUNTAIN]);
		mChecked[NORTH] = cbtnorth.isChecked();
		editor.putBoolean("tnorth", mChecked[NORTH]);
		mChecked[NORTHWEST] = cbtnorthwest.isChecked();
		editor.putBoolean("tnorthwest", mChecked[NORTHWEST]);
		mChecked[PACIFIC] = cbtpacific.isChecked();
		editor.putBoolean("tpacific", mChecked[PACIFIC]);
		mChecked[SOUTHCENTRAL] = cbtsouthcentral.isChecked();
		editor.putBoolean("tsouthcentral", mChecked[SOUTHCENTRAL]);
		mChecked[SOUTHEAST] = cbtsoutheast.isChecked();
		editor.putBoolean("tsoutheast", mChecked[SOUTHEAST]);
		// Writes synchronously, so the settings are stored before the search starts.
		editor.commit();
	}		
	
	/**
	 * Adds nothing beyond the base class.
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}
}

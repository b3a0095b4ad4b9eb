/*
 * Looks up people by state and last name: it saves the chosen last name and state to shared
 * preferences, fetches a state-wide results page on a background thread, scrapes its HTML table
 * into one text line per row, and shows the lines that match. A tap on the check button calls
 * onPause to copy the inputs into mRefereeLastName and mState, then starts doLengthyCalc, whose
 * thread runs queryServer; queryServer turns each cell into text through getField. When the thread
 * finishes, mHandler dismisses the progress dialog and writes the result to tvresult. mQueryResult
 * and mQueryResultCount are reset on the UI thread before each worker starts, and the worker
 * appends to them.
 */
package com.jallevo.tabletennistime;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

public class RefereeTeamUSAActivity extends Activity {
	/**
	 * Spinner positions; MAJOR (0) is the fallback used when the spinner reports no selection.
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
	
	private static final int HTTP_STATUS_SUCCESS = 200;

	private static final int DIALOG_PROGRESS = 2000;

	protected static final int HANDLER_ID_QUERY = 5000;

	private static final int LENGTHY_ID_QUERY = 4000;
	/**
	 * Picks which job the worker thread runs; only LENGTHY_ID_QUERY is acted on.
	 */
	public static int lengthy_id;
	public static String lengthy_s="";

	private EditText etreflastname;
	private Spinner spsstates;
	private TextView tvresult;
	private String mRefereeLastName = "";
	
    /**
     * Spinner position, also used as the index into the states4 array to get mState.
     */
    int mSearchState = MAJOR;
	private String mState = "";
	/**
	 * Hidden form values filled in by getAspViewState.
	 */
	private String mAspViewState = "";
	private String mAspViewStateGenerator = "";
	private String mAspEventValid = "";
	private String mAspEventTarget = "";
	private String mAspEventArgument = "";
    
	private String mWebsite = "203.0.113.10";
	private String mQueryString = "";
	private String mQueryResult = "";
	private int mQueryResultCount = 0;
	
	protected ProgressDialog mypd = null;
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views. It expects mypd to exist already, because onClick shows the dialog
	 * before the worker starts.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mypd.dismiss();

			if (null != mQueryResult) {
				// Only query messages update the text; an empty result string shows "No results".
				if (msg.what == HANDLER_ID_QUERY) {
					if (mQueryResult.length() > 0)
						tvresult.setText(mQueryResult);
					else
						tvresult.setText("No results");
				}
			}
			else {
				Toast.makeText(RefereeTeamUSAActivity.this, mQueryResult, Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.referee);
		
		etreflastname = (EditText) findViewById(R.id.etreflastname);

		spsstates = (Spinner) findViewById(R.id.spsstates);
		
		ArrayAdapter<CharSequence> adapter 
		= ArrayAdapter.createFromResource(this, R.array.states3, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spsstates.setAdapter(adapter);
		
		spsstates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long id) {
				// Child 0 is the item shown in the closed spinner, so this recolours the visible
				// selection.
				TextView titleText = (TextView)parent.getChildAt(0);
				titleText.setTextColor(Color.LTGRAY);
				mSearchState = selectedItemPosition;
			}
		
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		tvresult = (TextView) findViewById(R.id.tvresult);
		
		Button bcheckref = (Button) findViewById(R.id.bcheckref);
		bcheckref.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A search pressed while the last one still runs waits for it.
				if (mWorker != null && mWorker.isAlive()) { showDialog(DIALOG_PROGRESS); return; }
				// onPause copies the text field and spinner into mRefereeLastName and mState and
				// saves them; queryServer reads those fields, so without this call the search
				// would use old values.
				onPause();
				showDialog(DIALOG_PROGRESS);
				String hip = MainMenu.getHostIP().trim();
				mWebsite = (hip.length()<=10?"203.0.113.10":hip);	// fall back when no usable host is set

				// These are cleared because the worker appends with += and numbers its lines from
				// mQueryResultCount.
				mQueryResult="";
				mQueryResultCount=0;
				tvresult.setText(mQueryResult);
				if (AppInfo.DEBUG) Log.e("TableTennisTime","onCreate():clicked");
				lengthy_id = LENGTHY_ID_QUERY;
                doLengthyCalc();
			}
		});

		Button bcancel = (Button) findViewById(R.id.bcancel);
		bcancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		onResume();	// load user choices!
	}

	/**
	 * Fetches url and, for each of five hidden form field names, takes the text after the first
	 * "value=" that follows the name, up to a closing quote. A non-200 status leaves all five
	 * fields unchanged, a missing name only logs, and any exception is logged and swallowed.
	 */
	private void getAspViewState(String url) {
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(url);
           
        request.setHeader(HTTP.USER_AGENT, 
        	String.format("%s/%s (Linux; Android)", 
        		"x", 
        		"1.00"));

        HttpResponse response;

    	try {
            response = client.execute(request);
                    	
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() != HTTP_STATUS_SUCCESS)
            	return;
           
            InputStream in = 
                response.getEntity().getContent();
            
            // Copies the whole body into memory before parsing.
            BufferedInputStream bufin = new BufferedInputStream(in, 1024 * 1024);                
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream bufout = new BufferedOutputStream(baos, 1024 * 1024);
            byte[] buffer = new byte[1024 * 4];
            int size = 0;
            while( true ) {
                 size = bufin.read(buffer);
                 if (size == -1) break;
                 bufout.write(buffer, 0, size);
            }
            bufout.flush();
            byte[] bytearray = baos.toByteArray();
            // Bytes are decoded with the platform default charset.
            String s = new String(bytearray);

            in.close();
            bufin.close();
            bufout.close();
            baos.close();
            
            int pos;
            int start;
            int end;
            pos = s.indexOf("__VIEWSTATE");
            if (pos>-1) {
            	pos+=5;
            	// The 7 skips value=" (six characters plus the opening quote), so for value="abc"
            	// start lands on the a.
            	start = s.indexOf("value=",pos) + 7; 
            	end= s.indexOf("\"", start + 10);
            	mAspViewState = s.substring(start,end).trim();
            }
            else {
    			if (AppInfo.DEBUG) Log.e("TableTennisTime","getAspViewState(): no events for __VIEWSTATE"+", s = "+s);
            }
            pos = s.indexOf("__VIEWSTATEGENERATOR");
            if (pos>-1) {
            	pos+=5;
            	start = s.indexOf("value=",pos) + 7; 
            	end= s.indexOf("\"", start + 4);
            	mAspViewStateGenerator = s.substring(start,end).trim();
            }
            else {
    			if (AppInfo.DEBUG) Log.e("TableTennisTime","getAspViewState(): no events for __VIEWSTATEGENERATOR"+", s = "+s);
            }
            pos = s.indexOf("__EVENTVALIDATION");
            if (pos>-1) {
            	pos+=5;
            	start = s.indexOf("value=",pos) + 7; 
            	end= s.indexOf("\"", start + 10);
            	mAspEventValid = s.substring(start,end).trim();
            }
            else {
    			if (AppInfo.DEBUG) Log.e("TableTennisTime","getAspViewState(): no events for __EVENTVALIDATION");
            }
            pos = s.indexOf("__EVENTTARGET");
            if (pos>-1) {
            	pos+=5;
            	start = s.indexOf("value=",pos) + 7; 
            	end= s.indexOf("\"", start + 10);
            	mAspEventTarget = s.substring(start,end).trim();
            }
            else {
    			if (AppInfo.DEBUG) Log.e("TableTennisTime","getAspViewState(): no events for __EVENTTARGET");
            }
            pos = s.indexOf("__EVENTARGUMENT");
            if (pos>-1) {
            	pos+=5;
            	start = s.indexOf("value=",pos) + 7; 
            	end= s.indexOf("\"", start + 10);
            	mAspEventArgument = s.substring(start,end).trim();
            }
            else {
    			if (AppInfo.DEBUG) Log.e("TableTennisTime","getAspViewState(): no events for __EVENTARGUMENT");
            }
    	} catch (Exception e) {
			Log.e("TableTennisTime","getAspViewState(): Error: "+e.toString());
        }
	}
	
	/**
	 * Downloads the state's result page and returns the matching rows as numbered lines. It
	 * returns "" on a non-200 status, on an exception, or when no results marker is found.
	 */
	private String queryServer() throws Exception {
		String result = "";
	    
		// mState goes into the URL unencoded, both as the query and as the state; the request asks
		// for up to 500 rows sorted by last name.
		mQueryString ="https://usatt.simplycompete.com/userAccount/so?searchBy=state&query="+mState+"&state="+mState+"&embedded=true&max=500&so=r&sort=lastname&order=asc"
			    ;
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(mQueryString);
	    
		try {
			ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();

    		httpPost.addHeader("Referer", mQueryString);
    		// Gzip is requested, but the body is only unzipped below when the response's
    		// Content-Encoding says gzip.
    		httpPost.addHeader("Accept-Encoding", "gzip");
    		httpPost.addHeader("Accept", "text/html, application/xhtml+xml, */*");
    		httpPost.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/5.0)");
            
    		httpPost.addHeader("Accept-Language", "nb-NO");
    		httpPost.addHeader("Cache-Control", "no-cache");
    		httpPost.addHeader("Accept-Encoding", "gzip");
			
    		HttpResponse response = client.execute(httpPost);
    		StatusLine statusLine = response.getStatusLine();
    		if (statusLine.getStatusCode() != HTTP_STATUS_SUCCESS) {
    			if (AppInfo.DEBUG) Log.e("TableTennisTime","queryServer(): state = \""+mState+"\", status line = "+statusLine.toString());
    			return "";
    		}
    		        
    	    //gzip handling	
			InputStream in = response.getEntity().getContent();
	        Header contentEncoding = response.getFirstHeader("Content-Encoding");
	        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	            in = new GZIPInputStream(in);
	        }
            
            BufferedInputStream bufin = new BufferedInputStream(in, 1024 * 1024);                
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream bufout = new BufferedOutputStream(baos, 1024 * 1024);
            byte[] buffer = new byte[1024 * 40];
            int size = 0;
            while( true ) {
                 size = bufin.read(buffer);
                 if (size == -1) break;
                 bufout.write(buffer, 0, size);
            }

            bufout.flush();
            byte[] bytearray = baos.toByteArray();
            String s = new String(bytearray);

            in.close();
            bufin.close();
            bufout.close();
            baos.close();
            
            // Newlines and these entities are removed so the cell markers and names can be found
            // with plain indexOf calls.
            s = s.replaceAll("\n", "").replaceAll("&nbsp;", "").replaceAll("&#39;", "'");
            
            final int FIELDS_SIZE = 7;
            String[] a_fields = new String[8];
            String found = "";
            int start = 0;					// Find table start
            int end;
            int cellEnd = 0;
            int tableEnd;
            int col = 0;
            int pos;
            // The results count text marks where the table begins; everything before it is cut
            // off.
            start = s.indexOf("results found");
            if (start<0) {	// hmm, try singular!
            	start = s.indexOf("result found");
            }
			if (AppInfo.DEBUG) Log.e("TableTennisTime","queryServer(): startPos = "+start);
            
            if (-1<start) {
            	end = s.length();
            	s=s.substring(start,end).trim();
    			if (AppInfo.DEBUG) Log.e("TableTennisTime","queryServer(): s = "+s);
            	// Read fields
            	while (true) {
            		// Each pass finds the next cell marker after the previous cell's end. cellEnd
            		// starts at 0, so the first search begins at index 5.
            		pos = s.indexOf("\"list-column", cellEnd + 5);
            		cellEnd = s.indexOf("</td>", pos + 1);
            		tableEnd = s.indexOf("</table>", pos + 1);
            		// With no further cell, finding "</table>" means the table is done and the
            		// collected rows are returned. Otherwise the loop breaks and the method
            		// returns the empty result.
            		if ((pos < 0 || cellEnd < 0) && tableEnd > -1)
            			return found;	// done!
            		if (pos < 0 || cellEnd < 0)
            			break;
            		// The cell text runs from the first '>' after the marker to the "</td>".
            		a_fields[col] = s.substring(s.indexOf(">",pos+2)+1, cellEnd).trim();
            		a_fields[col] = getField(a_fields[col], col);
            		col++;
            		// Seven cells make one row; col wraps back to 0 for the next row.
            		if (col>FIELDS_SIZE-1) {
            			col=0;
            			boolean b_y = true;
            			// Only match last name:
                        if (mRefereeLastName.length()>0) {
                        	String tmp = mRefereeLastName.toUpperCase();
                        	// getField upper-cases the surname part of field 0, so upper-casing
                        	// the typed name makes the match ignore case. It is a substring test
                        	// anywhere in "SURNAME, Given".
                        	b_y = a_fields[0].indexOf(tmp) >= 0;
                        }
            			// Skip entries with an empty field 4
            			if (a_fields[4].length()<2)
            				b_y = false;
            			// With count 0 and fields "ABC, Def", "-", ?, "OH", "1800", "123", this
            			// builds "[1] ABC, Def- (OH), 1800, #123".
            			String s1 = "[" + (mQueryResultCount+1) +"] " +
            	            a_fields[0] + a_fields[1] +
            	            " ("+a_fields[3]+")" +
            	            ", " + a_fields[4] +
        					", #" + a_fields[5] +
            				"\n";
            			if (b_y) {
            				found+= s1;
            				mQueryResultCount++;
            			}
                		if (AppInfo.DEBUG) Log.e("TableTennisTime","queryServer(): (" + mQueryResultCount + ") "+ s1);
            		}
            	}
            }
            else {
    			if (AppInfo.DEBUG) Log.e("TableTennisTime","queryServer(): no events for "+mQueryString);
            }
		} catch (Exception e) {
			Log.e("TableTennisTime","queryServer(): Error: "+e.toString());
		}

		return result;
	}

	/**
	 * Normalises one cell's text according to its column index pos; a column outside 0 to 6
	 * returns "-".
	 */
	private String getField(String str, int pos) {
		if (AppInfo.DEBUG) Log.e("TableTennisTime","getField(): col = "+pos + ", s = "+str);
		String s = "-";
		int p1;
		int p2;

		switch(pos) {
		// "Abc , Def" becomes "ABC, Def"; text with no comma becomes "ABC, ".
		case 0:
			String t1="";
			String t2="";
			p1 = str.indexOf(",");
			if (p1 > -1) {
				t1 = str.substring(0, p1).trim().toUpperCase();
				t2 = str.substring(p1 + 1, str.length()).trim();
			}
			else {
				t1 = str.trim().toUpperCase();
			}
			s = t1 + ", " + t2;
			if (s.length() < 2)
				s = "-";
			break;
		// Empty text becomes "-", which is one character long, so the row filter on field 4
		// rejects it.
		case 1:
		case 3:
		case 4:
		case 5:
			s = str.trim();
			if (s.length()<1)
				s="-";
			break;
		case 2:
			s = str.trim().toUpperCase();
			if (s.length()<2)
				s="-";
			break;
		// Keeps the text between "to:" and the next "'>"; if either marker is missing the result
		// stays "-".
		case 6:
			p1 = str.indexOf("to:");
			p2 = str.indexOf("'>",p1+1);
			if (p1 > -1 && p2 > -1) {
				s = str.substring(p1 + 3, p2).trim();
				if (s.length()<2)
					s="-";
			}
			break;
		default:
			break;
		}
		return s;
	}
	
	/**
	 * Splits text like "12/5/2010#x" into {12, 5, 2010}, ignoring everything from '#'. Tokens that
	 * start with a letter stay 0, and a token that is not a number makes Integer.parseInt throw.
	 */
	int[] parseInt(String year) {
		int ints[];		
		int anchor=year.indexOf("#");
		if (anchor>-1)
			year=year.substring(0, anchor);
		year = year.trim();
		StringTokenizer st=new StringTokenizer(year, "/");
		ints=new int[st.countTokens()];
		
		for (int i=0; i<ints.length; i++) {
			char c;
			String s=st.nextToken();
			c=s.charAt(0);
			if (!Character.isLetter(c))
				ints[i]=Integer.parseInt(s);
		}
		return ints;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			case DIALOG_PROGRESS:
				// One ProgressDialog is reused. Its Cancel button only hides it; the worker keeps
				// running, and the handler dismisses it again when done.
				if (null == mypd)
					mypd = new ProgressDialog(this);
				mypd.setIcon(R.drawable.ttticon1);
				mypd.setTitle("Server Request");
				mypd.setMessage("Please wait...");
				mypd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mypd.setButton2("Cancel",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mypd.dismiss();
					}
				});
				return mypd;
		}
		return null;
	}

	private Thread mWorker;	// the query running now, if any

	/**
	 * Runs the query off the UI thread, appends the result to mQueryResult, then posts
	 * HANDLER_ID_QUERY so the handler reads the finished string. An exception is stored in
	 * lengthy_s and no message is posted.
	 */
	private void doLengthyCalc() {
		showDialog(DIALOG_PROGRESS);
		mWorker = new Thread() {
			@Override
			public void run() {
				lengthy_s = "";
				try {
					if (lengthy_id == LENGTHY_ID_QUERY) {
						mQueryResult+= queryServer();
					}
					Message msg = new Message();
					msg.what = HANDLER_ID_QUERY;
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					lengthy_s = "[ERROR]: " + e.toString();
				}
			}
		};
		mWorker.start();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences myPrefs = getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE);
		
		etreflastname.setText(myPrefs.getString("reflastname", ""), TextView.BufferType.EDITABLE);
		mSearchState = myPrefs.getInt("sstate",mSearchState);
		if (mSearchState >= 0)
			spsstates.setSelection(mSearchState);
		String[] tmp = getResources().getStringArray(R.array.states4);
		mState = tmp[ mSearchState ].trim();
	}

	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferences myPrefs = getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE);
		SharedPreferences.Editor myPrefsEditor = myPrefs.edit();
		
		mRefereeLastName = "";
		if (null != etreflastname.getText() && etreflastname.getText().toString().trim().length()>0) {
			mRefereeLastName = etreflastname.getText().toString().trim();
		}
		myPrefsEditor.putString("reflastname",mRefereeLastName);
		
		if (-1 == spsstates.getSelectedItemPosition())
			mSearchState = MAJOR;
		else
			mSearchState = spsstates.getSelectedItemPosition();
		myPrefsEditor.putInt("sstate", mSearchState);
		
		String[] tmp = getResources().getStringArray(R.array.states4);
		mState = tmp[ mSearchState ].trim();

		// commit writes the preferences synchronously, before onClick goes on to start the query.
		myPrefsEditor.commit();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}

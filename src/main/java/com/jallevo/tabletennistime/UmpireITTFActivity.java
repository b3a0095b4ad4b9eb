/*
 * Looks up ITTF umpire registrations by last name and country. The search button saves the two
 * fields through onPause, then starts a worker thread that fetches the registry search page,
 * scrapes the rows of its result table into numbered text lines and appends them to mQueryResult.
 * The worker posts a message to mHandler, which runs on the main thread, closes the progress
 * dialog and shows the text. The inputs are kept in shared preferences and restored in onResume.
 */
package com.jallevo.tabletennistime;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UmpireITTFActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.umpire_ittf);

		etumplastname = (EditText) findViewById(R.id.etumplastname);
		etumpcountry = (EditText) findViewById(R.id.etumpcountry);
		tvresult = (TextView) findViewById(R.id.tvresult);
		
		((Button) findViewById(R.id.bcheckump)).setOnClickListener(
				new Button.OnClickListener() {

					public void onClick(View v) {
						// A search pressed while the last one still runs waits for it.
						if (mWorker != null && mWorker.isAlive()) { showDialog(DIALOG_PROGRESS); return; }
						
						// onPause copies the trimmed field texts into mUmpireLastName and
						// mUmpireCountry, which queryServer reads, so it has to run before the
						// worker starts.
						onPause();
						
						// Both are cleared because queryServer appends to the result and numbers
						// its rows from the counter.
						mQueryResult = "";
						mQueryResultCount = 0;
						tvresult.setText(mQueryResult);
						
						lengthy_id = LENGTHY_ID_QUERY;
						doLengthyCalc();
					}
				});

		((Button) findViewById(R.id.bcancel)).setOnClickListener(
				new Button.OnClickListener() {

					public void onClick(View v) {
						
						finish();
					}
				});
		
		onResume();
	}

	private static final int DIALOG_PROGRESS = 2000; 
	
	/**
	 * lengthy_id picks the job the worker runs, and lengthy_s receives an error text. Both are
	 * static, so every instance shares them.
	 */
	public static String lengthy_s = "";
	public static int lengthy_id;
	
	private static final int LENGTHY_ID_QUERY = 4000;
	
	protected ProgressDialog mypd = null;
	protected static final int HANDLER_ID_QUERY = 5000;
	
	protected Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message message) {
									
			// mypd is already set here because showDialog in doLengthyCalc builds it through
			// onCreateDialog before the worker starts.
			mypd.dismiss();
			
			if (mQueryResult != null) {
			
				if (message.what == HANDLER_ID_QUERY) {	
					
					if (mQueryResult.length() > 0) tvresult.setText(mQueryResult);
					else tvresult.setText("No results");
				}
			}
			else Toast.makeText(UmpireITTFActivity.this, mQueryResult, Toast.LENGTH_LONG).show();

			super.handleMessage(message);
		}
	};
	
	private String mUmpireLastName = "", mUmpireCountry = "";

	private TextView tvresult;
	private EditText etumplastname, etumpcountry;
	
	private static final int HTTP_STATUS_SUCCESS = 200;
	/**
	 * mQueryResult is written by the worker thread and read by mHandler on the main thread after
	 * the worker's message arrives.
	 */
	private String mWebsite = "203.0.113.10", mQueryString = "", mQueryResult = "";
	
	private int mQueryResultCount = 0;
	
	private String queryServer() throws Exception {

		String s, s0, s1;
		
		// Only non-empty inputs add a parameter, each URL-encoded as UTF-8. With both inputs
		// empty, the plain search URL is requested.
		mQueryString = "http://www.old.ittf.com/ittf_development/UR_Registry.asp?FormName=Search&FormAction=search";
		
		s = "s_Coach";
		if (mUmpireLastName.length() > 0) mQueryString += "&" + s + "=" + URLEncoder.encode(mUmpireLastName, "UTF-8");
		
		s = "s_COUNTRY";
		if (mUmpireCountry.length() > 0) mQueryString += "&" + s + "=" + URLEncoder.encode(mUmpireCountry, "UTF-8"); 
		
		if (AppInfo.DEBUG) Log.e("TableTennisTime", "makeQueryString(): mQueryString = " + mQueryString);
		
		HttpClient	http_client = new DefaultHttpClient();
    	HttpGet get = new HttpGet(mQueryString);

		HttpResponse response;
		
		try {
			
			response = http_client.execute(get);

			StatusLine statusline = response.getStatusLine();
			
			// Any status other than 200 yields an empty result, which the handler shows as 'No
			// results'.
			if (statusline.getStatusCode() != HTTP_STATUS_SUCCESS) {
				
				if (AppInfo.DEBUG) Log.e("TableTennisTime", "queryServer(): status line = " + statusline.toString());
				return "";
			}
			
			InputStream content = response.getEntity().getContent();
	
			BufferedInputStream bis = new BufferedInputStream(
											content, 1048576);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos =	new BufferedOutputStream(
											baos, 1048576);
			
			byte[] buffer = new byte[4096];

			int c;
			
			while ((c = bis.read(buffer)) != -1) bos.write(buffer, 0, c);
			
			bos.flush();
			
			// The body is decoded with the platform's default charset.
			s = new String(baos.toByteArray());
	     		
	        content.close();
	        bis.close();
	        bos.close();
	     	baos.close();
	     	// Removing newlines and &nbsp; lets cell text be trimmed and compared directly.
	     	s = s.replace("\n", "").replace("&nbsp;", "");

	     	int col = 0;
	     	String[] tca = new String[11];
	     	s1 = "";
	     	
	     	// Cells are read only after the first 'attained<' marker. Without that marker nothing
	     	// is parsed and the method returns an empty string.
	     	int i2 = s.indexOf("attained<");
	     	
	     	if (i2 > -1) {
	     		
		     	for (;;) {
		     			     		
		     		// Each pass finds the next '<td' more than 5 characters past the previous end
		     		// mark, then that cell's '</td>' and the next '</table>'.
		     		int i1 = s.indexOf("<td", i2 + 5);
		     		i2 = s.indexOf("</td>", i1 + 1);
		     		int i3 = s.indexOf("</table>", i1 + 1);

		     		// no further cell but the table ends: return the rows collected so far
		     		if (((i1 < 0) || (i2 < 0)) && (i3 > -1)) return s1;
		     		
		     		// If a cell marker is missing and no '</table>' follows, every row collected
		     		// so far is dropped.
		     		if ((i1 < 0) || (i2 < 0)) return "";
		     		
		     		// The cell text lies between the first '>' after '<td' and '</td>', so any
		     		// attributes on the tag are skipped.
		     		s0 = s.substring(s.indexOf(">", i1 + 2) + 1, i2).trim();
		
		     		// A cell containing 'Stories_detail' also ends the table.
		     		if (s0.indexOf("Stories_detail") > -1) return s1;
		     				
		     		tca[col] = getField(s0, col);
		     		
		     		// a registry row has 11 cells
		     		if (++col >= 11) {
		     			
		     			// Each finished row becomes one numbered line built from cells 4, 3 and
		     			// 10. With cells 'A', 'B' and 'C' and two earlier rows, it reads '[3] A
		     			// (B) C'.
		     			s0 = "[" + (mQueryResultCount + 1) + "] " + tca[4] + " (" + tca[3] + ") " + tca[10] + "\n";
		     			s1 += s0;
		     			mQueryResultCount++;
		     			
		     			if (AppInfo.DEBUG) Log.e("TableTennisTime", "queryServer(): (" + mQueryResultCount + ") " + s0);
		     			
		     			col = 0;
		     		}
		     	}
	     	}
	     	else if (AppInfo.DEBUG) { Log.e("TableTennisTime", "queryServer(): no events for " + mQueryString);}
		}
		catch (Exception e) { Log.e("TableTennisTime", "queryServer(): Error: " + e.toString()); }

		return "";
	}
	
	/**
	 * Cleans one cell by its column. Columns 0, 2 to 5 and 10 are trimmed, with '-' for empty.
	 * Column 1 is upper-cased, with '-' when it has fewer than two characters. Any other column
	 * gives an empty string.
	 */
	private String getField(String s, int col) {

		if (AppInfo.DEBUG) Log.e("TableTennisTime", "getField(): col = " + col + ", s = " + s);
		
		switch(col) {
		
		case 0: case 2: case 3: case 4: case 5: case 10:
			
			if ((s = s.trim()).length() < 1) return "-";
			
			return s.trim();
			
		case 1: { 
			
			String s0 = s.trim().toUpperCase();
			
			if (s0.length() < 2) return "-";
						
			return s0.trim();
		}
		default: return "";
		}
	}
	
	/**
	 * Splits a date on '/', dropping text after '#', in the same way as the tournament list
	 * adapter. '12/5/2011' gives {12, 5, 2011}, and a token that starts with a letter stays 0.
	 */
	int[] parseInt(String s) {

		int i = s.indexOf("#");
		
		if (i > -1) s = s.substring(0, i);
		s = s.trim();
		
		StringTokenizer t = new StringTokenizer(s, "/");
		int temp[] = new int[t.countTokens()];
		
		for (i = 0; i < temp.length; i++) {
			
			s = t.nextToken();

			char c = s.charAt(0);
			
			if (!Character.isLetter(c)) temp[i] = Integer.parseInt(s);
		}
		
		return temp;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		ProgressDialog pd = null;

		switch (id) {

		case DIALOG_PROGRESS:
			
			// One dialog is kept and reused. Cancel only closes it: the worker keeps running, and
			// its message later shows the result.
			if (mypd == null) mypd = new ProgressDialog(this);
			
			pd = mypd;
			pd.setIcon(R.drawable.ttticon1);
			pd.setTitle("Server Request");
			pd.setMessage("Please wait...");
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setButton2("Cancel",
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
						mypd.dismiss();
					}
				});
			
			break;

		default:
			
			pd = null;
		}

		return pd;
	}
	
	private Thread mWorker;	// the query running now, if any

	private void doLengthyCalc() {

        showDialog(DIALOG_PROGRESS);

        // The worker runs queryServer off the main thread and reaches the views only through
        // mHandler.
        mWorker = new Thread() {
			
			@Override
			public void run() {
				
				Message message;
				lengthy_s = "";

				try {
					
					// queryServer catches its own network and parsing errors and returns ''. Only
					// an exception thrown before its try, such as one from URL encoding, reaches
					// the catch below, and in that case no message is sent.
					if (lengthy_id == LENGTHY_ID_QUERY)
							mQueryResult += queryServer();
					
					// report success
					message = new Message();
					message.what = HANDLER_ID_QUERY;
					mHandler.sendMessage(message);
				}
				catch (Exception e) {

					// report failure
					lengthy_s = "[ERROR]: " + e.toString();
				}
			}
		};
		
		mWorker.start();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();

        SharedPreferences appPrefs =
    		getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE);
        
    	// Restores the last saved inputs, with an empty string when none were saved.
    	etumplastname.setText(appPrefs.getString("umpittflastname", ""), TextView.BufferType.EDITABLE);
    	etumpcountry.setText(appPrefs.getString("umpittfcountry", ""), TextView.BufferType.EDITABLE);
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();

		// save app preferences
        SharedPreferences appPrefs =
        	getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = appPrefs.edit();
        
        // Inputs are trimmed, and blank input is stored as an empty string, which queryServer then
        // leaves out of the URL.
        mUmpireLastName = "";
        if ((etumplastname.getText() != null) &&
        	(etumplastname.getText().toString().trim().length() > 0))
        	mUmpireLastName = etumplastname.getText().toString().trim();
        editor.putString("umpittflastname", mUmpireLastName);

        mUmpireCountry = "";
        if ((etumpcountry.getText() != null) &&
        	(etumpcountry.getText().toString().trim().length() > 0))
        	mUmpireCountry = etumpcountry.getText().toString().trim();
        editor.putString("umpittfcountry", mUmpireCountry);
        
        // commit writes synchronously, so the values are stored before the search starts.
        editor.commit();
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
	}
}

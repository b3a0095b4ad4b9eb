/*
 * Lets the user look up coaches by state and optional last name, and shows the matching rows as
 * numbered text lines. Pressing search first runs onPause, which copies the name field and spinner
 * position into mCoachLastName, mSearchState and mState and saves them to preferences. It then
 * shows the progress dialog and starts a worker thread that runs queryServer with those fields.
 * queryServer posts a request for the state's list, cuts the HTML table into seven-cell rows,
 * filters them and appends the lines to mQueryResult. The worker then messages mHandler, which
 * runs on the UI thread, closes the dialog and puts the text into tvresult. onResume loads the
 * saved name and state back into the views.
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
import java.util.List;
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

public class CoachTeamUSAActivity extends Activity
{
	/**
	 * Both requests compare against this, and any other status ends the request with no data read.
	 */
	private static final int HTTP_STATUS_SUCCESS	= 200;

	private EditText etcoachlastname;
	/**
	 * Set only in onPause from the trimmed field text; an empty value turns the last-name filter
	 * off.
	 */
	private String mCoachLastName							= "";
	private Spinner spsstates;
	/**
	 * The spinner position, used as the same index into R.array.states3 for the labels and
	 * R.array.states4 for the query value, so the two arrays must line up.
	 */
	int mSearchState													= 0;
	private String mState 												= "";
	/**
	 * Filled by getAspViewState from the page's hidden form fields; a field that is not found
	 * keeps its earlier value.
	 */
	private String mAspViewState = "", mAspViewStateGenerator = "", mAspEventValid = "", mAspEventTarget = "", mAspEventArgument = "";
	/**
	 * Replaced on each search by MainMenu's host setting when that setting is longer than 10
	 * characters after trimming.
	 */
	private String mWebsite    										= "216.119.100.169";
	private String mQueryString   								= "";
	private String mQueryResult   								= "";
	/**
	 * Counts only the rows kept in this search and numbers the output lines; the click handler
	 * resets it.
	 */
	private int mQueryResultCount 								= 0;


  private TextView tvresult;
  
  private static final int DIALOG_PROGRESS 			= 2000;
  /**
   * Built lazily in onCreateDialog and reused; the Cancel button and mHandler both dismiss it.
   */
  protected ProgressDialog mypd						= null;
  
  private static final int LENGTHY_ID_QUERY = 4000;
  protected static final int HANDLER_ID_QUERY 	= 5000;
	/**
	 * Static, so the job selector here and the error text in lengthy_s are shared by every
	 * instance of the activity.
	 */
	public static int lengthy_id;
	public static String lengthy_s 								= "";

	/**
	 * Made while the activity is being built on the UI thread, so handleMessage runs there and may
	 * touch the views.
	 */
	protected Handler mHandler = new Handler() 
  {
    public void handleMessage(Message msg) 
    {
      // Dismissed before the switch, so the dialog closes even for a message with an unknown what.
      mypd.dismiss();
      
      if (mQueryResult != null)
      {
				switch (msg.what) 
				{
					case HANDLER_ID_QUERY:
						// queryServer returns "" both for no matching rows and for a failed
						// request, so both cases show "No results".
						if (mQueryResult.length() > 0)
							tvresult.setText(mQueryResult);
						else
							tvresult.setText("No results");
						break;
					default:
				} // end switch
	    }
			else
			{
				Toast.makeText(CoachTeamUSAActivity.this, mQueryResult, Toast.LENGTH_LONG).show();
			}
      super.handleMessage(msg);
    }
  };
  

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.coach);

		etcoachlastname = (EditText) findViewById(R.id.etcoachlastname);
				
		spsstates = (Spinner) findViewById(R.id.spsstates);
		// States3 holds the labels the user sees; the value actually sent comes from states4 at
		// the same position.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.states3, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spsstates.setAdapter(adapter);
		
		spsstates.setOnItemSelectedListener(
		  new AdapterView.OnItemSelectedListener() 
		  {
		    public void onItemSelected(AdapterView parent, View v, int position, long id) 
		    {
		      // Recolors the spinner's shown item, which is its first child view.
		      TextView tv2=(TextView)parent.getChildAt(0);
		      tv2.setTextColor(Color.LTGRAY);

		     // Only the position is kept here; mState is worked out from it later in onPause or
		     // onResume.
		     mSearchState = position;
		    }
		    public void onNothingSelected(AdapterView parent) 
		    {
		      // Do nothing.
		    }
		});
	  	  

		tvresult  					= (TextView) findViewById(R.id.tvresult);

		Button bcheckcoach = (Button) findViewById(R.id.bcheckcoach);
		bcheckcoach.setOnClickListener(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// A search pressed while the last one still runs waits for it.
					if (mWorker != null && mWorker.isAlive()) { showDialog(DIALOG_PROGRESS); return; }
					// Copies the name and state from the views into the fields that the worker
					// reads and saves them; without this call the search would use the values
					// loaded at the last resume.
					onPause();

					showDialog(DIALOG_PROGRESS);
					
				  // Test if there is an IP setting.
				  //
			    String host  = MainMenu.getHostIP();
			    host = host.trim();
			    // A short or empty setting falls back to the default host.
			    if (host.length() > 10)
			    {
			    	mWebsite = host;
			    }
			    else
			    {
			    	mWebsite = "216.119.100.169";
			    }
					// Cleared before the worker starts, because the worker appends with +=.
					mQueryResult  			= "";
					mQueryResultCount 	= 0;

					tvresult.setText(mQueryResult);

					if (AppInfo.DEBUG) Log.e("TableTennisTime", "onCreate():clicked");

					lengthy_id = LENGTHY_ID_QUERY;
					doLengthyCalc();
				}
			}
		);
		
		Button bdone = (Button) findViewById(R.id.bcancel);
		bdone.setOnClickListener(
			new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					finish();
				}
			}
		);
	
		// Fills the name field, the spinner and mState from saved preferences before the screen is
		// first used.
		onResume(); // Call ourselves.
	}
	
	/**
	 * Load the ASP.NET state variables
	 */
	private void getAspViewState(String u)
	{
		// Fetches the page, reads the whole body into a string in the platform charset, and for
		// each hidden field name takes the text between the next "value=" and the following quote.
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(u); 

		httpget.setHeader("User-Agent", String.format("%s/%s (Linux; Android)", "x", "1.00"));
		try 
		{
			HttpResponse response = httpclient.execute(httpget);
			if (response.getStatusLine().getStatusCode() != HTTP_STATUS_SUCCESS) 
			{
				return;
			}

			InputStream is  = response.getEntity().getContent();
			BufferedInputStream bis = new BufferedInputStream(is, 1024*1024);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, 1024*1024);

			byte[] buffer = new byte[4096];
			int read = 0;
			
			while ((read = bis.read(buffer)) != -1)
			{
				bos.write(buffer, 0, read);
			}
			
			bos.flush();			
			String s = new String(baos.toByteArray());

			is.close();
			bis.close();
			bos.close();
			baos.close();

			// Do indexOf until we get the target:
			int index = s.indexOf("__VIEWSTATE");
			if (index > -1)
			{
				// Adding 7 skips `value="` (six characters plus the quote), so for
				// `value="ABCDEFGH"` index1 points at A; the search for the closing quote starts
				// 10 characters later, or 4 for the generator field.
				int index1 = s.indexOf("value=", index+5) + 7;
				int index2 = s.indexOf("\"",    index1+10);

				String data  = s.substring(index1, index2);
				mAspViewState = data.trim();
			}
			else
			{
				if (AppInfo.DEBUG) Log.e("TableTennisTime", "getAspViewState(): no events for __VIEWSTATE, s = " + s);
			}
			
			index = s.indexOf("__VIEWSTATEGENERATOR");
			if (index > -1)
			{
				int index1 = s.indexOf("value=", index+5) + 7;
				int index2 = s.indexOf("\"",    index1+4);

				String data  = s.substring(index1, index2);
				mAspViewStateGenerator = data.trim();
			}
			else
			{
				if (AppInfo.DEBUG) Log.e("TableTennisTime", "getAspViewState(): no events for __VIEWSTATEGENERATOR, s = " + s);
			}
			
			index = s.indexOf("__EVENTVALIDATION");
			if (index > -1)
			{
				int index1 = s.indexOf("value=", index+5) + 7;
				int index2 = s.indexOf("\"",    index1+10);

				String data  = s.substring(index1, index2);
				mAspEventValid = data.trim();
			}
			else
			{
				if (AppInfo.DEBUG) Log.e("TableTennisTime", "getAspViewState(): no events for __EVENTVALIDATION");
			}
			
			index = s.indexOf("__EVENTTARGET");
			if (index > -1)
			{
				int index1 = s.indexOf("value=", index+5) + 7;
				int index2 = s.indexOf("\"",    index1+10);

				String data  = s.substring(index1, index2);
				mAspEventTarget = data.trim();
			}
			else
			{
				if (AppInfo.DEBUG) Log.e("TableTennisTime", "getAspViewState(): no events for __EVENTTARGET");
			}
			
			index = s.indexOf("__EVENTARGUMENT");
			if (index > -1)
			{
				int index1 = s.indexOf("value=", index+5) + 7;
				int index2 = s.indexOf("\"",    index1+10);

				String data  = s.substring(index1, index2);
				mAspEventArgument = data.trim();
			}
			else
			{
				if (AppInfo.DEBUG) Log.e("TableTennisTime", "getAspViewState(): no events for __EVENTARGUMENT");
			}
		} 
		catch (Exception e) 
		{
			// Any failure is logged and stops the parsing, and the fields keep whatever was set
			// before it.
			Log.e("TableTennisTime", "getAspViewState(): Error: " + e.toString()); 
		}
	}

	/**
	 * Query the coach list for the selected state and filter it by the coach last name
	 * 
	 * @return one line per matching coach, or an empty string
	 */
	private String queryServer() throws Exception
	{
		String ret  = "";
		// Holds the seven cells of the current row, indexed by column 0 to 6, and is overwritten
		// row by row.
		String[] strs = new String[7];

		// The state value from states4 is put into the query unencoded; max=500 limits the row
		// count.
		mQueryString = "https://usatt.simplycompete.com/userAccount/c?searchBy=state&query=" + mState + "&embedded=true&max=500&sort=lastname&order=asc";

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(mQueryString);

		try 
		{
			List<NameValuePair> nvps = new ArrayList <NameValuePair>();

			httppost.addHeader("Referer", mQueryString);
			// Gzip is asked for here and undone below when the response says Content-Encoding
			// gzip.
			httppost.addHeader("Accept-Encoding", "gzip");
			httppost.addHeader("Accept", "text/html, application/xhtml+xml, */*");
			httppost.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/5.0)");
			httppost.addHeader("Accept-Language", "nb-NO");
			httppost.addHeader("Cache-Control", "no-cache");
			httppost.addHeader("Accept-Encoding", "gzip");

			HttpResponse response = httpclient.execute(httppost);
			
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() != HTTP_STATUS_SUCCESS) 
			{
				if (AppInfo.DEBUG) Log.e("TableTennisTime", "queryServer(): state = \"" + mState + "\", status line = " + status.toString());
				// A non-200 reply returns "", the same as no matches.
				return "";
			}

			InputStream is = response.getEntity().getContent();

			// Deal with gzip headers...
			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) 
			{
				is = new GZIPInputStream(is);
			}
			
			BufferedInputStream bis = new BufferedInputStream(is, 1024*1024);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(baos, 1024*1024);

			byte[] buffer = new byte[10*4096];
			int read = 0;
			
			while ((read = bis.read(buffer)) != -1)
			{
				bos.write(buffer, 0, read);
			}
			
			bos.flush();			
			String s = new String(baos.toByteArray());

			is.close();
			bis.close();
			bos.close();
			baos.close();

			// Fix up the stuff we don't need up front
			s = s.replaceAll("\n", "");
			s = s.replaceAll("&nbsp;", "");
			s = s.replaceAll("&#39;", "'");

			// Everything before the "found:" text is skipped; if that text is absent the method
			// returns "".
			int startPos = s.indexOf("found:");
			if (AppInfo.DEBUG) Log.e("TableTennisTime", "queryServer(): startPos = " + startPos);
			
			if (startPos > -1)
			{
				s = s.substring(startPos, s.length());
				s = s.trim();
				if (AppInfo.DEBUG) Log.e("TableTennisTime", "queryServer(): s = " + s);

				int pos1 = 0, pos2 = 0;
				int col = 0;
				
				// Each cell starts at a `"list-column` class attribute and ends at the next </td>.
				// The loop ends normally when no cell is left but a </table> follows. pos2 starts
				// at 0, so the first search begins at 5.
				while (true)
				{
					pos1 = s.indexOf("\"list-column", pos2+5);
					pos2 = s.indexOf("</td>",        pos1+1);
					
					int pos3 = s.indexOf("</table>", pos1+1);
					
					// There is nothing left to read
					if ((pos1 < 0 || pos2 < 0) &&
							 pos3 > -1)
					{
						break;
					}

					// We found the start and end of a col, try to grab the data
					if (pos1 > -1 && pos2 > -1)
					{
						int pos4 = s.indexOf("\">", pos1+2);
						// pos4 is the `">` that closes the opening tag, so `"list-column">Doe,
						// Jan</td>` gives "Doe, Jan"; tags nested in a cell stay in the text.
						String data = s.substring(pos4+2, pos2).trim();
						strs[col] = getField(data, col);
						col++;
						
						// We have a rank a name and raw data
						if (col > 6)
						{
							// Reset after the seventh cell, so each row must have exactly seven
							// list-column cells or every later field shifts.
							col = 0;
							
							boolean found = true;

							if (mCoachLastName.length() > 0)
							{
								// This is a substring test on the uppercased name column, so
								// typing "smi" keeps both SMITH and SMITHERS.
								String lastName = mCoachLastName.toUpperCase();
								int x = strs[0].indexOf(lastName);
								if (x < 0)
								{
									found = false;
								}
							}
							
							// A row whose column 6 is "-" or one character long is dropped even
							// when the name matches.
							if (found && strs[6].length() < 2)
							{
								found = false;
							}
							
							// Numbering uses count+1 because the count only grows for kept rows.
							// For example, {"DOE, Jan","-","1234","c3","c4","c5","c6"} gives "[1]
							// DOE, Jan- (c3, c4), #1234, c6, c5"; column 1 sits right after the
							// name with no separator.
							String result = "[" + (mQueryResultCount + 1) + "] " + strs[0] + strs[1] + " (" + 
									strs[3] + ", " + strs[4] + 
									"), #" + strs[2] + ", " + strs[6] + 
									", " + strs[5] + "\n";

									if (found)
									{
										ret += result;
										mQueryResultCount++;
									}
				   				if (AppInfo.DEBUG) Log.e("TableTennisTime", "queryServer(): (" + mQueryResultCount + ") " + result);
						}
					}
					else
					{
						// Table is not closed, drop what was collected
						return "";
					}
				}
			} 
			else 
			{
				if (AppInfo.DEBUG) Log.e("TableTennisTime", "queryServer(): no events for " + mQueryString);
			}
		} 
		catch (Exception e) 
		{
			// Rows already collected in ret are still returned after an error.
			Log.e("TableTennisTime", "queryServer(): Error: " + e.toString()); 
		}
		
		return ret;
	}
	
  /**
   * Cleans a cell's text by column index, so that each field prints as text or a "-" placeholder.
   */
  private String getField(String data, int col)
  {
  	if (AppInfo.DEBUG) Log.e("TableTennisTime", "getField(): col = " + col + ", s = " + data);

  	String ret = "";
  	switch (col)
  	{
  		case 0: // LASTNAME, rest of the name
  			{
  				// "smith , Jan" becomes "SMITH, Jan", and text with no comma becomes "SMITH, ".
  				// Only the part before the comma is uppercased, which the filter relies on.
  				int x = data.indexOf(",");
	  			if (x > -1)
	  			{
		  			String str1 = data.substring(0, x).trim().toUpperCase();
		  			String str2 = data.substring(x + 1, data.length()).trim();
	  				ret = str1 + ", " + str2;
	  			}
	  			else
	  			{
		  			String str1 = data.trim().toUpperCase();
	  				ret = str1 + ", ";
	  			}

		  		if (ret.length() < 2)
		  			ret = "-";
  			}
  			break;
  		
  		case 1:
  		case 3:
  		case 4:
  		case 5:
  		case 6:
  			// A blank cell becomes "-", so the output line never shows an empty slot.
  			ret = data.trim();
  			if (ret.length() < 1)
  				ret = "-";
  			break;
  		
  		case 2: // member number
  			ret = data.trim().toUpperCase();
	  		// The number is uppercased, and a value of zero or one character becomes "-".
	  		if (ret.length() < 2)
	  			ret = "-";
  			break;
  			
   		case 7: // text between "to:" and "'>"
   			{
   				// For "...to: ABC'>" the 3 added to x skips "to:", which yields "ABC"; if either
   				// marker is missing the result is "-".
   				int x = data.indexOf("to:");
   				int y = data.indexOf("'>", x+1);
   				if (x > -1 && y > -1)
   				{
   					x += 3;
   					ret  = data.substring(x, y).trim();
   					if (ret.length() < 2)
   					{
   						ret = "-";
   					}
   				}
   				else
   				{
   					ret = "-";
   				}
   			}
   			break;
  	}
  	
  	return ret;
  }
  
	/**
	 * parse out integers
	 * 
	 * @param s
	 * @return array of the numbers in the string passed in
	 */
	int[] parseInt(String s) 
	{
		// Cuts at the first '#' and splits the rest on '/', so "3/12/x # note" gives [3, 12, 0]. A
		// token that starts with a letter leaves 0 in its slot, and other tokens go through
		// Integer.parseInt.
		int pos = s.indexOf("#");
		if (pos > -1)
		{
			s = s.substring(0, pos);
		}
		
		s = s.trim();
		
		StringTokenizer st = new StringTokenizer(s, "/");
		
		int ncount = st.countTokens();
		int[] ret = new int[ncount];

		for (int i = 0; i < ncount; i++) 
		{
			String tmpstring = st.nextToken();
			
			// Make sure the first char is a number, else ignore it
	    Character c = tmpstring.charAt(0);
		  
		  Character.valueOf(c);
		  if (!Character.isLetter(c))
		  {
		  	ret[i] = Integer.parseInt(tmpstring);
		  }			
		} // end for()
   	 	
    return ret;
	} // end parseInt()
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
	   switch(id) 
	   {
	   	case DIALOG_PROGRESS: 
	   		// Reused across searches, so the buttons and text are set again on the same object.
	   		if (mypd == null)
	   			mypd = new ProgressDialog(this);
	   		
	   	  mypd.setIcon(R.drawable.ttticon1);
	   		mypd.setTitle("Server Request");
	   		mypd.setMessage("Please wait...");
	   		mypd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	   		mypd.setButton2("Cancel", new DialogInterface.OnClickListener()
	   		{
	   	    public void onClick(DialogInterface dialog, int whichButton)
	   	    {
					// Only closes the dialog; the worker keeps running and still delivers its
					// result to mHandler.
					mypd.dismiss();
	   	    }
	   		});
	   	  return mypd;
	   }
	   return null;
	} // end onCreateDialog()
	
  /**
   * The click handler checks this to avoid starting a second query while one is running.
   */
  private Thread mWorker;	// the query running now, if any

  private void doLengthyCalc() 
  {
  	showDialog(DIALOG_PROGRESS);

  	// The network work runs on this thread, off the UI thread; the views are updated only through
  	// mHandler.
  	mWorker = new Thread() 
  	{
	    @Override
	    public void run() 
	    {
				lengthy_s = "";
			  try 
			  {
					if (lengthy_id == CoachTeamUSAActivity.LENGTHY_ID_QUERY)
					{
						mQueryResult += queryServer();
					}
					
					Message msg = new Message();
					msg.what = CoachTeamUSAActivity.HANDLER_ID_QUERY;
					mHandler.sendMessage(msg);
			  }
			  catch (Exception e) 
			  {
			  	// A thrown exception leaves its text in lengthy_s and sends no message.
			  	lengthy_s = "[ERROR]: " + e.toString();
			  }
	    } // end run()
	  }; // end Thread()
	
	  mWorker.start();
  }
  
	@Override
	protected void onResume() 
	{
	    super.onResume();

	    // Reads the same preference file and keys that onPause writes.
	    SharedPreferences prefs = getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE);
	    
	    String coachlastname  = prefs.getString("coachlastname", "");
		etcoachlastname.setText(coachlastname, TextView.BufferType.EDITABLE);  

	    // With nothing saved, the current position is kept, which is 0 at first start.
	    mSearchState = prefs.getInt("sstate", mSearchState);
	    if (mSearchState >= 0)
	    	spsstates.setSelection(mSearchState);

	    // Only mState is derived here; mCoachLastName is set only in onPause.
	    mState = getResources().getStringArray(R.array.states4)[mSearchState].trim();
	} // end onResume()

	@Override
	protected void onPause() 
	{
	    super.onPause();

	    // We need an Editor object to make preference changes.
	    SharedPreferences prefs = getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE); 
	    SharedPreferences.Editor editor = prefs.edit();

	    mCoachLastName = "";
	    // An empty or whitespace-only field is saved as "", which disables the name filter.
	    if (etcoachlastname.getText() != null && etcoachlastname.getText().toString().trim().length() > 0)
	    	mCoachLastName = etcoachlastname.getText().toString().trim();

			// Remember the coach last name.
		 	editor.putString("coachlastname", mCoachLastName);

	    // Handle the states
	    if (-1 == spsstates.getSelectedItemPosition())
	      mSearchState = 0;
	    else	
	    	mSearchState = spsstates.getSelectedItemPosition();
	    editor.putInt("sstate", mSearchState);
	    mState = getResources().getStringArray(R.array.states4)[mSearchState].trim();
	    
	    // Don't forget to commit your edits!!!
	    editor.commit();    
	} // end onPause()
	
	@Override
	protected void onStop() 
	{
	    super.onStop();
	} // end onStop()	
} // end class CoachTeamUSAActivity

/*
 * Searches a public table tennis rankings server for players by name, country and gender, and
 * shows the matches as linked HTML lines. A search click copies the form into the m fields and
 * preferences through onPause, builds the page-1 URL with makeQueryString, then calls
 * doLengthyCalc, which shows a progress dialog and runs queryServer on a worker thread to scrape
 * table rows. When the worker finishes, mHandler on the UI thread appends the page and either asks
 * for the next page or shows the final text. If no page gave any rows, it retries once with the
 * heading moved to the previous month. The m fields are shared between the UI thread and the
 * worker, so makeQueryString and lengthy_id must be set before doLengthyCalc starts each thread.
 */
package com.jallevo.tabletennistime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import java.io.OutputStream;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class RatingsITTFActivity extends Activity {
	/**
	 * Spinner position, saved and restored as "ranktype"; makeQueryString maps 1 to 4 onto list
	 * ids, and queryServer parses no rows when it is 0.
	 */
	int mRankingType = 1;
	String mRankingTypeText = "";
	int mGender = 0; // 0: male, 1: female

	private EditText etlastnameittf, etfirstnameittf, etccode, etittflimit;
	RadioButton rbgenderm, rbgenderf;
	private Spinner sprankingtypes;
	private TextView tvresult;

	private String mLastName = "";
	private String mFirstName = "";
	private String mCountryCode = "";
	private String mState = "";
	private int mPlayerID = 0;
	private int mPublishYear = 0;
	private int mPublishMonth = 0;
	private String mQueryString = "";
	private String mQueryResult = "";
	private String mFinalResult = "";
	private String mSpecialName = ""; // for points 0 view
	
	/**
	 * Page offset is (mCurPage-1)*mPageLimit, so page 3 starts at row 200. mMaxPages is derived
	 * from mLimit, and mLimit also caps the total rows across pages through mAll.
	 */
	private int mCurPage = 1;
	private int mMaxPages = 3;
	private int mPageLimit = 100;
	private int mLimit = 300;



	/**
	 * Error text set by the worker thread and shown as a toast by the handler; it is cleared at
	 * the start of each run.
	 */
	public static String lengthy_s = ""; 
	protected static final int HANDLER_ID_QUERY = 5000; 
	private static final int DIALOG_PROGRESS = 2000; 
	private static final int LENGTHY_ID_QUERY = 4000; 
	public static int lengthy_id = 0;
	private static final int HTTP_STATUS_SUCCESS = 200;

	/**
	 * Shows a long toast with the app icon and the given text; it touches views, so callers run it
	 * on the UI thread.
	 */
	void showMyToast(String s){
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.my_toast, null);
		ImageView image = (ImageView) layout.findViewById(R.id.ivtoasticon);
		image.setImageResource(R.drawable.ttticon2);
		TextView text = (TextView) layout.findViewById(R.id.tvtoasttext);
		text.setText(s);
		Toast toast = new Toast(this);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}   

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.ratings_ittf);

		etlastnameittf = (EditText)  findViewById(R.id.etlastnameittf);
		etfirstnameittf = (EditText)  findViewById(R.id.etfirstnameittf);
		etccode = (EditText)  findViewById(R.id.etccode);
		etittflimit = (EditText)  findViewById(R.id.etittflimit);
		tvresult =  (TextView)  findViewById(R.id.tvresult);
		// Makes the anchor tags in the result text clickable.
		tvresult.setMovementMethod(LinkMovementMethod.getInstance());

		sprankingtypes =   (Spinner) findViewById(R.id.sprankingtypes);          

		ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this, R.array.rankingtypes, android.R.layout.simple_spinner_item);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sprankingtypes.setAdapter(adapter1);

		sprankingtypes.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView parent, View v, int position, long id) {
						// Child 0 is the view showing the current choice, recolored on each
						// selection; the position itself becomes the ranking type.
						TextView tv2 = (TextView)parent.getChildAt(0);
						tv2.setTextColor(Color.LTGRAY);

						mRankingType = position;
					}

					public void onNothingSelected(AdapterView parent) {
					}
				}
		);

		rbgenderm =  (RadioButton)    findViewById(R.id.rbgenderm);
		rbgenderf =  (RadioButton)    findViewById(R.id.rbgenderf);        

		Button button = (Button) findViewById(R.id.bsearch);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A search pressed while the last one still runs waits for it.
				if (mWorker != null && mWorker.isAlive()) { showDialog(DIALOG_PROGRESS); return; }
				// Perform action on click
				onPause();
				// The onPause call above copies the fields into mLastName, mCountryCode and the
				// others, so the worker reads current input. The resets start a fresh multi-page
				// query with one previous-month retry allowed.
				mFinalResult = "";
				lastMonthChecked = false;
				mCurPage = 1;
				mAll = 0;
				
		        Date dt = new Date();
		        // getYear counts from 1900 and getMonth from 0, so these give the calendar year
		        // and a month from 1 to 12 for the result heading.
		        mPublishYear = dt.getYear() + 1900;
		        mPublishMonth = dt.getMonth() + 1;			// 0 based
		        
				makeQueryString(false);
				// The worker only runs the query when lengthy_id equals LENGTHY_ID_QUERY, so this
				// must be set before doLengthyCalc.
				lengthy_id = LENGTHY_ID_QUERY;
				doLengthyCalc(); 
			}
		});

		button = (Button) findViewById(R.id.bytvideo);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Perform action on click
				onPause();

								// Restricted to one video app package; the names come from the
								// onPause call above, so they match the form.
								Intent search = new Intent(Intent.ACTION_SEARCH);
								search.setPackage("com.google.android.youtube");
								search.putExtra(SearchManager.QUERY, "table tennis " + mFirstName + " " + mLastName);
								search.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
								startActivity(search);
							}
		});


		Button buttoncancel = (Button) findViewById(R.id.bcancel);
		buttoncancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Perform action on click
				finish();
			}
		});
		// Fills the now-bound views from saved preferences.
		onResume();
	}


	
	/**
	 * Set once the previous-month retry has started, so a second empty result ends in "No
	 * results." instead of another retry.
	 */
	public boolean lastMonthChecked = false;
	
	/**
	 * Builds mQueryString for mCurPage and clears earlier results. With bLastMonth it steps the
	 * heading's month back one, carrying into the year, so month 1 becomes 12 of the prior year.
	 */
	private void makeQueryString(boolean bLastMonth){
		if (bLastMonth) {
            mPublishMonth--;
            if (mPublishMonth <= 0) {
                mPublishMonth = 12;
                mPublishYear--;
            }
		}

		// Example: ranking type 2 and female gives n = 73. On page 2 with a limit of 100, the URL
		// ends listid=73&limit73=100&limitstart73=100. Position 0 and unknown positions keep 69.
		int n = 69;
		switch (mRankingType) {
			case 1:	n = 69;	break;
			case 2:	n = 72;	break;
			case 3:	n = 75;	break;
			case 4:	n = 78;	break;
		}

		if (mGender == 1) n++;
        mQueryString = "http://results.ittf.link/index.php?option=com_fabrik&view=list&listid=" + n + "&limit" + n + "=" + mPageLimit + "&limitstart" + n + "=" +(mCurPage-1) * mPageLimit;		//  mPageLimit players at a time
		mQueryResult = "";
		tvresult.setText("");		// clear results

		if (AppInfo.DEBUG) Log.e("TableTennisTime", "makeQueryString(): mQueryString = " + mQueryString);	//DEBUG
	}


	/**
	 * Runs on the worker thread. It fetches one list page and returns zero or more "[rank] link
	 * (country), points pts<br>" lines; on any failure it returns the lines built so far.
	 */
	private String queryServer(String sQueryString){
		
		String res = "";
		
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(sQueryString);
			String ua = String.format("%s/%s (Linux; Android)", "x", "1.00");
			httpGet.setHeader("User-Agent", ua);

			HttpResponse response = httpClient.execute(httpGet);
			// A non-200 reply returns an empty string, which the handler treats as an empty page
			// and uses to end paging.
			if (response.getStatusLine().getStatusCode() != HTTP_STATUS_SUCCESS) {
				return res;
			}

			HttpEntity entity = response.getEntity();
			InputStream stream = entity.getContent();
			InputStream in = null;
			OutputStream out = null;
			in = new BufferedInputStream(stream, 1024*512);
			final ByteArrayOutputStream bout = new ByteArrayOutputStream();
			out = new BufferedOutputStream(bout, 1024*512);
			byte[] buffer = new byte[8192];
			int n = 0;
			int total = 0;
			// Reading stops once the byte count reaches this cap, so the text can exceed it by at
			// most one 8192-byte buffer.
			int totalmax = 800000;
			
			while (-1 != (n = in.read(buffer))) {
				out.write(buffer, 0, n);
				total += n;
				if (total >= totalmax) break;
			}
			out.flush();
			// Decoded with the platform default charset.
			String s = new String(bout.toByteArray());
			// Line breaks and &nbsp; become plain spaces, so cell text splits into name tokens on
			// single spaces.
			String s2 = s.replaceAll("\r\n", " ");
			s2 =  s2.replaceAll("&nbsp;", " ");
			
			stream.close();
			in.close();
			out.close();
			bout.close();

			int startPos = -1;
			if (mRankingType == 0) startPos = s2.indexOf("fabrik_groupdata");
			else startPos = s2.indexOf("fabrik_groupdata");
			if (AppInfo.DEBUG) Log.e("TableTennisTime", "queryServer(): startPos = " + startPos + ", s length = " + s2.length()); //DEBUG

			
			// For ranking type 0, the heading name is read once from page 1.
			if (mRankingType == 0 && mCurPage <= 1) {	// get Record name
				int im, im2;
				String uu = ""; 
				im = s2.indexOf("Record for");	
				im2 = s2.indexOf("</", im+3);
				if (im > -1 && im2 > im && im2 - im < 100) {
					// Offset 11 skips "Record for" plus the following character; the check above
					// limits the name to under 100 characters.
					uu = s2.substring(im+11, im2);
					mSpecialName = uu.trim();
				}
			}
			
			if (startPos > -1) {
				int n2, im1, im2, im4, im5;
				int pid, pidlast;
				pid = -1;
				pidlast = -1;
				String cell = ""; 
				String uu = ""; 
				
				int endPos = -1;
				n2 = 0;
				// Parsing starts at the first row tag after the table group; each row's cells are
				// then found in order by scanning for "<td " from startPos.
				endPos = s2.indexOf("<tr id", startPos);	// start
				startPos = endPos;
				// Uppercased so the name filter below is a case-insensitive substring match.
				String lastname = mLastName.toUpperCase().trim();
				String firstname = mFirstName.toUpperCase().trim();
				String pidlink = "http://results.ittf.link/index.php?option=com_content&amp;view=article&amp;id=7&amp;Itemid=236&yr=" + (new Date().getYear() + 1900) + "&player_id=";
				String old_res = res;
				String pid_s = "";
				while (true) {
					try {
						// For ranking type 0 the loop ends before any row, so only the record name
						// is read.
						if (mRankingType == 0) break;	// rows are not parsed for this ranking type
						if (AppInfo.DEBUG) Log.e("TableTennisTime", "queryServer(): n = " + n2); //DEBUG
					} catch (Exception err) {
						Log.e("TableTennisTime", "queryServer(): Error: " + err.toString());
						res = old_res;
						break;
					}
					
					old_res = res;
					String z_rank = "";
					String z_points = "";
					String z_player = "";
					String z_country = "";
					boolean b_restricted_player_name_match = true;
					boolean bRowComplete = true;
						
					boolean bDone = false;
					try {
						// Reads five consecutive cells; the cell at index 3 is read but not used.
						for (int col=0; col<5; col++){		// columns: 0 country, 1 player, 2 rank, 4 points
							im2 = s2.indexOf("<td ", startPos);
							
							endPos = s2.indexOf("</td>", im2+3);
							if (im2 <= -1 || endPos <= -1) {
								bRowComplete = false;
								break;
							}
							
							im1 = s2.indexOf(">", im2);
							// Moving startPos past this cell's opening tag makes the next "<td "
							// search begin inside this row.
							startPos = im1 + 1;
							uu = s2.substring(startPos, endPos).trim();
							 cell = CliuUtils.RemoveTagsFfromHTML(uu, "i");
							 cell = CliuUtils.RemoveTagsFfromHTML(cell, "font");	// last one after a line break
							 cell = CliuUtils.RemoveTagsFfromHTML(cell, "font");	// in case more than one

							if (col==0) {
								// The country code is the image file name: a path ending in
								// "/ABC.png" gives "ABC". The slash is searched from five
								// characters before ".png", so codes of up to four characters fit.
								im4 = s2.indexOf(".png", im1);
								im5 = s2.indexOf("/", im4-5);
								if (im4 > -1 && im5 > -1) {
									z_country = s2.substring(im5+1, im4).trim();
									if (AppInfo.DEBUG) Log.e("TableTennisTime", "queryServer(): z_country = " + z_country); //DEBUG
								}
							}
							else if (col==1) {
								z_player = cell.replace("^", "").trim();
								z_player = z_player.replace("  ", " ");
								
								// z_player is a link: last name, first name(s) and (PID)
								z_player = CliuUtils.RemoveTagsFfromHTML(z_player, "a");
								// StringTokenizer skips empty tokens, so doubled spaces left after
								// the replace above add no empty parts.
								String[] parts = parse(z_player, " ");
								
								// Example: "LAST First Second (123)" gives parts[0] "LAST", a
								// first-name check on "Second", z_player "LAST, First Second" and
								// pid 123. Cells with fewer than three parts leave the player
								// unchanged and pid at -1.
								if (parts.length >= 3){
									if (lastname.length() > 0){
										im1 = parts[0].toUpperCase().trim().indexOf(lastname);
										if (im1 < 0) b_restricted_player_name_match = false;
										im1 = parts[parts.length-2].toUpperCase().trim().indexOf(firstname);
										if (im1 < 0) b_restricted_player_name_match = false;
									}
									
									z_player = parts[0].trim() + ",";
									for (int k=1; k<parts.length-1; k++) z_player += " " + parts[k].trim();
									pid_s = parts[parts.length-1].trim().replace("(", "");
									pid_s = pid_s.trim().replace(")", "");
									pid_s = pid_s.trim().replace("</a>", "");
									pid_s = pid_s.trim();
									if (AppInfo.DEBUG) Log.e("TableTennisTime", "queryServer(): pid = " + pid_s); //DEBUG
									// A non-numeric id throws; the catch below ends this page,
									// keeping the rows already built.
									pid = Integer.parseInt(pid_s);

								}
							}
							else if (col==2) {
								z_rank = cell;
							}
							else if (col==4) {
								z_points = cell;
							}
						}
					} catch (Exception err) {
						Log.e("TableTennisTime", "queryServer(): Error: " + err.toString());
						res = old_res;
						break;
					}
					
					// Rows that fail the name filter, or repeat the previous row's player id, are
					// skipped without ending the loop. An incomplete row ends it below.
					if (!bRowComplete
					 || !b_restricted_player_name_match
					 || (pid>=0 && pid == pidlast)
							) bDone = true;
										
					if (!bDone) {
						try {
							if (AppInfo.DEBUG) Log.e("TableTennisTime", "queryServer(): z_country = " +  z_country + ", mCountryCode = " + mCountryCode); //DEBUG
							// A substring test, so a country field such as "AAA BBB" accepts rows
							// from either code.
							if (mCountryCode.length() == 0 || (mCountryCode.length() > 0 && mCountryCode.indexOf(z_country) > -1)){
								// An empty or zero rank shows as "***". A non-numeric rank throws
								// and ends the page through the catch.
								if (z_rank.length() < 1 || Integer.parseInt(z_rank) < 1) z_rank = "***";
								res += "[" + z_rank + "] <font color=#ffffff><a href=\"" + pidlink + pid_s + "\">" + z_player + "</a></font> (" + z_country + "), " +  z_points + " pts<br>";
								if (AppInfo.DEBUG) Log.e("TableTennisTime", "queryServer(): res = [" + z_rank + "] " + z_points + ", " + z_player + " (" + z_country + ")"); //DEBUG
							}
							// Both counters include rows dropped by the country filter, so mLimit
							// and mPageLimit count name-matched rows, not displayed ones.
							n2++; 
							mAll++;
							old_res = res;
							// Remembering the last accepted id lets the duplicate check above drop
							// a repeated row.
							pidlast = pid;
							pid = -1;
						} catch (Exception err) {
							Log.e("TableTennisTime", "queryServer(): Error: " + err.toString());
							res = old_res;
							break;
						}
					}
					// Stepping past the current position makes sure the next row search moves
					// forward.
					startPos = startPos+4;
					try {
						startPos = s2.indexOf("<tr id", startPos);	// start ... next
						if (AppInfo.DEBUG) Log.e("TableTennisTime", "queryServer(): startPos = " + startPos + ", s length = " + s2.length()); //DEBUG
					} catch (Exception err) {
						Log.e("TableTennisTime", "queryServer(): Error: " + err.toString());
						res = old_res;
						break;
					}
					// Stops after mPageLimit accepted rows on this page, mLimit rows in total, at
					// the last row, or at a truncated row.
					if (n2 >= mPageLimit // mPageLimit entries at a time
							|| mAll >= mLimit
							|| startPos < 0
							|| !bRowComplete) break;

				}	// while (true) unlimited number of <tr id

			
			}	// if (startPos > -1)
			
		}	// end of try
		catch (Exception e) {
            // Network and parse failures outside the row loop end here, and the result so far is
            // returned.
            Log.e("TableTennisTime", "queryServer(): Error: " + e.toString());
        }

		return res;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		// showDialog builds the dialog only once, so this refreshes the page counter in the title
		// on every later showing.
		if (id == DIALOG_PROGRESS)	((AlertDialog)dialog).setTitle("Server Pre-Request (" + mCurPage + "/" + mMaxPages + ")");
		super.onPrepareDialog(id, dialog);
	}

	protected ProgressDialog mypd = null; 

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			case DIALOG_PROGRESS:  {
				// The same ProgressDialog instance is reused, and mHandler dismisses it when the
				// query ends.
				if (mypd ==null) { // created only once
					mypd = new ProgressDialog(this);
				}	
				mypd.setIcon(R.drawable.ttticon1);        
				mypd.setTitle("Server Request (" + mCurPage + "/" + mMaxPages + ")");
				mypd.setMessage("Please wait...");
				mypd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Cancel only closes the dialog; the worker thread and any further page requests
				// carry on.
				mypd.setButton2("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mypd.dismiss();
					}
				});		

				return mypd;
			} 
		}
		return null;
	}


	/**
	 * Checked by the search button so that two queries never share the m fields at once.
	 */
	private Thread mWorker;	// the query running now, if any

	/**
	 * Starts lengtly calculation thread
	 */
	private void doLengthyCalc() {
		// The dialog opens before the thread starts, so mypd exists when the handler dismisses it.
		showDialog(DIALOG_PROGRESS);		// progress dialog here
		
		// start new thread for lengthy calculation task
		mWorker = new Thread() {
			@Override
			public void run() {
				try {
					lengthy_s = "";
					if (lengthy_id == LENGTHY_ID_QUERY) 
						mQueryResult = queryServer(mQueryString);
						
					Message msg = new Message(); 
					msg.what = HANDLER_ID_QUERY; 
					// Posts to mHandler, which runs on the thread that created it, so the result
					// handling below can touch views.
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
	 * The handler gets called from the thread, once its is finished.
	 * It performs cleanups and update UI
	 */
	protected Handler mHandler = new Handler() { 
		@Override
		public void handleMessage(Message msg) { 
			if (lengthy_s.length() > 0) showMyToast(lengthy_s);
			
			if (mQueryResult != null){
				if (msg.what == HANDLER_ID_QUERY) { 
					// Pages accumulate in mFinalResult until paging stops.
					mFinalResult = mFinalResult + mQueryResult;
					mFinalResult.trim();
					
					// Example: with mMaxPages 3, pages 1 and 2 with rows lead to page 3, and the
					// query then stops even if page 3 is full. The first empty page stops it at
					// once.
					if (mQueryResult.length() > 0 &&  mCurPage < mMaxPages){
						mCurPage++;
						makeQueryString(false);
						doLengthyCalc();			// recursive call using messages/handlers		
					}
					else {
						mypd.dismiss(); 
						if (mFinalResult.length() > 0) {
							// Ranking type 0 adds the record name read from page 1 to the heading.
							if (mRankingType == 0)
								tvresult.setText(Html.fromHtml("World Ranking as of " + mPublishYear + "-" + String.format("%02d", mPublishMonth) + " for " + mSpecialName + ":<br>" + mFinalResult));
							else
								tvresult.setText(Html.fromHtml("World Ranking as of " + mPublishYear + "-" + String.format("%02d:", mPublishMonth) + "<br>" + mFinalResult));
						
							showMyToast("Query completed!");
							// Cleared after display so a later search starts empty.
							mQueryResult = "";
							mFinalResult = "";

						}
						else if (lastMonthChecked) {
							tvresult.setText("No results.");
							showMyToast("No results from query!");
						}
						else {
							tvresult.setText("No results for current month.\n<br>Checking previous month...");
						
							// Reached only when page 1 returned nothing, so mCurPage is still 1
							// for the retry.
							makeQueryString(true);
							doLengthyCalc();			// recursive call using messages/handlers	

							// The next handler message is processed on this same thread only after
							// this call returns, so the flag is set before it is read.
							lastMonthChecked = true;
						}
						// Writes the trimmed names saved by onPause back into the fields.
						etlastnameittf.setText(mLastName);
						etfirstnameittf.setText(mFirstName);
					}
				}
			}
			else {
				mypd.dismiss(); 
				showMyToast("No results from query!");
			}
			super.handleMessage(msg); 
		} 
	};


    @Override
    protected void onResume() {
        super.onResume();

        final String prefsName = "TableTennisTimePrefs";
    	final SharedPreferences uiState = getSharedPreferences(prefsName, MODE_PRIVATE);

    	// The current field values serve as defaults when no preference is stored yet.
    	etlastnameittf.setText(uiState.getString("lastnameittf", mLastName), TextView.BufferType.EDITABLE);
    	etfirstnameittf.setText(uiState.getString("firstnameittf",mFirstName), TextView.BufferType.EDITABLE);
    	etccode.setText(uiState.getString("ccode", mCountryCode), TextView.BufferType.EDITABLE);
    	mRankingType = uiState.getInt("ranktype", mRankingType);
    	// Spinner positions start at 0.
    	if (mRankingType >= 0)sprankingtypes.setSelection(mRankingType);

    	mLimit = uiState.getInt("ittflimit", mLimit);
    	etittflimit.setText("" + mLimit, TextView.BufferType.EDITABLE);
        // Rounds up to whole pages: a limit of 300 gives 3 pages, 250 gives 3, and 100 gives 1.
        mMaxPages = (mLimit - 1)/mPageLimit + 1;
    	
    	mGender = uiState.getInt("gender", mGender);
    	if (mGender != 1) {
    		rbgenderm.setChecked(true);
    		rbgenderf.setChecked(false);
    	}
    	else {
    		rbgenderm.setChecked(false);
    		rbgenderf.setChecked(true);
    	}
    }

    @Override
    protected void onPause() {
        super.onPause();
        final String prefsName = "TableTennisTimePrefs";
    	final SharedPreferences uiState = getSharedPreferences(prefsName, MODE_PRIVATE);
        SharedPreferences.Editor editor = uiState.edit();
        
        // Stores the form into the m fields that the query reads, and into preferences.
        mLastName = etlastnameittf.getText().toString().trim();
        editor.putString("lastnameittf", mLastName);

        mFirstName = etfirstnameittf.getText().toString().trim();
        editor.putString("firstnameittf", mFirstName);

        mCountryCode = etccode.getText().toString().trim().toUpperCase();
        editor.putString("ccode", mCountryCode);

        // With no selection the ranking type falls back to 0.
        if(-1 == sprankingtypes.getSelectedItemPosition()) mRankingType = 0;
        else mRankingType = sprankingtypes.getSelectedItemPosition();
        editor.putInt("ranktype", mRankingType);

        try {
            // Empty or non-numeric input keeps the previous limit.
            mLimit = Integer.valueOf(etittflimit.getText().toString().trim());
        } catch (NumberFormatException e) {
            // keep the previous limit on empty or invalid input
        }
        // Capping at 2000 rows limits a search to 20 pages of 100.
        if (mLimit > 2000) {
        	mLimit = 2000;
        }
        editor.putInt("ittflimit", mLimit);
        mMaxPages = (mLimit - 1)/mPageLimit + 1;

        // Indexed by ranking type, so states4 needs an entry for each spinner position.
        String[] ss = getResources().getStringArray(R.array.states4);
        mState = ss[mRankingType].trim();

        if(rbgenderf.isChecked()) mGender = 1;
        else mGender = 0;
        editor.putInt("gender", mGender);

        // commit writes synchronously before onPause returns.
        editor.commit();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

	/**
	 * Rows accepted across all pages of the current search; it is reset by the search button and
	 * compared with mLimit.
	 */
	private int mAll = 0;
	
	/**
	 * Splits data into trimmed tokens. Each character of separator acts as a delimiter and runs of
	 * delimiters yield no empty entries, so an all-delimiter string gives an empty array.
	 */
	private String[] parse(String data, String separator) {
		data.trim();
		
        StringTokenizer tokens = new StringTokenizer(data, separator);
        int n = tokens.countTokens();
        String[] parsedData = new String[n];

        for (int i = 0; i < n ; i++) {
            parsedData[i] = tokens.nextToken().trim();
        }
        return parsedData;
    }

}

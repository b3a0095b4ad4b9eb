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

public class UmpireTeamUSAActivity extends Activity {
	private static final int DIALOG_PROGRESS = 2000;
	private static final int HTTP_STATUS_SUCCESS = 200;
	private static final int MAJOR = 0;
	private static final int EAST = 1;
	private static final int MIDWEST = 2;
	private static final int MOUNTAIN = 3;
	private static final int NORTH = 4;
	private static final int NORTHWEST = 5;
	private static final int PACIFIC = 6;
	private static final int SOUTHCENTRAL = 7;
	private static final int SOUTHEAST = 8;

	private String mUmpireLastName = "";
	int mSearchState = 0; //c some number that is valid but not too specific

	private EditText etumplastname;
	private Spinner spsstates;
	private TextView tvresult;
	private String mState = "";

	private String mAspViewState = "";
	private String mAspViewStateGenerator = "";
	private String mAspEventValid = "";
	private String mAspEventTarget = "";
	private String mAspEventArgument = "";

	private String mWebsite = "203.0.113.10";

	private String mQueryString = "";
	private String mQueryResult = "";
	private int mQueryResultCount = 0;

	//STUFF FOR TIME CONSUMING QUERY TO SERVER
	protected static final int HANDLER_ID_QUERY = 5000;

	protected ProgressDialog mypd = null;
	private static final int LENGTHY_ID_QUERY = 4000;
	public static int lengthy_id;
	public static String lengthy_s = "";
	/**
	 * Created in a field initializer, so it is bound to the main looper and may touch views.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The dialog is dismissed before any result handling, whatever the message id.
			mypd.dismiss();
			if (mQueryResult != null) {
				if (msg.what == HANDLER_ID_QUERY) {
					if (mQueryResult.length() > 0) tvresult.setText(mQueryResult);
					else tvresult.setText("No results");
				}
				
			} else {
				Toast.makeText(UmpireTeamUSAActivity.this, mQueryResult, Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);
			
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.umpire);

		etumplastname = (EditText) findViewById(R.id.etumplastname);

		spsstates = (Spinner) findViewById(R.id.spsstates);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.states3, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spsstates.setAdapter(adapter);
		spsstates.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView parent, View view, int position,
					long id) {
				//c show the selected spinner text in light gray
		        TextView spinnerText = (TextView)parent.getChildAt(0);
		        spinnerText.setTextColor(Color.LTGRAY);
				
				// The position is persisted only on the next onPause.
				mSearchState = position;
				
			}
			@Override
			public void onNothingSelected(AdapterView parent) {
				
			}
		});

		tvresult = (TextView) findViewById(R.id.tvresult);

		Button b = (Button) this.findViewById(R.id.bcheckump);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A search pressed while the last one still runs waits for it.
				if (mWorker != null && mWorker.isAlive()) { showDialog(DIALOG_PROGRESS); return; }
				
				// Calls onPause() directly so the typed last name and spinner position are saved,
				// and mUmpireLastName and mState are refreshed before the query thread reads them.
				onPause();
				showDialog(DIALOG_PROGRESS);

				//c decide on which host to use
				String temp = MainMenu.getHostIP();
				temp = temp.trim();
				// The host from MainMenu is used only when its trimmed text is longer than 10
				// characters; anything shorter falls back to the default address.
				if (temp.length() > 10) {
					mWebsite = temp;
				} else {
					mWebsite = "203.0.113.10"; //c use this one then
				}
				
				//c activate new query
				mQueryResult = "";
				mQueryResultCount = 0;
				tvresult.setText(mQueryResult);
				
				if (AppInfo.DEBUG)
					Log.e("TableTennisTime", "onCreate():clicked");
				lengthy_id = LENGTHY_ID_QUERY;
				doLengthyCalc();
			}
		});
		b = (Button) this.findViewById(R.id.bcancel);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				finish();
			}
		});
		

		// Loads the saved last name and state into the views; the framework also calls onResume
		// after onCreate, so the preferences are read twice.
		this.onResume();
	}

	//c get View and Event Control values from an ASP.NET page
	private void getAspViewState(String url) { //c not used
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = null;
		HttpGet httpGet = new HttpGet(url);

		httpGet.setHeader("User-Agent",
				String.format("%s/%s (Linux; Android)", "x", "1.00"));

		try {
			httpResponse = httpClient.execute(httpGet);
			if (httpResponse.getStatusLine().getStatusCode() == HTTP_STATUS_SUCCESS) {
				InputStream is = httpResponse.getEntity().getContent();
				//c ready server response for buffering
				final BufferedInputStream bis = new BufferedInputStream(is,
						1024 * 1024);
				final ByteArrayOutputStream byteResults = new ByteArrayOutputStream();
				final BufferedOutputStream bout = new BufferedOutputStream(
						byteResults, 1024 * 1024);

				//c read server data into string
				int len;
				byte[] buf = new byte[4096];
				while ((len = bis.read(buf)) != -1)
					bout.write(buf, 0, len);
				bout.flush();
				String s = new String(byteResults.toByteArray());

				is.close();
				bis.close();
				bout.close();
				byteResults.close();

				//c find info tag we want first
				int istart = s.indexOf("__VIEWSTATE");
				if (istart > -1) {
					istart = s.indexOf("value=", istart + 5);
					// Skips the seven characters of value=" to reach the first character of the
					// value; the closing-quote search starts 10 characters later.
					final int istart1 = istart + 7;
					final int istart2 = s.indexOf("\"", istart1 + 10);
					mAspViewState = s.substring(istart1, istart2);
					mAspViewState = mAspViewState.trim();
				} else {
					if (AppInfo.DEBUG)
						Log.e("TableTennisTime",
								"getAspViewState(): no events for __VIEWSTATE, s = "
										+ s);
				}

				//c find info tag we want first
				istart = s.indexOf("__VIEWSTATEGENERATOR");
				if (istart > -1) {
					istart = s.indexOf("value=", istart + 5);
					final int istart1 = istart + 7;
					final int istart2 = s.indexOf("\"", istart1 + 4);
					mAspViewStateGenerator = s.substring(istart1, istart2);
					mAspViewStateGenerator = mAspViewStateGenerator.trim();
				} else {
					if (AppInfo.DEBUG)
						Log.e("TableTennisTime",
								"getAspViewState(): no events for __VIEWSTATEGENERATOR, s = "
										+ s);
				}

				//c find info tag we want first
				istart = s.indexOf("__EVENTVALIDATION");
				if (istart > -1) {
					istart = s.indexOf("value=", istart + 5);
					final int istart1 = istart + 7;
					final int istart2 = s.indexOf("\"", istart1 + 10);
					mAspEventValid = s.substring(istart1, istart2);
					mAspEventValid = mAspEventValid.trim();
				} else {
					if (AppInfo.DEBUG)
						Log.e("TableTennisTime",
								"getAspViewState(): no events for __EVENTVALIDATION");
				}

				//c find info tag we want first
				istart = s.indexOf("__EVENTTARGET");
				if (istart > -1) {
					istart = s.indexOf("value=", istart + 5);
					final int istart1 = istart + 7;
					final int istart2 = s.indexOf("\"", istart1 + 10);
					mAspEventTarget = s.substring(istart1, istart2);
					mAspEventTarget = mAspEventTarget.trim();
				} else {
					if (AppInfo.DEBUG)
						Log.e("TableTennisTime",
								"getAspViewState(): no events for __EVENTTARGET");
				}

				//c find info tag we want first
				istart = s.indexOf("__EVENTARGUMENT");
				if (istart > -1) {
					istart = s.indexOf("value=", istart + 5);
					final int istart1 = istart + 7;
					final int istart2 = s.indexOf("\"", istart1 + 10);
					mAspEventArgument = s.substring(istart1, istart2);
					mAspEventArgument = mAspEventArgument.trim();
				} else {
					if (AppInfo.DEBUG)
						Log.e("TableTennisTime",
								"getAspViewState(): no events for __EVENTARGUMENT");
				}

			}
		} catch (Exception e) {
			Log.e("TableTennisTime", "getAspViewState(): Error: " + e.toString());
		}
	}

	@SuppressWarnings("unused")
	private String queryServer() throws Exception {
		String line = "";
	
		//c assemble query string ..  we probably should build this into some URI formatter
		mQueryString = "https://usatt.simplycompete.com/userAccount/so?searchBy=state&query=" + mState + "&state=" + mState + "&embedded=true&max=500&sort=lastname&order=asc";

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(mQueryString);
		HttpResponse httpResponse = null;

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			httpPost.addHeader("Referer", mQueryString);
			httpPost.addHeader("Accept-Encoding", "gzip");
			httpPost.addHeader("Accept", "text/html, application/xhtml+xml, */*");
			httpPost.addHeader("User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/5.0)");
			httpPost.addHeader("Accept-Language", "nb-NO");
			httpPost.addHeader("Cache-Control", "no-cache");

			httpPost.addHeader("Accept-Encoding", "gzip");

			httpResponse = httpClient.execute(httpPost);
			StatusLine statusLine = httpResponse.getStatusLine();
			if (statusLine.getStatusCode() == HTTP_STATUS_SUCCESS) {

				//c extract server response
				InputStream is = httpResponse.getEntity().getContent();

				//c unpack gzip encoded responses
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				// The body is unpacked only when the server marks it gzip; any other encoding is
				// read as is.
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					is = new GZIPInputStream(is);
				}

				final BufferedInputStream bis = new BufferedInputStream(is, 1024 * 1024);	
				final ByteArrayOutputStream byteResults = new ByteArrayOutputStream();
				final BufferedOutputStream bout = new BufferedOutputStream(
						byteResults, 1024 * 1024);

				//c read server response
				int len;
				byte[] buf = new byte[10240*4];
				while ((len = bis.read(buf)) != -1)
					bout.write(buf, 0, len);
				bout.flush();

				//c extract to string
				String s = new String(byteResults.toByteArray());
				
				//c close no longer needed streams
				is.close();
				bis.close();
				bout.close();
				byteResults.close();

				//c get rid of line breaks and some html entities
				final String[] tabPlayerInfo = new String[8];
				// Newlines are removed so markers and cell text that span lines can be found with
				// indexOf.
				s = s.replaceAll("\n", "");
				s = s.replaceAll("&nbsp;", "");
				s = s.replaceAll("&#39;", "'");
				
				//c look for data segment
				int istart = s.indexOf("results found");
				if (AppInfo.DEBUG)
					Log.e("TableTennisTime", "queryServer(): startPos = " + istart);

				if (istart > -1) {

					//c cut front stuff
					s = s.substring(istart, s.length());
					s = s.trim();
					
					//c process search result
					if (AppInfo.DEBUG)
						Log.e("TableTennisTime", "queryServer(): s = " + s);
					
					//c now that we have got all our server data, fill in the display data
					boolean isPlayer;
					int col = 0;
					int a0, a1 = 0, a2;
					String players = "";
					while (true) {
						//c process next tag, continuing after the last cell end
						a0 = s.indexOf("\"list-column", a1 + 5);
						a1 = s.indexOf("</td>", a0 + 1);

						//c no more cells but end of table reached? --> done
						a2 = s.indexOf("</table>", a0 + 1);
						// The loop ends normally only when no further cell is found and a
						// "</table>" exists; when a0 is -1 that search starts from index 0.
						if ((a0 < 0 || a1 < 0) && a2 > -1) return players;

						//c have tag info? ("list-column")
						if (a0 > -1 && a1 > -1) {
							//c get pattern
							final int a3 = s.indexOf(">", a0 + 2) + 1;

							//c decode the data
							tabPlayerInfo[col] = getField(s.substring(a3, a1)
									.trim(), col);

							//c do next column
							col++;

							//c matrix full? --> use data
							if (col > 6) {
								col = 0;

								//c do we have a name in the search filter (umpire name has been filled in)?
								if (mUmpireLastName.length() > 0) {
									//c is it in the user list?
									final String ssp = mUmpireLastName.toUpperCase();
									// Column 0 is uppercased by getField, so the filter is
									// uppercased too; any substring of "LAST, First" counts as a
									// match.
									final int iistart = tabPlayerInfo[0].indexOf(ssp);
									isPlayer = iistart < 0 ? false : true;
								} else {
									//c no name selected? ... all players listed
									isPlayer = true;
								}

								//c do we have a location?
								if (tabPlayerInfo[4].length() < 2) {
									isPlayer = false;
								}

								//c prepare player info
								final String ssj = "[" + (mQueryResultCount + 1)
										+ "] " + tabPlayerInfo[0]
										+ tabPlayerInfo[1] + " ("
										+ tabPlayerInfo[3] + ")"
										+ ", #" + tabPlayerInfo[2] + ", " +
										tabPlayerInfo[4] + "\n";
								if (isPlayer) {
									players += ssj;
									mQueryResultCount++;
								}
								if (AppInfo.DEBUG)
									Log.e("TableTennisTime",
											"queryServer(): (" + mQueryResultCount + ") " + ssj);
							}
						} else {
							//c neither more cells nor end of table: keep the players found so far
							line = players;
							break;
						}
					}
					
				} else {
					if (AppInfo.DEBUG)
						Log.e("TableTennisTime",
								"queryServer(): no events for " + mQueryString);
				}
			} else {
				if (AppInfo.DEBUG)
					Log.e("TableTennisTime",
							"queryServer(): state = \"" + mState + "\", status line = "
									+ statusLine.toString());
			}
		} catch (Exception e) {
			Log.e("TableTennisTime", "queryServer(): Error: " + e.toString());
		}
		return line;
	}
	
	private String getField(String s, int col) {
		if (AppInfo.DEBUG)
			Log.e("TableTennisTime", "getField(): col = " + col + ", s = " + s);
		String ss = "-";

		switch (col) {
		case 0: { //c do name (first and last)
			//c break into first and last
			int iistart = s.indexOf(",");
			String s1,
			s2 = "";
			if (iistart > -1) {
				//c set names
				s1 = s.substring(0, iistart).trim().toUpperCase();
				s2 = s.substring(iistart + 1, s.length()).trim();
			} else {
				//c no separator, use the whole text as last name
				s1 = s.trim().toUpperCase();
			}

			//c carry on
			ss = s1 + ", " + s2;
			if (ss.length() < 2)
				ss = "-";
			break;
		}
		case 1: //c do sex tag (F/M)
		case 3: //c do preliminary ranking
		case 4: //c do location
		case 5: //c do email
			ss = s.trim();
			// An empty cell becomes "-".
			if (ss.length() < 1)
				ss = "-";
			break;
		case 2: //c ITTF ID no
			ss = s.trim().toUpperCase();
			// IDs shorter than two characters become "-".
			if (ss.length() < 2)
				ss = "-";
			break;
		case 6: { //c text between "to:" and "'>"
			int iistart = s.indexOf("to:");
			final int iistart2 = s.indexOf("'>", iistart+1);
			if ( iistart > -1 && iistart2 > -1 ) {
				iistart += 3;
				ss = s.substring(iistart, iistart2).trim();
				if (ss.length() < 2)
					ss = "-";
			}
			break;
		}
		default:
			break;
		}
		return ss;
	}

	//c parse slash separated numbers, ignoring anything after '#'
	//c tokens starting with a letter are left as 0
	int[] parseInt(String s) {
		int a0 = s.indexOf("#");
		if (a0 > -1) { //c remove weird info tag
			s = s.substring(0, a0);
		}
		s = s.trim();

		//c decode the data
		final StringTokenizer st = new StringTokenizer(s, "/");
		final int nt = st.countTokens();
		final int[] uid = new int[nt];

		for (int i = 0; i < nt; i++) {
			final String ssj = st.nextToken();
			final char ck = ssj.charAt(0); //c check first char
			if (!Character.isLetter(ck)) {
				uid[i] = Integer.parseInt(ssj);
			}
		}
		return uid;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PROGRESS:
			// The dialog is reused across requests; its title, message and button are set again
			// each time it is created.
			if (mypd == null) {
				mypd = new ProgressDialog(UmpireTeamUSAActivity.this);
			}
			mypd.setIcon(R.drawable.ttticon1);
			mypd.setTitle("Server Request");
			mypd.setMessage("Please wait...");
			mypd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			mypd.setButton2("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mypd.dismiss();
				}
			});
			return mypd;

		default:
			return null;
		}
	}

	private Thread mWorker;	// the query running now, if any

	private void doLengthyCalc() {
		showDialog(DIALOG_PROGRESS);
		// The network request runs off the UI thread; the handler then dismisses the dialog and
		// shows the result on the UI thread.
		mWorker = new Thread() {
			public void run() {
				lengthy_s = "";
				try {
					String ss = "";
					
					switch (lengthy_id) {
					case LENGTHY_ID_QUERY:
						ss = queryServer();
						mQueryResult += ss;
						break;
					default:
						break;
					}
					final Message msg = new Message();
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

		// Restore preferences
		SharedPreferences settings = getSharedPreferences(
				"TableTennisTimePrefs", MODE_PRIVATE);

		//c get umpire last name
		String strUmpLastName = settings.getString("umplastname", "");
		etumplastname.setText(strUmpLastName, TextView.BufferType.EDITABLE);

		//c get user state or some valid state
		mSearchState = settings.getInt("sstate", mSearchState);
		// One index is shared by the spinner array states3 and the query array states4, so both
		// must list the same states in the same order and length.
		if (mSearchState >= 0) spsstates.setSelection(mSearchState);
		
		String[] states = this.getResources().getStringArray(R.array.states4);
		mState = states[mSearchState].trim();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// We need an Editor object to make preference changes.
		// All objects are from android.context.Context
		SharedPreferences settings = getSharedPreferences(
				"TableTennisTimePrefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		//c set user actual values
		mUmpireLastName = "";
		if (etumplastname.getText() != null) {
			if (etumplastname.getText().toString().trim().length() > 0) {
				mUmpireLastName = etumplastname.getText().toString().trim();
			}
		}
		editor.putString("umplastname", mUmpireLastName);

		//c get current user state selection if any
		if (-1 == spsstates.getSelectedItemPosition()) {
			mSearchState = MAJOR;
		} else {
			mSearchState = spsstates.getSelectedItemPosition();
		}
		editor.putInt("sstate", mSearchState);

		//c compute actual state name
		String[] states = this.getResources().getStringArray(R.array.states4);
		mState = states[mSearchState].trim();
		
		// Don't forget to commit your edits!!!
		editor.commit();
	}

	@Override
	protected void onStop() {

		super.onStop();
	}

}

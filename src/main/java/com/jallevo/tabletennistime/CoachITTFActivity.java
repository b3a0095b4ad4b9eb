/*
 * Looks up coaches on a remote registry site by last name and country, and lists the matches as
 * numbered lines. Pressing search calls onPause(), which saves the two trimmed inputs to shared
 * preferences and copies them into mCoachLastName and mCoachCountry. doLengthyCalc() then shows a
 * spinner and starts a worker thread that calls queryServer(). queryServer() downloads the page
 * and turns every 12 table cells into one line. The worker stores the text in mQueryResult and
 * sends a message to mHandler, which runs on the UI thread, closes the spinner and shows the text.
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CoachITTFActivity extends Activity {

	private EditText etcoachlastname;
	private EditText etcoachcountry;
	private TextView tvresult;
	
	private static final int HTTP_STATUS_SUCCESS = 200;	
	private String mCoachLastName	= "";
	private String mCoachCountry	= "";
	private String mWebsite			= "203.0.113.10";
	private String mQueryString		= "";
	private String mQueryResult		= "";
	/**
	 * Numbers the lines queryServer() builds; reset to 0 per search so the first match shows as
	 * [1].
	 */
	private int mQueryResultCount	= 0;
	
    private static final int DIALOG_PROGRESS = 2000;
    protected static final int HANDLER_ID_QUERY = 5000;
    private static final int LENGTHY_ID_QUERY = 4000;

    protected ProgressDialog mypd = null;
    
    /**
     * Created while the activity is built on the main thread, so handleMessage runs there and may
     * touch views that the worker thread must not.
     */
    protected Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
	        
			// mypd is never null here, because doLengthyCalc() calls showDialog(), which creates
			// it, before the worker starts.
			mypd.dismiss();
			
			if (mQueryResult != null) {
				if (msg.what == HANDLER_ID_QUERY) {
					if (mQueryResult.length()>0) {
						tvresult.setText(mQueryResult);
					}
					else {
						tvresult.setText("No results");     				
					}
				}
			}
			else {
				Toast.makeText(CoachITTFActivity.this, mQueryResult, Toast.LENGTH_LONG).show();     				
			}
			
			super.handleMessage(msg);
		}
    };    

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
		super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
           
        setContentView(R.layout.coach_ittf);
        
		etcoachlastname = (EditText)findViewById(R.id.etcoachlastname);
		etcoachcountry = (EditText)findViewById(R.id.etcoachcountry);
		tvresult = (TextView)findViewById(R.id.tvresult);
		
		Button bcheckcoach = (Button)findViewById(R.id.bcheckcoach);

		bcheckcoach.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A search pressed while the last one still runs waits for it.
				if (mWorker != null && mWorker.isAlive()) { showDialog(DIALOG_PROGRESS); return; }
				// Called directly so the current field text is trimmed and copied into
				// mCoachLastName and mCoachCountry, which queryServer() reads, and saved as
				// preferences.
				onPause();
	    		mQueryResult = "";
	    		mQueryResultCount = 0;
	    		tvresult.setText(mQueryResult);
	    		// The worker reads this static to decide whether to run the query.
	    		lengthy_id = LENGTHY_ID_QUERY;
	    		doLengthyCalc();
			}
		});       

		Button bcancel = (Button)findViewById(R.id.bcancel);
		bcancel.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	finish();
			}
		});

		// Fills the two fields from the saved preferences, so the last search terms reappear.
		onResume();
    }
    

    private String queryServer() throws Exception {
    	//
    	// Query: http://www.old.ittf.com/ittf_development/Coaches_Registry.asp?FormName=Search&FormAction=search&s_Coach=...&s_COUNTRY=...
    	//
    	String resultStr = "";
		mQueryString= "http://www.old.ittf.com/ittf_development/Coaches_Registry.asp?FormName=Search&FormAction=search";
		
		// Each filter is added only when non-empty, URL-encoded as UTF-8. With both empty the
		// request carries just the form parameters.
		if (mCoachLastName.length() > 0) {
			mQueryString = mQueryString + "&s_Coach="+ URLEncoder.encode(mCoachLastName, "UTF-8");
    	}				

		if (mCoachCountry.length() > 0) {
			mQueryString = mQueryString + "&s_COUNTRY="+ URLEncoder.encode(mCoachCountry, "UTF-8");
    	}
		
		if (AppInfo.DEBUG) { Log.e("TableTennisTime", "makeQueryString(): mQueryString = "+ mQueryString); }

		HttpClient client		= new DefaultHttpClient();				
	    HttpGet getRequest		= new HttpGet(mQueryString);
	    InputStream content		= null;
	    BufferedInputStream bis = null;
	    BufferedOutputStream bos= null;
	    ByteArrayOutputStream bos2 = null;
	    
	    try {

	    	HttpResponse getResponse = client.execute(getRequest);
		    StatusLine statusLine = getResponse.getStatusLine();
		    
			// Any status other than 200 gives an empty result, which the handler shows as "No
			// results".
			if (statusLine.getStatusCode() == HTTP_STATUS_SUCCESS) {
				final int BUFFER_SIZE = 1024*1024;
				HttpEntity getResponseEntity = getResponse.getEntity();
				content = getResponseEntity.getContent();
		        //
		        // Buffer for performance
		        //
	        	bis = new BufferedInputStream(content, BUFFER_SIZE);

	        	bos2= new ByteArrayOutputStream();
	        	bos	= new BufferedOutputStream(bos2, BUFFER_SIZE);     
		        // Copies the body in 4096-byte chunks until read() returns -1. The bytes are
		        // decoded with the platform default charset.
		        byte[] baf = new byte[4096]; 
		        int current = 0;
		        while ((current = bis.read(baf)) != -1) {
		        	bos.write(baf, 0, current);
		        }
		        bos.flush();
		        String response_str = new String(bos2.toByteArray());

		        content.close();
		        bis.close();
		        bos.close();
		        bos2.close();
		        
		        // Removing newlines lets tags and cell text be matched across line breaks;
		        // removing &nbsp; lets blank cells trim to empty so getField() shows "-".
		        response_str = response_str.replaceAll("\n", "");
		        response_str = response_str.replaceAll("&nbsp;", "");
		        
		        String data[] = new String[12];
		        int dataCount=0;         
		                
		        // Parsing starts at this marker. If it is absent, the page has no result table and
		        // "" is returned.
		        int indexOfw	= response_str.indexOf("attained<");
		        				        				        
		        if (indexOfw > -1)	{					        		

			        while (true) {
			        	
				        // Searches from 5 past the last "</td>" (its length), or 5 past the marker
				        // on the first pass, so the same cell is never read twice.
				        int indexOft = response_str.indexOf("<td", indexOfw+5);
			        	int indexOfT = response_str.indexOf("</td>", indexOft+1);
		        		// If no "<td" is left (indexOft is -1), this search starts at 0.
		        		int indexOfTableEnd = response_str.indexOf("</table>", indexOft+1);
    					if (indexOfT > -1 && indexOft > -1)	{	 
    						// Continue the search after this cell
    						indexOfw = indexOfT;
    						String sline	= "";
		        			// Takes the text between the '>' closing the opening tag and "</td>",
		        			// so tag attributes are skipped.
		        			sline			= response_str.substring(response_str.indexOf(">", indexOft+2)+1, indexOfT).trim();        				
	        				
	        				// A cell linking to story details marks the end of the coach rows. The
	        				// lines built so far are kept.
	        				if (sline.indexOf("Stories_detail")>-1) {
	        					break;
	        				}
	        				
        					data[dataCount] = getField(sline, dataCount);
		        			dataCount++;
        					
		        			// Twelve cells form one row. For example, with mQueryResultCount 0 and
		        			// cells 4="Lee", 3="X", 11="Y", 2="Z", 8="W", the line is "[1] Lee
		        			// (X), Y, Z by W".
		        			if (dataCount == 12) {
						        //
		        				// Build up the display text
		        				//
		        				data[4] = data[4].replace("&#233;", "e");
		        				
		        				String resultLine = "["+ (mQueryResultCount+1) + "] "+ data[4] +" ("+ data[3] +"), "+ data[11] +", "+ data[2] +" by " + data[8]+"\n";				        				

			        			resultStr = resultStr + resultLine;
			        			
			        			mQueryResultCount++;
		        			
								if (AppInfo.DEBUG) { Log.e("TableTennisTime", "queryServer(): ("+ mQueryResultCount +") "+ resultLine); }                					
							
					        	dataCount = 0;	                				
        					} // dataCount = 12
		        		}
	        			else
	        				if (indexOfTableEnd > -1) {
	        					// No further cell, but the table end exists, so the rows collected
	        					// so far are returned.
	        					break;
	        				}
	        				else {
	        					// Neither a cell nor a table end was found, so partial rows are
	        					// dropped and "" is returned.
	        					return "";
	        				}
			        }
		        }
		        else {
		        	if (AppInfo.DEBUG) { Log.e("TableTennisTime", "queryServer(): no events for "+ mQueryString); }
		        	return "";	
		        }
			}
			else {
    			if (AppInfo.DEBUG) { Log.e("TableTennisTime","queryServer(): status line = "+ statusLine.toString()); }
    			resultStr = "";
			}
		}			
		  catch (Exception e) { 						
			Log.e("TableTennisTime", "queryServer(): Error: "+ e.toString());
			resultStr = "";
		}

        return resultStr;		
    }    
     
	/**
	 * Only columns 0–4, 8 and 11 are kept: trimmed, with "-" when blank. All other columns become
	 * "", since the display line never uses them.
	 */
	private String getField(String resultStr, int dataCount) {
		
		if (AppInfo.DEBUG) { Log.e("TableTennisTime", "getField(): col = "+ dataCount +", s = "+ resultStr); }      					        				

		String resultStrtmp = "";
		
		if (dataCount == 0||
			dataCount == 1||
			dataCount == 2||
			dataCount == 3||
			dataCount == 4||
			dataCount == 8||
			dataCount == 11) {
			resultStrtmp = resultStr.trim();
			if (resultStrtmp.length()<1) {
				resultStrtmp = "-";
			}
		}
			
		return resultStrtmp;
	}    
	  
    /**
     * Parses a slash-separated list of numbers, ignoring anything from '#' on. Tokens starting
     * with a letter leave 0 in their slot; for example, "3/12/A #x" gives [3, 12, 0]. Other tokens
     * that are not digits, such as "-", make Integer.parseInt throw. A blank string gives an empty
     * array.
     */
    int[] parseInt(String str) {

    	int iHashPos = str.indexOf("#");
    	if (iHashPos > -1) {    		
    		str = str.substring(0, iHashPos);    		
    	}
    	
    	str = str.trim();
    	
		StringTokenizer st = new StringTokenizer(str, "/");
		int[] ranks = new int[st.countTokens()];
		int i=0;
		
		while (st.hasMoreTokens()){
			String stmp = st.nextToken();
			char ch=stmp.charAt(0);
			boolean isCharacter = Character.isLetter(ch);
			if (!isCharacter) {
				ranks[i] = Integer.parseInt(stmp);
			}
			i++;
		}
    	return ranks;	
	}

    
    /**
     * Static, so every instance of this activity shares these two values. The worker clears
     * lengthy_s and sets it only if an exception reaches its catch.
     */
    public static int lengthy_id = 0;
	public static String lengthy_s = "";
	
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_PROGRESS:{          
                // The dialog is built once and reused, and its settings are reapplied each time
                // onCreateDialog runs.
                if (mypd == null) {    	
					mypd = new ProgressDialog(this);
                }
                
				mypd.setIcon(R.drawable.ttticon1);
				mypd.setTitle("Server Request");
				mypd.setMessage("Please wait...");
				mypd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				// Cancel only closes the dialog. The worker keeps running, and its result still
				// reaches mHandler.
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
    
    private Thread mWorker;	// the query running now, if any

    /**
     * Shows the spinner before starting the thread, so mypd exists by the time the handler
     * dismisses it.
     */
    private void doLengthyCalc() {   
    	
        showDialog(DIALOG_PROGRESS);

        mWorker = new Thread() {
        	
        	public void run() { 
        		
        		lengthy_s = "";
        		
        		try {
        			if (lengthy_id == LENGTHY_ID_QUERY) {        
        				// mQueryResult was just reset to "" by the click, so this ends up holding
        				// exactly this query's text.
        				mQueryResult = mQueryResult + queryServer();   
        			}

        			//
        			// Notify handler
        			//        			        			
					Message msg = new Message();
					msg.what = HANDLER_ID_QUERY;
					// The same message id is sent however queryServer() turned out. An empty
					// result is what tells the handler to show "No results".
					mHandler.sendMessage(msg);
					
        		} catch (Exception e) { lengthy_s = "[ERROR]: "+ e.toString(); } 
                     
        	} 
        };  

        mWorker.start();        
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// Both lifecycle methods use the same preference file and keys, so what onPause() saves,
		// this restores.
		SharedPreferences coachittf = getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE);
		etcoachlastname.setText(coachittf.getString("coachittflastname", ""), TextView.BufferType.EDITABLE);	
		etcoachcountry.setText(coachittf.getString("coachittfcountry", ""), TextView.BufferType.EDITABLE);	
	}

					
	@Override
	protected void onPause() {
	  super.onPause();
	  //
	  // Save user preferences. We need an Editor object to make preference changes
	  //
	  SharedPreferences coachittf	= getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE);					
	  SharedPreferences.Editor editor = coachittf.edit();	
	  //
	  // Get text from edit controls
	  //
	  mCoachLastName = "";
	  // Blank or whitespace-only input is stored as "", so queryServer() leaves that filter out.
	  if (etcoachlastname.getText() != null && etcoachlastname.getText().toString().trim().length()>0) {
		  mCoachLastName = etcoachlastname.getText().toString().trim();
	  }
 	  editor.putString("coachittflastname", mCoachLastName);	
		  
	  mCoachCountry = "";
	  if (etcoachcountry.getText() != null && etcoachcountry.getText().toString().trim().length()>0) {
		  mCoachCountry = etcoachcountry.getText().toString().trim();
	  }
	  editor.putString("coachittfcountry", mCoachCountry);	
	  //
	  // Commit the edits
	  //
	  editor.commit();
	}
	
	@Override 
	protected void onStop(){
	   super.onStop();
	}

}

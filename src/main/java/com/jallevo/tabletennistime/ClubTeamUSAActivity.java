/*
 * Shows a form where the user picks a US state and how club results should open, keeps those
 * choices in shared preferences, and on search runs a query on a worker thread. The worker
 * downloads the state's club table, follows each club's detail page, pulls out website, name,
 * address, hours, email, admin and phone, and then adds matching lines from a bundled raw
 * resource. The result text and count go into fields that the UI thread reads once the worker
 * posts a message to mHandler. That handler closes the progress dialog and starts ClubListActivity
 * with the list. The click handler calls onPause first, because onPause is where mStateName and
 * mItemMode are refreshed from the widgets.
 */
package com.jallevo.tabletennistime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class ClubTeamUSAActivity extends Activity 
{
	/**
	 * Spinner position of the chosen state; 16 is also the fallback onPause uses when nothing is
	 * selected, so both defaults agree.
	 */
	int mStateIndex = 16;
	String mStateName = "KS";
	/**
	 * Result mode taken from the radio buttons: 0 for rbcmap (and any unknown value), 1 for
	 * rbcnav, 2 for rbcwebsite.
	 */
	int mItemMode = 0;
	private Spinner spcstates;
	RadioButton rbcmap;
	RadioButton rbcnav;
	RadioButton rbcwebsite;

	private int mFieldCol = 0;
	private String [] mExtraFieldPlace = null;
	private String [] mExtraFieldHours = null;
	/**
	 * Hidden form values that getAspViewState reads out of a fetched page.
	 */
	private String mAspViewState = "";
	private String mAspViewStateGenerator= "";
	private String mAspEventValid = "";
	private String mAspEventTarget = "";
	private String mAspEventArgument = "";
	private String mWebsite = "203.0.113.10";
	private String mQueryString = "";	
	/**
	 * Newline-separated club records built on the worker thread, with fields joined by '|'. The
	 * click handler clears it because doLengthyCalc appends to it with +=.
	 */
	private String mQueryResult = "";
	/**
	 * Counts official records from queryServer plus matching lines from getUnofficialClubs; passed
	 * on as "clubcount".
	 */
	private int mQueryResultCount = 0;
	protected static final int HANDLER_ID_QUERY = 5000;
	
	protected ProgressDialog mypd = null;	
	/**
	 * Created during field setup on the thread that builds the activity, so handleMessage runs on
	 * that thread and may touch views and start activities.
	 */
	protected Handler mHandler = new Handler()
	{
		public void handleMessage ( Message msg )
		{
			mypd.dismiss() ;
			
			switch ( msg.what )
			{			
	        case HANDLER_ID_QUERY:
	        	// The click handler resets this counter to 0, so the first query message raises it
	        	// to 1 and takes the branch that opens the list.
	        	mProgressIndex++;	        	
				if ( mProgressIndex >= 1 )
				{				
					if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "handleMessage(): mQueryResult = " + mQueryResult );	
					// The keys "itemmode", "clubcount" and "clublist" are what the started screen
					// receives as extras.
					Bundle bundle = new Bundle() ;
					bundle.putInt ( "itemmode", mItemMode );
					bundle.putInt ( "clubcount", mQueryResultCount );	
					bundle.putString ( "clublist", mQueryResult );			
					Intent intent = new Intent ( ClubTeamUSAActivity.this, ClubListActivity.class ) ;
					intent.putExtras(bundle);
					startActivity ( intent ) ;
					mProgressIndex = 0;					
				}
				else
				{
					lengthy_id = LENGTHY_ID_QUERY;
					doLengthyCalc();	
				}	
				break;
			}
			
			super.handleMessage ( msg ) ;
		}		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.club);
		
        spcstates = (Spinner)findViewById(R.id.spcstates);
        // The visible names come from R.array.states; onPause maps the same position into
        // R.array.states2 to get the code sent in the query, so both arrays must line up by index.
        ArrayAdapter<CharSequence> spcstatesadapter = ArrayAdapter.createFromResource(this, R.array.states, android.R.layout.simple_spinner_item);
        spcstatesadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spcstates.setAdapter(spcstatesadapter);      
        spcstates.setOnItemSelectedListener(new OnItemSelectedListener() 
        {
            public void onItemSelected(AdapterView parent, View v, int position, long id)
            {
        		// Only the first child view, the shown selection, is recoloured; the position is
        		// kept so onPause can save it.
        		TextView spcitems = (TextView)parent.getChildAt(0);
          		spcitems.setTextColor(Color.LTGRAY);  
          		mStateIndex = position;          		
            }

            public void onNothingSelected(AdapterView parent) {
            } 
        });
        
		rbcmap = (RadioButton)findViewById(R.id.rbcmap);
		rbcnav = (RadioButton)findViewById(R.id.rbcnav);
		rbcwebsite = (RadioButton)findViewById(R.id.rbcwebsite);
				
		Button bcheckclub = (Button)findViewById(R.id.bccheckclub);
		bcheckclub.setOnClickListener(new View.OnClickListener() 
		{
			//--- bcheckclub
			@Override
			public void onClick(View v) 
			{	
				// A search pressed while the last one still runs waits for it.
				if (mWorker != null && mWorker.isAlive()) { showDialog(DIALOG_PROGRESS); return; }
				// Calling onPause here copies the current spinner and radio choices into
				// mStateName and mItemMode and saves them before the query reads them.
				onPause();	
				showDialog(DIALOG_PROGRESS);	
	            String host = MainMenu.getHostIP ( ).trim();
	            // Host text of ten characters or fewer is treated as unset and the built-in
	            // address is used instead.
	            mWebsite = ( host.length() <= 10 ) ? "203.0.113.10" : host;
	            // All three are reset so that appended results and the progress counter start
	            // fresh for this search.
	            mQueryResult = "";
	            mQueryResultCount = 0;
	            mProgressIndex = 0;
				if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "onCreate():clicked");					
				lengthy_id = LENGTHY_ID_QUERY;
				doLengthyCalc();											
			}	
			//--- end of bcheckclub
        });
		Button bcancel = (Button)findViewById(R.id.bcancel);
		bcancel.setOnClickListener(new View.OnClickListener() 
		{
			//--- bcancel
			@Override
			public void onClick(View v) 
			{	
				ClubTeamUSAActivity.this.finish();							
			}	
			//--- end of bcancel
        });     
        
        // Explicit call so the saved state and mode are applied to the widgets found above as soon
        // as the layout exists.
        onResume();
	}
	
	
	/**
	 * Fetches a page with a GET request and copies the hidden form values from it into the mAsp
	 * fields. On a non-200 status it returns with the fields unchanged, and any exception is only
	 * logged. For each name it finds the first "value=" after the name and skips 7 characters, the
	 * six of "value=" and the opening quote. The value then runs to the next quote, searched from
	 * 10 characters on (4 for the generator), so shorter values end up cut wrongly. Fields not
	 * found keep their old contents.
	 */
	private void getAspViewState ( final String clubstatelink )
	{
		final HttpClient httpclient = new DefaultHttpClient ( );
        HttpGet httpget = new HttpGet ( clubstatelink );
        httpget.setHeader("User-Agent",
    			String.format("%s/%s (Linux; Android)", "x", "1.00") );         
    	try 
    	{	  
			final HttpResponse httpresponse = httpclient.execute ( httpget );
			if ( httpresponse.getStatusLine ( ).getStatusCode ( ) != HTTP_STATUS_SUCCESS )
				return; 
			final InputStream inputstream = httpresponse.getEntity ( ).getContent ( );
			// The body is copied fully into memory through 1 MB buffers and decoded with the
			// platform default charset.
			final BufferedInputStream bufferedinputstream = new BufferedInputStream( inputstream, 1048576 );	
			ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream ( );
			BufferedOutputStream bufferedoutputstream = new BufferedOutputStream ( byteoutputstream, 1048576 );
			byte [] buffer = new byte [ 4096 ];
			int readBytes = 0;
			while ( ( readBytes = bufferedinputstream.read(buffer)) != -1 ) 
				bufferedoutputstream.write (buffer, 0, readBytes);
			bufferedoutputstream.flush ( );
			String s = new String(byteoutputstream.toByteArray());
			inputstream.close();
			bufferedinputstream.close();
			bufferedoutputstream.close();
			byteoutputstream.close();
			int i = 0;
			int j = 0;
			i = s.indexOf ( "__VIEWSTATE" );
			if ( i > -1 )
			{				
				i += 5;
				j = s.indexOf ( "value=", i ) + 7;
				mAspViewState = s.substring ( j, s.indexOf ( "\"", j+10 ) ).trim();				
			}	
			else
			{
				if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "getAspViewState(): no events for __VIEWSTATE, s = " + s );
			}			
			i = s.indexOf ( "__VIEWSTATEGENERATOR" );
			if ( i > -1 )
			{				
				i += 5;
				j = s.indexOf ( "value=", i ) + 7;
				mAspViewStateGenerator = s.substring ( j, s.indexOf ( "\"", j+4 ) ).trim();				
			}	
			else
			{
				if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "getAspViewState(): no events for __VIEWSTATEGENERATOR, s = " + s );
			}	
			i = s.indexOf ( "__EVENTVALIDATION" );
			if ( i > -1 )
			{	
				i += 5;
				j = s.indexOf ( "value=", i ) + 7;
				mAspEventValid = s.substring ( j, s.indexOf ( "\"", j+10 ) ).trim();				
			}	
			else
			{
				if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "getAspViewState(): no events for __EVENTVALIDATION");
			}				
			i = s.indexOf ( "__EVENTTARGET" );
			if ( i > -1 )
			{	
				i += 5;
				j = s.indexOf ( "value=", i ) + 7;
				mAspEventTarget = s.substring ( j, s.indexOf ( "\"", j+10 ) ).trim();				
			}
			else
			{
				if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "getAspViewState(): no events for __EVENTTARGET");
			}				
			i = s.indexOf ( "__EVENTARGUMENT" );
			if ( i > -1 )
			{	
				i += 5;
				j = s.indexOf ( "value=", i ) + 7;
				mAspEventArgument = s.substring ( j, s.indexOf ( "\"", j+10 ) ).trim();				
			}	
			else
			{
				if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "getAspViewState(): no events for __EVENTARGUMENT");
			}						
		}   	
    	catch ( Exception e ) 
    	{	
    	     Log.e ( "TableTennisTime", "getAspViewState(): Error: " + e.toString() ); 
    	}
    	return;
	}
	
	
	/**
	 * Posts to a club detail URL and returns its HTML flattened to one line, narrowed to the part
	 * between ">Club Players<" and "clubPlayers" when both markers are found. A gzip
	 * Content-Encoding header makes it unzip the stream first. A non-200 status gives an empty
	 * string, and after an exception s is returned as it stood, possibly still empty.
	 */
	private String getClubDetails ( final String clubidlink )
		{
			String s = "";
			final HttpClient httpclient = new DefaultHttpClient ( );
	        HttpPost httppost = new HttpPost ( clubidlink );        
	    	try 
	    	{	  
	    		httppost.addHeader ( "Referer", clubidlink );
	    		httppost.addHeader ( "Accept-Encoding", "gzip" );
	    		httppost.addHeader ( "Accept", "text/html, application/xhtml+xml, */*" );
	    		httppost.addHeader ( "User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/5.0)" );
	    		httppost.addHeader ( "Accept-Language", "nb-NO" );
	    		httppost.addHeader ( "Cache-Control", "no-cache" );
	    		httppost.addHeader ( "Accept-Encoding", "gzip" );
	    		
	    		final HttpResponse httpresponse = httpclient.execute ( httppost );
				if ( httpresponse.getStatusLine ( ).getStatusCode ( ) != HTTP_STATUS_SUCCESS )
					return s;
				InputStream inputstream = httpresponse.getEntity ( ).getContent ( );
				final Header contentencoding = httpresponse.getFirstHeader ( "Content-Encoding" );
				if ( contentencoding != null && contentencoding.getValue ( ).equalsIgnoreCase ( "gzip" ) )
					inputstream = new GZIPInputStream ( inputstream );									
				final BufferedInputStream bufferedinputstream = new BufferedInputStream ( inputstream, 1048576 );	
				ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream ( );
				BufferedOutputStream bufferedoutputstream = new BufferedOutputStream ( byteoutputstream, 1048576 );
				byte [] buffer = new byte [ 100*1024 ];
				int readBytes = 0;
				while ( ( readBytes = bufferedinputstream.read(buffer)) != -1 ) 
					bufferedoutputstream.write ( buffer, 0, readBytes );
				bufferedoutputstream.flush ( );
				s = new String(byteoutputstream.toByteArray());
				inputstream.close();
				bufferedinputstream.close();
				bufferedoutputstream.close();
				byteoutputstream.close();
				// Line breaks become commas and control characters become spaces, so that
				// getKeyValue can search the page as one line of text.
				s = s.replaceAll ( "<br />", "," );
				s = s.replaceAll ( "\b", " "  );
				s = s.replaceAll ( "\t", " "  );
				s = s.replaceAll ( "\n", " "  );
				s = s.replaceAll ( "\f", " "  );
				s = s.replaceAll ( "\r", " "  );
				s = s.replaceAll ( "&nbsp;", ""  );
				s = s.replaceAll ( "&amp;", "and"  );
				// Each pass turns pairs of spaces into one, so three passes shrink a run of up to
				// eight spaces to one: 8 becomes 4, then 2, then 1.
				s = s.replaceAll ( "  ", " "  );		
				s = s.replaceAll ( "  ", " "  );	
				s = s.replaceAll ( "  ", " "  );		
				int bi = 0;
				int ei = 0;

				// If either marker is missing the whole flattened page is kept, and getKeyValue
				// still searches it for keys.
				bi = s.indexOf ( ">Club Players<" );
				ei = s.indexOf ( "clubPlayers", bi+10 );					
				if ( bi > -1 && ei > -1 )
				{
					s = s.substring ( bi, ei ).trim();				
				}	

			}   	
	    	catch ( Exception e ) 
	    	{	
	    	     Log.e ( "TableTennisTime", "getClubDetails(): Error: " + e.toString() ); 
	    	}	
	    	return s;
		}
			
	
		////--- +++ queryServer
		private String queryServer() 
		{
			// Posts the state search (mStateName, at most 100 results) and turns each club row
			// into a record website|name|address|hours|email|admin|phone followed by a newline,
			// raising mQueryResultCount once per record. It fetches one detail page per club
			// inside the loop, so the run time grows with the club count. On a non-200 status it
			// returns an empty string. When an exception is thrown it logs it and returns res as
			// it stood at that moment.
			String res = "";
			mQueryString = "https://usatt.simplycompete.com/c/d?searchBy=physical_state&query=" 
					+ mStateName + "&state=" + mStateName + "&max=100";
			String clubs_states[] = getResources().getStringArray(R.array.clubstatecodes);
			
			final HttpClient httpclient = new DefaultHttpClient( ); 
	        HttpPost httppost = new HttpPost ( mQueryString );        
	    	try 
	    	{	  
	    		httppost.addHeader ( "Referer", mQueryString );
	    		httppost.addHeader ( "Accept-Encoding", "gzip" );
	    		httppost.addHeader ( "Accept", "text/html, application/xhtml+xml, */*" );
	    		httppost.addHeader ( "User-Agent", "Mozilla/5.0 (compatible; MSIE 9.0; Windows NT 6.1; WOW64; Trident/5.0)" );
	    		httppost.addHeader ( "Accept-Language", "nb-NO" );
	    		httppost.addHeader ( "Cache-Control", "no-cache" );
	    		httppost.addHeader ( "Accept-Encoding", "gzip" );
	    		
	    		final HttpResponse httpresponse = httpclient.execute ( httppost );
				if ( httpresponse.getStatusLine ( ).getStatusCode ( ) != HTTP_STATUS_SUCCESS )
					return res;
				InputStream inputstream = httpresponse.getEntity ( ).getContent ( );
				final Header contentencoding = httpresponse.getFirstHeader ( "Content-Encoding" );
				if ( contentencoding != null && contentencoding.getValue ( ).equalsIgnoreCase ( "gzip" ) )
					inputstream = new GZIPInputStream ( inputstream );									
				final BufferedInputStream bufferedinputstream = new BufferedInputStream ( inputstream, 1048576 );	
				ByteArrayOutputStream byteoutputstream = new ByteArrayOutputStream ( );
				BufferedOutputStream bufferedoutputstream = new BufferedOutputStream ( byteoutputstream, 1048576 );
				byte [] buffer = new byte [ 100*1024 ];
				int readBytes = 0;
				while ( ( readBytes = bufferedinputstream.read ( buffer )) != -1 ) 
					bufferedoutputstream.write ( buffer, 0, readBytes );
				bufferedoutputstream.flush ( );
				res = new String(byteoutputstream.toByteArray());
				inputstream.close();
				bufferedinputstream.close();
				bufferedoutputstream.close();
				byteoutputstream.close();			
				int bi = 0;
				int ei = 0;
	
				// Keeps the text after the first row's "</tr>" up to "pagination"; without both
				// markers nothing is left to scan.
				bi = res.indexOf ( "\"row\"" );
				ei = res.indexOf ( "\"pagination\"", bi );	
				if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "queryServer(): startPos = " + bi + ", endPos = " + ei );
				if ( bi > -1 && ei > -1 )
				{
					bi = res.indexOf ( "</tr>", bi + 1 );
					res = res.substring ( bi+5, ei ).trim();				
				}
				else
				{
					if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "queryServer(): no events for " + mQueryString);
					res = "";
				}				
				// The same flattening as in getClubDetails, so the marker searches below work on
				// one line.
				res = res.replaceAll ( "<br />", "," );
				res = res.replaceAll ( "\b", " "  );
				res = res.replaceAll ( "\t", " "  );
				res = res.replaceAll ( "\n", " "  );
				res = res.replaceAll ( "\f", " "  );
				res = res.replaceAll ( "\r", " "  );
				res = res.replaceAll ( "&nbsp;", ""  );
				res = res.replaceAll ( "&amp;", "and"  );
				res = res.replaceAll ( "  ", " "  );		
				res = res.replaceAll ( "  ", " "  );	
				res = res.replaceAll ( "  ", " "  );				
				bi = 0;
				ei = 0;
				String res_all = "";
				while ( true )
				{
					// Each pass takes the text from the next "category-div-block" marker to the
					// following "</small>" as one row. The loop ends when no such pair is left.
					bi = res.indexOf ( "\"category-div-block" ); 
					ei = res.indexOf ( "</small>", bi + 4 );
					if ( bi > -1 && ei > -1 )
					{					
						String srow = res.substring ( bi + 17, ei ).trim().replaceAll ( "  ", " " );
						int spos = srow.indexOf ( "</tbody" );	
						// A row that reaches into "</tbody" has passed the table's end, so
						// scanning stops there.
						if ( spos > -1 ) break;									
						// Drops everything up to and including "</small>" (8 characters), so the
						// next indexOf finds the following row.
						res = res.substring ( ei+8 );
						if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "queryServer(): (" + mQueryResultCount + ") srow = " + srow );			
						spos = srow.indexOf ( "location.href" );
						if ( spos > -1 )
						{
							// The detail path is the quoted text that starts with "'/" in the
							// row's location.href handler. It is joined to the site's base
							// address, and "=embedded" is swapped for "=true".
							int bl = srow.indexOf ( "'/" );	
							int el = srow.indexOf ( "'", bl + 2 );
							String res_link = ( "https://usatt.simplycompete.com" + srow.substring ( bl+1, el ).trim() )
									.replaceAll ( "=embedded", "=true" );
							if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "club detail link(): " + res_link );	
							String res_all_more = getClubDetails ( res_link );
							// getKeyValue gives "-" for a missing key, so every part of the record
							// is non-empty and splitting on '|' keeps the columns in place.
							res_link = getKeyValue ( res_all_more, "Club Website:" ) + "|" + getKeyValue ( res_all_more, "Club Name:" );
							if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "queryServer(): (" + mQueryResultCount + ") res_u_t = " + res_link );		
							parse ( res_link );
							String res_loc = getKeyValue ( res_all_more, "Address:" );
							res_loc = res_loc.replace ( "<br/>", "," );
							if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "queryServer(): (" + mQueryResultCount + ") res_loc = " + res_loc );	
							String res_hours = getKeyValue ( res_all_more, "Hours and Dates:" );
							// An empty or one-character hours value is stored as "-".
							if ( res_hours.length() < 2 ) res_hours = "-";
							if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "queryServer(): (" + mQueryResultCount + ") res_hours = " + res_hours );								
							String res_e_n_p = getKeyValue ( res_all_more, "Email:" ) + "|" 
							+ getKeyValue ( res_all_more, "Club Admin:" ) + "|"
							+ getKeyValue ( res_all_more, "Phone Number:" );
							if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "queryServer(): (" + mQueryResultCount + ") res_e_n_p = " + res_e_n_p );
							String res_node = res_link + "|" + res_loc + "|" + res_hours + "|" + res_e_n_p;
							res_all += res_node + "\n";
							mQueryResultCount++;								
							if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "queryServer(): (" + mQueryResultCount + ") res_all = " + res_node );	
						}				
					}
					else break;
				}
				// Official records come first, then the bundled unofficial lines for the same
				// state.
				return getUnofficialClubs ( res_all, mStateName );											
			}   	
	    	catch ( Exception e ) 
	    	{	
	    	     Log.e ( "TableTennisTime", "queryServer(): Error: " + e.toString() ); 
	    	}
			return ( res );
		}
		////--- end of queryServer
		
		private String getUnofficialClubs ( String res_all, final String statename )
		{	
			// Appends to res_all every line of the raw resource clubs_users that contains ", "
			// followed by the state code, for example ", KS", and adds one to mQueryResultCount
			// for each. Reading stops at the end of the resource or at the first line of ten
			// characters or fewer, so a short or blank line ends the list early. On an IOException
			// the lines appended so far are kept and returned.
			try 
	    	{
		        String sLine = "";
		        final InputStream inputStream = getResources().openRawResource(R.raw.clubs_users); 
		        final InputStreamReader inputreader = new InputStreamReader(inputStream);
		        final BufferedReader buffreader = new BufferedReader(inputreader);
		        sLine = buffreader.readLine(); 
		        String target = "";   
		        while (( sLine != null ) && ( sLine.length() > 10 )) 
		        {
		        	target = sLine;
		        	if ( AppInfo.DEBUG ) Log.e ( "TableTennisTime", "getUnofficialClubs(): target = " + target );
		        	if ( -1 < target.indexOf ( ", " + statename  ) )
		        	{
		        		res_all += target + "\n";
		        		mQueryResultCount++;
		        	}
		        	sLine = buffreader.readLine();							
		        }
		        buffreader.close();
	    	}
	    	catch (IOException e) 
	    	{
	    		Log.e ( "TableTennisTime", "getUnofficialClubs(): " + e.toString() );
			}   	
			return res_all;
		}
			
	/**
	 * Splits on '|' and trims each part. StringTokenizer skips empty tokens, so "a||b" gives two
	 * elements, not three.
	 */
	String[] parse( String str ) 
	{		
		final StringTokenizer st = new StringTokenizer( str, "|" );
		int n = st.countTokens();
		final String cols[] = new String[ n ];
		for ( int i = 0; i < cols.length; i++ )
		{
			cols[i] = st.nextToken().trim();
		}
		return ( cols );
	}
	
	
	/**
	 * Pulls text out of one HTML cell in a form chosen by fieldcolumn. Cases 0 and 3 join their
	 * parts with '|', and empty parts become "-". Any column other than 0 to 3 returns an empty
	 * string.
	 */
	private String getField ( String s, final int fieldcolumn )
	{
		String field = "";
		int bi = 0;
		int bj = 0;
		int ei = 0;
		int ej = 0;
		int ek = 0;
		String fval = "-";
		String ftime = "-";
		s = s.replace("<a></a>", "");
		s = s.trim();
		
		switch ( fieldcolumn )
		{
			case 0:	
				fval = "-|";
				// Case 0 gives link|text. For `<a href="/x">A, B</a>` it gives "/x|A B", since
				// commas are removed from the text. Without an href the link part stays "-".
				bi = s.indexOf("href=\"");				
				ei = s.indexOf("\"", bi+7);
			
				if ( bi > -1 && ei > -1 )	
				{		
					fval = s.substring ( bi+6, ei ).trim();				
					fval += ( fval.length() <= 0 ) ? "-" + "|" : "|";
				}	
				// After a found href, the text is read from the first '>' after the closing quote.
				// Otherwise it is read between the first '>' and a '<' found at least two
				// characters later.
				if ( ei > -1 )
				{
					bi = s.indexOf(">", ei+1);
					ei = s.indexOf("<", bi+1);
				}
				else
				{
					bi = s.indexOf(">");
					ei = s.indexOf("<", bi+2);
				}
				
				if ( bi > -1 && ei > -1 )	
				{
					ftime = s.substring ( bi+1, ei ).trim();
					ftime = ftime.replaceAll ( ",", "" );				
					ftime += ( ftime.length() <= 0 ) ? "-" : "";
				}
				else
				{
					ftime = "-";				
				}
				String end = fval + ftime;
				field = end;
				break;								

			case 1:	
				// Case 1 drops <u> tags and takes the inner text of the first <td> cell, up to
				// "</td>" or to the end of the string.
				String addr = s.replaceAll ( "<u>", "" );
				addr = addr.replaceAll ( "</u>", "" );
				bi = addr.indexOf ( "<td" );
				ei = addr.indexOf ( "</td>", bi + 2 );			
				if ( bi > -1 )
				{
					bj = addr.indexOf ( ">", bi + 2 ) + 1;
					if ( ei < 0 )
					{
						addr = addr.substring ( bj );					
						addr = addr.trim();				
						field = addr;
					}
					else
					{
						addr = addr.substring ( bj, ei ); 
						addr = addr.trim();				
						field = addr;
					}	
					if ( field.length() <= 0 ) field = "-";
				}
				else
				{
					// With no '>' found, indexOf gives -1 and bi becomes 0, so the text is taken
					// from the start of the string.
					bi = addr.indexOf(">");
					bi += 1;
					ei = addr.indexOf("<", bi);
					if ( bi > -1 )
					{
						if ( ei < 0 )
						{
							addr = addr.substring ( bi );					
							addr = addr.trim();				
							field = "" + addr;
						}
						else
						{
							addr = addr.substring ( bi, ei ); 
							addr = addr.trim();				
							field = "" + addr;
						}	
						if ( field.length() <= 0 ) field = "-";
					}
					else field = "-";
				}	
				break;
					
			// Case 2 keeps everything after the first '>', or the whole string if there is none.
			case 2:	
				bi = s.indexOf(">");
				s = ( bi > -1 ) ? s.substring ( bi + 1 ) : s;
				s = s.trim();
				field = s;
				if ( field.length() <= 0 ) field = "-";
				break;
								
			case 3:	
				// Case 3 gives recipient|place|time. For `mailto:a@b">Hall<br>7pm<` it gives
				// "a@b|Hall|7pm". A missing time stays "-".
				bi = s.indexOf("to:");															
				ei = s.indexOf("\">", bi+1);
			
				if ( bi > -1 && ei > -1 )	
				{		
					fval = s.substring ( bi+3, ei ).trim();				
					fval += ( fval.length() <= 0 ) ? "-" + "|" : "|";
					ei += 2;
					bj = s.indexOf("<", ei+1);
					if ( bj > -1 )
					{
						String fplace = s.substring ( ei, bj ).trim().replaceAll ( ",", "" );
						fval += ( fplace.length() <= 0 ) ? "-" + "|" : fplace + "|";
						ej = s.indexOf(">", bj+1);
						if ( ej > -1 )
						{
							ek = s.indexOf("<", ej+1);
							// The time runs to the next '<', or to the end of the string if no tag
							// follows.
							ftime = ( ek > -1 ) ? s.substring ( ej+1, ek ) : s.substring ( ej+1 );
							ftime = ftime.trim().replaceAll ( ",", "" );
							ftime += ( ftime.length() <= 0 ) ? "-" : "";
						}
					}
					else
					{
						fval += "-|";
					}
				}	
				else
				{
					// no recipient: place and time are separated by a comma
					ei += 2;
					bj = s.indexOf(",", ei+1);
			
					if ( bj > -1 )	
					{		
						String fplace = s.substring ( ei, bj ).trim().replace(",", "");
						fval = "-|" + ( ( fplace.length() <= 0 ) ? "-" : fplace ) + "|";
						ftime = s.substring ( bj+1 ).trim().replace(",", "");
						ftime += ( ftime.length() <= 0 ) ? "-" : "";
					}
					else
					{
						String fplace = s.substring ( ei ).trim().replace(",", "");
						fval = "-|" + ( ( fplace.length() <= 0 ) ? "-" : fplace ) + "|";
					}	
				}
				end = fval + ftime;
				field = end;
				break;	
		}
		return field;
	}
	
	
	/**
	 * Finds key, skips its closing "</p>", and returns the trimmed body of the next "<p>...</p>",
	 * or "-" if the key is absent or the value is empty. For `<p>Email:</p><p><a
	 * href="mailto:x">x</a></p>` it returns "mailto:x". A link whose href contains "/userAccount/"
	 * gives its link text instead. Values that are not links are returned as they are.
	 */
	String getKeyValue ( String field, String key )
	{
		String keyvalue = "-";
		int bi = field.indexOf(key, 0);
		int bj = 0;
		int bk = 0;
		int ei = 0;
		if ( bi > -1 ) 
		{
			bi += 1;
			// This "</p>" closes the paragraph that holds the key, so the value is the paragraph
			// after it.
			ei = field.indexOf("</p>", bi);
			// If "</p>" or "<p>" is missing, the key has no value and "-" is returned.
			bj = field.indexOf("<p>", ei+4);
			bk = field.indexOf("</p>", bj+3);
			if ( ei < 0 || bj < 0 || bk < 0 ) return keyvalue;
			keyvalue = field.substring ( bj+3, bk ).trim();
			ei = keyvalue.indexOf("href=\"");
			bi = ei;
			ei = keyvalue.indexOf("\"", bi+6);	
			// The "/userAccount/" check decides whether the href or the visible anchor text is
			// returned.
			bj = keyvalue.indexOf("/userAccount/", bi);
			if ( bi > -1 && ei > -1 )	
			{		
				if ( bj < 0 )
					keyvalue = keyvalue.substring ( bi+6, ei ).trim();
				else
				{
					bi = keyvalue.indexOf("\">", bi);
					bj = keyvalue.indexOf("</a>", bi+2);
					keyvalue = keyvalue.substring ( bi+2, bj ).trim();
				}	
			}	
			keyvalue = ( keyvalue.length() == 0 ) ? "-" : keyvalue;
		} 
		return keyvalue;
	}
	
	
	/**
	 * Splits the text before any '#' on '/' and parses each part as an int. A part that starts
	 * with a letter stays 0, so "3/a/5 #x" gives [3, 0, 5]. Any other non-numeric part, including
	 * one with spaces inside, throws NumberFormatException.
	 */
	int[] parseInt(String s) 
	{
		int hashPos = s.indexOf("#");
		s = ( hashPos > -1 ) ? s.substring(0, hashPos): s;
		s = s.trim();
		final StringTokenizer st = new StringTokenizer(s, "/");
		int n = st.countTokens();
		final int cols[] = new int[ n ];
		for ( int i = 0; i < cols.length; i++ )
		{
			String token = st.nextToken();
			char firstChar = token.charAt(0);
			if ( Character.isLetter(firstChar) == false )
				cols[i] = Integer.parseInt(token);
		}
		return ( cols );
	}
			
	//--- +++ onPrepareDialog
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog, so the title shows the state chosen for this search instead of
		// the title set at creation.
		switch ( id ) 
		{
		case DIALOG_PROGRESS:
			((AlertDialog)dialog).setTitle ( "Get '" + mStateName + "'" );
			break;	
		}
		super.onPrepareDialog(id, dialog);
	}
	//--- end of onPrepareDialog
	
	//--- +++ onCreateDialog
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch ( id ) 
		{
		case DIALOG_PROGRESS:
			if ( mypd == null )
			{
				mypd = new ProgressDialog(this);
			}	
			mypd.setIcon ( R.drawable.ttticon1 );	
			mypd.setTitle ( "Get Club Info" );	
			mypd.setMessage ( "Please wait..." );	
			mypd.setProgressStyle ( ProgressDialog.STYLE_SPINNER );
			// Cancel only closes the dialog. mWorker keeps running, and its message still reaches
			// mHandler and opens the list.
			mypd.setButton2 ( "Cancel", new DialogInterface.OnClickListener() 
			{
                public void onClick(DialogInterface dialog, int which) 
                {
                	mypd.dismiss ( );
                }
            } );
			return mypd;
		}	
		return null;		
	}
	//--- end of onCreateDialog
		
	private Thread mWorker;	// the query running now, if any

	/**
	 * Starts one worker thread for the job chosen by the static lengthy_id. The worker appends its
	 * result to mQueryResult and then posts HANDLER_ID_QUERY to mHandler. The UI thread reads
	 * mQueryResult only after that message arrives, and the click handler does not start a second
	 * worker while mWorker is alive.
	 */
	private void doLengthyCalc() 
	{ 
		showDialog ( DIALOG_PROGRESS ); 
		mWorker = new Thread()
		{
			//--- doLengthyCalc thread
			@Override
			public void run() 
			{
				lengthy_s = "";
				try 
				{					
					switch ( lengthy_id )
					{

					case LENGTHY_ID_QUERY:
						// queryServer catches its own exceptions, so this call normally returns
						// and the message below is still sent.
						mQueryResult += queryServer ( );
						break;	
					}

					//--- end of switch()

					Message msg = new Message();
					msg.what = HANDLER_ID_QUERY;
					mHandler.sendMessage ( msg );				
				} 
				catch ( Exception e ) 
				{
					// An exception here skips the message, so the progress dialog stays up; the
					// error text is kept in lengthy_s.
					lengthy_s = "[ERROR]: " + e.toString();	
				}
			
			}
			//--- end of doLengthyCalc thread
		}; 
		mWorker.start();
	} 
	
	/**
	 * Static fields are shared by every instance of this activity; lengthy_id is set before each
	 * doLengthyCalc call.
	 */
	static public int lengthy_id = 0;
	static public String lengthy_s = "";
	private static final int DIALOG_PROGRESS = 2000;
	private static final int HTTP_STATUS_SUCCESS = 200;
	static private int mProgressIndex = 0;

	
	private static final int LENGTHY_ID_QUERY = 4000;
	
    @Override
    protected void onResume() 
    {
        super.onResume();
        
		SharedPreferences settings =
			getSharedPreferences( "TableTennisTimePrefs", MODE_PRIVATE); 
		
		// The saved value wins, and the field value is used when nothing was saved. The widgets
		// set in onCreate must exist first, which is why onCreate calls this method after finding
		// them.
		mStateIndex = settings.getInt("cstate", mStateIndex);
		if ( mStateIndex >= 0 ) spcstates.setSelection ( mStateIndex );
		mItemMode = settings.getInt("itemmode", mItemMode );
		
		// Exactly one radio button ends up checked. Mode 0 and any unknown value choose rbcmap.
		switch ( mItemMode )
		{
		default:
			rbcmap.setChecked ( true );			
			rbcnav.setChecked ( false );			
			rbcwebsite.setChecked ( false );						
			break;	
			
		case 1:
			rbcmap.setChecked ( false );			
			rbcnav.setChecked ( true );			
			rbcwebsite.setChecked ( false );		
			break;
			
		case 2:
			rbcmap.setChecked ( false );			
			rbcnav.setChecked ( false );			
			rbcwebsite.setChecked ( true );		
			break;								
		}
     }
    
     @Override
     protected void onPause() 
     {
         super.onPause();
 		SharedPreferences settings =
 			getSharedPreferences( "TableTennisTimePrefs", MODE_PRIVATE);
 		SharedPreferences.Editor editor = settings.edit();
 		
 		// Position -1 means nothing is selected and falls back to index 16, the same default as
 		// the field.
 		if ( -1 == spcstates.getSelectedItemPosition() )
 			mStateIndex = 16;
 		else
 			mStateIndex = spcstates.getSelectedItemPosition();		
 		editor.putInt("cstate", mStateIndex ); 	
 		
 		final String[] states2Array = 
 			getResources().getStringArray(R.array.states2);
 		// The state code used in the query and in matching unofficial clubs comes from
 		// R.array.states2 at the saved spinner position.
 		mStateName = states2Array [mStateIndex];
 		
 		// If more than one button reads as checked, website beats nav and nav beats map.
 		if ( rbcwebsite.isChecked() ) mItemMode = 2;
 		else if ( rbcnav.isChecked() ) mItemMode = 1;
 		else mItemMode = 0;
 		
 		editor.putInt("itemmode", mItemMode);			
 		// commit writes the preferences before returning, so a query started right after onPause
 		// sees the saved values.
 		editor.commit();  	
     }
     
     @Override
     protected void onStop() 
     {
         super.onStop();
     } 
	
}

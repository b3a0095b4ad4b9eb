/*
 * Lists player profiles stored one per row in a text file in a folder on external storage, sorted
 * by name and optionally narrowed to rows containing a typed substring. readPlayerList fills the
 * static mCount and mRawResultString from the file, whose first line is a row count followed by
 * "|"-separated rows. EfficientListAdapter.refreshLists splits that text into parallel static
 * arrays, sortAllLists orders them by name, and getView draws each row. The arrays are rebuilt
 * only when mPlayerRaw is null, so callers null it after every reread. Adding, editing and
 * deleting first reload the unfiltered list through clearFilter.
 */
package com.jallevo.tabletennistime;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.StringTokenizer;

public class PlayerListActivity extends ListActivity {
	
	/**
	 * Built in onCreate after the first read, because its constructor turns the static read
	 * results into the row arrays.
	 */
	private EfficientListAdapter ela;
	
	/**
	 * Kept rows of the last read, each trimmed and ending in "\n"; refreshLists splits it on line
	 * breaks.
	 */
	public static String mRawResultString = "";
	/**
	 * Number of rows kept by the last read; refreshLists sizes its arrays by it and builds nothing
	 * while it is 0.
	 */
	public static int mCount = 0;
    public static String mPlayerList = "playerlist.txt"; // = "playerlist.txt"

	private static int mEditID = 0;
	private EditText etset;
	/**
	 * Filter substring from the dialog; empty means every non-blank row is kept.
	 */
	private String mSetText = "";
	private static final int DIALOG_SET_ENTRY = 6000;
	
	// Load Preferences
	private static int mBGC = 0x60FFFFFF;
	private static int mTC = Color.WHITE;

    /**
     * Set from the folder check in onCreate and only logged.
     */
    private boolean  mFolderOK = true;
    
    static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1001;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player_list);

        // Request write external storage permission
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The request is not awaited; onCreate goes on to make the folder and read the file
            // whatever the answer is.
            android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
        }

        registerForContextMenu(getListView());

        ImageButton ibTA = (ImageButton)findViewById(R.id.b_target_add);
        ibTA.setOnClickListener(
            new Button.OnClickListener()
            {
				public void onClick(View v)
				{
					Bundle bu = new Bundle();
					bu.putBoolean("newplayer", true);
					// A new player starts as ten "|"-separated fields, the first 0 and the rest a
					// single space, so parse keeps every field position (see parse).
					bu.putString("playerraw", "0| | | | | | | | | \n");
					// Loads the whole list before PlayerActivity starts, so it does not work from
					// a filtered list.
					clearFilter();
					Intent intent = new Intent(PlayerListActivity.this, PlayerActivity.class);
					intent.putExtras(bu);
					startActivity(intent);
				}
            }
        ); 

        ImageButton ibTS = (ImageButton)findViewById(R.id.b_target_set);
        ibTS.setOnClickListener(
            new Button.OnClickListener()
            {
				public void onClick(View v)
				{
					// The dialog's text and mSetText are cleared in onPrepareDialog before each
					// showing; OK applies the filter.
					showDialog(DIALOG_SET_ENTRY);				
				}
            }
        ); 

        ImageButton ibTC = (ImageButton)findViewById(R.id.b_target_cancel);
        ibTC.setOnClickListener(
            new Button.OnClickListener()
            {
				public void onClick(View v)
				{
		       		finish();
				}
            }
        ); 

        AppInfo.MYFOLDER = android.os.Environment.getExternalStorageDirectory() + "/jallevo/tabletennistime/";
        File f = new File(AppInfo.MYFOLDER);    
        // mkdirs returns false when the folder already exists, so exists() decides whether it is
        // usable.
        if (!f.mkdirs())
        {
	        if (f.exists())
	            mFolderOK = true;
	        else
	            mFolderOK = false;
        }
        else
        	mFolderOK = true;
        if (AppInfo.DEBUG) Log.e("TableTennisTime", "onCreate(): mFolderOK = "+ mFolderOK);

        readPlayerList();

        ela = new EfficientListAdapter(this);
        setListAdapter(ela);
        // Called directly so preferences load and the rows are sorted before the first draw; the
        // later framework onResume finds mPlayerRaw set, so it only sorts again.
        onResume();
	}
	
	// Read in all of the player profiles from the mPlayerList file if it exists; otherwise, create a blank mPlayerList file!
	private void readPlayerList()
	{
		// Reset first, so a failed read leaves an empty list instead of stale rows.
		mCount = 0;
		mRawResultString = "";
		try
		{
	        File[] mFileList;	
	        mFileList = new File(AppInfo.MYFOLDER).listFiles();
	       	// A missing or empty folder gets a file holding only the header "0".
	       	if ((mFileList == null) || (mFileList.length == 0))
	       		createBlankFile(mPlayerList);
	       	else
	       	{
		       	int mFileCnt = 0;
				for (int i=0; i<mFileList.length; i++)
				{
					File file = mFileList[i];
		       		if (file.getPath().trim().endsWith(mPlayerList))
		       			mFileCnt++;
				}
		       	if (mFileCnt > 0)
		       	{
					BufferedReader input;
					input = new BufferedReader(new FileReader(AppInfo.MYFOLDER + mPlayerList));
					// The header's first number. An empty file gives a null line, and a blank
					// header gives a zero-length array, so either throws and is caught below with
					// mCount left at 0.
					mCount = parseInt(input.readLine().trim())[0];
					if (AppInfo.DEBUG) Log.e("TableTennisTime", "readPlayerList(): mCount = "+ mCount);
					if (mCount > 0)
					{
						String lvs;
						boolean add2list = true;
						int cnt = 0;
						// Reads up to the header's count of lines after it. Blank lines are
						// skipped, and when mSetText is set, only lines containing it (ignoring
						// case) are kept; mCount becomes the number kept.
						for (int x=0; x<mCount; x++)
						{
							lvs = input.readLine();
							if (lvs == null) break;	// fewer rows than the header says
							lvs = lvs.trim();
							add2list = (lvs.length() > 0);	// a blank line is no row
							if (add2list && mSetText.length() > 0)
								add2list = (lvs.toLowerCase().indexOf(mSetText.toLowerCase()) >= 0);
							if (add2list)
							{
								cnt++;
								mRawResultString += lvs +"\n";
							}
						}
						// From here on mCount is the number of kept rows, not the header value.
						mCount = cnt;
					}
    			    if (AppInfo.DEBUG) Log.e("TableTennisTime", "readPlayerList(): mRawResultString = "+ mRawResultString);
					input.close();
		       	}
		    	else
		    		createBlankFile(mPlayerList);
	       	}
        }
        catch (Exception e)
        {
        	Log.e("TableTennisTime", "readPlayerList(): " + e.toString());
        }
	}

	/**
	 * PlayerActivity and a delete rewrite the file from the loaded rows, so before either they are
	 * read again without the filter, to hold the whole list.
	 */
	private void clearFilter()
	{
		mSetText = "";
		readPlayerList();
	}

	private void createBlankFile(String filename)
	{
		try 
		{
			BufferedWriter output;
			// FileWriter replaces any existing file; "0" is a header for no rows.
			output = new BufferedWriter(new FileWriter(AppInfo.MYFOLDER + filename));
			output.write("0\n");
			output.close();
		}
		catch (Exception e)
		{
			Log.e("TableTennisTime", "createBlankFile(): " + e.toString());
		}
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
    	if (position < 0)
    		return;
		Bundle bu = new Bundle();
		bu.putBoolean("newplayer", false);
		// Taken before clearFilter. clearFilter does not touch the adapter arrays, so position
		// still indexes the rows that were clicked.
		bu.putString("playerraw", EfficientListAdapter.getRaw(position));
		clearFilter();
    	Intent intent = new Intent(PlayerListActivity.this, PlayerActivity.class);
    	intent.putExtras(bu);
    	startActivity(intent);		
    }

    /** Load stored preferences. */
    private void loadPrefs()
    {
		// Current values serve as defaults when a key is absent.
		SharedPreferences settings = getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE);
		mBGC = settings.getInt("bgc", mBGC);
		mTC = settings.getInt("tc", mTC);
    }

	@Override
    protected void onResume()
    {
    	super.onResume();

    	loadPrefs();
    	
    	if (AppInfo.DEBUG) Log.d("TableTennisTime", "onResume(): refreshLists() called");
		if (ela != null)
		{
	    	// Null arrays mean the last rebuild was forced, so the file is reread with the current
	    	// filter before refreshLists.
	    	if (ela.mPlayerRaw == null)
	    		readPlayerList();
			ela.refreshLists();
			ela.sortAllLists();
			ela.notifyDataSetChanged();
		}
    }

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch(id)
        {
	        case DIALOG_SET_ENTRY:
				AlertDialog alert = (AlertDialog) dialog;
		        // Reset on every showing, because showDialog reuses the dialog built by
		        // onCreateDialog.
		        mSetText = "";
				etset = (EditText)alert.findViewById(R.id.etset);
		        etset.setText("");
	        	break;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
	protected Dialog onCreateDialog(int id)
    {
	    final View chatview;

	    LayoutInflater factory = LayoutInflater.from(this);
	    // Inflated once. showDialog caches the dialog per id, so later showings go through
	    // onPrepareDialog and the OK listener keeps this same view.
	    chatview = factory.inflate(R.layout.player_set, null);
	   	
	    return new AlertDialog.Builder(this).
    	   	setIcon(R.drawable.ttticon).
    		setTitle("Limit by Substring").
        	setView(chatview).
        	setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
            	public void onClick(DialogInterface dialog, int whichButton)
            	{
        		    etset = (EditText)chatview.findViewById(R.id.etset);
                	mSetText = etset.getText().toString();
        			// Rereads with the new filter and nulls mPlayerRaw so refreshLists rebuilds
        			// the arrays from the new text.
        			readPlayerList();
                	ela.mPlayerRaw = null;
        			ela.refreshLists();
        			ela.notifyDataSetChanged();
        			dialog.dismiss();
            	}
        	}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
            	public void onClick(DialogInterface dialog, int whichButton)
            	{
            		dialog.dismiss();
            	}
        	}).create();
    }

	/**
	 * Drops everything from "#" on, splits the rest on spaces and parses each token. A token
	 * starting with a letter is left as 0, so "5 # players" gives [5] and "5 x" gives [5, 0]. A
	 * token like "-" throws NumberFormatException.
	 */
	private int[] parseInt(String input)
	{
	  int indx;
      if ((indx = input.indexOf("#")) > -1)
		input = input.substring(0, indx);
	  input.trim();
	  StringTokenizer st = new StringTokenizer(input," ");
	  String parsedValue;
	  int count = st.countTokens();
	  int[] result = new int[count];
	  for (int i = 0; i < count; i++)
	  {
		parsedValue = st.nextToken();
		if (!Character.isLetter(parsedValue.charAt(0)))
		  result[i] = Integer.parseInt(parsedValue);
	  }
	  return result;
	}

	/**
	 * Item ids that onContextItemSelected switches on.
	 */
	protected final static int CONTEXTMENU_DELETEITEM = 0;
	protected final static int CONTEXTMENU_EDITITEM = 1;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	    menu.setHeaderTitle("Actions");
	    menu.add(0, CONTEXTMENU_DELETEITEM, 0, "Delete This Player");
	    menu.add(0, CONTEXTMENU_EDITITEM, 0, "Edit This Player");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
	    try
	    {
	        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	        // getItemId returns the position, so id is a row index in the adapter arrays.
	        long id = getListAdapter().getItemId(menuInfo.position);
	        switch(item.getItemId())
	        {
	        case CONTEXTMENU_DELETEITEM:
	        	// The id is a row position in the sorted, maybe filtered arrays. The file is
	        	// rewritten from mPlayerRaw in its sorted order, so the whole list is read and
	        	// sorted again without the filter first and the row is found there by its text.
	        	String raw = ela.getRaw((int)id);
	        	clearFilter();
	        	ela.mPlayerRaw = null;
	        	ela.refreshLists();
	        	ela.sortAllLists();
	        	// With duplicate rows, indexOf finds the first one; it has the same text, so the
	        	// rewritten file comes out the same.
	        	ela.deleteAndRewriteListFile(Arrays.asList(ela.mPlayerRaw).indexOf(raw));
	        	// Rereads the shortened file, still without a filter, and forces the arrays to
	        	// rebuild.
	        	readPlayerList();
	        	ela.mPlayerRaw = null;
	        	ela.refreshLists();
	        	ela.notifyDataSetChanged();
	        	if (AppInfo.DEBUG) Log.d("TableTennisTime", "CONTEXTMENU_DELETEITEM onContextItemSelected(): refreshLists() called");
	        	return true;
	        case CONTEXTMENU_EDITITEM:
	        	// clearFilter leaves the arrays as they are, so getRaw(mEditID) below still
	        	// returns the clicked row.
	        	mEditID = (int)id;
	        	clearFilter();
	    		Bundle bu = new Bundle();
	    		bu.putBoolean("newplayer", false);
	    		bu.putString("playerraw", ela.getRaw(mEditID));
	        	Intent intent = new Intent(PlayerListActivity.this, PlayerActivity.class);
	        	intent.putExtras(bu);
	        	startActivity(intent);
	        	return true;
	        }        
	    } 
	    catch (ClassCastException e)
	    {
	       Log.e("TableTennisTime", "onContextItemSelected(): ", e);
	    }
	    return false;
	}

    /**
     * Every array is static, so the activity and its static helpers read and reset the same row
     * data.
     */
    public static class EfficientListAdapter extends BaseAdapter
    {
        private Context context;
    	/**
    	 * Public so the activity can null it to force the next refreshLists to rebuild.
    	 */
    	public static String[] mPlayerRaw;   	// raw "|"-separated player lines
        private static String[] mPlayerPic;	
    	private static String[] mPlayerName;	// Name: "FIELD3, field2"
    	private static String[] mPlayerOrg;
        private static Bitmap mDefaultIcon;

        public EfficientListAdapter(Context context)
        {
            this.context = context;
            if (AppInfo.DEBUG) Log.e("TableTennisTime", "mRawResultString = "+ mRawResultString);
            // Drawn for rows without a usable picture; its size is also the size thumbnails are
            // scaled to.
            mDefaultIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.playersmall);           
            mPlayerRaw = null;
	    	mPlayerName = null;
	    	mPlayerPic = null;
	    	mPlayerOrg = null;
            try
            {
            	refreshLists();
	        }
	        catch (Exception e)
	        {
	        	Log.e("TableTennisTime", "PlayerListActivity(): " + e.toString());
	        }
         }

        static String[] parse(String input, String token)
        {
    	  input.trim();
    	  // StringTokenizer drops empty tokens, so "0||x" yields only "0" and "x" and shifts later
    	  // fields. This is why blank fields are stored as a space, which trim then empties.
    	  StringTokenizer st = new StringTokenizer(input,token);
    	  String[] result = new String[st.countTokens()];
    	  int i = 0;
    	  while(st.hasMoreTokens())
    		result[i++] = st.nextToken().trim();
    	  return result;
    	}

        public static void refreshLists()
        {
        	try
        	{
        		if ((mPlayerRaw == null) && (mCount > 0))
	        	{
	        		// This array is replaced by parse's result just below; the read already
	        		// dropped blank lines, so that result has mCount entries.
	        		mPlayerRaw = new String[mCount];
	        		mPlayerName = new String[mCount];
	        		mPlayerPic = new String[mCount];
	            	mPlayerOrg = new String[mCount];
	            	mPlayerRaw = parse(mRawResultString, "\n");
		            for (int i=0; i<mCount; i++)
		            {
		                String[] fields = parse(mPlayerRaw[i], "|");
		                // Rows with fewer than nine fields get an empty name and leave their
		                // picture and organisation entries null.
		                if ((fields != null) && (fields.length >= 9))
		                {
		                	mPlayerPic[i] = fields[1];
		                	// With fields[2] "Anna" and fields[3] "smith", the name is "SMITH,
		                	// Anna".
		                	mPlayerName[i] = fields[3].trim().toUpperCase() +", "+ fields[2];
		                	mPlayerOrg[i] = fields[4];
		                }
		                else mPlayerName[i] = "";
		            }
	        	}
        	}
        	catch (Exception e)
        	{
        		Log.e("TableTennisTime", "refreshLists(): " + e.toString());
        	}
        }

        public static void deleteAndRewriteListFile(int id)
        {
			try
			{
		    	BufferedWriter output;
				output = new BufferedWriter(new FileWriter(AppInfo.MYFOLDER + mPlayerList));
				// The header is the old length minus one, and row id is skipped. With 4 rows and
				// id 2, the file gets header 3 and rows 0, 1 and 3.
				output.write((mPlayerRaw.length-1) +"\n");
				for (int i=0; i<mPlayerRaw.length; i++)
					if (i != id)
						output.write(mPlayerRaw[i] +"\n");
		    	output.close();			
			}
			catch (Exception e)
			{
				Log.e("TableTennisTime", "deleteAndRewriteListFile(): " + e.toString());
			}
        }

        // Selection sort by name, keeping mPlayerRaw, mPlayerName, mPlayerOrg and mPlayerPic in step.
    	private static void sortAllLists()
    	{
    		// Names are never null after refreshLists (short rows get ""), so compareToIgnoreCase
    		// below cannot meet a null name.
    		if (mPlayerName == null) return;
    	     int len = mPlayerName.length;
    	     String tmp;
             for (int i=0; i<len-1; i++)
             {
                 int k=i;
                 for (int j=i+1; j<len; j++)
                     if (mPlayerName[j].compareToIgnoreCase(mPlayerName[k]) < 0)
                         k=j;
                 if (k != i)
                 {
                	 tmp = mPlayerRaw[i];
                	 mPlayerRaw[i] = mPlayerRaw[k];
                     mPlayerRaw[k] = tmp;
                	 tmp = mPlayerName[i];
                	 mPlayerName[i] = mPlayerName[k];
                     mPlayerName[k] = tmp;
                	 tmp = mPlayerOrg[i];
                	 mPlayerOrg[i] = mPlayerOrg[k];
                     mPlayerOrg[k] = tmp;
                	 tmp = mPlayerPic[i];
                	 mPlayerPic[i] = mPlayerPic[k];
                     mPlayerPic[k] = tmp;
                 }
             }
    	}
        
    	@Override
    	public int getCount()
    	{
    		if (mPlayerName != null)
    			return mPlayerName.length;
    		else
    			return 0;
    	}

    	@Override
    	public Object getItem(int position)
    	{
    		// The position itself stands in for the item; callers look rows up through getRaw,
    		// getName and getOrg.
    		return position;
    	}

    	@Override
    	public long getItemId(int position)
    	{
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent)
    	{
    	    ViewHolder holder;
    	    if (convertView == null)
    	    {
		        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        convertView = inflater.inflate(R.layout.player_item_icon_text, null);
    	        holder = new ViewHolder();
    	        holder.text = (TextView) convertView.findViewById(R.id.tvpname);
    	        holder.icon = (ImageView) convertView.findViewById(R.id.ivpicon);
    	        convertView.setTag(holder);
    	    }
    	    else {
    	        holder = (ViewHolder)convertView.getTag();
    	    }
    	    // Rows are filled only when a name array exists. Picture and organisation entries are
    	    // null for rows that had fewer than nine fields.
    	    if (mPlayerName.length > 0)
    	    {
	    	    holder.text.setText(mPlayerName[position]);
	    	    // The picture field is a file name inside AppInfo.MYFOLDER. A null result, from a
	    	    // missing or undecodable file, shows the default icon instead.
	    	    Bitmap mAppIcon = getPlayerThumbnail(AppInfo.MYFOLDER + mPlayerPic[position]);
	    	    if (mAppIcon != null)
	    	    {
	    	    	if (mAppIcon == null)
	    	    		mAppIcon = mDefaultIcon;
		    		holder.icon.setImageBitmap(mAppIcon);
	    	    } 	
	    	    else	    	    
	    	    	holder.icon.setImageBitmap(mDefaultIcon);
	    	    // Found through the row view on every call instead of being kept in the
	    	    // ViewHolder.
	    	    TextView tvorg = (TextView) convertView.findViewById(R.id.tvporg);
	    	    tvorg.setText(mPlayerOrg[position]);
    	    }
    	    // Each row gets a new vertical gradient: two fixed colours at the top, then mBGC at
    	    // the bottom.
    	    convertView.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x60000000,0x60000000,mBGC}));
    	    return convertView;
    	}

    	// Holds a row's views so they are looked up only once
    	static class ViewHolder
    	{
            TextView text;
            ImageView icon;
        }

    	public static String getName(int id)
    	{
    		// id is an index into the sorted, possibly filtered arrays, not a player id from the
    		// file.
    		return mPlayerName[id];
    	}
    	
    	public static String getRaw(int id)
    	{
    		return mPlayerRaw[id];
    	}
    	
       	public static String getOrg(int id)
    	{
    		return mPlayerOrg[id];
    	}
    	   	
    	/**
    	 * Decodes the file and scales it to the default icon's size. A 200x100 picture with a
    	 * 48x48 icon uses scale 0.24 by 0.48. Returns null when the file cannot be opened or
    	 * decoded, and logs any exception.
    	 */
    	private static Bitmap getPlayerThumbnail(String picname)
    	{
    		Bitmap vp = null;
    		try
    		{
	    		FileInputStream filein = new FileInputStream(picname);
		        BufferedInputStream buf = new BufferedInputStream(filein);
		        vp = BitmapFactory.decodeStream(buf);
		        buf.close();
		        filein.close();
		        if (vp != null)
		        {
			        if ((vp.getHeight() != mDefaultIcon.getHeight()) || (vp.getWidth() != mDefaultIcon.getWidth()))
			        {  
				        Matrix matrix = new Matrix();
				        matrix.setScale((float)mDefaultIcon.getWidth()/ vp.getWidth(), (float)mDefaultIcon.getHeight()/ vp.getHeight());
				        vp = Bitmap.createBitmap(vp, 0, 0, vp.getWidth(), vp.getHeight(), matrix, true);
			        }
		        }
    		}
    		catch (Exception e)
    		{
    			Log.e("TableTennisTime", e.toString());
    		}
    		return vp;
    	}

    }

}

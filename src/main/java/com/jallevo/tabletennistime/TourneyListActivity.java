/*
 * Shows a list of tournaments passed in through the launching Intent as one newline-separated
 * string of '|'-separated fields, together with a row count and an ITTF flag. The activity hands
 * these to a nested adapter whose static parallel arrays hold the parsed rows. refreshLists parses
 * the rows once and then, on every call, sorts all the arrays together by a numeric date key,
 * smallest first. An idle scroll and onResume both re-run refreshLists and redraw the list, and
 * onResume also reloads the stored colours. Tapping a row opens its link with Intent.ACTION_VIEW.
 */
package com.jallevo.tabletennistime;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.StringTokenizer;

public class TourneyListActivity extends ListActivity {

	/**
	 * Default background and text colours. loadPrefs replaces them with the stored 'bgc' and 'tc'
	 * values, and because they are static they carry over to later instances.
	 */
	private static int mBGC = 0x60ffffff, mTC = 0xffffffff;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Without extras the count stays 0, so the adapter parses nothing and the list shows no
		// rows.
		Bundle extras = getIntent().getExtras();
		int count = 0;
		String rawResult = "";
		boolean ittf = false;
		if (extras != null) {
			
			count = extras.getInt("tourneycount");
			rawResult = extras.getString("tourneylist");
			ittf = extras.getBoolean("ittf");
		}
		
		setTitle(getString(ittf ? R.string.app_tourneyittf : R.string.app_tourney));
		
		setContentView(ittf ? R.layout.tourney_list_ittf : R.layout.tourney_list);
		
		ela = new EfficientListAdapter(this, rawResult, count, ittf);
		setListAdapter(ela);
		
		this.getListView().setOnScrollListener(new AbsListView.OnScrollListener () {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				// Runs only once scrolling has stopped. The arrays are already filled by then, so
				// refreshLists only re-sorts them before the list redraws.
				if ((scrollState == SCROLL_STATE_IDLE) && (ela != null)) {
					
					EfficientListAdapter.refreshLists();
					ela.notifyDataSetChanged();
				}
			}
			
			public void onScroll(
						AbsListView view, 
						int firstVisibleItem, 
						int visibleItemCount, 
						int totalItemCount) {
			}
		});
		
		onResume();
	}

	private EfficientListAdapter ela = null;
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		if (position < 0) return;
		
		// position indexes the sorted arrays in the same order getView draws them, so the link
		// belongs to the row that was tapped.
		String url = EfficientListAdapter.getURL(position);
		
		// A link of five characters or fewer counts as missing. Any longer string is handed to
		// ACTION_VIEW, and '.pdf' or '.PDF' anywhere in it only adds a toast first.
		if ((url != null) && (url.length() > 5)) {
			
			if ((url.indexOf(".pdf") > -1) || (url.indexOf(".PDF") > -1)) {
				
				Toast.makeText(this, "Downloading PDF form...", Toast.LENGTH_LONG).show();
			}
			
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
			return;
		}
		else {
			
			Toast.makeText(this, "No web link available", Toast.LENGTH_LONG).show();
		}
		
		return;
	}
	
	private void loadPrefs() {
		
		SharedPreferences appPrefs =
				this.getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE);
		
		// The current value is the fallback, so a missing key keeps the default or the value
		// loaded earlier.
		mBGC = appPrefs.getInt("bgc", mBGC);
		mTC = appPrefs.getInt("tc", mTC);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		loadPrefs();
		
		if (AppInfo.DEBUG) Log.d("TableTennisTime", "onResume(): refreshLists() called");
		
		if (ela != null) {
			
			EfficientListAdapter.refreshLists();
			ela.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Keeps the rows in static parallel arrays, one index per tournament, so the static helpers
	 * getURL and refreshLists reach them without an instance. Each new adapter replaces that
	 * shared state.
	 */
	private static class EfficientListAdapter extends BaseAdapter {
		
		private static int mCount = 0;
		private static boolean mITTF = false;
		private static String mRawResultString = "", mTitle[], mURL[], mPlace[],
							mDate[], mContact[], mSanction[];
		private static int mDateInt[];
		private static Bitmap mIcon = null;
		
		private LayoutInflater mInflater;
		
		public EfficientListAdapter(	Context context, String rawResult, 
										int count, boolean ittf) {
			
			mInflater = (LayoutInflater) context.getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			
			mRawResultString = rawResult;
			mCount = count;
			mITTF = ittf;
			if (AppInfo.DEBUG) Log.e("TableTennisTime", "mRawResultString = " + mRawResultString);
			
			mIcon = BitmapFactory.decodeResource(
							context.getResources(), 
							R.drawable.ttticon1);
			
			// Clearing the arrays makes refreshLists parse the new raw string instead of keeping
			// rows from an earlier adapter.
			mTitle = null;
			mURL = null;
			mPlace = null;
			mDate = null;
			mDateInt = null;
			mContact = null;
			mSanction = null;
			
			try {
				
				refreshLists();
			}
			catch (Exception e) {
				
				Log.e("TableTennisTime", "TourneyListActivity(): " + e.toString());
			}
		}
		
		/**
		 * Drops everything from the first '#' on, then splits on any character in delim and trims
		 * each token. StringTokenizer skips empty tokens, so 'a||b' split on '|' gives {a, b}.
		 */
		static String[] parse(String s, String delim) {

			int i = s.indexOf("#");
			
			if (i > -1) s = s.substring(0, i);
			s.trim();

			StringTokenizer t = new StringTokenizer(s, delim);
			
			String[] temp = new String[t.countTokens()];
			
			for (i = 0; i < temp.length; i++)
				temp[i] = t.nextToken().trim();
			
			return temp;
		}
		
		public static void refreshLists() {

			String[] entries = null, string = null;
			
			try {
				
				// Parsing happens only while mTitle is null, so later calls just sort. mCount, not
				// the number of lines, sets the array size; if there are fewer lines than mCount,
				// the loop ends in the catch below.
				if ((mTitle == null) && (mCount > 0)) {
					
					mTitle = new String[mCount]; 
					mURL = new String[mCount];
					mPlace = new String[mCount];
					mDate = new String[mCount];
					mDateInt = new int[mCount];
					mContact = new String[mCount];
					mSanction = new String[mCount];
					
					entries = parse(mRawResultString, "\n");
										
					for (int i = 0; i < mCount; i++) {
						
						string = parse(entries[i], "|");
						
						// A line with fewer than eight fields leaves that row's slots null and its
						// date key 0, which sorts it first.
						if ((string == null) || (string.length < 8)) continue;
						
						mURL[i] = string[0];
						mTitle[i] = string[1];
						mPlace[i] = string[2];
						mDate[i] = string[3];
						
						// The date is month/day/.../year, with '-' read as '/' and spaces removed.
						// "3-15-2012" gives {3,15,2012} and the key 20120315; a date without a day
						// gets day 00.
						int tdd[] = parseInt(
								mDate[i].replace("-", "/").replace(" ", ""));
						
						mDateInt[i] = Integer.valueOf(
								String.format("%04d%02d%02d", 
										Integer.valueOf(tdd[tdd.length - 1]), 
										Integer.valueOf(tdd[0]), 
										Integer.valueOf(tdd.length > 1 ? tdd[1] : 0)));
						
						// Fields 6, 5 and 7 are joined in that order: with X, Y and Z in fields 5
						// to 7 the result is 'Y, X, Z'.
						mContact[i] = string[6] + ", " + string[5] + ", " + string[7];
											
						String s = string[4].replace("-", "").trim();
								
						// For non-ITTF lists the sanction becomes the number of characters left
						// after dashes are removed, which getView shows as stars. '***' gives '3'
						// and '-' gives '0'.
						mSanction[i] = mITTF ? s : ("" + s.length());
					}
				}
				
				// Sorting runs on every call, even when nothing was parsed.
				sortAllLists();
			}	
			catch (Exception e) {
				
				Log.e("TableTennisTime", "refreshLists(): " + e.toString());
			}
		}
		
		/**
		 * Selection sort by mDateInt, ascending. Every swap moves all seven arrays together, so
		 * each index still describes one tournament. The sort is not stable, so rows with equal
		 * keys may change places.
		 */
		private static void sortAllLists() {
			
			int m = mTitle.length;
			
			for (int i = 0; i < (m - 1); i++) {
				
				int k = i;
				
				for (int j = i + 1; j < m; j++) {
					
					if (mDateInt[j] < mDateInt[k]) k = j;
				}
				
				if (k != i) {
					
					String s;
					
					s = mTitle[i]; mTitle[i] = mTitle[k]; mTitle[k] = s;
					s = mURL[i]; mURL[i] = mURL[k]; mURL[k] = s;
					s = mPlace[i]; mPlace[i] = mPlace[k]; mPlace[k] = s;
					s = mDate[i]; mDate[i] = mDate[k]; mDate[k] = s;
					
					int ti = mDateInt[i]; mDateInt[i] = mDateInt[k]; mDateInt[k] = ti;
					
					s = mContact[i]; mContact[i] = mContact[k]; mContact[k] = s;
					s = mSanction[i]; mSanction[i] = mSanction[k]; mSanction[k] = s;
				}
			}
		}
		
		/**
		 * Splits a date on '/', ignoring anything after '#'. A token that starts with a letter
		 * stays 0, so 'Mar/15/2012' gives {0, 15, 2012}.
		 */
		private static int[] parseInt(String s) {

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

		public int getCount() {
			
			// Stays 0 until refreshLists has built the arrays.
			return ((mTitle != null) ? mTitle.length : 0);
		}

		public Object getItem(int position) {
			
			return position;
		}
	
		public static String getTitleString(int position) {
			
			return mTitle[position];
		}
		
		public static String getURL(int position) {
			
			return mURL[position];
		}
		
		public long getItemId(int position) {
			
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;

			// A recycled row carries its ViewHolder as its tag, so only new rows are inflated. The
			// place, date, sanction, rating and contact views are still looked up on each call.
			if (convertView == null) {
			
				convertView = mInflater.inflate(R.layout.tourney_item_icon_text, null);
				
				holder = new ViewHolder();
				
				holder.text = (TextView) convertView.findViewById(R.id.tvttitle);
				holder.icon = (ImageView) convertView.findViewById(R.id.ivcache);
				
				convertView.setTag(holder);
			} 
			else holder = (ViewHolder) convertView.getTag();

			holder.text.setText(mTitle[position]);
			holder.icon.setImageBitmap(mIcon);
				
			TextView tv = (TextView) convertView.findViewById(R.id.tvtplace);
			tv.setText(mPlace[position] + ", ");
			
			tv = (TextView) convertView.findViewById(R.id.tvtdate);
			tv.setText(mDate[position]);
			
			tv = (TextView) convertView.findViewById(R.id.tvtsanction);
			
			RatingBar rb = (RatingBar) convertView.findViewById(R.id.ratingbar);
			
			if (mITTF) {
				
				// ITTF events show the sanction text instead of a star rating
				rb.setVisibility(View.GONE);
				
				tv.setText(mSanction[position] + (mITTF ? "" : " star(s)"));
			}
			else {
				
				tv.setVisibility(View.GONE);
				
				// A sanction that is not a number is only logged, and the rating bar keeps
				// whatever value it already had.
				try {
					
					rb.setRating(Float.parseFloat(
							(mSanction[position].length() < 1) ? "0.0" : mSanction[position]));
				}
				catch (Exception e) {
					
					Log.e("TableTennisTime", "value = " + mSanction[position] +
							", error = " + e.toString());
				}
			}
			
			tv = (TextView) convertView.findViewById(R.id.tvtcontact);
			tv.setText(mContact[position]);
			
			// A top-to-bottom gradient from translucent black to the stored background colour,
			// built anew for each row.
			convertView.setBackgroundDrawable(new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { 0x60000000, 0x60000000, mBGC } ));

			return convertView;
		}
		
		static class ViewHolder {
			
			TextView text;
			ImageView icon;
		}
	}
}

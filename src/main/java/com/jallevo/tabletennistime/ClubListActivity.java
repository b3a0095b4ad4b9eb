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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;


/**
 * Lists clubs passed in the extras "clublist" (newline-separated records) and "clubcount". A tap
 * opens the row's URL or a maps query for its place.
 */
public class ClubListActivity extends ListActivity {

  public void onCreate(Bundle b) {
    super.onCreate(b);

    setContentView(R.layout.club_list);

    String s = "";
    int n = 0;
    Bundle extras = getIntent().getExtras();

    if (extras != null) {
      // The mode is static, so without the extra it keeps the value from an earlier instance.
      mItemMode = extras.getInt("itemmode", mItemMode);
      n = extras.getInt("clubcount");
      s = extras.getString("clublist");
    }

    if (AppInfo.DEBUG)
      Log.e(AppInfo.TAG, "onCreate(): n = " + n + ", s = " + s);

    ela = new EfficientListAdapter(this, s, n);

    setListAdapter(ela);

    // loadPrefs and the refresh run here and again when the framework calls onResume. The second
    // refreshLists parses nothing, because mTitle is already filled.
    onResume();
  }

  @Override
  protected void onListItemClick(ListView listview, View v, int i, long id) {
    if (i < 0 || EfficientListAdapter.getPlace(i) == null)
      return;

    // Mode 2 or higher opens the row URL when it is longer than 5 characters; otherwise the place
    // becomes a maps query.
    if (mItemMode >= 2 && EfficientListAdapter.getURL(i).length() > 5) {
      Intent intent1 = new Intent();
      intent1.setAction(Intent.ACTION_VIEW);
      intent1.setData(Uri.parse(EfficientListAdapter.getURL(i)));
      startActivity(intent1);
    } else {
      String s = EfficientListAdapter.getPlace(i).trim();

      if (AppInfo.DEBUG)
        Log.e(AppInfo.TAG, "onListItemClick(): s = " + s);

      // Example: "Hall,1 Road,Town,Directions here" becomes "1 Road,Town,Directions here". The
      // DIRECTION cut then gives "1 Road,Town", since i2 - 1 also drops the separator before it
      // (none when the text starts with it).
      int i2 = s.indexOf(",");
      if (i2 > -1)
        s = s.substring(i2 + 1); // drop the part before the first comma

      i2 = s.toUpperCase().indexOf("DIRECTION");
      if (i2 > -1)
        s = s.substring(0, Math.max(i2 - 1, 0)).trim(); // take the direction out

      s = s.replaceAll(",,", ""); // remove ',,'

      if (AppInfo.DEBUG)
        Log.e(AppInfo.TAG, "onListItemClick(): s = " + s);

      // Mode 1 starts turn-by-turn navigation; other modes run a map search. setPackage limits
      // both to the Maps app, so without it startActivity throws and the toast is shown.
      if (mItemMode == 1) {
        try {
          Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
              .parse("google.navigation:q=" + Uri.encode(s)));
          intent.setPackage("com.google.android.apps.maps");
          startActivity(intent);
        } catch (Exception e) {
          Toast tt1 = Toast.makeText(this, "No Navigation app available",
              Toast.LENGTH_LONG);
          tt1.show();
        }
      } else {
        try {
          Intent intent = new Intent(
              android.content.Intent.ACTION_VIEW,
              Uri
                  .parse("geo:0,0?q=" + Uri.encode(s)));
          intent.setPackage("com.google.android.apps.maps");
          startActivity(intent);
        } catch (Exception e) {
          Toast tt1 = Toast.makeText(this, "No Google Maps app available",
              Toast.LENGTH_LONG);
          tt1.show();
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    loadPrefs();

    if (AppInfo.DEBUG)
      Log.d(AppInfo.TAG, "onResume(): refreshLists() called");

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
   * All row data lives in static arrays, so every instance shares it and the last one constructed
   * replaces it.
   */
  private static class EfficientListAdapter extends BaseAdapter {

    private static String mRawResultString = "";

    private static String[] mTitle = null, mPlace = null, mTime = null,
        mURL = null, mContact = null;

    private static int mCount = 0;

    // Used to load the content.
    private LayoutInflater mInflater;

    // Icon shown on every row.
    private static Bitmap mIcon;

    private Context context;

    public EfficientListAdapter(Context c, String s, int n) {
      context = c;
      mRawResultString = s;
      mCount = n;

      if (AppInfo.DEBUG)
        Log.e(AppInfo.TAG, "mRawResultString = " + mRawResultString);

      // Cache the LayoutInflater to avoid asking for a new one each time.
      mInflater = LayoutInflater.from(c);
      mIcon = BitmapFactory.decodeResource(c.getResources(), R.drawable.ttticon1);

      // The arrays are cleared so refreshLists parses the new string; it parses only while mTitle
      // is null.
      mTitle = null;
      mURL = null;
      mPlace = null;
      mTime = null;
      mContact = null;

      try {
        refreshLists();
      } catch (Exception e) {
        Log.e(AppInfo.TAG, "TourneyListActivity(): " + e.toString());
      }
    }

    /**
     * Makes a String array out of the given String by parsing it at the
     * occurrences of the given characters.
     * 
     * @param a_strToParse
     *          The string to parse.
     * @param a_chToToken
     *          The characters to use as token delimiters.
     */
    static String[] parse(String a_strToParse, String a_chToToken) {
      // Empty tokens are kept, so an empty field keeps its column; each token is trimmed.
      a_strToParse = a_strToParse.trim();

      String[] vals = a_strToParse.split(Pattern.quote(a_chToToken), -1);

      for (int i = 0; i < vals.length; i++) {
        vals[i] = vals[i].trim();
      }

      return vals;
    }

    /**
     * Refills all the tables using the mRawResultString String.
     */
    public static void refreshLists() {
      try {
        // Parses only when mCount > 0. If mCount exceeds the number of lines, the index error is
        // caught and logged, and the remaining rows stay null.
        if (mTitle == null && mCount > 0) {
          mTitle = new String[mCount];
          mURL = new String[mCount];
          mPlace = new String[mCount];
          mTime = new String[mCount];
          mContact = new String[mCount];

          String s[] = parse(mRawResultString, "\n");

          for (int i = 0; i < mCount; i++) {
            // A record has the form url|title|place|time|f4|f5|f6, and the contact is shown as
            // "f5, f4, f6". A record with fewer than 7 fields leaves row i null.
            String[] sa = parse(s[i], "|");

            if (sa != null && sa.length >= 7) {
              mURL[i] = sa[0];
              mTitle[i] = sa[1];
              mPlace[i] = sa[2];
              mTime[i] = sa[3];
              mContact[i] = sa[5] + ", " + sa[4] + ", " + sa[6];
            }

          }
        }
      } catch (Exception e) {
        Log.e(AppInfo.TAG, "refreshLists(): " + e.toString());
      }
    }

    /**
     * Sorts the title, place and contact lists by mTitle.
     */
    private static void sortAllLists() {
      int j;
      String h;
      int ni = mTitle.length;

      for (int i = 0; i < ni - 1; i++) {
        j = i;
        for (int k = i + 1; k < ni; k++) {
          // compare elements mTitle[k] with mTitle[j]
          if (mTitle[k].compareToIgnoreCase(mTitle[j]) < 0)
            j = k;
        }
        if (j != i) {
          h = mTitle[i];
          mTitle[i] = mTitle[j];
          mTitle[j] = h;

          h = mPlace[i];
          mPlace[i] = mPlace[j];
          mPlace[j] = h;

          h = mContact[i];
          mContact[i] = mContact[j];
          mContact[j] = h;
        }
      }
    }

    /**
     * The number of items in the list is determined by the number of titles in
     * our array.
     * 
     * @see android.widget.ListAdapter#getCount()
     */
    public int getCount() {
      // Equals mCount once parsed, and 0 before.
      return (mTitle != null) ? mTitle.length : 0;
    }

    /**
     * Since the data comes from an array, just returning the index is sufficent
     * to get at the data. If we were using a more complex data structure, we
     * would return whatever object represents one row in the list.
     * 
     * @see android.widget.ListAdapter#getItem(int)
     */
    public Object getItem(int position) {
      return position;
    }

    /**
     * Use the array index as a unique id.
     * 
     * @see android.widget.ListAdapter#getItemId(int)
     */
    public long getItemId(int position) {
      return position;
    }

    /**
     * Make a view to hold each row.
     * 
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
      // A ViewHolder keeps references to children views to avoid unneccessary
      // calls
      // to findViewById() on each row.
      ViewHolder holder;

      // When convertView is not null, we can reuse it directly, there is no
      // need
      // to re-inflate it. We only inflate a new View when the convertView
      // supplied
      // by ListView is null.
      if (convertView == null) {
        convertView = mInflater.inflate(R.layout.club_item_icon_text,
            null);

        // Creates a ViewHolder and store references to the two children views
        // we want to bind data to.
        holder = new ViewHolder();
        holder.text = (TextView) convertView.findViewById(R.id.tvctitle);
        holder.icon = (ImageView) convertView.findViewById(R.id.ivcache);

        convertView.setTag(holder);
      } else {
        // Get the ViewHolder back to get fast access to the TextView
        // and the ImageView.
        holder = (ViewHolder) convertView.getTag();
      }

      // Bind the data efficiently with the holder.
      holder.text.setText(mTitle[position]);

      holder.icon.setImageBitmap(mIcon);

      // These three fields are looked up on every call; only the title and icon are kept in the
      // holder.
      TextView tv = (TextView) convertView.findViewById(R.id.tvcplace);
      tv.setText(mPlace[position] + ", ");

      tv = (TextView) convertView.findViewById(R.id.tvctime);
      tv.setText(mTime[position]);

      tv = (TextView) convertView.findViewById(R.id.tvccontact);
      tv.setText(mContact[position]);

      // kind a nice borderline between the items in the ListView
      convertView
          .setBackgroundDrawable(new GradientDrawable(
              GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x60000000,
                  0x60000000, mBGC }));

      return convertView;
    }

    public static String getTitleString(int pos) {
      return mTitle[pos];
    }

    public static String getURL(int pos) {
      return mURL[pos];
    }

    public static String getPlace(int pos) {
      return mPlace[pos];
    }

    static class ViewHolder {
      TextView text;

      ImageView icon;
    }
  }

  /**
   * Keys "bgc" and "tc" override the current colours; missing keys keep them.
   */
  private void loadPrefs() {
    SharedPreferences prefs = getSharedPreferences(AppInfo.PREFS_NAME, Context.MODE_PRIVATE);

    mBGC = prefs.getInt("bgc", mBGC);
    mTC = prefs.getInt("tc", mTC);
  }

  private static int mItemMode = 0;

  private EfficientListAdapter ela;

  /**
   * The default background is white at alpha 0x60.
   */
  private static int mBGC = 0x60ffffff, mTC = 0xffffffff;
}

package com.jallevo.tabletennistime;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the sponsors; tapping an entry with a link opens it in a browser.
 */
public class SponsorListActivity extends ListActivity {
	/**
	 * Default background: alpha 0x60 over white.
	 */
	private static int mBGC=0x60FFFFFF;						// background color
	/**
	 * Opaque white.
	 */
	private static int mTC=Color.WHITE;									// text color
	/**
	 * Maps list position to entry index in mWebLink, mMenu, mIconID and mLocation. Its length must
	 * equal theirs.
	 */
	private static int mOrder[]={0,1};							// shuffle indexes
	/**
	 * The first mTopAd positions always keep their own entry.
	 */
	private static int mTopAd=1;								// number of top ads, not shuffled
	final String[] mWebLink = new String[] {					// List of target URL for each entry, "" for none. MUST match order in EfficientListAdapter mMenu 
		"http://xiom.tt",
		""
	};	
	private EfficientListAdapter mELA;
       	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.linklist);
      
        // Set up our adapter
        mELA=new EfficientListAdapter(this);
        setListAdapter(mELA);
	
        onResume();
    }

    /**
     * Resets the order, then swaps each position from mTopAd on with a random position in the same
     * range. With two entries and one top ad, j is always 1 and the order stays {0,1}.
     */
    private void shuffle() {
		int i;
    	for (i=0; i<mOrder.length; i++)
			mOrder[i] = i;
		for (i=mTopAd; i<mOrder.length; i++) {
			// Math.random() is below 1, so j stays between mTopAd and mOrder.length-1.
			int j = mTopAd + (int)(Math.random() * (mOrder.length-mTopAd));
			int m=mOrder[i];
			mOrder[i] = mOrder[j];
			mOrder[j] = m;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if(0<=position && position<mOrder.length) {
			// Anything of three characters or fewer after trimming counts as no link, so "" opens
			// nothing.
			if(mWebLink[mOrder[position]].trim().length()>3) {
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
			    webIntent.setData(Uri.parse(mWebLink[mOrder[position]]));
			    startActivity(webIntent);
			}
		}
	}
	
	private void loadPrefs() {
		// Restore preferences
		SharedPreferences settings = getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE);
		mBGC = settings.getInt("bgc", mBGC);
		// Clearing the top alpha bit caps alpha at 0x7f, so a stored 0xFF112233 becomes 0x7F112233
		// and the background is never more than about half opaque.
		mBGC &=0x7fffffff;
		mTC = settings.getInt("tc", mTC);
	}
	@Override
	protected void onResume() {
		super.onResume();
		loadPrefs();
        shuffle();
        // Rebinds the rows so the new order and colours show.
        if(mELA!=null) mELA.notifyDataSetChanged();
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
	 * Static, so it reads mOrder, mTC and mBGC from the activity's static fields.
	 */
	private static class EfficientListAdapter extends BaseAdapter {
        // MUST match order in SponsorListActivity mWebLink
        final String[] mMenu = new String[] {
        	"XIOM",
        	"Previous Sponsors:",
        };
        final int[] mIconID = new int[] {
        	R.drawable.xiom,
        	R.drawable.empty
        };
        final String[] mLocation = new String[] {
            	"Seoul, Korea",
            	"XIOM(20,19,18), TIBHAR(17), MegaSpin(15,14,13,12), PaddlePalace(15,12), Newgy(15,12), Zeropong(14), Vinqui(12), GARMIN(15.14.13,11,10)",
            };

        private LayoutInflater mInflater;
        /**
         * One decoded bitmap per mIconID entry, decoded once in the constructor.
         */
        private Bitmap[] mIcon =  new Bitmap[mIconID.length];

        public EfficientListAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);

            // Icons bound to the rows.
            for(int i=0; i<mIcon.length; i++)
	            mIcon[i]  = BitmapFactory.decodeResource(context.getResources(),mIconID[i]);
        }

        /**
         * The number of items in the list is determined by the number of mMenu in our array.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return mMenu.length;
        }

        /**
         * Since the data comes from an array, just returning the index is
         * sufficient to get at the data. If we were using a more complex data
         * structure, we would return whatever object represents one row in the
         * list.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            // Returns the raw position, not the entry chosen through mOrder.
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
        public View getView(int position, View convertView,
				ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the Listing-provided one is
            // null.
            if (convertView == null) {
                convertView =   mInflater.inflate(R.layout.link_item_icon_text, null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.text = (TextView)convertView.findViewById(R.id.tvlinkname);
                holder.icon = (ImageView)convertView.findViewById(R.id.ivlink);
                holder.loc = (TextView)convertView.findViewById(R.id.tvlocation);
        		
                convertView.setTag(holder);
            }
            else {
                // Get the ViewHolder back to get fast access to the TextViews
                // and the ImageView.
                holder = (ViewHolder)convertView.getTag();
            }
            		
            // Bind the data efficiently with the holder.
            holder.text.setText(mMenu[mOrder[position]]);
            holder.text.setTextColor(mTC);
            holder.icon.setImageBitmap(mIcon[mOrder[position]]);
            holder.loc.setText(mLocation[mOrder[position]]);
        	// A new gradient is made on every bind: two translucent black stops fading to the
        	// preference colour at the bottom.
        	convertView.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0x60000000, 0x60000000, mBGC }));

            return convertView;
        }

        static class ViewHolder {
            TextView text;
            ImageView icon;
            TextView loc;
        }
    }
}

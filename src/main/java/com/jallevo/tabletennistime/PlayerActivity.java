package com.jallevo.tabletennistime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class PlayerActivity extends Activity {

	// global parameters
	protected static final int ID_ACT_LOAD_PIC_BEFORE_KITKAT = 1001;
	protected static final int ID_ACT_LOAD_PIC_AFTER_KITKAT = 1002;
	protected static final int ID_ACT_SHARE = 1003;
	
	// player 
	private Bitmap bm = null; // picture
	/**
	 * This is the target size for every stored player picture. The crop request and both rescaling
	 * paths use it.
	 */
	private int mPicWidth = 128;
	private int mPicHeight = 128; 
	private ImageButton ibplayerpic;	
	private EditText et_player_fname;
	private EditText et_player_lname;
	private EditText et_player_club;
	private EditText et_player_style;
	private EditText et_player_strength;
	private EditText et_player_weakness;
	private EditText et_player_contact;
	private EditText et_player_more;

	private  boolean mNewPlayer = false;
	private  String mPlayerID = "";
	private  String mPlayerPic = "player.png";
	private  String mPlayerFirstName = "";
	private  String mPlayerLastName = "";
	private  String mPlayerClub = "";
	private  String mPlayerStyle = "";
	private  String mPlayerStrength = "";
	private  String mPlayerWeakness = "";
	private  String mPlayerContact = "";
	private  String mPlayerMore = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// dress up the window of the app
		GradientDrawable drblack = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xff000000, 0xff55ccff});
		getWindow().setBackgroundDrawable(drblack); 

		setContentView(R.layout.player);

		// find the imagebutton in the view
		ibplayerpic = (ImageButton) findViewById(R.id.ibplayerpic);
		ibplayerpic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// get the image to crop (produces the .png bitmap)
				try {
					// Before KitKat, the crop extras ask the picker to return a 1:1 bitmap of at
					// most mPicWidth x mPicHeight in the "data" extra. From KitKat on, the full
					// image is picked from MediaStore and rescaled in onActivityResult.
					if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {	
						// for pre 4.4
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT,null);  
						//select image 
						intent.setType("image/*");  
						//allow crop 
						intent.putExtra("crop", "true");  
						//return data on callback 
						intent.putExtra("return-data", true);  
						//scale output 
						intent.putExtra("scale", true);   
						intent.putExtra("scaleUpIfNeeded", true);  
						//not face detection
						intent.putExtra("noFaceDetection", true);  
						//x:y ratio
						intent.putExtra("aspectX", 1);  
						intent.putExtra("aspectY", 1);  
						//x,y max for return data 
						intent.putExtra("outputX", mPicWidth);  
						intent.putExtra("outputY", mPicHeight);
						//request 
						startActivityForResult(intent, ID_ACT_LOAD_PIC_BEFORE_KITKAT);  
					} else {
						// for post 4.4
						Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(intent, ID_ACT_LOAD_PIC_AFTER_KITKAT);  
					}					
				} catch(ActivityNotFoundException ex) { 
					// raise an alertdialog to indicate the error
					new AlertDialog.Builder(PlayerActivity.this)
						.setTitle("ERROR")
						.setMessage("Loading error")
						.setPositiveButton("OK", null)
						.show();
				} 
			}
		});	

		// get all edit text fields
		et_player_fname = (EditText) findViewById(R.id.et_player_fname);
		et_player_lname = (EditText) findViewById(R.id.et_player_lname);
		et_player_club = (EditText) findViewById(R.id.et_player_club);
		et_player_style = (EditText) findViewById(R.id.et_player_style);
		et_player_strength = (EditText) findViewById(R.id.et_player_strength);
		et_player_weakness = (EditText) findViewById(R.id.et_player_weakness);
		et_player_contact = (EditText) findViewById(R.id.et_player_contact);
		et_player_more = (EditText) findViewById(R.id.et_player_more);

		// find the update button in the view to finish activity
		Button b_player_update = (Button) findViewById(R.id.b_player_update);
		b_player_update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// first save preference
				savePrefs();
				updatePlayerList();
				finish();
			}
		});

		// find the search button in the view to work an online search
		Button b_player_search = (Button) findViewById(R.id.b_player_search);
		b_player_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				// first save preference
				savePrefs(); 
				// now do the search 
				Intent search = new Intent(Intent.ACTION_WEB_SEARCH);
				search.putExtra(SearchManager.QUERY, mPlayerFirstName + " " + mPlayerLastName + ", table tennis");
				startActivity(search);
			}
		});

		// find the video search button in the view to work an online search with video
		Button b_player_video = (Button) findViewById(R.id.b_player_video);
		b_player_video.setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				// Unlike the web search, this does not call savePrefs, so the query uses the names
				// as of the last save.
				Intent search = new Intent(Intent.ACTION_SEARCH);
				search.setPackage("com.google.android.youtube");
				search.putExtra(SearchManager.QUERY, mPlayerFirstName + " " + mPlayerLastName + ", table tennis ");

				search.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(search);
				}
		});

		// find the cancel button in the view, to finish activity
		Button b_cancel = (Button) findViewById(R.id.b_cancel);
		b_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});

		// find the share button in the view, to share user info
		Button b_player_share = (Button) findViewById (R.id.b_player_share);
		b_player_share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("image/png");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(AppInfo.MYFOLDER + mPlayerPic))); 
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Intent.EXTRA_SUBJECT, "Player: " + mPlayerFirstName + " " + mPlayerLastName);
				intent.putExtra(Intent.EXTRA_TEXT, "[Player First Name]: " + mPlayerFirstName + "\n" + 
										"[Player Last Name]: " + mPlayerLastName + "\n" + 
										"[Player Pic]: " + mPlayerPic + "\n" +
										"[Player ID]: " + mPlayerID + "\n" +
										"[Player Organization]: " + mPlayerClub + "\n" +
										"[Player Play Style]: " + mPlayerStyle + "\n" +
										"[Player Strength]: " + mPlayerStrength + "\n" +
										"[Player Weakness]: " + mPlayerWeakness + "\n" +
										"[Player Contact]: " + mPlayerContact + "\n" +
										"[Player More]: " + mPlayerMore + "\n"
										);

				try {
					startActivityForResult(Intent.createChooser(intent, "Share Image"), ID_ACT_SHARE);
				}
				catch (android.content.ActivityNotFoundException ex) {
					Toast.makeText(PlayerActivity.this, "Share failed", Toast.LENGTH_LONG).show();
				}
			}
		});

		// get bundle of data from calling activity
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			mNewPlayer = extras.getBoolean("newplayer");

			String[] playerArray = parse(extras.getString("playerraw"), "|");
			// At least nine fields are needed, and the tenth is optional. With fewer fields, every
			// member keeps its default. Records written by updatePlayerList have ten tokens,
			// because empty fields are stored as "-".
			if ((playerArray != null) && (playerArray.length >= 9)) {
				mPlayerID = playerArray[0];
				mPlayerPic = playerArray[1];
				mPlayerFirstName = playerArray[2]; 
				mPlayerLastName = playerArray[3];
				mPlayerClub = playerArray[4];
				mPlayerStyle = playerArray[5];
				mPlayerStrength = playerArray[6];
				mPlayerWeakness = playerArray[7];
				mPlayerContact = playerArray[8];
				if (playerArray.length > 9) 
					  mPlayerMore = playerArray[9];

			} 

			et_player_fname.setText(mPlayerFirstName);
			et_player_lname.setText(mPlayerLastName);
			et_player_club.setText(mPlayerClub);
			et_player_style.setText(mPlayerStyle);
			et_player_strength.setText(mPlayerStrength);
			et_player_weakness.setText(mPlayerWeakness);
			et_player_contact.setText(mPlayerContact);
			et_player_more.setText(mPlayerMore);

			// onResume runs after onCreate and calls loadPrefs, so the passed player must be saved
			// now. Otherwise the previously stored player would overwrite the fields. The ID and
			// new-player flag are not in preferences and live only in these members.
			savePrefs();
		}
		else 
			loadPrefs();  // no parameter to work on, restore the last saved player
	}

	/////////////////////////////////////////////////////////////////////////////////
	// auxillary functions
	/////////////////////////////////////////////////////////////////////////////////
	private void checkPicName() {		
		// A name already ending in .png is kept. Otherwise it is built from the last name plus the
		// first initial, e.g. "Lee" and "Ann" give "LeeA.png". Without both names, a Date hash is
		// used.
		if (!mPlayerPic.endsWith(".png") && !mPlayerPic.endsWith(".PNG")) {
			// see if we can use last and first names to build a meaningful pic name
			if ((mPlayerLastName.length() > 0) && (mPlayerFirstName.length() > 0))
				mPlayerPic = mPlayerLastName.trim() + mPlayerFirstName.trim().charAt(0) + ".png";
			else
		  		// last resort to bail out 
				mPlayerPic = "p" + (new Date().hashCode()) + ".png"; 
		}
	}

	private void updatePlayerList() {
		try {
			String myFileName = "";
			BufferedWriter bufWriter;

			// Opening the writer empties the list file, so everything below rebuilds the whole
			// list from mCount and mRawResultString.
			bufWriter = new BufferedWriter(new FileWriter(AppInfo.MYFOLDER + PlayerListActivity.mPlayerList));

			// This must run before the ID is derived, because a new player's ID is computed from
			// the final picture name.
			checkPicName();

			// A new player raises the list count and gets an ID from the picture name's hash
			// modulo 65536, always in 0–65535. Two players with the same picture name get the same
			// ID. An existing player keeps the ID it was opened with.
			if (mNewPlayer) {
				// add a new player
				PlayerListActivity.mCount ++;  // number of players

				// assign a new id for the player
				mPlayerID = "" + (Math.abs(mPlayerPic.hashCode()) % 65536);
			}

			// first line specifies how many players are in the list
			bufWriter.write(PlayerListActivity.mCount + "\n");

			// add current user info to list
			String[] userArray = {mPlayerID, mPlayerPic, mPlayerFirstName, mPlayerLastName, mPlayerClub, mPlayerStyle, mPlayerStrength, mPlayerWeakness, mPlayerContact, mPlayerMore};
			myFileName = "";
			int i = 0;
			// Each of the ten fields is trimmed and has newlines, "|" and "#" turned into spaces,
			// because "\n" separates records, "|" fields, and parse drops all from a "#" on. Empty
			// fields become "-", because StringTokenizer drops empty tokens and later fields would
			// otherwise shift left.
			for (i=0; i<10; i++) {
				userArray[i] = userArray[i].trim();
				userArray[i] = userArray[i].replace("\n"," ").replace("|"," ").replace("#"," ");
				if (userArray[i].length() == 0) 
					userArray[i] = "-";

				myFileName += userArray[i];
				// Only the first nine fields get a trailing "|", so a record is ten fields joined
				// by nine separators, e.g. "123|LeeA.png|Ann|Lee|-|-|-|-|-|-".
				if (i <= 8) myFileName += "|";
			}

			// add the rest of the user names and their comments, with proper format 
			String[] lineArray = parse(PlayerListActivity.mRawResultString, "\n");
			// The in-memory list is refilled in the same order as the file body, so it keeps
			// mirroring the file lines after the count line.
			PlayerListActivity.mRawResultString = "";
			for (i=0; i<lineArray.length; i++) {
				String[] userArray2 = parse(lineArray[i], "|");

				if (!(mNewPlayer)) {
					// compare against an existing player
					if (!(userArray[0].equalsIgnoreCase(userArray2[0]))) {
						bufWriter.write(lineArray[i] + "\n");  // make sure each line ends with "\n" 
						PlayerListActivity.mRawResultString += lineArray[i] + "\n";  // update preference string
					}
				}
				else {
					// add a new player to the list
					bufWriter.write(lineArray[i] + "\n");  // make sure each line ends with "\n" 
					PlayerListActivity.mRawResultString += lineArray[i] + "\n";  // update preference string
				}
			}

			bufWriter.write(myFileName + "\n"); // finalize the list with the current new player
			PlayerListActivity.mRawResultString += myFileName + "\n"; 

			bufWriter.close();

			// A null here tells the list adapter to reload the records.
			PlayerListActivity.EfficientListAdapter.mPlayerRaw = null;  // signal the need to update the display
			}
			catch (Exception ex) {
			Log.e("TableTennisTime","addAndRewriteListFile(): " + ex.toString());
		}
	}

	// write this currently loaded picture into a "png" file
	void SaveBitmapToFile(Bitmap bm, String filepath) {
		try {
			FileOutputStream output = new FileOutputStream(filepath);
			// PNG is lossless, so the quality value 75 has no effect.
			bm.compress(Bitmap.CompressFormat.PNG, 75, output);

			output.flush();
			output.close();
		}
		catch (Exception ex) {
			Log.e("TableTennisTime",ex.toString());
		}
	}

	// load the image to the view
	private void loadFileIntoView(String filepath) {
		// first read the picture file
		try {
			FileInputStream inStream = new FileInputStream(filepath);
			BufferedInputStream bufStream = new BufferedInputStream(inStream);
			bm = BitmapFactory.decodeStream(bufStream);

			bufStream.close();
			inStream.close();

			// maintain geometry
			if ((bm.getWidth() != mPicWidth) || (bm.getHeight() != mPicHeight)) {
				/* resize to final or intermediate size */
				Matrix matrix = new Matrix();

				// Width and height are scaled independently, so the aspect ratio is not kept. For
				// example, 256x192 gives factors 0.5 and 0.667, and the result is 128x128. The
				// float cast avoids integer division giving 0.
				matrix.setScale((float) mPicWidth / bm.getWidth(), (float) mPicHeight / bm.getHeight());
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			}
		}
		catch (Exception ex) {
			Log.e("TableTennisTime",ex.toString());
			bm = null;  // load failed
		} 
	}

	//This does the following:
	// - Gets image data from returning intent.
	// - Scale it to the final size.
	// - save it in a .png to local memory.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imagedata) {
		// Only the two picture requests are handled. Any other result but the share, a null intent
		// or a picture that cannot be read shows the loading error toast.
		if (((requestCode == ID_ACT_LOAD_PIC_BEFORE_KITKAT) || (requestCode == ID_ACT_LOAD_PIC_AFTER_KITKAT)) && (imagedata != null)) {

			if(requestCode == ID_ACT_LOAD_PIC_AFTER_KITKAT) {
				Uri uri = null;
				bm = null;
				try {
					uri = imagedata.getData();
					if (uri != null) {
						InputStream in = getContentResolver().openInputStream(uri);
						bm = BitmapFactory.decodeStream(in);
						in.close();
					}
				}catch (Exception e) { 
					// On failure bm stays null.
					if (AppInfo.DEBUG) Log.e("TableTennisTime","onActivityResult(): image uri = " + uri.toString()); 
				}
			} else {
				// Imagedata is a bundle of information that you will get after cropping the image.
				Bundle bundle = imagedata.getExtras();  
				// now retrieve that image that is sent from cropping-activity, scale it and save it into the file
				bm = (bundle == null) ? null : (Bitmap)bundle.getParcelable("data");
			}
			if (bm == null) {
				Toast.makeText(PlayerActivity.this, "Player picture loading error", Toast.LENGTH_LONG).show();
				return;
			}
			// Whatever the source, the stored picture is forced to exactly mPicWidth x mPicHeight.
			if ((bm.getWidth() != mPicWidth) || (bm.getHeight() != mPicHeight)) {
				Matrix matrix = new Matrix();
				matrix.setScale((float) mPicWidth / bm.getWidth(), (float) mPicHeight / bm.getHeight());
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			}

			// overwrite or save a new file
			checkPicName();
			// checkPicName runs first, so the file name ends in .png and matches the name later
			// written into the list record.
			SaveBitmapToFile(bm, AppInfo.MYFOLDER + mPlayerPic);

			ibplayerpic.setImageBitmap(null);  // erase old image
			ibplayerpic.setImageBitmap(bm);   // load new image
			ibplayerpic.invalidate();

			// output message for user to confirm the picture rendering works
			Toast.makeText(PlayerActivity.this, "Player picture (" + bm.getWidth() + "x" + bm.getHeight() + ") loaded", Toast.LENGTH_LONG).show();
		} else if (requestCode != ID_ACT_SHARE) {
			Toast.makeText(PlayerActivity.this, "Player picture loading error", Toast.LENGTH_LONG).show();
		}
	}

	// Parse a user given string into an array
	private String[] parse(String str, String delimiter) {
		// Splits on any character in delimiter and trims each token. Empty tokens are skipped, so
		// "a||b" gives two tokens. Anything from the first "#" on is ignored.
		StringTokenizer parser;
		String next;
		int i = 0; // counter for number of components

		// peel off comments
		int comment = str.indexOf("#");     // Look for #'s
		if (comment > -1)
			str = str.substring(0, comment); // Before 1st one

		str.trim();

		parser = new StringTokenizer(str, delimiter);
		// see how many substrings are there
		int numoftokens = parser.countTokens();
		// The array is sized from countTokens, so the loop fills it exactly and ends on
		// NoSuchElementException.
		String[] parameters = new String[numoftokens];

		while (true) {
			try { 
				next = parser.nextToken(); 
			} catch (NoSuchElementException e) {
				next = null;
				break;
			}
			parameters[i] = next.trim();
			i++;
		}

		return parameters;
	}

	// load a player from preference
	private void loadPrefs()  {
		// Each default is the current member value, so a missing key leaves that member unchanged.
		SharedPreferences mySP1 = getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE);
		mPlayerPic = mySP1.getString("p_pic", mPlayerPic);

		loadFileIntoView(AppInfo.MYFOLDER + mPlayerPic);

		ibplayerpic.setImageBitmap(null);  // erase old image
		// If the picture file cannot be read, bm is null and the drawable background is shown
		// instead.
		if(bm != null) {
			ibplayerpic.setImageBitmap(bm); // load new image
		} else {
			// use a default image
			ibplayerpic .setBackgroundResource(R.drawable.playerbig);
		}

		ibplayerpic.invalidate();
		if (AppInfo.DEBUG) Log.e("TableTennisTime","loadPrefs(): mPlayerPic = " + AppInfo.MYFOLDER + mPlayerPic);

		mPlayerFirstName = mySP1.getString("p_fname", mPlayerFirstName);
		mPlayerLastName = mySP1.getString("p_lname", mPlayerLastName);
		mPlayerClub = mySP1.getString("p_club", mPlayerClub);
		mPlayerStyle = mySP1.getString("p_style", mPlayerStyle);
		mPlayerStrength = mySP1.getString("p_strength", mPlayerStrength);
		mPlayerWeakness = mySP1.getString("p_weakness", mPlayerWeakness);
		mPlayerContact = mySP1.getString("p_contact", mPlayerContact);
		mPlayerMore = mySP1.getString("p_more", mPlayerMore);

		et_player_fname.setText(mPlayerFirstName);
		et_player_lname.setText(mPlayerLastName);
		et_player_club.setText(mPlayerClub);
		et_player_style.setText(mPlayerStyle);
		et_player_strength.setText(mPlayerStrength);
		et_player_weakness.setText(mPlayerWeakness);
		et_player_contact.setText(mPlayerContact);
		et_player_more.setText(mPlayerMore);
	}  

	// save its current player
	private void savePrefs() {
		SharedPreferences settings = getSharedPreferences("TableTennisTimePrefs", MODE_PRIVATE);
		SharedPreferences.Editor et = settings.edit();

		// Members are taken from the edit boxes and trimmed. This is the only place typed edits
		// reach the members.
		mPlayerFirstName = et_player_fname.getText().toString().trim();
		mPlayerLastName = et_player_lname.getText().toString().trim();
		mPlayerClub = et_player_club.getText().toString().trim();
		mPlayerStyle = et_player_style.getText().toString().trim();
		mPlayerStrength = et_player_strength.getText().toString().trim();
		mPlayerWeakness = et_player_weakness.getText().toString().trim();
		mPlayerContact = et_player_contact.getText().toString().trim();
		mPlayerMore = et_player_more.getText().toString().trim();

		et.putString("p_pic", mPlayerPic);
		et.putString("p_fname", mPlayerFirstName);
		et.putString("p_lname", mPlayerLastName);
		et.putString("p_club", mPlayerClub);
		et.putString("p_style", mPlayerStyle);
		et.putString("p_strength", mPlayerStrength);
		et.putString("p_weakness", mPlayerWeakness);
		et.putString("p_contact", mPlayerContact);
		et.putString("p_more", mPlayerMore);

		// commit writes synchronously, so loadPrefs in a following onResume sees these values.
		et.commit();
	}


	@Override
	protected void onResume() {
		super.onResume();   

		// load current data, overwrite stuff passed to the activity, if exist
		loadPrefs();	
	}

	@Override
	protected void onPause() {
		super.onPause();  

		// Saving on pause lets onResume restore the edits after returning from the picker, search
		// or share screens.
		savePrefs();
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	void showMyToast(String msg) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.my_toast, null);
		ImageView ivicon = (ImageView) layout.findViewById(R.id.ivtoasticon);
		ivicon.setImageResource(R.drawable.ttticon2);
		TextView tvtoasttext = (TextView) layout.findViewById(R.id.tvtoasttext);
		tvtoasttext.setText(msg);
		Toast toast = new Toast(PlayerActivity.this);
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}
}

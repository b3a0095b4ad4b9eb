/*
 * Shows a full-screen landscape scoreboard drawn by ScoreView, sized from the display's width and
 * height. A single button opens a one-choice dialog, and each choice calls the matching ScoreView
 * action, such as a reset, a side switch or a per-side timeout or yellow card.
 */
package com.jallevo.tabletennistime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

public class ScoreActivity extends Activity {
	int mScreenW = 320;
	int mScreenH = 480;
	private ScoreView mSV;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// The display size is read before init, so ScoreView can size its pieces from it.
		mScreenW = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		mScreenH = getWindowManager().getDefaultDisplay().getHeight();
		setContentView(R.layout.score);
		mSV = (ScoreView) findViewById(R.id.ivscore);
		mSV.init(mScreenW, mScreenH);
		if (AppInfo.DEBUG) Log.e("TableTennisTime","mScreenW = "+mScreenW+", mScreenH = "+mScreenH+", mPieceW = "+ScoreView.mPieceW+", mPieceH = "+ScoreView.mPieceH);
	
		MyImageButton bignextref = (MyImageButton) findViewById(R.id.bresetgame);
		bignextref.mRound = true;
		bignextref.setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {

	            AlertDialog alert = new AlertDialog.Builder(
	                    ScoreActivity.this).setTitle("Set Scoreboard").setIcon(R.drawable.ttticon1)
	            		.setSingleChoiceItems(new String[] {"Do Nothing", "Reset Games", "Rest Points", "Switch Side","Timeout on Left","Timeout on Right","Yellow Card on Left","Yellow Card on Right"}, 0, 
	            				new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	// which is the index in the label list above. Index 0 and any unlisted
	                	// index do nothing, and for the side actions 0 is left and 1 is right,
	                	// matching the labels.
	                	switch(which) {
	                		case 1:
	                			mSV.resetGames();
	                			break;
	                		case 2:
	                			mSV.resetPoints();
	                			break;
	                		case 3:
	                			mSV.changeSide();
	                			break;
	                		case 4:
	                			mSV.toggleTimeout(0);
	                			break;
	                		case 5:
	                			mSV.toggleTimeout(1);
	                			break;
	                		case 6:
	                			mSV.toggleYellowCard(0);
	                			break;
	                		case 7:
	                			mSV.toggleYellowCard(1);
	                			break;
	                		default:		// 0
	                			break;
	                	}
	                    // The dialog closes on the first tap, so one selection applies one action.
	                    dialog.dismiss();
	                }
	            }).create();
	            alert.show();
	        }
		});
		Toast.makeText(this,"Tap upper half of the screen to increase the count\nand lower half to decrease", Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

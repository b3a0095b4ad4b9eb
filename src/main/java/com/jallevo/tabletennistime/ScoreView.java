/*
 * Keeps six counters and draws them as a scoreboard of six white boxes on a blue background.
 * Drawing goes into an offscreen bitmap that onDraw copies to the screen. init must run before
 * anything is drawn, because it creates that bitmap, its canvas and the paints. Each method that
 * changes a counter (touch, resets, toggles, changeSide) then calls drawOffScreen, which repaints
 * the whole bitmap and invalidates the view. Counters 2 and 5 are not scores but a two-bit state:
 * bit 0 shows a "T", bit 1 turns the box yellow.
 */
package com.jallevo.tabletennistime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ScoreView extends View {
	/**
	 * piece size used to determine the initial coordinates
	 */
	public static int mPieceH = 80;
	public static int mPieceW = 120;
	
	private Bitmap mBitmap = null;
	private Canvas mCanvas = null;
	private Paint mBitmapPaint;
	
	float mX;
	float mY;
	
	int curW = 480, curH = 320;
	
	/**
	 * Indexed like mBox. Boxes 0, 1 and 2 form the left side and 3, 4 and 5 the right, mirrored so
	 * that 1↔3, 0↔4 and 2↔5 match.
	 */
	int[] mCount = {0, 0, 0, 0, 0, 0};	
	int[] mStrokeWidth = {8, 12, 8, 12, 8, 8};
	int[] mTextSize = {60, 100, 60, 100, 60, 60};
	int[] mTextColor = {Color.RED, Color.BLACK, Color.BLACK, Color.BLACK,
						Color.RED, Color.BLACK};
	float dx = 20, dy = 40;
	
	/**
	 * Preset for a 480x320 view from mPieceW; init replaces these boxes and mTextPosY with ones
	 * computed from the real size.
	 */
	RectF[] mBox = {
			new RectF(mPieceW * 0 + 5, 60,
					  mPieceW * 1 - 5, 180),
			new RectF(mPieceW * 1 + 5, 20,
			   		  mPieceW * 2 - 5, 250),		
			new RectF(mPieceW * 0 + 5, 190,
					  mPieceW * 1 - 5, 290),
			new RectF(mPieceW * 2 + 5, 20,
					  mPieceW * 3 - 5, 250),
			new RectF(mPieceW * 3 + 5, 60,
					  mPieceW * 4 - 5, 180),
			new RectF(mPieceW * 3 + 5, 190,
					  mPieceW * 4 - 5, 290)
	};
	int[] mTextPosY = {130 + 10, 150 + 10, 210 + 10, 150 + 10, 130 + 10, 210 + 10};	
	
	/**
	 * Kept as fields only so the debug log after a touch can report them.
	 */
	int mTarget = 0;
	int mDir = 1;
	
	private Paint mCountPaint = null;
	private Paint mBGPaint = null, mBGPaint2 = null;
	private Paint mFGPaint = null;
	private Paint mHookPaint = null;
	
	/**
	 * Size of the small black tabs drawn across the top edge of each score box.
	 */
	int mHookW = 20;
	int mHookH = 14;

	public ScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * iconSize and fontSize are ignored.
	 */
	public ScoreView(Context context, int iconSize, int fontSize) {		
		super(context);
	}
	
	public void init(int w, int h) {
		curW = w;
		curH = h;
		// Five gaps of dx leave a width split into six units. Boxes 0, 2, 4 and 5 are one unit
		// wide and boxes 1 and 3 are two. For w=480, bw=(480-100)/6≈63.3, so box 4 ends at
		// 80+380=460, leaving a dx margin on the right.
		float bw = (curW - dx * 5) / 6, zoom1, zoom2;
	
		zoom1 = curW / 480.0f;
		zoom2 = curH / 320.0f; 
		// Uses the smaller scale so text fits both ways. For 800x480, zoom1=1.67 and zoom2=1.5
		// give 1.5, turning the text sizes 60 and 100 into 90 and 150.
		zoom1 = zoom1 > zoom2 ? zoom2 : zoom1;
		mTextSize[5] = mTextSize[4] = mTextSize[2] = mTextSize[0] =
				(int)(mTextSize[0] * zoom1);
		mTextSize[3] = mTextSize[1] = (int)(mTextSize[1] * zoom1);
		
		mBox = new RectF[6];
		// Centres box 0 vertically in the top part. For h=320 it runs from 80 to 320-40-80=200.
		mBox[0] = new RectF(dx * 1, (h - dy * 2) / 3, dx * 1 + bw,
				h - dy - (h - dy * 2) / 3);
		mBox[1] = new RectF(dx * 2 + bw * 1, dy, dx * 2 + bw * 3, h - dy * 2);
		// Box 2 sits 10 below box 0, and its height (mTextSize[2]-10) follows the scaled text
		// size.
		mBox[2] = new RectF(dx * 1, mBox[0].bottom + 10, dx + bw,
				mBox[0].bottom + mTextSize[2]);
		mBox[3] = new RectF(dx * 3 + bw * 3, mBox[1].top,
				dx * 3 + bw * 5, mBox[1].bottom);
		mBox[4] = new RectF(dx * 4 + bw * 5, mBox[0].top,
				dx * 4 + bw * 6, mBox[0].bottom);
		mBox[5] = new RectF(dx * 4 + bw * 5, mBox[2].top,
				dx * 4 + bw * 6, mBox[2].bottom);
		
		mTextPosY = new int[6];
		// Baseline puts the text's height in the middle of the box, then lifts it a little. Box 0
		// from 80 to 200 with size 60 gives 80+30+60-5=165.
		mTextPosY[0] = (int)(mBox[0].top + (mBox[0].bottom - mBox[0].top - mTextSize[0]) / 2 + mTextSize[0] - 5);
		mTextPosY[1] = (int)(mBox[1].top + (mBox[1].bottom - mBox[1].top - mTextSize[1]) / 2 + mTextSize[1] - 10);
		mTextPosY[2] = (int)(mBox[2].top + (mBox[2].bottom - mBox[2].top - mTextSize[2]) / 2 + mTextSize[2] - 10);		
		// The right-hand boxes share tops and heights with their left mirrors, so their baselines
		// are reused.
		mTextPosY[3] = mTextPosY[1];
		mTextPosY[4] = mTextPosY[0];
		mTextPosY[5] = mTextPosY[2];

		setFocusable(true);
		
		// Frees the previous bitmap's pixels before a repeated init replaces it.
		if (mBitmap != null) mBitmap.recycle();
		mBitmap = Bitmap.createBitmap(curW, curH, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);

		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		
	    // create background brush
	    mBGPaint = new Paint();
	    mBGPaint.setAntiAlias(true);
	    mBGPaint.setColor(Color.BLUE);
	    mBGPaint.setStyle(Paint.Style.FILL);
	    mBGPaint.setStrokeCap(Paint.Cap.ROUND);
	    mBGPaint.setStrokeWidth(5);
	    
	    // create background brush for yellow card
	    mBGPaint2 = new Paint();
	    mBGPaint2.setAntiAlias(true);
	    mBGPaint2.setColor(Color.YELLOW);
	    mBGPaint2.setStyle(Paint.Style.FILL);
	    mBGPaint2.setStrokeCap(Paint.Cap.ROUND);
	    mBGPaint2.setStrokeWidth(5);
	    
	    // create foreground brush
	    mFGPaint = new Paint();
	    mFGPaint.setAntiAlias(true);
	    mFGPaint.setColor(Color.WHITE);
	    mFGPaint.setStyle(Paint.Style.FILL);
	    mFGPaint.setStrokeCap(Paint.Cap.ROUND);
	    mFGPaint.setStrokeWidth(5);
	    
	    mHookPaint = new Paint();
	    mHookPaint.setAntiAlias(true);
	    mHookPaint.setColor(Color.BLACK);
	    mHookPaint.setStyle(Paint.Style.FILL);
	    mHookPaint.setStrokeCap(Paint.Cap.ROUND);
	    mHookPaint.setStrokeWidth(5);
	    
	    // create number brush
	    mCountPaint = new Paint();
	    mCountPaint.setAntiAlias(true);
	    mCountPaint.setColor(Color.BLACK);
	    mCountPaint.setStyle(Paint.Style.FILL);
	    mCountPaint.setStrokeCap(Paint.Cap.ROUND);
	    mCountPaint.setStrokeWidth(5);
	    mCountPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
	    
	    drawOffScreen();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    // Needs init to have created mBitmap first.
	    canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
	}
	
	public void resetGames() {
		mCount[0] = 0; mCount[4] = 0;
		drawOffScreen();
	}
	
	public void resetPoints() {
		mCount[1] = 0; mCount[3] = 0;
		drawOffScreen();	
	}
	
	/**
	 * Flips bit 0 of the flag state: 0↔1 and 2↔3. Player 0 uses box 2 and any other value uses box
	 * 5. States outside 0..3 stay unchanged.
	 */
	public void toggleTimeout(int player) {	
		if (player == 0) {
			if (mCount[2] == 0)
				mCount[2] = 1;
			else if (mCount[2] == 1)
				mCount[2] = 0;
			else if (mCount[2] == 2)
				mCount[2] = 3;
			else if (mCount[2] == 3)
				mCount[2] = 2;
		} else  {
			if (mCount[5] == 0)
				mCount[5] = 1;
			else if (mCount[5] == 1)
				mCount[5] = 0;
			else if (mCount[5] == 2)
				mCount[5] = 3;
			else if (mCount[5] == 3)
				mCount[5] = 2;
		}	
		drawOffScreen();
	}
	
	/**
	 * Flips bit 1 of the same state: 0↔2 and 1↔3. This lets a timeout and a yellow card be held at
	 * once, as state 3.
	 */
	public void toggleYellowCard(int player) {	
		if (player == 0) {
			if (mCount[2] == 0)
				mCount[2] = 2;
			else if (mCount[2] == 1)
				mCount[2] = 3;
			else if (mCount[2] == 2)
				mCount[2] = 0;
			else if (mCount[2] == 3)
				mCount[2] = 1;
		} else  {
			if (mCount[5] == 0)
				mCount[5] = 2;
			else if (mCount[5] == 1)
				mCount[5] = 3;
			else if (mCount[5] == 2)
				mCount[5] = 0;
			else if (mCount[5] == 3)
				mCount[5] = 1;
		}	
		drawOffScreen();
	}	
	
	/**
	 * Swaps each mirrored pair so every value moves to the other side of the board.
	 */
	public void changeSide() {
		int tmp;
		tmp = mCount[0];
		mCount[0] = mCount[4];
		mCount[4] = tmp;
		tmp = mCount[1];
		mCount[1] = mCount[3];
		mCount[3] = tmp;
		tmp = mCount[2];
		mCount[2] = mCount[5];
		mCount[5] = tmp;		
		drawOffScreen();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
			
		switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:	    
	      break;
	    case MotionEvent.ACTION_MOVE:
	      break;
	    case MotionEvent.ACTION_UP:
	    	mTarget = -1;
	    	// Takes the first box whose right edge lies past x, so only the column matters, not y.
	    	// Boxes 2 and 5 share right edges with 0 and 4, so they are never picked. A touch
	    	// right of every box changes nothing.
	    	for (int i = 0; i < mBox.length; i++) {
	    		if (x < mBox[i].right) {
	    			mTarget = i;
	    			break;
	    		}
	    	}
	    	if (mTarget < 0) break;
	    	// A release in the upper half adds one and in the lower half takes one away. The count
	    	// is then clamped at 0.
	    	mDir = (y < curH / 2.0f) ? 1 : -1;
		    mCount[mTarget] += mDir;	    	
		    if (mCount[mTarget] < 0) mCount[mTarget] = 0;
	    	drawOffScreen();
	      break;
			}
		
		if (AppInfo.DEBUG) Log.e("TableTennisTime", "onTouchEvent(): mTarget = " + mTarget + ", mDir = " + mDir);
		// Returning true consumes ACTION_DOWN, which the framework requires before it delivers the
		// ACTION_UP that changes the score.
		return true;		
	}
	
	private void drawOffScreen() {		
		mCanvas.drawRect(0, 0, curW, curH, mBGPaint);
		float textW;
		for (int i = 0; i < mCount.length; i++) {
			// Flag boxes are drawn only for a non-zero state: white for 1, yellow for 2 or 3. At 0
			// the box is left as background.
			if(i == 2 || i == 5) {
				if ((i == 2 && mCount[i] > 0) ||
					(i == 5 && mCount[i] > 0)) {
					if (mCount[i] > 1)
						mCanvas.drawRect(mBox[i], mBGPaint2);
					else
						mCanvas.drawRect(mBox[i], mFGPaint);
				}
			} else			
				mCanvas.drawRect(mBox[i], mFGPaint);
			
			if (!(i == 2 || i == 5)) {
				// Fits as many tab slots (hookW+4) as the width allows and centres them. For width
				// 100, 4 slots use 96, diff is 0, and tabs start at left+4, +28, +52 and +76.
				int cntX = (int)(mBox[i].width() / (mHookW + 4)); 
				float diff2 = mBox[i].width() - cntX * (mHookW + 4);
				int diff = (int)(diff2 - 4) / 2;
				for (float runX = mBox[i].left + diff + 4; runX < mBox[i].right - mHookW; runX += 4 + mHookW)  {
					mCanvas.drawRect(runX, mBox[i].top - mHookH / 2,
							runX + mHookW, mBox[i].top + mHookH / 2, mHookPaint);				
				}
			}
		        
		    mCountPaint.setStrokeWidth(mStrokeWidth[i]);
		    mCountPaint.setTextSize(mTextSize[i]);
		    mCountPaint.setColor(mTextColor[i]);
		    
	        String s = "" + mCount[i];		        
	        // An odd state shows "T", and state 2 shows no text over its yellow fill.
	        if ((i == 2 && mCount[i] % 2 != 0) || (i == 5 && mCount[i] % 2 != 0)) {
	        	s = "T";
	        } else if ((i == 2 && mCount[i] > 1) || (i == 5 && mCount[i] > 1)) {
	        	s = "";
	        }
		        
		    textW = mCountPaint.measureText(s, 0, s.length());		    
		    // Flag boxes in state 0 get no text, so they stay invisible.
		    if (!(i == 2 || i == 5) || (i == 2 && mCount[i] > 0) || (i == 5 && mCount[i] > 0))
		    	mCanvas.drawText(s, mBox[i].left + ((mBox[i].right - mBox[i].left) - textW) / 2, mTextPosY[i], mCountPaint);
		      
		      
		    if (AppInfo.DEBUG) Log.e("TableTennisTime", "onDraw(): i = " + i + ", s = " + s);
		}	
		// Schedules onDraw so the new bitmap reaches the screen.
		invalidate();
	}				
}

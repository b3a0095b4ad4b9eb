/*
 * Drives ScoreView with synthetic taps at box centres and ScoreActivity's action list behind the
 * reset button, checking the six values in mCount after each step. In these taps the upper half of
 * a box adds one and the lower half takes one away.
 */
package com.jallevo.tabletennistime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScoreActivityTest {

	private ScoreActivity mActivity;
	private ScoreView mSV;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(ScoreActivity.class).setup().get();
		mSV = (ScoreView) mActivity.findViewById(R.id.ivscore);
	}

	/** Taps the column of box i, in the upper half when up is set and the lower half otherwise. */
	private void tap(int i, boolean up) {
		// x is the horizontal middle of box i, and y is a quarter or three quarters of the view's
		// height, so the tap lands in the chosen half of that column.
		float x = (mSV.mBox[i].left + mSV.mBox[i].right) / 2;
		float y = up ? mSV.curH / 4f : mSV.curH * 3 / 4f;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap.
		mSV.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mSV.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void chooseAction(int which) {
		mActivity.findViewById(R.id.bresetgame).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem picks the list entry at index which, as tapping it would, and idling runs
		// what the choice posted.
		shadowOf(dialog).clickOnItem(which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapsCountPointsAndGamesAndTheActionListResetsAndSwitches() {
		tap(1, true);
		tap(1, true);
		tap(3, true);
		tap(0, true);
		// Box 1 tapped twice and boxes 3 and 0 once each give these counts.
		assertArrayEquals(new int[] {1, 2, 0, 1, 0, 0}, mSV.mCount);

		// Action 3 switches sides by exchanging counts 0 with 4, 1 with 3 and 2 with 5:
		// {1,2,0,1,0,0} becomes {0,1,0,2,1,0}.
		chooseAction(3);
		assertArrayEquals(new int[] {0, 1, 0, 2, 1, 0}, mSV.mCount);

		// Action 2 clears the values at counts 1 and 3 but leaves the 1 at count 4, and action 1
		// then clears all six.
		chooseAction(2);
		assertArrayEquals(new int[] {0, 0, 0, 0, 1, 0}, mSV.mCount);
		chooseAction(1);
		assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0}, mSV.mCount);
	}

	@Test
	public void aTapRightOfEveryBoxChangesNoCount() {
		float x = mSV.mBox[4].right + 1;
		long t = SystemClock.uptimeMillis();
		// Only an up event is sent, one pixel right of box 4's right edge; it must land in no box
		// and change nothing.
		mSV.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, mSV.curH / 4f, 0));
		assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0}, mSV.mCount);
	}

	@Test
	public void lowerHalfCountsDownButNeverBelowZero() {
		tap(3, true);
		// From 1, two taps down stop at 0, and a tap down on box 4 at 0 also stays 0.
		tap(3, false);
		tap(3, false);
		assertEquals(0, mSV.mCount[3]);
		tap(4, false);
		assertEquals(0, mSV.mCount[4]);
	}

	@Test
	public void timeoutAndYellowCardAreSeparateMarksThatSwitchSides() {
		// Count 2 takes both marks of one side: action 4 gives 1, action 6 raises it to 3, and
		// action 4 again brings it to 2. Actions 7 and 5 do the same on count 5, giving 2 and then
		// 3, and action 3 exchanges the two counts.
		chooseAction(4);
		assertEquals(1, mSV.mCount[2]);
		chooseAction(6);
		assertEquals(3, mSV.mCount[2]);
		chooseAction(4);
		assertEquals(2, mSV.mCount[2]);
		chooseAction(7);
		assertEquals(2, mSV.mCount[5]);
		chooseAction(5);
		assertEquals(3, mSV.mCount[5]);
		chooseAction(3);
		assertEquals(3, mSV.mCount[2]);
		assertEquals(2, mSV.mCount[5]);
	}
}

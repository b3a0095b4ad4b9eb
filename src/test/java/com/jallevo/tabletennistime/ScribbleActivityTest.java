/*
 * Checks ScribbleActivity and ScribbleView: a synthetic stroke must leave a non-empty path, the
 * clear button and a strong shake must empty it, and a colour picked in ColorPickerDialog must
 * reach the pen button and the view's list of paints. An accelerometer is registered with the
 * sensor manager shadow before the activity is built, and the view's private path and paint
 * vectors are read by reflection.
 */
package com.jallevo.tabletennistime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScribbleActivityTest {

	private ScribbleActivity mActivity;
	private ScribbleView mMV;
	private Sensor mAccelerometer;

	@Before
	public void setUp() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before setup so the activity finds an accelerometer when it starts;
		// shake readings are later passed straight to onSensorChanged with this sensor.
		mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(mAccelerometer);
		mActivity = Robolectric.buildActivity(ScribbleActivity.class).setup().get();
		mMV = (ScribbleView) mActivity.findViewById(R.id.ivscribble);
	}

	private void stroke() {
		long t = SystemClock.uptimeMillis();
		// Down, move and up at different points give a stroke with a segment, so the path is not
		// empty.
		mMV.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		mMV.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 80, 0));
		mMV.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 80, 0));
	}

	private Vector paths() throws Exception {
		Field f = ScribbleView.class.getDeclaredField("vPath");
		f.setAccessible(true);
		return (Vector) f.get(mMV);
	}

	private boolean drawn() throws Exception {
		// Only the first path is checked, so after clearing it must still be present in vPath and
		// be empty, or get(0) would throw.
		return !((Path) paths().get(0)).isEmpty();
	}

	private void shake(float z) {
		mActivity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(mAccelerometer)
				.setValues(new float[] {0, 0, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	@Test
	public void strokesAreDrawnAndTheClearButtonWipesThem() throws Exception {
		stroke();
		assertTrue(drawn());
		assertTrue(mMV.isFingerLayerNew());
		mActivity.findViewById(R.id.bclear).performClick();
		assertFalse(drawn());
	}

	@Test
	public void aShakeClearsButARestingDeviceDoesNot() throws Exception {
		stroke();
		// A reading of exactly standard gravity on z is a device at rest and must not clear the
		// drawing; 18 on z must clear it.
		shake(SensorManager.GRAVITY_EARTH);
		assertTrue(drawn());
		shake(18);
		assertFalse(drawn());
	}

	@Test
	public void thePickedColourBecomesThePenAndButtonColour() throws Exception {
		stroke();
		mActivity.findViewById(R.id.bpencolor).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup row = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// Swatch index 1 is red in the dialog's colour order; clicking it reports red and must
		// close the dialog.
		row.getChildAt(1).performClick();
		assertFalse(dialog.isShowing());

		MyImageButton pen = (MyImageButton) mActivity.findViewById(R.id.bpencolor);
		assertEquals(Color.RED, pen.mColor1);
		assertEquals(Color.RED, mMV.mFingerRGB);
		Field paints = ScribbleView.class.getDeclaredField("vFingerPaint");
		paints.setAccessible(true);
		Vector v = (Vector) paints.get(mMV);
		// The first paint stays yellow for the stroke drawn before the pick and the second, for
		// later strokes, is red, so earlier strokes keep their colour.
		assertEquals(Color.YELLOW, ((Paint) v.get(0)).getColor());
		assertEquals(Color.RED, ((Paint) v.get(1)).getColor());
	}
}

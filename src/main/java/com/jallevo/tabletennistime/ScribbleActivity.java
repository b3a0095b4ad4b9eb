package com.jallevo.tabletennistime;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

/**
 * Scribble screen. The drawing is cleared by a button or by shaking the device, and the pen color
 * is set through ColorPickerDialog.
 */
public class ScribbleActivity extends Activity implements SensorEventListener,
	ColorPickerDialog.OnColorChangedListener {
	
	/**
	 * Acceleration sensor
	 */
	private Sensor mAccelerometerSensor;
	private SensorManager mSensorManager;	

	/**
	 * Last shaking time, used when detecting the device is shaken
	 */
	private long mLastShakeTime;
	
	/**
	 * Check whether shaked or not
	 */
	private static final float SHAKE_THRESHOLD = 8.0f;

	/**
	 * Shaking action cannot happen faster than this time
	 */
	private static final int MIN_TIME_BETWEEN_SHAKES_MILLISECS = 1000;

	int mPenColor = Color.YELLOW;
	
	MyImageButton bpencolor;
	
	private ScribbleView mMV;
	
    @Override 
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scribble);

        mMV = (ScribbleView) findViewById(R.id.ivscribble);

        MyImageButton bclear = (MyImageButton) findViewById(R.id.bclear);
		bclear.mRound = true;
		bclear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mMV.clear();
				mMV.invalidate();
			}
		});               
        
        bpencolor = (MyImageButton) findViewById(R.id.bpencolor);
        bpencolor.mRound = true;
        bpencolor.mColor2 =  mPenColor;
        bpencolor.mColor1 =  mPenColor;
        bpencolor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker opens on the current pen color and reports back through colorChanged.
				new ColorPickerDialog(ScribbleActivity.this, ScribbleActivity.this, mPenColor).show();	
			}
		});        
        
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		mAccelerometerSensor = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer, shaking does nothing, but the clear button still works.
		if (mAccelerometerSensor == null) Toast.makeText(getApplicationContext(), "Accelerometer sensor is not available.", Toast.LENGTH_LONG).show();
    }

    @Override
	//
	// Process the sensor data and recognize user's action
	//
	public final void onSensorChanged(SensorEvent event) {
    	long curTime;
    	
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			curTime = System.currentTimeMillis();
			// Readings within 1000 ms of the last detected shake are skipped. mLastShakeTime
			// starts at 0, so the first reading is always checked.
			if ((curTime - this.mLastShakeTime) > MIN_TIME_BETWEEN_SHAKES_MILLISECS) {
				float x = event.values[SensorManager.DATA_X];
				float y = event.values[SensorManager.DATA_Y];
				float z = event.values[SensorManager.DATA_Z];
 
				// The magnitude minus gravity is near zero at rest. A reading of (0, 0, 18) gives
				// 18 - 9.81 = 8.19, just above the threshold.
				double acceleration = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)
						+ Math.pow(z, 2)) - SensorManager.GRAVITY_EARTH;
				if (AppInfo.DEBUG) Log.e("TableTennisTime", "Acceleration is " + acceleration + "m/s^2");

				if (acceleration > SHAKE_THRESHOLD) {
					// Only a detected shake restarts the wait; quieter readings do not.
					this.mLastShakeTime = curTime;

					Log.e("TableTennisTime", "Shake motion");
					mMV.clear();
					mMV.invalidate();
				}
			}
		}
	}

	public void colorChanged(int color) {				
		// set pen color
		mPenColor = color;
		// The view's color and both button colors follow the new color, and invalidate repaints
		// the button.
		mMV.mFingerRGB = mPenColor;
		mMV.newcolor();
		bpencolor.mColor1 = mPenColor;
		bpencolor.mColor2 = mPenColor;		
		bpencolor.invalidate();
	}    

    @Override
	//
	// Resume the activity 
	//
	protected void onResume() {
		// Listening only between onResume and onPause keeps the sensor off while the screen is
		// hidden.
		super.onResume();
		// register this class as a listener for the accelerometer sensor
		mSensorManager.registerListener(this, mAccelerometerSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

    @Override
	//
	// The pause state
	//
	protected void onPause() {
		super.onPause();
		// unregister listener
		mSensorManager.unregisterListener(this);
	}
	
    @Override
	//
	// Stop the activity, for example, go back to HOME screen or new activity
	// launched
	//
	protected void onStop() {
		super.onStop();
	}

    @Override
	//
	// Release the resources when done
	//
	protected void onDestroy() {
		super.onDestroy();
	}

	//
	// Do nothing when accuracy changed
	//
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}		    
}

/*
 * A touch view that records finger strokes over an image and draws them on screen. Each stroke is
 * a path in vPath drawn with the paint at the same index in vFingerPaint. The touch handlers
 * extend the newest path, and invalidate() makes onDraw repaint every pair. newcolor() starts a
 * new pair, so earlier strokes keep their colour. setImageBitmap copies the image into an RGB_565
 * bitmap returned by getBitmap; strokes are never drawn into that bitmap.
 */
package com.jallevo.tabletennistime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.Vector;

public class ScribbleView extends ImageView {
	Bitmap mBitmap = null;
	Canvas mCanvas = null;
	private Path mPath;
	/**
	 * Static, so one flag is shared by every instance; a finger move sets it.
	 */
	private static boolean mSaveFingerLayer;
	/**
	 * Kept parallel with vFingerPaint; onDraw reads both at each index, so they must stay the same
	 * length.
	 */
	private Vector vPath = new Vector();
	boolean mFingerMode = true;
	private Paint mBitmapPaint,mFingerPaint;
	int mFingerRGB=0xffffff00;
	Vector vFingerPaint = new Vector();
	int mFingerSize=10;
	int mFingerOpac=50;
	int curW=520, curH=720;
	float mX, mY;
    /**
     * A move under 4 pixels on both axes is ignored and left to join the next segment.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Subtracted from every stored point; only resetOffset changes it here.
     */
    private int offx=0, offy=0;

    /**
     * An on-touch image view.
     * @param context the application context
     */
    public ScribbleView(Context context) {
        super(context);
        init();
    }

    public ScribbleView(Context context, AttributeSet attrs) {
    	super(context, attrs); 
    	init();
    }

    /**
     * Sets up the first finger paint and path, and the offscreen bitmap and canvas.
     */
    private void init() {

		mFingerPaint = new Paint();
        mFingerPaint.setAntiAlias(true);
        mFingerPaint.setDither(true);
        mFingerPaint.setColor(mFingerRGB);
        mFingerPaint.setStyle(Paint.Style.STROKE);
        mFingerPaint.setStrokeJoin(Paint.Join.ROUND);
        mFingerPaint.setStrokeCap(Paint.Cap.ROUND);
        mFingerPaint.setStrokeWidth(mFingerSize);
		vFingerPaint.add(mFingerPaint);
	    
	    mBitmap = Bitmap.createBitmap(curW,curH, Bitmap.Config.RGB_565);
        mCanvas = new Canvas(mBitmap);
        mPath = new Path();
        vPath.add(mPath);

        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	}
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bitmap is not resized; each size only grows to fit the view. A 520x720 bitmap in a
        // 600x500 view gives curW 600, curH 720.
        curW = (mBitmap != null) ? mBitmap.getWidth() : 0;
        curH = (mBitmap != null) ? mBitmap.getHeight() : 0;

        if (curW != w || curH != h) {
            if (curW < w) curW = w;
            if (curH < h) curH = h;
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0x00000000);
        if(mFingerMode) for (int i = 0; i < vPath.size(); i++) {
            canvas.drawPath((Path) vPath.get(i), (Paint) vFingerPaint.get(i));
        }
    }
    
    public void clear() {
    	// The current paint is kept, so pen settings survive a clear.
    	mPath.reset();
    	vPath.removeAllElements();
    	vPath.add(mPath);
    	vFingerPaint.removeAllElements();
    	vFingerPaint.add(mFingerPaint);
    }

    /**
     * Later strokes get a fresh paint, so setPenInfo no longer changes strokes already drawn.
     */
    public void newcolor() {
		mFingerPaint = new Paint();
        mFingerPaint.setAntiAlias(true);
        mFingerPaint.setDither(true);
        mFingerPaint.setColor(mFingerRGB);
        mFingerPaint.setStyle(Paint.Style.STROKE);
        mFingerPaint.setStrokeJoin(Paint.Join.ROUND);
        mFingerPaint.setStrokeCap(Paint.Cap.ROUND);
        mFingerPaint.setStrokeWidth(mFingerSize);
		vFingerPaint.add(mFingerPaint);
	    
    	mPath = new Path();
        vPath.add(mPath);
    }

    private void touch_start(float x, float y) {
        mPath.moveTo(-offx+x, -offy+y);
        mX = x;
        mY = y;
    }
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The previous point is the control point and the midpoint is the end, which smooths
            // the line. From (10,10) to (20,10), dx is 10, so the curve ends at (15,10).
            mPath.quadTo(-offx+mX, -offy+mY, -offx+(x + mX)/2, -offy+(y + mY)/2);
            mX = x;
            mY = y;
        }
    }
    private void touch_up() {
        // The curve stops at a midpoint, so this joins it to the last accepted point.
        mPath.lineTo(-offx+mX, -offy+mY);
    }

    /**
     * Extends the current finger path from the touch event while in finger mode.
     * 
     * @param  event
     *         a touch screen event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // The event is consumed even outside finger mode.
        if(mFingerMode) switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
            	mSaveFingerLayer=true;
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }
        return true;
    }

    public void setPenInfo(int curRGB, int fSize, int fOpac) {
    	mFingerOpac=fOpac;
    	curRGB &= 0xffffff;
    	// The percentage becomes an alpha byte in the top 8 bits: 50 gives 50*255/100 = 127.
    	curRGB |= ((fOpac*255/100)<<24);
    	mFingerRGB=curRGB;
        // Changing the current paint also recolours strokes already in the current path.
        mFingerPaint.setColor(mFingerRGB);
    	mFingerSize = fSize;
        mFingerPaint.setStrokeWidth(mFingerSize);
    }

    public boolean isFingerLayerNew() {
        return mSaveFingerLayer;
    }

    public void setFingerLayerNew(boolean sfl) {
        mSaveFingerLayer=sfl;
    }

    public boolean getFingerMode() {
        return mFingerMode;
    }

    public void setFingerMode(boolean fm) {
        mFingerMode=fm;
    }

    public void resetOffset() {
    	offx=offy=0;
    }
    
    public Bitmap getBitmap() {
        return mBitmap;
    }
    
	@Override
	public void setImageBitmap (Bitmap bmp){
		if (bmp!=null) {
			curW = bmp.getWidth();
			curH = bmp.getHeight();
			// set base image
			mBitmap = Bitmap.createBitmap(curW,curH, Bitmap.Config.RGB_565);
	        mCanvas = new Canvas();
	        mCanvas.setBitmap(mBitmap);
	        mCanvas.drawBitmap(bmp, 0, 0, null);
		}
		super.setImageBitmap(bmp);
	}
}

package com.jallevo.tabletennistime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that paints its own face as a vertical gradient from mColor1 to mColor2, as a circle when
 * mRound is set and as a rounded rectangle otherwise. Colours given without alpha are drawn
 * opaque. While pressed the gradient runs the other way.
 */
public class MyImageButton extends Button {

	public boolean mRound = false;
	public int mColor1 = 0xFFFFFF;
	public int mColor2 = 0xCC8800;

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mRect = new RectF();

	public MyImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundDrawable(null);
		setTextColor(Color.BLACK);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int c1 = 0xFF000000 | mColor1;
		int c2 = 0xFF000000 | mColor2;
		int w = getWidth(), h = getHeight();
		mPaint.setShader(new LinearGradient(0, 0, 0, h, isPressed() ? c2 : c1, isPressed() ? c1 : c2,
				Shader.TileMode.CLAMP));
		if (mRound) {
			canvas.drawCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, mPaint);
		} else {
			mRect.set(0, 0, w, h);
			canvas.drawRoundRect(mRect, h / 4f, h / 4f, mPaint);
		}
		super.onDraw(canvas);
	}
}

/*
 * Image view that, after normal drawing, fills a dark grey circle and draws the given bitmap one
 * pixel in from the top-left.
 */
package com.drariza.function;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MarkImageView extends ImageView {

	private Paint mPaint = null;
	private Rect r = null;
	private Bitmap bitmap = null;
	
	public MarkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(); 
		r = new Rect();
	}
	
	public void setBitmap(Bitmap bitmap){
		
		this.bitmap = bitmap;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		getLocalVisibleRect(r);
    	
    	mPaint.setColor(Color.DKGRAY);
    	mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    	mPaint.setStrokeWidth(1);
    	mPaint.setAntiAlias(true);
    	
    	// setBitmap must come before the first draw. The radius is half the bitmap's diagonal, so
    	// the circle covers it; a 40x30 bitmap gives centre (20,15) and radius 25.
    	float cx=bitmap.getWidth()/2;
    	float cy=bitmap.getHeight()/2;
    	float radius = (float) Math.sqrt(cx * cx + cy * cy);
    	
    	canvas.drawCircle(cx,cy,radius, mPaint);
    	canvas.drawBitmap(bitmap, 1, 1, mPaint); //绘制原图片
	}
	

}

/*
 * Extends ImageView to paint extra layers over its image: a centred number when xuhao is positive,
 * then either a translucent red overlay with the mark bitmap (showchild) or, when isrecommand is
 * 1, a dark badge with the recommend bitmap. showfull chooses between covering the whole view with
 * a centred bitmap and drawing a round badge in the top-left corner. The setters only store
 * values, and only setShowChild forces a redraw. Detaching clears the drawable.
 */
package com.drariza.function;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RecyclingImageView extends ImageView {
	
	private Paint mPaint = null;
	private Bitmap markbitmap = null;
	private boolean showchild = false;
	private boolean showfull = false;
	private Bitmap jianbitmap = null;
	/**
	 * The recommend badge is drawn only when this is 1 and showchild is false.
	 */
	private byte isrecommand  = 0;
	/**
	 * Zero or negative hides the number; setMarkBitmap sets it together with the mark bitmap.
	 */
	private int xuhao = 0;

	public RecyclingImageView(Context context) {
		super(context);
		mPaint=new Paint();
	}

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint=new Paint();
	}
	
	public void setMarkBitmap(int id,Bitmap bmp)
	{
		// Does not invalidate, so the new number and bitmap appear at the next redraw.
		xuhao = id;
		markbitmap=bmp;
	}
	
	public void setRecommand(Bitmap bmp,byte recommand)
	{
		jianbitmap = bmp;
		isrecommand = recommand;
	}
	
	public void setShowFull(boolean full)
	{
		showfull = full;
	}
	
	public void setShowChild(boolean show){
		showchild = show;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(xuhao > 0)
		{

		    mPaint.setColor(Color.argb(255, 0, 46, 62));
		    mPaint.setTextSize(30);  
		    mPaint.setAntiAlias(true);
		    mPaint.setTypeface(Typeface.DEFAULT_BOLD);
			String caption = String.valueOf(xuhao);
			int textwidth = (int)mPaint.measureText(caption);
			Rect tRect = new Rect();
			// The height comes from the first character only. For a 200x100 view and text 34 wide
			// and 22 high, the baseline lands at x=83, y=61, which centres the glyphs.
			mPaint.getTextBounds(caption,0,1,tRect);
			int textheight = tRect.height();
			
			int textx = (getWidth()-textwidth)/2;
			int texty = getHeight()/2+textheight/2;
			canvas.drawText(caption, textx, texty, mPaint);
		}
		
		// The overlay and the round badge size themselves from markbitmap, so setMarkBitmap must
		// have supplied a bitmap first. The badge is drawn only while the overlay is off.
		if(showchild){
			mPaint.setColor(Color.argb(160, 255, 0, 0));
		    mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		    mPaint.setStrokeWidth(1);
		    mPaint.setAntiAlias(true);
		    
		    if(showfull)
		    {
		    	canvas.drawRect(new Rect(0,0,getWidth(),getHeight()), mPaint);
		    	mPaint.setAlpha(255);
		    	float left =(getWidth()-markbitmap.getWidth())/2;
				float top =(getHeight()-markbitmap.getHeight())/2;
				canvas.drawBitmap(markbitmap, left, top, mPaint);
		    }
		    else {
		    	// The halves use integer division. For a 40x40 mark, cx=cy=20 and the radius is
		    	// about 28.3, so the circle around the bitmap's centre covers its corners.
		    	float cx=markbitmap.getWidth()/2;
				float cy=markbitmap.getHeight()/2;
				float radius=(float) Math.sqrt(cx*cx+cy*cy);
				canvas.drawCircle(cx, cy, radius, mPaint);
				mPaint.setAlpha(255);
				// The bitmap is drawn at an offset of one pixel from the corner, inside the
				// circle.
				canvas.drawBitmap(markbitmap, 1, 1, mPaint);
			}   
		}
	    else {
	    	if(1==isrecommand)
	    	{
	    		mPaint.setColor(Color.argb(255, 51, 68, 85));
			    mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			    mPaint.setStrokeWidth(1);
			    mPaint.setAntiAlias(true);
			    
	    		if(showfull)
			    {
			    	canvas.drawRect(new Rect(0,0,getWidth(),getHeight()), mPaint);
			    	mPaint.setAlpha(255);
			    	float left =(getWidth()-jianbitmap.getWidth())/2;
					float top =(getHeight()-jianbitmap.getHeight())/2;
					canvas.drawBitmap(jianbitmap, left, top, mPaint);
			    }
	    		else {
	    			
	    			float cx=markbitmap.getWidth()/2;
	    			float cy=markbitmap.getHeight()/2;
	    			float radius=(float) Math.sqrt(cx*cx+cy*cy);
	    			canvas.drawCircle(cx, cy, radius, mPaint);
	    			mPaint.setAlpha(255);
	    			float left =(markbitmap.getWidth()-jianbitmap.getWidth())/2;
					float top =(markbitmap.getHeight()-jianbitmap.getHeight())/2;
					canvas.drawBitmap(jianbitmap, left, top, mPaint);
				}   
			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
	    // Dropping the drawable on detach releases this view's hold on its image once it leaves
	    // the window.
	    setImageDrawable(null);
	    super.onDetachedFromWindow();
	}
}

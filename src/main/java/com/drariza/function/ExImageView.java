/*
 * Image view that paints marks over its normal image, chosen by flags set from outside. With
 * showchild on it only centres markbitmap; otherwise it may print the xuhao number and, for a
 * recommended item, fill the view or a circle behind the centred jianbitmap. Only setShowChild
 * calls invalidate, so the other setters take effect on the next redraw.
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

public class ExImageView extends ImageView {

	private Paint mPaint = null;
	private Bitmap markbitmap = null;
	private boolean showchild = false;
	private boolean showfull = false;
	private Bitmap jianbitmap = null;
	private byte isrecommand = 0;
	
	private int xuhao = 0;
	
	public ExImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(); 
	}
	
	public void setMarkBitmap(int id,Bitmap bitmap){
		
		xuhao = id;
		markbitmap = bitmap;
	}
	
	public void setRecommand(Bitmap bitmap,byte recommand){
		
		jianbitmap = bitmap;
		isrecommand = recommand;
	}
	
	public void setShowFull(boolean isfull){
		
		showfull = isfull;
	}
	
	public void setShowChild(boolean show){
		
		showchild = show;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		// markbitmap must be set before showchild is turned on, since its size fixes the centred
		// position.
		if(showchild){
			
			mPaint.setColor(Color.argb(255, 51,68,85));
        	mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        	mPaint.setStrokeWidth(1);
        	mPaint.setAntiAlias(true);
        	 
        	mPaint.setAlpha(255);
        	float left = (this.getWidth()-markbitmap.getWidth())/2;
        	float top = (this.getHeight()-markbitmap.getHeight())/2;
        	canvas.drawBitmap(markbitmap, left, top, mPaint); //绘制原图片
		}else{
		
			// The number is drawn only above 10000, bold at a third of the view width and centred
			// across; its baseline uses half the width plus half the first character's height, not
			// the view height.
			if(xuhao > 10000){
				
				mPaint.setColor(Color.argb(255, 0,46,62));
				mPaint.setTextSize(getWidth()/3);
			    mPaint.setAntiAlias(true);
			    mPaint.setTypeface(Typeface.DEFAULT_BOLD);
			    
			    String caption = String.valueOf(xuhao);
			    int textwidth = (int)mPaint.measureText(caption);
			    Rect tRect = new Rect();
			    mPaint.getTextBounds(caption, 0, 1, tRect);
			    int textheight = tRect.height();
			    int textx = (this.getWidth()-textwidth)/2;
			    int texty = (this.getWidth()/2)+textheight/2;    

			    canvas.drawText(caption, textx, texty, mPaint);
			}
			
			// Only a value of exactly 1 draws the mark, and jianbitmap must be set; the circle
			// branch also needs markbitmap.
			if(1==isrecommand){
				
				mPaint.setColor(Color.argb(255, 51,68,85));
		    	mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		    	mPaint.setStrokeWidth(1);
		    	mPaint.setAntiAlias(true);
		    	
		    	if(showfull){
		    		
		    		Rect r = new Rect(0, 0, this.getWidth(), this.getHeight());
			    	canvas.drawRect(r, mPaint);
			    	
			    	mPaint.setAlpha(255);//让图片显示在背景上面
			    	float left = (this.getWidth()-jianbitmap.getWidth())/2;
			    	float top = (this.getHeight()-jianbitmap.getHeight())/2;
			    	canvas.drawBitmap(jianbitmap, left, top, mPaint); //绘制推荐图片
		    	}else{
		    		
		    		// The circle is centred on markbitmap's middle, measured from the view's
		    		// top-left, with half its diagonal as radius so it covers that area; a 60x80
		    		// mark gives centre (30,40) and radius 50.
		    		float cx = markbitmap.getWidth()/2;
			    	float cy = markbitmap.getHeight()/2;
			    	float radius = (float) Math.sqrt(cx * cx + cy * cy);
			    	canvas.drawCircle(cx,cy,radius, mPaint);
			    	
			    	mPaint.setAlpha(255);//让图片显示在圆圈上面
			    	float left = (markbitmap.getWidth()-jianbitmap.getWidth())/2;
			    	float top = (markbitmap.getHeight()-jianbitmap.getHeight())/2;
			    	canvas.drawBitmap(jianbitmap, left, top, mPaint); //绘制推荐图片
		    	}
	        	 
			}
		}
	}
	
}

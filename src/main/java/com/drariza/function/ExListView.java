/*
 * List view that turns its background yellow while a touch is down or moving and slate grey when
 * it lifts, is cancelled or leaves, reporting those events as handled.
 */
package com.drariza.function;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ExListView extends ListView {
	
	public ExListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// The list's own handling runs first so scrolling and clicks still work.
		boolean isokay = super.onTouchEvent(ev);
		
		if((ev.getAction() == MotionEvent.ACTION_DOWN) || (MotionEvent.ACTION_MOVE == ev.getAction())){
			
			setBackgroundColor(Color.YELLOW);
			isokay = true;
		}else if((MotionEvent.ACTION_UP == ev.getAction()) || (MotionEvent.ACTION_CANCEL == ev.getAction()) || (MotionEvent.ACTION_OUTSIDE == ev.getAction())){
				
			setBackgroundColor(Color.argb(255, 112, 128, 144));
			isokay = true;
		}
		
		return isokay;
	}
}

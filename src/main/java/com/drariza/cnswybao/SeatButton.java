/*
 * A Button that carries a SeatItem and shows that item's name at text size 16. The one-argument
 * constructor leaves the item null, so getSeatItem returns null for such buttons.
 */
package com.drariza.cnswybao;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.drariza.structs.SeatItem;

public class SeatButton extends Button{
	private SeatItem seat_item = null;
	
	public SeatButton(Context context) {
		super(context);
	}

	public SeatButton(Context context, AttributeSet attrs, SeatItem sitem) {
		super(context, attrs);
		seat_item = sitem;
		
		this.setTextSize(16);
		this.setText(sitem.getName());
	}
	
	public SeatItem getSeatItem() {
		return seat_item;
	}
}

/*
 * Adapter that shows an array of floor names through the floor_item layout, one row each; the
 * position is both the row id and the array index.
 */
package com.drariza.function;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drariza.cnswybao.R;

public class FloorAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater = null;
	
	private String[] floorStrings = null;
	
	public FloorAdapter(LayoutInflater f,String[] fStrings){
		
		mInflater = f;
		floorStrings = fStrings;
	}
	
    /**
     * The array is held by reference, so call this after changing its entries.
     */
    public void updateDisplay(){
    	
    	notifyDataSetChanged();
    }
    
	@Override
	public int getCount() {

        return floorStrings.length;
	}

	@Override
	public Object getItem(int position) {

        return floorStrings[position];
	}

	@Override
	public long getItemId(int position) {
 
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = null;
        // Rows the list passes back are reused with only their text replaced, so inflating happens
        // once per visible row.
        if(convertView == null){
            v = mInflater.inflate(R.layout.floor_item, null);
        }else{
            v = convertView;
        }
        
        TextView titleView = (TextView)v.findViewById(R.id.tv_floorname);
        titleView.setText(floorStrings[position]);
        titleView.requestLayout();
        
        return v;
	}

}

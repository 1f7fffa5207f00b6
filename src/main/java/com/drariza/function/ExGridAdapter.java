/*
 * Grid adapter over a list of views built elsewhere, each expected to be a SeatButton. It never
 * inflates or recycles views: getView returns the stored view for the position after setting its
 * background from the seat's state, used or free.
 */
package com.drariza.function;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.cnswybao.SeatButton;

import java.util.ArrayList;
import java.util.List;

//自定义的BaseAdapter  
public class ExGridAdapter extends BaseAdapter {  
	private List<View> viewItems = new ArrayList<View>(); 
   
    public ExGridAdapter(){
    	
    	viewItems.clear();
    }
    
    public void addItem(View v){
    	
    	viewItems.add(v);
    }
    
    /**
     * Call after addItem or after seat states change, so the grid redraws and getView repaints
     * each background.
     */
    public void updateDisplay(){
    	
    	notifyDataSetChanged();
    }
	
    @Override  
    public int getCount() {  
        return viewItems.size();//返回GridView项的数目   
    }  
  
    @Override  
    public Object getItem(int position) {  
        return viewItems.get(position);   
    }  
  
    @Override  
    public long getItemId(int position) {  
        return position;   
    }  
  
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
 
    	// convertView is ignored because each position owns its view; a view that is not a
    	// SeatButton fails this cast.
    	View v = viewItems.get(position);
    	SeatButton seatButton = (SeatButton)v;
    	if(GlobalVar.SS_USED == seatButton.getSeatItem().getState()){
    		
    		seatButton.setBackground(seatButton.getResources().getDrawable(R.drawable.seatbutton_selector_used));
    	}else{
    		
    		seatButton.setBackground(seatButton.getResources().getDrawable(R.drawable.seatbutton_selector_free));
    	}
    	return v;
    }  

}

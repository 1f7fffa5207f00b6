/*
 * Callback contract with one method that receives an int view id.
 */
package com.drariza.function;

public interface OnCustomEventListener {
	
    void onFlingEvent(int viewid);
    
}

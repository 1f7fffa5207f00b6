/*
 * Shows editable name, phone and address fields, fills them from stored preferences when the
 * screen is created, and writes them back when the save menu item is picked. Loading and saving
 * each use a fresh PreferenceUtils, so between the two steps the text fields hold the only working
 * copy of the values.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.drariza.cnswybao.R;
import com.drariza.utils.PreferenceUtils;

public class NameCardActivity extends Activity {

	private EditText et_innname = null;
	private EditText et_innphone = null;
	private EditText et_innaddress = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.card);
	    setTitle("我的名片");

	    ActionBar mActionBar = getActionBar();
        // XOR flips the up-arrow bit of the current options, and the mask limits the change to
        // that bit, so every other display option keeps its value.
        mActionBar.setDisplayOptions(mActionBar.getDisplayOptions() ^
        		ActionBar.DISPLAY_HOME_AS_UP,
        		ActionBar.DISPLAY_HOME_AS_UP
        		);
        
		et_innname = (EditText)findViewById(R.id.et_innname);
		et_innphone = (EditText)findViewById(R.id.et_innphone);
		et_innaddress = (EditText)findViewById(R.id.et_innaddress);
		
		PreferenceUtils preferenceUtils = new PreferenceUtils(this);
		et_innname.setText(preferenceUtils.readInnName());
		// Places the cursor after the loaded text; a stored name of 5 characters puts it at
		// position 5.
		et_innname.setSelection(et_innname.getText().length()); 
		et_innphone.setText(preferenceUtils.readInnPhone());
		et_innphone.setSelection(et_innphone.getText().length());
		et_innaddress.setText(preferenceUtils.readInnAddress());
		et_innaddress.setSelection(et_innaddress.getText().length());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.card_menu,  menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 case android.R.id.home:
			 finish();
			 break;
		 case R.id.savecard_item:
			 // Values are trimmed, so a field of only spaces becomes empty and is then skipped
			 // below.
			 String nameString = et_innname.getText().toString().trim();
			 String phoneString = et_innphone.getText().toString().trim();
			 String addressString = et_innaddress.getText().toString().trim();
			 
			 PreferenceUtils pref = new PreferenceUtils(this);
			 // Each field is saved only when non-empty, so clearing a field and saving leaves its
			 // previously stored value in place.
			 if(nameString.length() > 0 ) pref.saveInnName(nameString);
			 if(phoneString.length() > 0 ) pref.saveInnPhone(phoneString);
			 if(addressString.length() > 0 ) pref.saveInnAddress(addressString);

			 Toast.makeText(this, "保存完成", Toast.LENGTH_LONG).show();
			 
			 finish();
			 break;
		 }
		 // Both handled items break to here, so the superclass still sees every selected item.
		 return super.onOptionsItemSelected(item);
	}
	
}

/*
 * Collects a seat's name, seat count, service charge and notes from the add_seat form and inserts
 * them as one Seats row under the floor id from the launching intent's "floorid" extra. Tapping
 * done runs slotokay, which parses the fields, derives the next code from the newest seat on that
 * floor, then inserts through a fresh writable handle. On success it sets the shared reload flag,
 * returns RESULT_NEWSEAT_OKAY and finishes; otherwise the form stays open.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.db.CreateDatabase;

/**
 * Form screen that inserts one row into Seats under the floor id passed in the "floorid" extra.
 * RESULT_NEWSEAT_OKAY reports success.
 */
public class AddSeatActivity extends Activity {
	/**
	 * Floor id the new seat is filed under; it stays -1 when the launching intent has no "floorid"
	 * extra.
	 */
	private int _floorid = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		_floorid = getIntent().getIntExtra("floorid", -1);
		
		setContentView(R.layout.add_seat);
		setTitle("添加台位");
		
		{
			ActionBar actionbar = getActionBar();
			// The XOR flips the current DISPLAY_HOME_AS_UP bit, and the mask keeps every other
			// display option as it was.
			actionbar.setDisplayOptions(actionbar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.donecancel_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch(item.getItemId()){
		case android.R.id.home:
		case R.id.cancel_item:
		{
			finish();
		}break;
		case R.id.done_item:
		{
			// Disabled during slotokay and re-enabled only on failure, so a rejected form can be
			// corrected and sent again.
			item.setEnabled(false);
			boolean addseatresult = slotokay();
			if(false==addseatresult){
				item.setEnabled(true);
				return false;
			}
			Intent intent = new Intent();
			setResult(SeatsActivity.RESULT_NEWSEAT_OKAY,intent);
			finish();
		}break;
		default:
			break;
		}
		
		result = super.onOptionsItemSelected(item);
		return result;
	}
	/**
	 * Returns true only after a row is inserted; a missing name or a bad seat count shows a toast
	 * and returns false before the database is opened.
	 */
	private boolean slotokay(){
		boolean result = false;
		
		EditText editnameText = (EditText) findViewById(R.id.edit_seatname);
		String editnameString = editnameText.getText().toString();
		// The name is not trimmed, so only a truly empty field is rejected.
		if(editnameString.length()<=0){
			Toast.makeText(this, "请输入台位名称", Toast.LENGTH_LONG).show();
			result = false;
		}else{
			EditText sitsText = (EditText)findViewById(R.id.edit_seatsites);
			String siteString = sitsText.getText().toString().trim();
			int sites = 0;
			// A blank seat count is stored as 0; text that is not a whole number shows a toast and
			// returns false.
			if(siteString.length()>0){
				try {
					sites = Integer.parseInt(siteString);
				} catch (NumberFormatException e) {
					Toast.makeText(this, "座位数无效", Toast.LENGTH_LONG).show();
					return false;
				}
			}
			
			EditText servicemoneyText = (EditText)findViewById(R.id.edit_seatservicemoney);
			String serviceString = servicemoneyText.getText().toString().trim();
			float servicemoney = 0.0f;
			// An empty service charge, or a lone point, is stored as 0.0.
			if(serviceString.replace(".", "").length()>0){
				servicemoney = Float.parseFloat(serviceString);
			}
			
			EditText editinfoText = (EditText) findViewById(R.id.edit_seatinfo);
			String infomationString = editinfoText.getText().toString();
			
			int choosefloorid = _floorid;
			String choiceflooridstring = String.valueOf(choosefloorid);
			
			// New code follows the last code of this floor, starting from floor id * 1000
			String dbpath = GlobalVar.programpath + "/swy_db.sqlite";
			CreateDatabase dbHelper = new CreateDatabase(this, dbpath);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("select code from Seats where floor_id=? order by id desc", new String[]{choiceflooridstring});
			// Example: floor 2 with no seats yet starts from "2000", giving code 2001; if its
			// newest seat (highest id) has code 2012, the next is 2013.
			String lastcode = String.valueOf(choosefloorid*1000);
			if(cursor.moveToNext()){
				lastcode = cursor.getString(cursor.getColumnIndex("code"));
			}
			cursor.close();
			// The read handle is closed before a writable one is opened for the insert.
			db.close();
			
			int codex = Integer.parseInt(lastcode)+1;
			String codeString = String.valueOf(codex);
			
			db = dbHelper.getWritableDatabase();
			ContentValues tcv = new ContentValues();
			tcv.put("code", codeString);
			tcv.put("name", editnameString);
			tcv.put("floor_id", choosefloorid);
			tcv.put("sites", sites);
			tcv.put("servicemoney",servicemoney);
			tcv.put("info", infomationString);
			long rowid = db.insert("Seats", null, tcv);
			db.close();
			// SQLiteDatabase.insert returns -1 on failure; only a real row id sets the reload flag
			// and counts as success.
			if(-1!=rowid){
				GlobalVar.would_to_reload_datas = true;
				result = true;
			}else{
				Toast.makeText(this, "添加台位失败？", Toast.LENGTH_LONG).show();
				result = false;
			}
		}
		
		return result;
	}
}

/*
 * Collects a food's name, price, unit and notes from the add_food form and inserts them as one
 * Foods row under the type id taken from the launching intent's "ftypeid" extra. Tapping done runs
 * slotokay, which checks the fields, reads the newest code of that type to derive the next one,
 * then writes the row through a fresh writable handle. On success it sets the shared reload flag,
 * returns RESULT_NEWFOOD_OKAY and finishes; on any failure the form stays open for another try.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.db.CreateDatabase;
import com.drariza.utils.SimbolUtils;

/**
 * Form screen that inserts one row into Foods under the type id passed in the "ftypeid" extra.
 * RESULT_NEWFOOD_OKAY reports a successful insert.
 */
public class AddFoodActivity extends Activity {
	/**
	 * Type id the new food is filed under; it stays -1 when the launching intent has no "ftypeid"
	 * extra.
	 */
	private int _ftypeid = -1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		_ftypeid = getIntent().getIntExtra("ftypeid", -1);
		
		setContentView(R.layout.add_food);
		setTitle("添加出品");
		
		{
			ActionBar actionbar = getActionBar();
			// The mask limits the change to DISPLAY_HOME_AS_UP and the XOR flips its current bit,
			// so a bar that starts without the up arrow gains one, and that arrow is handled like
			// cancel.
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
			// The done item stays disabled while slotokay runs and is re-enabled only when it
			// fails, so the user can correct the form and tap again.
			item.setEnabled(false);
			boolean addfoodresult = slotokay();
			if(false==addfoodresult){
				item.setEnabled(true);
				return false;
			}
			Intent intent = new Intent();
			// RESULT_NEWFOOD_OKAY means a row was added. The intent carries no data.
			setResult(FoodsActivity.RESULT_NEWFOOD_OKAY,intent);
			finish();
		}break;
		default:
			break;
		}
		
		// Every handled case, including the ones that call finish, still reaches the base class,
		// whose result is returned.
		result = super.onOptionsItemSelected(item);
		return result;
	}
	/**
	 * Checks the form and inserts one Foods row, returning true only when the insert yields a row
	 * id; each failed check shows a toast and returns false before the database is opened.
	 */
	private boolean slotokay(){
		boolean result = false;
		
		EditText editnameText = (EditText) findViewById(R.id.edit_foodname);
		String editnameString = editnameText.getText().toString();
		// An empty name is rejected; a name of spaces is not, because the name is never trimmed.
		if(editnameString.length()<=0){
			Toast.makeText(this, "请输入出品名称", Toast.LENGTH_LONG).show();
			result = false;
		}else{
			// The help code is derived from the full name before the other fields are checked.
			String helpcodeString = SimbolUtils.getFirstSpell(editnameString);
			EditText priceEditText = (EditText)findViewById(R.id.edit_foodprice);
			String priceString = priceEditText.getText().toString().trim();
			// Removing every point first makes both an empty field and a lone "." count as no
			// price.
			if(priceString.replace(".", "").length()<=0){
				Toast.makeText(this, "单价无效", Toast.LENGTH_LONG).show();
				result = false;
			}else{
				float price = Float.parseFloat(priceEditText.getText().toString());
				// Zero and negative prices are rejected after parsing.
				if(price<=0.0f){
					Toast.makeText(this, "单价无效", Toast.LENGTH_LONG).show();
					result = false;
				}else{
					EditText editunitText = (EditText)findViewById(R.id.edit_foodunit);
					String unitString = editunitText.getText().toString();
					// An empty unit falls back to 份.
					if(unitString.length()<=0){
						unitString = "份";
					}
					EditText editinfoText = (EditText) findViewById(R.id.edit_foodinfo);
					String infomationString = editinfoText.getText().toString();
					
					int chooseftypeid = _ftypeid;
					String choiceftypeidstring = String.valueOf(chooseftypeid);
					
					// New code follows the last code of this type, starting from type id * 1000
					String dbpath = GlobalVar.programpath + "/swy_db.sqlite";
					CreateDatabase dbHelper = new CreateDatabase(this, dbpath);
					SQLiteDatabase db = dbHelper.getReadableDatabase();
					Cursor cursor = db.rawQuery("select code from Foods where type_id=? order by id desc", new String[]{choiceftypeidstring});
					// Example: type 3 with no foods yet starts from "3000", so the first code is
					// 3001; if its newest row (highest id) has code 3007, the next is 3008.
					String lastcode = String.valueOf(chooseftypeid*1000);
					if(cursor.moveToNext()){
						lastcode = cursor.getString(cursor.getColumnIndex("code"));
					}
					cursor.close();
					// The read handle is closed before a writable one is opened for the insert
					// below.
					db.close();
					
					int codex = Integer.parseInt(lastcode)+1;
					String codeString = String.valueOf(codex);
					
					Log.d("AddFoodActivity", "codeString:" + codeString);
					Log.d("AddFoodActivity", "name:" + editnameString);
					Log.d("AddFoodActivity", "type_id:" + chooseftypeid);
					Log.d("AddFoodActivity", "price:" + price);
					Log.d("AddFoodActivity", "unit:" + unitString);
					Log.d("AddFoodActivity", "buildtime:" + SimbolUtils.getCurrentDataTimeString());
					Log.d("AddFoodActivity", "info:" + infomationString);
					
					db = dbHelper.getWritableDatabase();
					ContentValues tcv = new ContentValues();
					tcv.put("code", codeString);
					tcv.put("name", editnameString);
					tcv.put("type_id", chooseftypeid);
					tcv.put("price", price);
					tcv.put("unit", unitString);
					// Every new food starts with rebate 100 and recommend 0; buildtime is read
					// again here, so it can differ from the logged value.
					tcv.put("rebate", 100);
					tcv.put("helpcode", helpcodeString);
					tcv.put("recommend", 0);
					tcv.put("buildtime", SimbolUtils.getCurrentDataTimeString());
					tcv.put("info", infomationString);
					long rowid = db.insert("Foods", null, tcv);
					db.close();
					// SQLiteDatabase.insert returns -1 on failure, so only a real row id sets the
					// reload flag and reports success.
					if(-1!=rowid){
						GlobalVar.would_to_reload_datas = true;
						result = true;
					}else{
						Toast.makeText(this, "添加出品失败？", Toast.LENGTH_LONG).show();
						result = false;
					}
				}
			}
		}
		
		return result;
	}
}

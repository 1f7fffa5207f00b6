/*
 * Manages food categories held in the Ftypes table of the local swy_db.sqlite database, each with
 * a name and a print flag. loadFoodTypesDatas reads them into parallel id and name lists and marks
 * printing categories with a suffix. The list handlers use a row's position either to open
 * FoodsActivity for that category or, on a long press, to delete it once no Foods rows use it. The
 * add menu shows a layout with a name field and a print check box and inserts a new row. Every
 * successful change reloads the list and sets GlobalVar.would_to_reload_datas.
 */
package com.drariza.manager;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.db.CreateDatabase;

import java.util.ArrayList;

public class FoodTypeActivity extends ListActivity {
	
	private ArrayAdapter<String> mAdapter = null;
	/**
	 * Filled in step with namelist, so the same index in both lists describes one category; the
	 * click handlers depend on this.
	 */
	private ArrayList<Integer> idlist = new ArrayList<Integer>();
	private ArrayList<String> namelist = new ArrayList<String>();
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitle("出品分类");
		
		ActionBar actionBar = getActionBar();
		// Toggles the home-as-up bit from its current value; the mask keeps every other display
		// option unchanged.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
	
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, namelist);
		 
		getListView().setTextFilterEnabled(true);
		
		loadFoodTypesDatas();
		
		getListView().setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int position,
					long id) {
				// The id is captured before the dialog opens, so the later delete acts on the row
				// that was pressed.
				final int ftypeid = idlist.get(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						FoodTypeActivity.this)
						.setTitle("你是否确定删除 [" + namelist.get(position) + "] 此出品分类?")
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int whichButton) {
			                	// Deletion is blocked while Foods rows carry this type_id; a count
			                	// of 2, for example, shows a warning and returns without touching
			                	// the table.
			                	int counts = getCurrentTypeFoodCounts(ftypeid);
			                	if (counts > 0) {
			                		AlertDialog.Builder counts_builder = new AlertDialog.Builder(
			    							FoodTypeActivity.this)
			    							.setTitle("此分类中还有出品，请先将分类中出品全部删除!")
			    							.setNegativeButton(R.string.cancel, null);
			                		counts_builder.create().show();
			                		return ;
			                	}
			                	
			                	String dbpath = GlobalVar.programpath + "/" + "swy_db.sqlite";
			                	CreateDatabase dbHelper = new CreateDatabase(FoodTypeActivity.this, dbpath);
			            		SQLiteDatabase dbdel = dbHelper.getWritableDatabase();
			            		
			            		int affectedrows = dbdel.delete("Ftypes", "id=?", new String[]{String.valueOf(ftypeid)});
			            		// Only a real removal reloads the list and raises the shared
			            		// reload flag.
			            		if (affectedrows > 0) {
			            			loadFoodTypesDatas();
			            			GlobalVar.would_to_reload_datas = true;
			            		}
			            		
			            		dbdel.close();
			                }
			            })
			            .setNegativeButton(R.string.cancel, null);
				builder.create().show();
				return true;
			}
		});
		
		getListView().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				int ftypeid = idlist.get(position);
				String ftypename = namelist.get(position);
				
				// FoodsActivity receives the category's id and name as the extras ftypeid and
				// ftypename.
				Intent intent = new Intent(FoodTypeActivity.this, FoodsActivity.class);
				intent.putExtra("ftypeid", ftypeid);
				intent.putExtra("ftypename", ftypename);
				startActivity(intent);
			}
		});
	}
	
	private void loadFoodTypesDatas() {
		String dbpath = GlobalVar.programpath + "/" + "swy_db.sqlite";
    	CreateDatabase dbHelper = new CreateDatabase(this, dbpath);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        // Both lists are emptied first, so a reload replaces their contents rather than adding to
        // them.
        idlist.clear();
        namelist.clear();
        
        Cursor ftypecursor = db.rawQuery("select id, name, printtype from Ftypes", null);
        while (ftypecursor.moveToNext()) {
        	int id = ftypecursor.getInt(ftypecursor.getColumnIndex("id"));
        	String name = ftypecursor.getString(ftypecursor.getColumnIndex("name"));
        	int printtype = ftypecursor.getInt(ftypecursor.getColumnIndex("printtype"));
        	
        	idlist.add(id);
        	// A printtype of 1 turns "Soup" into "Soup" plus a print label in the shown list only;
        	// the stored name and idlist are unchanged, and any other value shows the plain name.
        	if (1 == printtype) {
            	namelist.add(name + " (打印)");
        	} else {
            	namelist.add(name);
        	}
        }
        ftypecursor.close();
        db.close();
        
        // Re-setting the adapter, which wraps namelist, after the refill shows the new rows.
        setListAdapter(mAdapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_menu, menu);
		menu.getItem(0).setTitle("添加分类");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.addtion_item: {
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated once per dialog and kept final so the OK callback can read the name
				// field and check box from the same view.
				final View ftypeView = inflater.inflate(R.layout.add_ftype, null);
			new AlertDialog.Builder(this)
					.setTitle("请输入分类名称")
					.setView(ftypeView)
					.setIcon(R.drawable.a_content_new2)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									EditText et = (EditText)ftypeView.findViewById(R.id.et_ftypename);
									CheckBox cbBox = (CheckBox)ftypeView.findViewById(R.id.cb_printtype);
									
									String newnameString = et.getText().toString();
									// An empty name writes nothing, although the dialog still
									// closes.
									if (!newnameString.isEmpty()) {
										// The check box state becomes the stored print flag.
										if (writeNewFtypeToDb(newnameString, cbBox.isChecked())) {
											loadFoodTypesDatas();
											Toast.makeText(getApplicationContext(),
													et.getText(), Toast.LENGTH_SHORT).show();
											GlobalVar.would_to_reload_datas = true;
										}
									}
								}
							}).setNegativeButton("取消", null).setCancelable(false).show();
		}
			// Returning true marks the add item as handled; the home case finishes the activity
			// and falls through to the superclass call.
			return true;
		case android.R.id.home:
			this.finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	protected boolean writeNewFtypeToDb(String newnameString, boolean printtype) {
		String dbpath = GlobalVar.programpath + "/" + "swy_db.sqlite";
    	CreateDatabase dbHelper = new CreateDatabase(this, dbpath);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues tcv = new ContentValues();
        tcv.put("name", newnameString);
        // ContentValues stores a Boolean as 1 or 0, so a checked box gives printtype 1, the value
        // loadFoodTypesDatas tests for.
        tcv.put("printtype", printtype);
        tcv.put("info", "");
        
        // SQLite matches table names regardless of case, so "FTypes" names the same table that
        // loadFoodTypesDatas reads as "Ftypes".
        long rowid = db.insert("FTypes", null, tcv);
        
        db.close();
        
		// insert returns -1 on failure, so any other row id reports success.
		return (-1 == rowid) ? false : true;
	}
	
	private int getCurrentTypeFoodCounts(int ftypeid) {
		String dbpath = GlobalVar.programpath + "/" + "swy_db.sqlite";
    	CreateDatabase dbHelper = new CreateDatabase(this, dbpath);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        Cursor cursor = db.rawQuery("select count(*) as counts from Foods where type_id=?", new String[]{String.valueOf(ftypeid)});
        // count(*) always returns exactly one row, so moving without a check is enough; a category
        // with no foods gives 0.
        cursor.moveToNext();
        int counts = cursor.getInt(cursor.getColumnIndex("counts"));
        
        cursor.close();
        db.close();
        return counts;
	}
	
}

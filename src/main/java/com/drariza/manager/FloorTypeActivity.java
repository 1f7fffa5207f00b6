/*
 * Manages the list of floors stored in the Floors table of the local swy_db.sqlite database under
 * GlobalVar.programpath. loadFloorTypesDatas fills two parallel lists, ids and names, which the
 * click handlers index by list position. A tap opens SeatsActivity for that floor, a long press
 * deletes it after confirmation, and the menu adds a new one. Deletion is refused while any Seats
 * row still points at the floor, and every successful add or delete reloads the list and sets
 * GlobalVar.would_to_reload_datas. Each database step opens its own helper and closes the database
 * when done.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.db.CreateDatabase;

import java.util.ArrayList;

public class FloorTypeActivity extends ListActivity {
	
	/**
	 * Built over namelist itself, so refilling that list changes what the adapter shows.
	 */
	private ArrayAdapter<String> mAdapter = null;
	/**
	 * idlist and namelist are filled together in row order, so index i in each describes the same
	 * floor; both click handlers rely on this pairing.
	 */
	private ArrayList<Integer> idlist = new ArrayList<Integer>();
	private ArrayList<String> namelist = new ArrayList<String>();
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setTitle("厅楼");
		
		ActionBar actionBar = getActionBar();
		// Toggles the home-as-up bit from its current value; the mask keeps every other display
		// option unchanged.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
	
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, namelist);
		 
		getListView().setTextFilterEnabled(true);
		
		loadFloorTypesDatas();
		
		getListView().setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, int position,
					long id) {
				// The id is captured now, so the delete callback, which runs later, acts on this
				// row even if the lists are reloaded in between.
				final int floorid = idlist.get(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						FloorTypeActivity.this)
						.setTitle("你是否确定删除 [" + namelist.get(position) + "] 此厅楼数据?")
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int whichButton) {
			                	// A floor that still has seats is never deleted: with, say, 3
			                	// Seats rows whose floor_id matches, the user is told to remove
			                	// them first and the callback returns.
			                	int counts = getFloorSeatCounts(floorid);
			                	if (counts > 0) {
			                		AlertDialog.Builder counts_builder = new AlertDialog.Builder(
			    							FloorTypeActivity.this)
			    							.setTitle("此厅楼中还有台位，请先将厅楼中台位全部删除!")
			    							.setNegativeButton(R.string.cancel, null);
			                		counts_builder.create().show();
			                		return ;
			                	}
			                	
			                	String dbpath = GlobalVar.programpath + "/" + "swy_db.sqlite";
			                	CreateDatabase dbHelper = new CreateDatabase(FloorTypeActivity.this, dbpath);
			            		SQLiteDatabase dbdel = dbHelper.getWritableDatabase();
			            		
			            		int affectedrows = dbdel.delete("Floors", "id=?", new String[]{String.valueOf(floorid)});
			            		// The list is reloaded and the shared reload flag set only when a
			            		// row was actually removed; 0 affected rows leaves both untouched.
			            		if (affectedrows > 0) {
			            			loadFloorTypesDatas();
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
				int floorid = idlist.get(position);
				String floorname = namelist.get(position);
				
				// SeatsActivity receives the floor's id and name as the extras floorid and
				// floorname.
				Intent intent = new Intent(FloorTypeActivity.this, SeatsActivity.class);
				intent.putExtra("floorid", floorid);
				intent.putExtra("floorname", floorname);
				startActivity(intent);
			}
		});
	}
	
	private void loadFloorTypesDatas() {
		String dbpath = GlobalVar.programpath + "/" + "swy_db.sqlite";
    	CreateDatabase dbHelper = new CreateDatabase(this, dbpath);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        // Clearing first means a reload replaces the list contents instead of appending
        // duplicates.
        idlist.clear();
        namelist.clear();
        
        Cursor floorcursor = db.rawQuery("select id, name from Floors", null);
        while (floorcursor.moveToNext()) {
        	int id = floorcursor.getInt(floorcursor.getColumnIndex("id"));
        	String name = floorcursor.getString(floorcursor.getColumnIndex("name"));
        	
        	idlist.add(id);
        	namelist.add(name);
        }
        floorcursor.close();
        db.close();
        
        // Setting the adapter again after the refill makes the list view show the new rows.
        setListAdapter(mAdapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_menu, menu);
		// The shared add_menu is reused, and its first item is retitled for floors.
		menu.getItem(0).setTitle("添加厅楼");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.addtion_item: {
			final EditText et = new EditText(this);
			new AlertDialog.Builder(this)
					.setTitle("请输入厅楼名称")
					.setView(et)
					.setIcon(R.drawable.a_content_new2)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									String newnameString = et.getText().toString();
									// An empty name is ignored and nothing is written, although
									// the dialog still closes.
									if (!newnameString.isEmpty()) {
										if (writeNewFloorToDb(newnameString)) {
											loadFloorTypesDatas();
											// The toast echoes the name just added.
											Toast.makeText(getApplicationContext(),
													et.getText(), Toast.LENGTH_SHORT).show();
											GlobalVar.would_to_reload_datas = true;
										}
									}
								}
							}).setNegativeButton("取消", null).setCancelable(false).show();
		}
			// Returning true marks the add item as handled; the home case instead finishes the
			// activity and then falls through to the superclass call.
			return true;
		case android.R.id.home:
			this.finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	protected boolean writeNewFloorToDb(String newnameString) {
		String dbpath = GlobalVar.programpath + "/" + "swy_db.sqlite";
    	CreateDatabase dbHelper = new CreateDatabase(this, dbpath);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues tcv = new ContentValues();
        tcv.put("name", newnameString);
        tcv.put("info", "");
        
        long rowid = db.insert("Floors", null, tcv);
        
        db.close();
        
		// SQLiteDatabase.insert returns -1 on failure and the new row id otherwise, so any other
		// value means the floor was added.
		return (-1 == rowid) ? false : true;
	}
	
	private int getFloorSeatCounts(int floorid) {
		String dbpath = GlobalVar.programpath + "/" + "swy_db.sqlite";
    	CreateDatabase dbHelper = new CreateDatabase(this, dbpath);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        Cursor cursor = db.rawQuery("select count(*) as counts from Seats where floor_id=?", new String[]{String.valueOf(floorid)});
        // count(*) always yields exactly one row, so the cursor is moved without a check; a floor
        // with no seats gives 0.
        cursor.moveToNext();
        int counts = cursor.getInt(cursor.getColumnIndex("counts"));
        
        cursor.close();
        db.close();
        return counts;
	}
	
}

/*
 * Lists one floor's seats from the local SQLite database and lets the user view, delete and add
 * them. The floor comes from the intent extra. loadAllSeatsDatas fills the parallel lists idlist
 * and namelist, so each list position maps to a Seats row id. A tap re-queries that row for a
 * detail dialog. A long press confirms and deletes the row, reloads the list and sets
 * GlobalVar.would_to_reload_datas. The menu item opens AddSeatActivity for this floor and reloads
 * when it reports success. Every operation opens and closes its own database connection.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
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
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.db.CreateDatabase;

import java.util.ArrayList;

public class SeatsActivity extends ListActivity {
	
	/**
	 * Request code for AddSeatActivity and the result code it returns when a seat was added.
	 */
	public final static int REQUESTCODE_NEWSEAT = 0;
	public final static int RESULT_NEWSEAT_OKAY = 1;
	
	/**
	 * Wraps namelist itself, so clearing and refilling that list in loadAllSeatsDatas changes what
	 * is shown.
	 */
	private ArrayAdapter<String> mAdapter = null;
	/**
	 * Always cleared and filled together in query order, so one position refers to the same seat
	 * in both lists.
	 */
	private ArrayList<Integer> idlist = new ArrayList<Integer>();
	private ArrayList<String> namelist = new ArrayList<String>();
	
	/**
	 * Stays -1 when the intent has no "floorid" extra; the seat query then matches floor_id "-1".
	 */
	private int _floorid = -1;
	
	@Override 
    public void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState); 
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        Intent intent = this.getIntent();
        _floorid = intent.getIntExtra("floorid", -1);
        String floorname = intent.getStringExtra("floorname");
        
        this.setTitle(floorname);
        ActionBar bar = this.getActionBar();
        bar.setDisplayOptions( bar.getDisplayOptions()^ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        
        mAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, namelist);

        getListView().setTextFilterEnabled(true);
        
        loadAllSeatsDatas();
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List position indexes idlist to find the row id.
				final int seatid = idlist.get(position);
				
				//打开数据库
	    		String dbpath = GlobalVar.programpath + "/swy_db.sqlite";
	    		CreateDatabase dbHelper = new CreateDatabase(SeatsActivity.this, dbpath);
	    		SQLiteDatabase db = dbHelper.getReadableDatabase();
	    		
	    		Cursor seatcursor = db.rawQuery(
	    				"select code, name, sites, servicemoney, info from Seats where id=?", 
	    				new String[]{ String.valueOf(seatid)});
	    		// Only the first matching row is shown. If no row matches, no dialog appears, but
	    		// the cursor and database are still closed.
	    		if(seatcursor.moveToNext()){
	    			String code = seatcursor.getString(seatcursor.getColumnIndex("code"));
	    			String seatname = seatcursor.getString(seatcursor.getColumnIndex("name"));
	    			int sites = seatcursor.getInt(seatcursor.getColumnIndex("sites"));
	    			float servicemoney = seatcursor.getFloat(seatcursor.getColumnIndex("servicemoney"));
	    			String info = seatcursor.getString(seatcursor.getColumnIndex("info"));
	    			
	    			String messageString = "编码：" + code + "\n"
	    					+  "名称：" + seatname + "\n"
	    					+  "座位数：" + sites + "\n"
	    					+  "服务费：￥" + servicemoney + "\n"
	    					+  "描述：" + info;
	    			
	    			new AlertDialog.Builder(SeatsActivity.this)
					.setTitle(seatname)
					.setMessage(messageString)
					.setPositiveButton(R.string.okay,
							new DialogInterface.OnClickListener() {
	 					public void onClick(DialogInterface dialog,
								int whichButton) {
	 					}
	 				})
	 				.create().show();
	    		}
	    		
	    		seatcursor.close();
	    		db.close();
			}
		});
        
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Captured before the dialog opens, so the delete targets the seat that was
				// long-pressed.
				final int seatid = idlist.get(position);

        		new AlertDialog.Builder(SeatsActivity.this)
 				.setTitle("你是否确定删除 [" + namelist.get(position) + "] 此台位?")
 				.setPositiveButton(R.string.delete,
 		                new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog,
 								int whichButton) {
 						
 			    		//打开数据库
 			    		String dbpath = GlobalVar.programpath + "/swy_db.sqlite";
 			    		CreateDatabase dbHelper = new CreateDatabase(SeatsActivity.this, dbpath);
 			    		SQLiteDatabase dbdel = dbHelper.getWritableDatabase();
 			    		
 						//删除操作
 						int affectedrows = dbdel.delete("Seats", "id=?", new String[]{ String.valueOf(seatid)});
 						if(affectedrows > 0){
 							loadAllSeatsDatas();	//重新加载数据列表
 							
 							//数据将被更新
 							GlobalVar.would_to_reload_datas = true;
 						}
 						
 			    		dbdel.close();
 			    		
 					}
 				})
 				.setNegativeButton(R.string.cancel, null)
 				.create().show();
        		
				// Returning true consumes the long press, so the click handler does not also open
				// the details.
				return true;
			}
		});
    }
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data){
		// A non-null data intent is also required before the list reloads.
		if(requestCode == REQUESTCODE_NEWSEAT && resultCode == RESULT_NEWSEAT_OKAY
				&& data != null){	//数据被更新
			Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show();
			
			loadAllSeatsDatas();	//重新加载数据列表
			
		}
		super.onActivityResult(requestCode,resultCode,data);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_menu, menu);
		// Renames the first item of the shared add menu for this screen.
		menu.getItem(0).setTitle("添加台位");
		return super.onCreateOptionsMenu(menu);
	}
	
    //菜单选择
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		  switch (item.getItemId()) {
		  //点击ActionBar返回键
		  case android.R.id.home:
			  finish();
			  break;
		  //点击菜单
		  case R.id.addtion_item:
			  // Passes the floor id so the new seat belongs to this floor.
			  Intent intent = new Intent(this, AddSeatActivity.class);
			  intent.putExtra("floorid", _floorid);
			  startActivityForResult(intent, REQUESTCODE_NEWSEAT);
			  return true;
		  }
		  return super.onOptionsItemSelected(item);
		 }
	
	//加载包间台位类别数据
	private void loadAllSeatsDatas(){
		//打开数据库
		String dbpath = GlobalVar.programpath + "/swy_db.sqlite";
		CreateDatabase dbHelper = new CreateDatabase(this, dbpath);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// Both lists are cleared before refilling so they stay parallel.
		idlist.clear();
		namelist.clear();

		String flooridString = String.valueOf(_floorid);
		Cursor seatcursor = db.rawQuery("select id, name, sites from Seats where floor_id=?", 
				new String[]{flooridString});
		while(seatcursor.moveToNext()){
			int seatid = seatcursor.getInt(seatcursor.getColumnIndex("id"));
			String seatname = seatcursor.getString(seatcursor.getColumnIndex("name"));
			int sites = seatcursor.getInt(seatcursor.getColumnIndex("sites"));
			idlist.add(seatid);
			// Each entry shows the name and seat count, for example "A1 (4)".
			namelist.add(seatname + " (" + sites + ")");
		}
		seatcursor.close();
		db.close();
		
		// Set again on every load so the list redraws with the refilled namelist.
		this.setListAdapter(mAdapter);
		
		//设置副标题
		getActionBar().setSubtitle("共 " + idlist.size() + " 个台位");
	}
}

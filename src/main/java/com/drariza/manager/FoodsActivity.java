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

public class FoodsActivity extends ListActivity {
	
	public final static int REQUESTCODE_NEWFOOD = 0;
	public final static int RESULT_NEWFOOD_OKAY = 1;
	
	private ArrayAdapter<String> mAdapter = null;
	private ArrayList<Integer> idlist = new ArrayList<Integer>();
	private ArrayList<String> namelist = new ArrayList<String>();
	
	private int _ftypeid = -1;
	
	@Override 
    public void onCreate(Bundle savedInstanceState) 
    { 
        super.onCreate(savedInstanceState); 
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        Intent intent = this.getIntent();
        _ftypeid = intent.getIntExtra("ftypeid", -1);
        String ftypename = intent.getStringExtra("ftypename");
        
        this.setTitle(ftypename);
        ActionBar bar = this.getActionBar();
        bar.setDisplayOptions( bar.getDisplayOptions()^ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        
        mAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, namelist);

        getListView().setTextFilterEnabled(true);
        
        loadAllFoodsDatas();
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final int foodid = idlist.get(position);
				
				//打开数据库
	    		String dbpath = GlobalVar.programpath + "/swy_db.sqlite";
	    		CreateDatabase dbHelper = new CreateDatabase(FoodsActivity.this, dbpath);
	    		SQLiteDatabase db = dbHelper.getReadableDatabase();
	    		
	    		Cursor foodcursor = db.rawQuery(
	    				"select code, name, price, unit, helpcode, info from Foods where id=?", 
	    				new String[]{ String.valueOf(foodid)});
	    		if(foodcursor.moveToNext()){
	    			String code = foodcursor.getString(foodcursor.getColumnIndex("code"));
	    			String foodname = foodcursor.getString(foodcursor.getColumnIndex("name"));
	    			float price = foodcursor.getFloat(foodcursor.getColumnIndex("price"));
	    			String unit = foodcursor.getString(foodcursor.getColumnIndex("unit"));
	    			String helpcode = foodcursor.getString(foodcursor.getColumnIndex("helpcode"));
	    			String info = foodcursor.getString(foodcursor.getColumnIndex("info"));
	    			
	    			String messageString = "编码：" + code + "\n"
	    					+  "名称：" + foodname + "\n"
	    					+  "单价：￥" + price + "/" + unit + "\n"
	    					+  "助记码：" + helpcode + "\n"
	    					+  "描述：" + info;
	    			
	    			new AlertDialog.Builder(FoodsActivity.this)
					.setTitle(foodname)
					.setMessage(messageString)
					.setPositiveButton(R.string.okay,
							new DialogInterface.OnClickListener() {
	 					public void onClick(DialogInterface dialog,
								int whichButton) {
	 					}
	 				})
	 				.create().show();
	    		}
	    		
	    		foodcursor.close();
	    		db.close();
			}
		});
        
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final int foodid = idlist.get(position);

        		new AlertDialog.Builder(FoodsActivity.this)
 				.setTitle("你是否确定删除 [" + namelist.get(position) + "] 此出品?")
 				.setPositiveButton(R.string.delete,
 		                new DialogInterface.OnClickListener() {
 					public void onClick(DialogInterface dialog,
 								int whichButton) {
 						
 			    		//打开数据库
 			    		String dbpath = GlobalVar.programpath + "/swy_db.sqlite";
 			    		CreateDatabase dbHelper = new CreateDatabase(FoodsActivity.this, dbpath);
 			    		SQLiteDatabase dbdel = dbHelper.getWritableDatabase();
 			    		
 						//删除操作
 						int affectedrows = dbdel.delete("Foods", "id=?", new String[]{ String.valueOf(foodid)});
 						if(affectedrows > 0){
 							loadAllFoodsDatas();	//重新加载数据列表
 							
 							//数据将被更新
 							GlobalVar.would_to_reload_datas = true;
 						}
 						
 			    		dbdel.close();
 			    		
 					}
 				})
 				.setNegativeButton(R.string.cancel, null)
 				.create().show();
        		
				return true;
			}
		});
    }
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data){
		if(requestCode == REQUESTCODE_NEWFOOD && resultCode == RESULT_NEWFOOD_OKAY
				&& data != null){	//数据被更新
			Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show();
			
			loadAllFoodsDatas();	//重新加载数据列表
			
		}
		super.onActivityResult(requestCode,resultCode,data);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_menu, menu);
		menu.getItem(0).setTitle("添加出品");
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
			  Intent intent = new Intent(this, AddFoodActivity.class);
			  intent.putExtra("ftypeid", _ftypeid);
			  startActivityForResult(intent, REQUESTCODE_NEWFOOD);
			  return true;
		  }
		  return super.onOptionsItemSelected(item);
		 }
	
	//加载本分类的出品数据
	private void loadAllFoodsDatas(){
		//打开数据库
		String dbpath = GlobalVar.programpath + "/swy_db.sqlite";
		CreateDatabase dbHelper = new CreateDatabase(this, dbpath);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		idlist.clear();
		namelist.clear();

		String ftypeidString = String.valueOf(_ftypeid);
		Cursor foodcursor = db.rawQuery("select id, name, price, unit from Foods where type_id=?", 
				new String[]{ftypeidString});
		while(foodcursor.moveToNext()){
			int foodid = foodcursor.getInt(foodcursor.getColumnIndex("id"));
			String foodname = foodcursor.getString(foodcursor.getColumnIndex("name"));
			float price = foodcursor.getFloat(foodcursor.getColumnIndex("price"));
			String unit = foodcursor.getString(foodcursor.getColumnIndex("unit"));
			idlist.add(foodid);
			namelist.add(foodname + " (￥" + price + "/" + unit + ")");
		}
		foodcursor.close();
		db.close();
		
		this.setListAdapter(mAdapter);
		
		//设置副标题
		getActionBar().setSubtitle("共 " + idlist.size() + " 个出品");
	}
}

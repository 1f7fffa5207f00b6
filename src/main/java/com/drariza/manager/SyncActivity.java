/*
 * Backs up the local catalogue of food types, foods, floors and seats to the sync web page, and
 * restores it from there. On start, SyncTask asks the server for the last backup. It keeps the
 * backup JSON in lastsyncString and enables the restore button only when one exists. BackupTask
 * reloads the database into the GlobalVar lists, builds a JSON document from them and posts it.
 * SyncWriteDbTask deletes the local SQLite file, recreates it and inserts every row from
 * lastsyncString. The JSON keys written by the backup must match those read by the restore.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.cnswybao.SeatsMainActivity;
import com.drariza.cnswybao.WebPostAndroidWorker;
import com.drariza.db.CreateDatabase;
import com.drariza.structs.FloorItem;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FtypeItem;
import com.drariza.structs.SeatItem;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SyncActivity extends Activity {
	private TextView tv_lastbackupTextView = null;
	private Button bt_backupButton = null;
	private Button bt_syncButton = null;
	/**
	 * Text of the "syncontents" JSON from the server; it is set non-null only when SyncTask sees
	 * code "success", which is also the only case that enables the restore button.
	 */
	private String lastsyncString = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.sync);
		setTitle("备份与同步");
		// 返回按钮
		ActionBar actionBar = getActionBar();
		// XOR flips only the home-as-up bit of the current options, and the mask passed next
		// applies just that bit, so the back arrow is toggled on.
		int options = actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP;
		actionBar.setDisplayOptions(options, ActionBar.DISPLAY_HOME_AS_UP);
		
		tv_lastbackupTextView = (TextView) findViewById(R.id.tv_lastbackup);
		bt_backupButton = (Button) findViewById(R.id.bt_backups);
		bt_backupButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				BackupTask backupTask = new BackupTask();
				backupTask.execute();
			}
		});
		bt_syncButton = (Button) findViewById(R.id.bt_sync);
		// Restore stays disabled until SyncTask confirms a backup exists, so syncBackupDatasToDb
		// is never reached with lastsyncString still null.
		bt_syncButton.setEnabled(false);
		bt_syncButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SyncWriteDbTask syncWriteDbTask = new SyncWriteDbTask();
				syncWriteDbTask.execute();
				// 重新加载数据库数据
				GlobalVar.would_to_reload_datas = true;
			}
		});
		
		// Started on every creation so the last backup time and the restore button reflect the
		// server state.
		SyncTask syncTask = new SyncTask();
		syncTask.execute();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// 点返回按钮的处理事件
			finish();
			break;
		default:
			break;
		}
		// Home finishes the activity and still passes the item on to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	private class BackupTask extends AsyncTask<Void, Void, String> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread.
		 */
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(SyncActivity.this, "", "正在备份数据，请稍候...");
			// 备份数据库中现有的数据
			SeatsMainActivity.loadDatas(SyncActivity.this);
		}
		
		@Override
		protected void onPostExecute(String webcontents) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// Only the exact reply "success" counts; any other server text shows the failure
			// dialog.
			if (webcontents.compareTo("success") == 0) {
				View okaydlgView = LayoutInflater.from(SyncActivity.this).inflate(R.layout.okdlg, null);
				final AlertDialog adDialog = new AlertDialog.Builder(SyncActivity.this)
					.setCancelable(false)
					.setView(okaydlgView)
					.create();
				adDialog.setCanceledOnTouchOutside(false);
				adDialog.show();
				// The width is applied after show(), once the dialog window exists.
				adDialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.okaydialog_width), WindowManager.LayoutParams.WRAP_CONTENT);	
				TextView tv_titleTextView = (TextView) okaydlgView.findViewById(R.id.tv_okaydlgtitle);
				tv_titleTextView.setText("数据备份成功");
				Button okaybtnButton = (Button) okaydlgView.findViewById(R.id.bt_okaydlgok);
				okaybtnButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						adDialog.cancel();
						finish();
					}
				});
			} else {
				final AlertDialog adDialog = new AlertDialog.Builder(SyncActivity.this)
					.setMessage("备份失败?")
					.setPositiveButton(R.string.okay, null)
					.setCancelable(true)
					.create();
				adDialog.setCanceledOnTouchOutside(true);
				adDialog.show();	
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Void... params) {
			// The form fields are code, phone and contents, with contents added after the JSON is
			// built and encoded.
			String webparamstring = "code=backup&phone=" + GlobalVar.current_phone;
			
			// 先处理好json数据
			StringBuffer stringBuffer = new StringBuffer("{");
			// FTypes
			stringBuffer.append("\"ftypes\":[");
			for (int i = 0; i < GlobalVar.ftypeItems.size(); i++) {
				FtypeItem ftypeItem = GlobalVar.ftypeItems.get(i);
				StringBuffer oneString = new StringBuffer("{");
				// id
				oneString.append("\"id\":" + ftypeItem.getId() + ",");
				// name
				oneString.append("\"name\":" + JSONObject.quote(ftypeItem.getName()) + ",");
				// printtype
				oneString.append("\"printtype\":" + ftypeItem.getPrinttype() + ",");
				// info
				oneString.append("\"info\":" + JSONObject.quote(ftypeItem.getInfo()));
				// 结束
				oneString.append("}");
				// A comma follows every element except the last; with two food types the array
				// reads [{...},{...}] and never ends in a trailing comma.
				if (i < GlobalVar.ftypeItems.size() - 1) {
					oneString.append(",");
				}
				stringBuffer.append(oneString);
			}
			stringBuffer.append("],");
			// Foods
			stringBuffer.append("\"foods\":[");
			for (int i = 0; i < GlobalVar.foodItems.size(); i++) {
				FoodItem foodItem = GlobalVar.foodItems.get(i);
				StringBuffer oneString = new StringBuffer("{");
				// id
				oneString.append("\"id\":" + foodItem.getId() + ",");
				// code --> codeid
				oneString.append("\"code\":" + JSONObject.quote(foodItem.getCodeid()) + ",");
				// name
				oneString.append("\"name\":" + JSONObject.quote(foodItem.getName()) + ",");
				// type_id --> ftypeid
				oneString.append("\"type_id\":" + foodItem.getFtypeid() + ",");
				// price
				oneString.append("\"price\":" + foodItem.getPrice() + ",");
				// unit
				oneString.append("\"unit\":" + JSONObject.quote(foodItem.getUnit()) + ",");
				// rebate
				oneString.append("\"rebate\":" + foodItem.getRebate() + ",");
				// helpcode
				oneString.append("\"helpcode\":" + JSONObject.quote(foodItem.getHelpcode()) + ",");
				// buildtime
				oneString.append("\"buildtime\":" + JSONObject.quote(foodItem.getBuildtime()) + ",");
				// info
				oneString.append("\"info\":" + JSONObject.quote(foodItem.getInfo()));
				// 结束
				oneString.append("}");
				if (i < GlobalVar.foodItems.size() - 1) {
					oneString.append(",");
				}
				stringBuffer.append(oneString);
			}
			stringBuffer.append("],");
			// Floors
			stringBuffer.append("\"floors\":[");
			for (int i = 0; i < GlobalVar.floorItems.size(); i++) {
				FloorItem floorItem = GlobalVar.floorItems.get(i);
				StringBuffer oneString = new StringBuffer("{");
				// id
				oneString.append("\"id\":" + floorItem.getId() + ",");
				// name
				oneString.append("\"name\":" + JSONObject.quote(floorItem.getName()) + ",");
				// info
				oneString.append("\"info\":" + JSONObject.quote(floorItem.getInfo()));
				// 结束
				oneString.append("}");
				if (i < GlobalVar.floorItems.size() - 1) {
					oneString.append(",");
				}
				stringBuffer.append(oneString);
				}
			stringBuffer.append("],");
			// Seats
			stringBuffer.append("\"seats\":[");
			for (int i = 0; i < GlobalVar.seatItems.size(); i++) {
				SeatItem seatItem = GlobalVar.seatItems.get(i);
				StringBuffer oneString = new StringBuffer("{");
				// id
				oneString.append("\"id\":" + seatItem.getId() + ",");
				// code --> codeid
				oneString.append("\"code\":" + JSONObject.quote(seatItem.getCodeid()) + ",");
				// name
				oneString.append("\"name\":" + JSONObject.quote(seatItem.getName()) + ",");
				// floor_id --> floorid
				oneString.append("\"floor_id\":" + seatItem.getFloorid() + ",");
				// sites
				oneString.append("\"sites\":" + seatItem.getSites() + ",");
				// servicemoney
				oneString.append("\"servicemoney\":" + seatItem.getServicemoney() + ",");
				// info
				oneString.append("\"info\":" + JSONObject.quote(seatItem.getInfo()));
				// 结束
				oneString.append("}");
				if (i < GlobalVar.seatItems.size() - 1) {
					oneString.append(",");
				}
				stringBuffer.append(oneString);
			}
			stringBuffer.append("]");
			stringBuffer.append("}");
			String jsonString = stringBuffer.toString();
			try {
				// Encoded because the JSON travels as a form value, where its own &, = and + would
				// otherwise break up the parameters. If encoding throws, the unencoded JSON is
				// sent.
				jsonString = URLEncoder.encode(jsonString, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			webparamstring += ("&contents=" + jsonString);
			Log.d("webparamstring : ", "len: " + webparamstring.length());
			// The server's reply text is handed as-is to onPostExecute.
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_syncpage, webparamstring);
		}
		
	}
	
	private class SyncTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(SyncActivity.this, "", "正在准备数据，请稍候...");
		}
		
		@Override
		protected void onPostExecute(String webcontents) {
			if (dialog != null) {
				dialog.dismiss();
			}
			
			// 解析json
			try {
				// The reply is expected to be one JSON object with "code", "syncdt" and
				// "syncontents". A missing key, a non-object value or an unparsable reply ends up
				// in the catch below.
				JSONTokener jsonTokener = new JSONTokener(webcontents);
				// 除了同步内容，还有代码和同步日期
				JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
				if (jsonObject.getString("code").compareTo("success") == 0) {
					// 显示上次备份时间
					String lastsyncdtString = jsonObject.getString("syncdt");
					// The backup contents stay a string here and are parsed only when the user
					// starts a restore.
					lastsyncString = jsonObject.getString("syncontents");
					tv_lastbackupTextView.setText("上次备份时间：" + lastsyncdtString);
					// 可以进行恢复了
					bt_syncButton.setEnabled(true);
				} else {
					lastsyncString = null;
					bt_syncButton.setEnabled(false);
					tv_lastbackupTextView.setText("上次备份时间：还没有备份!");
				}
			} catch (Exception e) {
				// On any parse failure the button state is left unchanged; on a first load it
				// therefore stays disabled.
				Toast.makeText(SyncActivity.this, "从服务器读写数据发生异常！", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Void... params) {
			String webparamstring = "code=sync&phone=" + GlobalVar.current_phone;
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_syncpage, webparamstring);
		}
		
	}
	
	private class SyncWriteDbTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(SyncActivity.this, "", "正在恢复数据，请稍候...");
		}
		
		@Override
		protected void onPostExecute(Boolean okay) {
			if (dialog != null) {
				dialog.dismiss();
			}
			if (okay) {
				View okaydlgView = LayoutInflater.from(SyncActivity.this).inflate(R.layout.okdlg, null);
				final AlertDialog adDialog = new AlertDialog.Builder(SyncActivity.this)
					.setCancelable(false)
					.setView(okaydlgView)
					.create();
				adDialog.setCanceledOnTouchOutside(false);
				adDialog.show();
				adDialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.okaydialog_width), WindowManager.LayoutParams.WRAP_CONTENT);	
				TextView tv_titleTextView = (TextView) okaydlgView.findViewById(R.id.tv_okaydlgtitle);
				tv_titleTextView.setText("数据同步成功");
				Button okaybtnButton = (Button) okaydlgView.findViewById(R.id.bt_okaydlgok);
				okaybtnButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						adDialog.cancel();
						finish();
					}
				});
			} else {
				Toast.makeText(SyncActivity.this, "数据同步失败!", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs the whole delete-and-reinsert restore off the UI thread; only its boolean
			// result reaches onPostExecute.
			return syncBackupDatasToDb();
		}
		
	}
	
	/**
	 * 恢复同步
	 */
	private boolean syncBackupDatasToDb() {
		CreateDatabase helper = null;
		SQLiteDatabase db = null;
		try {
			// 删除原有数据库
			String dbfilenmae = GlobalVar.programpath + "/swy_db.sqlite";
			File file = new File(dbfilenmae);
			// The old database is removed before the backup is parsed. Every failure after this
			// point leaves the previous data gone.
			SQLiteDatabase.deleteDatabase(file);
			// 创建数据库
			helper = new CreateDatabase(this, dbfilenmae);
			// Obtaining the writable database through the new helper creates the file that was
			// just deleted.
			db = helper.getWritableDatabase();
			// 解析json数据
			JSONTokener jsonTokener = new JSONTokener(lastsyncString);
			JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
			// 分解然后写入数据库
			JSONArray jsonFTypeItemsArray = jsonObject.getJSONArray("ftypes");
			// Tables are filled in the order FTypes, Foods, Floors, Seats, using the ids stored in
			// the backup.
			for (int i = 0; i < jsonFTypeItemsArray.length(); i++) {
				JSONObject ftypeitemObject = jsonFTypeItemsArray.getJSONObject(i);
				ContentValues tcv = new ContentValues();
				tcv.put("id", ftypeitemObject.getInt("id"));
				tcv.put("name", ftypeitemObject.getString("name"));
				tcv.put("printtype", ftypeitemObject.getInt("printtype"));
				tcv.put("info", ftypeitemObject.getString("info"));
				long rowid = db.insert("FTypes", null, tcv);
				// insert returns -1 on a failed row. No transaction is used, so rows already
				// inserted stay in the new file when this returns false.
				if (-1L == rowid) {
					// 出错了
					db.close();
					return false;
				}
			}
			JSONArray jsonFoodItemsArray = jsonObject.getJSONArray("foods");
			for (int i = 0; i < jsonFoodItemsArray.length(); i++) {
				JSONObject fooditemObject = jsonFoodItemsArray.getJSONObject(i);
				ContentValues tcv = new ContentValues();
				tcv.put("id", fooditemObject.getInt("id"));
				tcv.put("code", fooditemObject.getString("code"));
				tcv.put("name", fooditemObject.getString("name"));
				tcv.put("type_id", fooditemObject.getInt("type_id"));
				// Price and service money are read as doubles, while rebate, sites and the ids are
				// read as ints, matching how BackupTask wrote them.
				tcv.put("price", fooditemObject.getDouble("price"));
				tcv.put("unit", fooditemObject.getString("unit"));
				tcv.put("rebate", fooditemObject.getInt("rebate"));
				tcv.put("helpcode", fooditemObject.getString("helpcode"));
				// The backup carries no recommend value, so every restored food gets 0.
				tcv.put("recommend", 0);
				tcv.put("buildtime", fooditemObject.getString("buildtime"));
				tcv.put("info", fooditemObject.getString("info"));
				long rowid = db.insert("Foods", null, tcv);
				if (-1L == rowid) {
					// 出错了
					db.close();
					return false;
				}
			}
			JSONArray jsonFloorItemsArray = jsonObject.getJSONArray("floors");
			for (int i = 0; i < jsonFloorItemsArray.length(); i++) {
				JSONObject flooritemObject = jsonFloorItemsArray.getJSONObject(i);
				ContentValues tcv = new ContentValues();
				tcv.put("id", flooritemObject.getInt("id"));
				tcv.put("name", flooritemObject.getString("name"));
				tcv.put("info", flooritemObject.getString("info"));
				long rowid = db.insert("Floors", null, tcv);
				if (-1L == rowid) {
					// 出错了
					db.close();
					return false;
				}
			}
			JSONArray jsonSeatItemsArray = jsonObject.getJSONArray("seats");
			for (int i = 0; i < jsonSeatItemsArray.length(); i++) {
				JSONObject seatitemObject = jsonSeatItemsArray.getJSONObject(i);
				ContentValues tcv = new ContentValues();
				tcv.put("id", seatitemObject.getInt("id"));
				tcv.put("code", seatitemObject.getString("code"));
				tcv.put("name", seatitemObject.getString("name"));
				tcv.put("floor_id", seatitemObject.getInt("floor_id"));
				tcv.put("sites", seatitemObject.getInt("sites"));
				tcv.put("servicemoney", seatitemObject.getDouble("servicemoney"));
				tcv.put("info", seatitemObject.getString("info"));
				long rowid = db.insert("Seats", null, tcv);
				if (-1L == rowid) {
					// 出错了
					db.close();
					return false;
				}
			}
			db.close();
		} catch (JSONException e) {
			e.printStackTrace();
			db.close();
			return false;
		}
		// Reached only after all four arrays were inserted without a -1 row id.
		return true;
	}
}

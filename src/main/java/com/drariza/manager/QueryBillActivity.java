/*
 * Looks up bills either by an id typed into a text field or by a single day picked from the
 * options menu, and lists the results. Both paths clear the list, set query_type and start
 * QueryBillTask; its doInBackground reads query_type to choose how to parse the server's JSON.
 * onPostExecute refills query_billItems and the ListView adapter together, so list positions match
 * the stored items. Tapping a row opens QueryBillDetailsActivity: an id query passes the fully
 * parsed bill, and a date query passes only the bill id. Each task reads the shared query_type
 * field when it parses, so the mode set at that moment decides the format.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.cnswybao.WebPostAndroidWorker;
import com.drariza.structs.BillItem;
import com.drariza.structs.PaymentItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class QueryBillActivity extends FragmentActivity {

	private EditText et_billnumber = null;
	private Button bt_queryButton = null;
	private ListView billListView = null;
	
	/**
	 * 0 means the last query was by bill id and 1 means by date. It is set before each task starts
	 * and is read by both the task and the row click handler.
	 */
	private int query_type = 0;	//0-id 1-dt
	/**
	 * Holds the bills behind the current list rows in the same order, and is refilled only in
	 * onPostExecute.
	 */
	private List<BillItem> query_billItems = new ArrayList<BillItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.querys);
		setTitle("帐单查询");
		//切换返回按钮的显示
		ActionBar actionBar = getActionBar();
		// XOR flips the home-as-up bit from its current state, and the mask limits the change to
		// that bit; pressing home then finishes the activity in onOptionsItemSelected.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		
		et_billnumber = (EditText) findViewById(R.id.et_billnumber);
		bt_queryButton = (Button) findViewById(R.id.bt_querybill);
		
		bt_queryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimmed, so input made only of spaces counts as empty and shows the toast
				// instead of starting a query.
				String billidString = et_billnumber.getText().toString().trim();
				if (billidString.length() > 0) {
					loadQueryBillById(billidString);
				} else {
					Toast.makeText(QueryBillActivity.this, "帐单号不能为空", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		billListView = (ListView) findViewById(R.id.billlistview);
		billListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position >= 0) {
					if (QueryBillActivity.this.query_type == 0) {
						//by id
						BillItem billItem = query_billItems.get(0);
						Intent intent = new Intent(QueryBillActivity.this, QueryBillDetailsActivity.class);
						intent.putExtra("type", 0);
						intent.putExtra("billitem", billItem);
						QueryBillActivity.this.startActivity(intent);
					} else {
						//by dt
						BillItem billItem = query_billItems.get(position);
						
						Intent intent = new Intent(QueryBillActivity.this, QueryBillDetailsActivity.class);
						intent.putExtra("type", 1);
						intent.putExtra("billid", billItem.getPaymentItem().getBillid());
						QueryBillActivity.this.startActivity(intent);
					}
				}
			}
		});
	}

	
	private void loadQueryBillById(String billidString) {
		// The adapter is cleared first so old rows cannot be tapped while the new query runs.
		billListView.setAdapter(null);
		query_type = 0;
		//query
		QueryBillTask queryBillTask = new QueryBillTask();
		// The bill id comes from free text, so it is URL-encoded; for example, a space becomes "+"
		// and "&" becomes "%26", and neither can split the parameter string.
		String paramString = "code=query-bill-by-id&phone=" + GlobalVar.current_phone + "&billid=" + encodeParam(billidString);
		String[] paramers = {paramString};
		queryBillTask.execute(paramers);
	}
	
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
	
	private void loadQueryBillsByDt(String querydtString) {
		billListView.setAdapter(null);
		query_type = 1;
		//query
		QueryBillTask queryBillTask = new QueryBillTask();
		// The same day is sent as both start and stop, so the range covers that one date.
		String paramString = "code=query-bills-by-dt&phone=" + GlobalVar.current_phone + "&startdt=" + querydtString + "&stopdt=" + querydtString;
		String[] paramers = {paramString};
		queryBillTask.execute(paramers);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.querys_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.choosequerydt_item:
			// Calendar months start at 0. Adding 1 here and subtracting it in the dialog
			// constructor opens the picker on today's date.
			Calendar calendar = Calendar.getInstance(Locale.CHINA);
			int mYear = calendar.get(Calendar.YEAR);
			int mMonth = calendar.get(Calendar.MONTH) + 1;
			int mDay = calendar.get(Calendar.DAY_OF_MONTH);
			     
			DatePickerDialog dtdlg = new DatePickerDialog(QueryBillActivity.this, 
					new DatePickerDialog.OnDateSetListener() {
						
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear,
								int dayOfMonth) {
							// Builds year-month-day without zero padding, shifting the zero-based
							// monthOfYear; month index 2 and day 5 become "-3-5" after the year.
							String querydtString = new StringBuilder()
								.append(year).append("-")
								.append((monthOfYear + 1)).append("-")
								.append(dayOfMonth).toString();
							
							loadQueryBillsByDt(querydtString);
						}
					}, mYear, mMonth - 1, mDay);
			
			dtdlg.show();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private class QueryBillTask extends AsyncTask<String, Void, List<BillItem>> {

		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(QueryBillActivity.this, "", "正在查询帐单，请稍候...");
		}

		@Override
		protected void onPostExecute(List<BillItem> billItems) {
			if (dialog != null)
				dialog.dismiss();
			
			//清空数据源
			query_billItems.clear();
			
			// null means a network or parse failure, and an empty list means the server answered
			// "no datas".
			if (billItems == null) {
				Toast.makeText(QueryBillActivity.this, "从服务器读写数据发生异常！", Toast.LENGTH_SHORT).show();
			} else if (billItems.size() > 0) {
				ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
				
				for (int i = 0; i < billItems.size(); i++) {
					BillItem pItem = billItems.get(i);
					// These keys match the from-array of the SimpleAdapter below, which maps them
					// in order onto the row's three TextViews.
					HashMap<String, String> oneMap = new HashMap<String, String>();
					oneMap.put("billid", pItem.getPaymentItem().getBillid());
					oneMap.put("billmoneys", "￥" + new DecimalFormat("0.0").format(pItem.getPaymentItem().getPaymoney()));
					oneMap.put("billfoodcounts", String.valueOf(pItem.getFoodcounts()));
					
					itemList.add(oneMap);
					
					query_billItems.add(pItem);
				}
				
				SimpleAdapter listAdapter = new SimpleAdapter(QueryBillActivity.this,
						itemList,
						R.layout.query_bill_item, 
						new String[] {"billid", "billmoneys", "billfoodcounts"},
						new int [] {R.id.tv_querybill_billid, R.id.tv_querybill_billmoney, R.id.tv_querybill_billfoodcounts});
				
				billListView.setAdapter(listAdapter);
			} else {
				Toast.makeText(QueryBillActivity.this, "数据未找到?", Toast.LENGTH_SHORT).show();
			}
			
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected List<BillItem> doInBackground(String... params) {
			
			String webparamstring = params[0];
			String content = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_querypage, webparamstring);
			List<BillItem> billlistItems = new ArrayList<BillItem>();
	    	try {
	    		// Parsing follows query_type at this moment. Date queries return a "contents"
	    		// array of brief bills, and id queries return a single "contents" object with more
	    		// fields.
	    		JSONTokener jsonTokener = new JSONTokener(content);
	    		JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
	    		String codeString = jsonObject.getString("code");
	    		
	    		if (QueryBillActivity.this.query_type == 1) {
	    			//by dt
	    			if (codeString.compareTo("success") == 0) {
		    			//成功
		    		    JSONArray jsonbilllistArray = jsonObject.getJSONArray("contents");
		    			//处理数据
	        			for (int i = 0; i < jsonbilllistArray.length(); i++) {
	        				JSONObject onebillObject = jsonbilllistArray.getJSONObject(i);
	        				PaymentItem paymentItem = new PaymentItem();
	        				paymentItem.setBillid(onebillObject.getString("billid"));
	        				paymentItem.setPaymoney((float) onebillObject.getDouble("paymoney"));
	        				paymentItem.setPaydt(onebillObject.getString("paydt"));
	        				//构建Result
	        				BillItem billItem = new BillItem();
	        				billItem.setFoodcounts(onebillObject.getInt("foodcounts"));
	        				billItem.setPaymentItem(paymentItem);
	        				
	        				billlistItems.add(billItem);
	        			}
	        			
						return billlistItems;
		    		} else if (codeString.compareTo("error") == 0){
		    			//失败
		    			String errorString = jsonObject.getString("error-string");
		    			// "no datas" is the only error that returns an empty list; any other error
		    			// string, unknown code or exception ends in null.
		    			if (errorString.compareTo("no datas") == 0) {
		    				return billlistItems;
		    			}
		    		}
	    		} else {
	    			//by id
	    			if (codeString.compareTo("success") == 0) {
		    			//成功
	    				JSONObject onebillObject = jsonObject.getJSONObject("contents");
        				// The food list, the extra money fields and the seat name are set only for
        				// id queries. The BillItem carrying them is sent whole to the details
        				// screen when its row is tapped.
        				PaymentItem paymentItem = new PaymentItem();
        				paymentItem.setBillid(onebillObject.getString("billid"));
        				paymentItem.setFoodlist(onebillObject.getString("foodlist"));
        				
        				paymentItem.setPaymoney((float) onebillObject.getDouble("paymoney"));
        				paymentItem.setServicemoney((float) onebillObject.getDouble("servicemoney"));
        				paymentItem.setClearmoney((float) onebillObject.getDouble("clearmoney"));
        				paymentItem.setKouchumoney((float) onebillObject.getDouble("kouchumoney"));
        				paymentItem.setRealpaymoney((float) onebillObject.getDouble("realpaymoney"));
        				
        				paymentItem.setPaydt(onebillObject.getString("paydt"));
        				//构建Result
        				BillItem billItem = new BillItem();
        				billItem.setFoodcounts(onebillObject.getInt("foodcounts"));
        				billItem.setSeatname(onebillObject.getString("seatname"));
        				billItem.setPaymentItem(paymentItem);
        				
        				billlistItems.add(billItem);
        				
						return billlistItems;
		    		} else if (codeString.compareTo("error") == 0){
		    			//失败
		    			String errorString = jsonObject.getString("error-string");
		    			if (errorString.compareTo("no datas") == 0) {
		    				return billlistItems;
		    			}
		    		}
	    		}
	    		
	    	}catch (Exception e) {
	    	}
	    	
	    	return null;
		}
	}
}

/*
 * Shows the sales totals for a single day, today or yesterday, chosen by the id argument. When the
 * view is built, the fragment works out the date, starts QueryBillTask for that one-day range and
 * sets the heading. The task posts the query, adds up money, food counts and bill counts over the
 * returned bills, and returns a DaySaleItem whose id tells onPostExecute which texts to show.
 * Leaving the view cancels the task and closes its dialog.
 */
package com.drariza.manager;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.cnswybao.WebPostAndroidWorker;
import com.drariza.structs.BillItem;
import com.drariza.structs.DaySaleItem;
import com.drariza.structs.PaymentItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class QueryTodayYesterdayFragment extends Fragment {

	private TextView tv_todaysaleView = null;
	private TextView tv_saleallmoneyView = null;
	private TextView tv_salefoodcountsView = null;
	private TextView tv_salebillcountsView = null;
	/**
	 * 1 selects yesterday; any other value selects today.
	 */
	private int mId = 0;
	private QueryBillTask task = null;
	
	static QueryTodayYesterdayFragment newInstance(int id) {
		QueryTodayYesterdayFragment f = new QueryTodayYesterdayFragment();

		Bundle args = new Bundle();
		args.putInt("id", id);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without arguments the fragment falls back to today.
		mId = getArguments() != null ? getArguments().getInt("id") : 0;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.reports_today, null);
		
		this.tv_todaysaleView = (TextView)v.findViewById(R.id.tv_todaysale);
		this.tv_saleallmoneyView = (TextView)v.findViewById(R.id.tv_saleallmoney);
		this.tv_salefoodcountsView = (TextView)v.findViewById(R.id.tv_salefoodcounts);
		this.tv_salebillcountsView = (TextView)v.findViewById(R.id.tv_salebillcounts);
		
        //获取查询日期：今日，或 mId 为 1 时取昨日。
    	Calendar calendar = Calendar.getInstance(Locale.CHINA);
    	if (1 == this.mId) {
    		// Calendar handles month and year rollover when stepping back from the first day of a
    		// month.
    		calendar.add(Calendar.DAY_OF_MONTH, -1);
    	}
        
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so March reads 2 and is shown as 3.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        
        //获取起始时间。
        String startdtString = new StringBuilder().append(year).append("-").append(month).append("-").append(day).toString();
        
        //获取结束时间。
        String stopdtString = new StringBuilder().append(year).append("-").append(month).append("-").append(day).toString();
        
        //执行查询帐单。
        task = new QueryBillTask();
        // Start and stop are the same day, so the query covers that single day only.
        String paramString = "code=query-bills-by-dt&phone=" + GlobalVar.current_phone + "&startdt=" + startdtString + "&stopdt=" + stopdtString;
        task.execute(paramString);
        
        if (1 == mId) {
        	this.tv_todaysaleView.setText("昨日销售" + "\n[" + year + "年" + month + "月" + day + "日]");
        } else {
        	this.tv_todaysaleView.setText("今日销售" + "\n[" + year + "年" + month + "月" + day + "日]");
        }
		
		return v;
	}

	@Override
	public void onDestroyView() {
		//离开时取消未完成的查询，关闭等待框
		task.cancel(true);
		// cancel(true) stops onPostExecute from running, so the dialog it would have closed must
		// be dismissed here.
		if (task.dialog != null) task.dialog.dismiss();
		super.onDestroyView();
	}
	
	
	/**
	 * 异步线程执行帐单查询。
	 */
	private class QueryBillTask extends AsyncTask<String, Void, DaySaleItem> {

		private ProgressDialog	dialog;
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(QueryTodayYesterdayFragment.this.getActivity(), "", "正在查询数据，请稍候...");
		}
		
		@Override
		protected void onPostExecute(DaySaleItem dItem) {
			if (dialog!=null) dialog.dismiss();
			
			// The id encodes the outcome: -1 means the server reported no data, 1 means totals
			// were computed, and anything else means the query or parsing failed.
			if (-1 == dItem.getId()) {
				tv_saleallmoneyView.setText("还没有销售数据");
				tv_salefoodcountsView.setText("还没有销售数据");
				tv_salebillcountsView.setText("还没有销售数据");
			} else if (1 == dItem.getId()) {
				tv_saleallmoneyView.setTextColor(Color.GREEN);
				tv_saleallmoneyView.setText(new DecimalFormat("0.0").format(dItem.getMoneys()) + " 元");
				
				tv_salefoodcountsView.setTextColor(Color.GREEN);
				tv_salefoodcountsView.setText(String.valueOf(dItem.getFoodcounts()));
				
				tv_salebillcountsView.setTextColor(Color.GREEN);
				tv_salebillcountsView.setText(String.valueOf(dItem.getBillcounts()));
			} else {
				tv_saleallmoneyView.setText("从服务器读写数据发生异常！");
				tv_salefoodcountsView.setText("从服务器读写数据发生异常！");
				tv_salebillcountsView.setText("从服务器读写数据发生异常！");
			}
		}
		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected DaySaleItem doInBackground(String... params) {
			//获取每日销售情况。
			String webparamstring = params[0];
			
			//开始执行webpost.
			String website = WebPostAndroidWorker.weburl_querypage;
			String content = WebPostAndroidWorker.doInBackground(website, webparamstring);
			DaySaleItem daySaleItem = new DaySaleItem();
			
			try{
				JSONTokener jsonTokener = new JSONTokener(content);
				JSONObject jsonObject = (JSONObject)jsonTokener.nextValue();
				String codeString = jsonObject.getString("code");
				if (codeString.compareTo("success") == 0) {
					JSONArray jsonbilllistArray = jsonObject.getJSONArray("contents");
					
					List<BillItem> billlistItems = new ArrayList<BillItem>();
					// Each entry of the "contents" array becomes one BillItem holding only the
					// fields needed for the totals.
					for (int i = 0; i < jsonbilllistArray.length(); i++) {
						JSONObject onebillObject = jsonbilllistArray.getJSONObject(i);

						PaymentItem paymentItem = new PaymentItem();
						paymentItem.setBillid(onebillObject.getString("billid"));
						paymentItem.setPaymoney((float)onebillObject.getDouble("paymoney"));
						paymentItem.setPaydt(onebillObject.getString("paydt"));
						
						BillItem billItem = new BillItem();
						billItem.setFoodcounts(onebillObject.getInt("foodcounts"));
						billItem.setPaymentItem(paymentItem);
						
						//添加到末尾。
						billlistItems.add(billItem);
					}

					float allsalemoneys = 0;
					int salefoodcounts = 0;
					int salebillcounts = 0;
					// Totals are simple sums; two bills paying 12.5 and 7.5 with 3 and 2 foods
					// give 20.0 元, 5 foods and 2 bills.
					for (int i = 0; i < billlistItems.size(); i++) {
						allsalemoneys += billlistItems.get(i).getPaymentItem().getPaymoney();
						salefoodcounts += billlistItems.get(i).getFoodcounts();
						salebillcounts ++;
					}
					daySaleItem.setId(1);
					daySaleItem.setMoneys(allsalemoneys);
					daySaleItem.setFoodcounts(salefoodcounts);
					daySaleItem.setBillcounts(salebillcounts);
				} else if (codeString.compareTo("error") == 0) {
					String errorString = jsonObject.getString("error-string");
					if (errorString.compareTo("no datas") == 0) {
						// Only the exact error text "no datas" maps to -1; any other error leaves
						// the id unchanged, so it is shown as a failure.
						daySaleItem.setId(-1);
					}
				}
			} catch (Exception exp) {
			}

			return daySaleItem;
		}
		
	}
}

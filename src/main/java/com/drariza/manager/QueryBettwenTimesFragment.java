/*
 * Shows sales totals for a date range. onCreateView starts a background query built from the
 * start, stop and title arguments, and QueryBillTask parses the server's JSON bill list into
 * DaySaleItem rows. The first row returned is the grand total for the whole range and fills the
 * three summary TextViews. Every later row is one day's subtotal, appended to the table through
 * addItemToTablelayout. A null result means the request or parsing failed, and an empty list means
 * the server reported no data; onDestroyView cancels the task and closes its progress dialog so
 * neither outlives the view.
 */
package com.drariza.manager;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.cnswybao.WebPostAndroidWorker;
import com.drariza.structs.BillItem;
import com.drariza.structs.DaySaleItem;
import com.drariza.structs.PaymentItem;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class QueryBettwenTimesFragment extends Fragment {

	 private TextView tv_todaysaleView = null;
	 private TextView tv_saleallmoneyView = null;
	 private TextView tv_salefoodcountsView = null;
	 private TextView tv_salebillcountsView = null;
	 
	 private TableLayout dayTableLayout = null;
	 
	 private String startdtString = null;
	 private String stopdtString = null;
	 private String titleString = null;
	 private QueryBillTask queryBillTask = null;
	 
	 /**
	  * Stores the range and title in the arguments Bundle, so onCreate can read them back even
	  * when the fragment is recreated from its arguments.
	  */
	 static QueryBettwenTimesFragment newInstance(String startdt, String stopdt, String title) {
		 QueryBettwenTimesFragment f = new QueryBettwenTimesFragment();
		 
		 Bundle args = new Bundle();
		 args.putString("startdt", startdt);
		 args.putString("stopdt", stopdt);
		 args.putString("title", title);
	     f.setArguments(args);
	     
	     return f;
	 }
	 
	@Override
	public void onCreate(Bundle savedInstanceState)  {
		super.onCreate(savedInstanceState);
		// Each value stays null when no arguments were set, and string concatenation then puts the
		// text "null" into the request and the heading.
		startdtString = getArguments() != null ? getArguments().getString("startdt") : null;
		stopdtString = getArguments() != null ? getArguments().getString("stopdt") : null;
		titleString = getArguments() != null ? getArguments().getString("title") : null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate( R.layout.reports_times, null);
		
		tv_todaysaleView = (TextView) view.findViewById(R.id.tv_todaysale);
		tv_saleallmoneyView = (TextView) view.findViewById(R.id.tv_saleallmoney);
		tv_salefoodcountsView = (TextView) view.findViewById(R.id.tv_salefoodcounts);
		tv_salebillcountsView = (TextView) view.findViewById(R.id.tv_salebillcounts);
		dayTableLayout = (TableLayout) view.findViewById(R.id.tb_daybilllisttable);
		//query
		queryBillTask = new QueryBillTask();
		// The user's phone and both range ends are joined into one form-style parameter string,
		// passed as the task's single argument and read back as params[0]; a new task is made each
		// time the view is created and kept in the field so onDestroyView can cancel it.
		String paramString = "code=query-bills-by-dt&phone=" + GlobalVar.current_phone + "&startdt=" + startdtString + "&stopdt=" + stopdtString;
		String[] paramers = {paramString};
		queryBillTask.execute(paramers);
		
		// The heading is set at once, before results arrive, because it needs only the arguments.
		tv_todaysaleView.setText(titleString + "\n[" + startdtString + " 至 " + stopdtString + "]");
		return view;
	}

	@Override
	public void onDestroyView() {
		//离开时取消未完成的查询，关闭等待框
		queryBillTask.cancel(true);
		if (queryBillTask.dialog != null)
			queryBillTask.dialog.dismiss();
		super.onDestroyView();
	}
	
	/**
	 * Inflates one table row per day subtotal and appends it, so rows appear in list order; the
	 * day label keeps characters 2 to 10 of the 11-character day key built in doInBackground.
	 */
	public void addItemToTablelayout(DaySaleItem daySaleItem) {
		
		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View textEntryView = layoutInflater.inflate(R.layout.reports_day_item, null);
		
		TextView dayView = (TextView) textEntryView.findViewById(R.id.tv_querydaybill_day);
		TextView moneyView = (TextView) textEntryView.findViewById(R.id.tv_querydaybill_money);
		TextView foodcountsView = (TextView) textEntryView.findViewById(R.id.tv_querydaybill_foodcounts);
		TextView billcountsView = (TextView) textEntryView.findViewById(R.id.tv_querydaybill_billcounts);
		
		dayView.setText(daySaleItem.getPaydt().substring(2, 11));
		// One decimal place, for example 12.34 shows as 12.3.
		moneyView.setText("￥" + new DecimalFormat("0.0").format(daySaleItem.getMoneys()));
		foodcountsView.setText(String.valueOf(daySaleItem.getFoodcounts()));
		billcountsView.setText(String.valueOf(daySaleItem.getBillcounts()));
		
		dayTableLayout.addView(textEntryView);
	}

	private class QueryBillTask extends AsyncTask<String, Void, List<DaySaleItem>> {

		/**
		 * Created in onPreExecute and also read by the fragment's onDestroyView.
		 */
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(getActivity(), "", "正在查询数据，请稍候...");
		}

		@Override
		protected void onPostExecute(List<DaySaleItem> daySaleItems) {
			if (dialog != null)
				dialog.dismiss();
			
			if (daySaleItems == null) {
				//查询失败
				tv_saleallmoneyView.setText("从服务器读写数据发生异常！");
				tv_salefoodcountsView.setText("从服务器读写数据发生异常！");
				tv_salebillcountsView.setText("从服务器读写数据发生异常！");
			} else if (daySaleItems.size() <= 0) {
				//还没有销售数据
				tv_saleallmoneyView.setText("还没有销售数据");
				tv_salefoodcountsView.setText("还没有销售数据");
				tv_salebillcountsView.setText("还没有销售数据");
			} else {
				//有数据，第一项是总计
				DaySaleItem dItem = daySaleItems.get(0);
				//总销售额
				tv_saleallmoneyView.setTextColor(Color.GREEN);
				tv_saleallmoneyView.setText(new DecimalFormat("0.0").format(dItem.getMoneys()) + " 元");
				
				//菜品数
				tv_salefoodcountsView.setTextColor(Color.GREEN);
				tv_salefoodcountsView.setText(String.valueOf(dItem.getFoodcounts()));
				
				//帐单数
				tv_salebillcountsView.setTextColor(Color.GREEN);
				tv_salebillcountsView.setText(String.valueOf(dItem.getBillcounts()));
				
				for (int i = 1; i < daySaleItems.size(); i++) {
					addItemToTablelayout(daySaleItems.get(i));
				}
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected List<DaySaleItem> doInBackground(String... params) {
			
			// Runs off the UI thread. The network call blocks here, and its raw text is parsed as
			// one JSON object.
			String webparamstring = params[0];
			String content = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_querypage, webparamstring);
			List<DaySaleItem> daySaleItems = new ArrayList<DaySaleItem>();
	    	try {
	    		JSONTokener jsonTokener = new JSONTokener(content);
	    		JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
	    		String codeString = jsonObject.getString("code");
	    		// Only "success" yields data. "error" with "no datas" returns the empty list, and
	    		// any other code, error string or exception falls through to null.
	    		if (codeString.compareTo("success") == 0) {
	    			//成功
	    		    JSONArray jsonbilllistArray = jsonObject.getJSONArray("contents");
	    			//处理数据
	    			List<BillItem> billlistItems = new ArrayList<BillItem>();
        			// Each bill's id, amount, time and dish count are copied. A missing field
        			// throws, which makes the whole result null.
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
        			//统计总销售额和总的菜品数
        			float allsalemoneys=0.f;
        			int salefoodcounts = 0;
        			int salebillcounts = 0;
        			// For example, bills paying 10.0 and 5.5 with 2 and 3 dishes give a total of
        			// 15.5, 5 dishes and 2 bills.
        			for (int i = 0; i < billlistItems.size(); i++) {
        				allsalemoneys += billlistItems.get(i).getPaymentItem().getPaymoney();
        				salefoodcounts += billlistItems.get(i).getFoodcounts();
        				salebillcounts++;
        			}
        			
        			//把总数添加到数组的最前面，以区分日销售和总销售。
        			DaySaleItem daySaleItem = new DaySaleItem();
        			daySaleItem.setMoneys(allsalemoneys);
        			daySaleItem.setFoodcounts(salefoodcounts);
        			daySaleItem.setBillcounts(salebillcounts);
        			daySaleItems.add(daySaleItem);
        			//合并统计账单按照日期
        			String lastdayString = "";
        			DaySaleItem currentSaleItem = null;
        			for (int i = 0; i < billlistItems.size(); i++) {
        				BillItem billItem = billlistItems.get(i);
        				String paymentdt = billItem.getPaymentItem().getPaydt();
        				// The first 11 characters of paydt form the day key. Bills merge only
        				// while consecutive bills share a key, so the server's order decides the
        				// grouping, and a paydt shorter than 11 characters throws and turns the
        				// result into null.
        				paymentdt = paymentdt.substring(0, 11);
        				if (paymentdt.compareTo(lastdayString) != 0) {
        					//如果日期改变了，新增加一个日销售项
        					currentSaleItem = new DaySaleItem();
        					currentSaleItem.setPaydt(paymentdt);
        					lastdayString = paymentdt;
        					daySaleItems.add(currentSaleItem);
        				}
        				//累加销售额
        				currentSaleItem.setMoneys(currentSaleItem.getMoneys() + billItem.getPaymentItem().getPaymoney());
        				int thisfoodcounts = billItem.getFoodcounts();
        				currentSaleItem.setFoodcounts(currentSaleItem.getFoodcounts() + thisfoodcounts);
        				//一个数据算是一个帐单
        				currentSaleItem.setBillcounts(currentSaleItem.getBillcounts() + 1);
        			}

        			Log.d("daylistcounts", "day counts: " + daySaleItems.size());
					return daySaleItems;
	    		} else if (codeString.compareTo("error") == 0){
	    			//失败
	    			String errorString = jsonObject.getString("error-string");
	    			if (errorString.compareTo("no datas") == 0) {
	    				return daySaleItems;
	    			}
	    		}
	    	}catch (Exception e) {
	    	}
	    	
	    	return null;
		}
	}
}

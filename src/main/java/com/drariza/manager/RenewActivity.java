/*
 * Lets the user choose a renewal length, shows the resulting expiry date and price, sends the
 * amount to the WeChat payment screen, and reports a successful payment to the server as a
 * renewal. On creation, RenewPriceTask posts a price request. Its reply fills renewprice and calls
 * refreshWillUsedToDt(0), which sets allpaymoney, paymonths and _willdateString. The pay button
 * and onActivityResult read those fields, so there is no valid amount until the prices have
 * arrived. When WXPayActivity returns RESULTCODE_WXPAY_OKAY, PutRenewTask posts the renewal, and
 * only a "success" reply copies _willdateString into GlobalVar.used_to_dtstring.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.cnswybao.WebPostAndroidWorker;
import com.drariza.wxpay.WXPayActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.json.JSONTokener;

public class RenewActivity extends Activity {
	
	/**
	 * Request code for the payment screen; onActivityResult matches it together with the two
	 * result codes below.
	 */
	public static final int REQUESTCODE_RENEW = 0;
	public static final int RESULTCODE_WXPAY_OKAY = 1;
	public static final int RESULTCODE_WXPAY_CANCEL = 2;
	
	/**
	 * PAYTIMES and PAYMONTHS are parallel arrays indexed by grid position, so position 9 shows the
	 * last label and adds 12 months.
	 */
	public static final String[] PAYTIMES =new String[] {
		"1个月", "2个月","3个月", "4个月","5个月",
		"6个月", "7个月","8个月", "9个月","1 年"
	};
	
	public static final int[] PAYMONTHS = new int[] {
		1, 2, 3, 4, 5, 6, 7, 8, 9, 12
	};
	
	/**
	 * Stays all zero until RenewPriceTask parses the server reply; with zero prices every
	 * selection costs 0 and the pay button refuses to pay.
	 */
	private float[] renewprice = new float[4];	//1个月，1年，2年，3年的不同缴费月数的金额（单位:元）
	private GridView gridView = null;
	private TextView tv_willusedtodtView = null;
	private TextView tv_willpaymoneyTextView = null;
	
	/**
	 * Written only by refreshWillUsedToDt; the pay button sends both values, and onActivityResult
	 * sends paymonths to the server.
	 */
	private float allpaymoney = 0;
	private int paymonths = 0;
	
	/**
	 * Expiry date for the current selection, kept until the server confirms the renewal.
	 */
	private String _willdateString = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.renew);
		setTitle("续费");
		
		//设置ActionBar显示返回键
        ActionBar bar = getActionBar();
        bar.setDisplayOptions( bar.getDisplayOptions()^ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        
        TextView tv_usedtodtView = (TextView) findViewById(R.id.tv_usedtodt);
        // The stored string follows the pattern "yyyy-MM-dd HH:mm:ss", so its first 11 characters
        // are the date and the space after it.
        tv_usedtodtView.setText("当前的到期时间：" + GlobalVar.used_to_dtstring.substring(0, 11));
        
        gridView = (GridView)findViewById(R.id.gv_months);
        gridView.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_activated_1, PAYTIMES));
        gridView.setTextFilterEnabled(true);
        gridView.setChoiceMode(android.widget.AbsListView.CHOICE_MODE_SINGLE);
        // Preselects the 1-month item, matching the refreshWillUsedToDt(0) call made once the
        // prices load.
        gridView.setItemChecked(0, true);
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Marks the tapped item and recomputes the date and price, so the fields the pay
				// button reads always follow the visible selection.
				gridView.setItemChecked(position, true);
				
				refreshWillUsedToDt(position);
				
			}
		});
        
        tv_willusedtodtView = (TextView)findViewById(R.id.tv_willusedtodt);
        tv_willpaymoneyTextView = (TextView)findViewById(R.id.tv_willpaymoney);
        
        Button wxpayButton = (Button)findViewById(R.id.bt_paybyweixin);
        wxpayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//微信支付。。。。
				if(allpaymoney > 0){
					// Converts yuan to fen. For example, 12.5 gives Math.round(1250.0) = 1250,
					// held as float 1250.0, whose string "1250.0" is cut at the dot to "1250".
					float allpaymoneyfen = Math.round(allpaymoney * 100);
					String payfenString = String.valueOf(allpaymoneyfen);
					payfenString = payfenString.substring(0, payfenString.indexOf("."));
					
					// 微信支付活动。。。
					Intent intent = new Intent(RenewActivity.this, WXPayActivity.class);
					intent.putExtra("paymoney", payfenString);
					intent.putExtra("paymonths", paymonths);
					startActivityForResult(intent, REQUESTCODE_RENEW);
				}else{
					Toast.makeText(RenewActivity.this, "支付金额无效!", Toast.LENGTH_SHORT).show();
				}
			}
		});
        
        //获取不同续费月数对应的续费价格
        RenewPriceTask startregisterTask = new RenewPriceTask();
		// Query code for the server; RenewPriceTask.doInBackground passes it through unchanged.
		String paramString = "code=get-renew-price";
		String[] paramers = { paramString };
		startregisterTask.execute(paramers);
	}
	
	/**
	 * 刷新续费后到期时间的界面
	 * @param monthid
	 */
	public void refreshWillUsedToDt(int monthid){
		// Adds PAYMONTHS[monthid] months to the current expiry date and then prices that count.
		// Calendar.add clamps the day, so day 31 moved into a 30-day month becomes day 30.
		Date willdate = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		try {
			willdate = df.parse(GlobalVar.used_to_dtstring);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		cal.setTime(willdate);
		cal.add(Calendar.MONTH, PAYMONTHS[monthid]);
		willdate = cal.getTime();
		String willdateString = df.format(willdate);
		tv_willusedtodtView.setText("续费后到期时间：" + willdateString.substring(0, 11));
		
		_willdateString = willdateString;
		
		// For 1–9 months the monthly price is scaled and rounded to cents: 9.99 × 3 →
		// round(2997.0) = 2997 → 29.97. For 10–12 months the flat one-year price applies. The
		// 13–24 and 25–36 ranges use the two- and three-year prices, but PAYMONTHS never reaches
		// them.
		allpaymoney = 0;
		paymonths = PAYMONTHS[monthid];
		if(paymonths >= 1 && paymonths <= 9){
			allpaymoney = Math.round(renewprice[0] * 100 * paymonths) / 100f;
		}
		if(paymonths >= 10 && paymonths <= 12){
			allpaymoney = renewprice[1];
		}
		if(paymonths >= 13 && paymonths <= 24){
			allpaymoney = renewprice[2];
		}
		if(paymonths >= 25 && paymonths <= 36){
			allpaymoney = renewprice[3];
		}
		
		tv_willpaymoneyTextView.setText("共计：" + allpaymoney + " 元");
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data){
		// Only a successful payment posts the renewal, for the months chosen when pay was tapped.
		if(requestCode == REQUESTCODE_RENEW && RESULTCODE_WXPAY_OKAY == resultCode){
			PutRenewTask startregisterTask = new PutRenewTask();
			String paramString = "code=renew&phone=" + GlobalVar.current_phone + "&months=" + paymonths;
			String[] paramers = { paramString };
			startregisterTask.execute(paramers);
		}else if(requestCode == REQUESTCODE_RENEW && RESULTCODE_WXPAY_CANCEL == resultCode){
			Toast.makeText(RenewActivity.this, "支付失败???", Toast.LENGTH_LONG).show();
		}else{
			// Any other request or result code gets the default handling.
			super.onActivityResult(requestCode,resultCode,data);
		}
	}
	
	//菜单选择
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		  switch (item.getItemId()) {
		  //点击ActionBar返回键
		  case android.R.id.home:
			  finish();
			  break;
		  default:
			  break;
		  }
		  return super.onOptionsItemSelected(item);
		 }

	/**
	 * Posts the renewal in the background and shows the outcome on the UI thread; any reply other
	 * than exactly "success" gets the failure dialog.
	 */
	private class PutRenewTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(RenewActivity.this, "",
					"正在更新数据，请稍候...");
		}
		
		@Override
		protected void onPostExecute(String webcontents) {
			if(dialog != null){
				dialog.dismiss();
			}
			if(webcontents.compareTo("success") == 0){
				// The local expiry date advances only after the server confirms.
				GlobalVar.used_to_dtstring = _willdateString;
				
				//弹出续费成功对话框
				View okaydlgView = LayoutInflater.from(RenewActivity.this)
						.inflate(R.layout.okdlg, null);	
				final AlertDialog adDialog = new AlertDialog.Builder(RenewActivity.this)
				                    .setCancelable(false)
									.setView(okaydlgView)
									.create();
				adDialog.setCanceledOnTouchOutside(false);
				adDialog.show();	//必须要放在setLayout之前
				
				adDialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.okaydialog_width),
						WindowManager.LayoutParams.WRAP_CONTENT);
				
				TextView tv_okaydlgtitle = (TextView)okaydlgView.findViewById(R.id.tv_okaydlgtitle);
				tv_okaydlgtitle.setText("你的续费成功");
				
				Button okaybtnButton = (Button) okaydlgView.findViewById(R.id.bt_okaydlgok);
				okaybtnButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closing the dialog also finishes the activity and returns to the
						// previous screen.
						adDialog.cancel();
						RenewActivity.this.finish();
					}
				});
			}else{
				AlertDialog adDialog = new AlertDialog.Builder(RenewActivity.this)
				.setMessage("你的支付成功.但数据没有更新到服务器,请联系我们的客服人员!")
				.setCancelable(false)
				.setPositiveButton(R.string.okay,
						new DialogInterface.OnClickListener() {
		 					public void onClick(DialogInterface dialog,
									int whichButton) {
		 						// Payment went through but the server did not record it, so the
		 						// message asks the user to contact support before the screen
		 						// closes.
		 						RenewActivity.this.finish();
		 					}
		 				}).create();
				adDialog.setCanceledOnTouchOutside(false);
				adDialog.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			String webparamstring = params[0];
			String content = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_registeruser,
					webparamstring);
			
			return content;
		}
	}
	
	//获取服务器上不同缴费月数对应的续费金额
	private class RenewPriceTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(RenewActivity.this, "",
					"正在准备数据，请稍候...");
		}
		
		/**
		 * Expects a JSON object with "code" and four price fields, read in the order renewprice
		 * uses. A non-success code closes the screen. A parse error or a missing field is
		 * swallowed, which leaves the prices at zero.
		 */
		@Override
		protected void onPostExecute(String webcontents) {
			if(dialog != null){
				dialog.dismiss();
			}
			//解析JSON结果
			try{
				JSONTokener jsonTokener = new JSONTokener(webcontents);
				JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
				
				if(jsonObject.getString("code").compareTo("success") == 0){
					renewprice[0] = (float)jsonObject.getDouble("onemonth");
					renewprice[1] = (float)jsonObject.getDouble("oneyear");
					renewprice[2] = (float)jsonObject.getDouble("twoyear");
					renewprice[3] = (float)jsonObject.getDouble("threeyear");
					// Computes the date and price for the preselected first item.
					refreshWillUsedToDt(0);
				}else{
					RenewActivity.this.finish();
				}
			}catch(Exception e){
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			// Both tasks post to the same URL constant and differ only in their code parameter.
			String webparamstring = params[0];
			String content = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_registeruser,
					webparamstring);
			
			return content;
		}
	}
	
}

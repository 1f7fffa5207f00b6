/*
 * Takes a paper order (a quantity from a spinner plus name, phone and address), checks that the
 * three text fields are not empty, URL-encodes them and posts one form string through SendBuyTask.
 * The task shows a progress dialog, posts on a worker thread, then closes the screen only when the
 * reply is exactly "success". The spinner position is turned into a roll count through the
 * papercounts table.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.drariza.cnswybao.R;
import com.drariza.cnswybao.WebPostAndroidWorker;

import java.net.URLEncoder;

public class BuyPaperActivity extends Activity {
	private Spinner 	spinner = null;
	private EditText 	et_nameText = null;
	private EditText 	et_telText = null;
	private EditText 	et_addressText = null;
	
	/**
	 * Paper counts offered, indexed by spinner position: position 0 is 3 and position 8 is 100.
	 */
	private int[] papercounts = {3, 5, 10, 15 ,20, 25, 30, 50, 100};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.buypaper);
		setTitle("购买卷纸");
		
		{
			ActionBar actionbar = getActionBar();
			actionbar.setDisplayOptions(actionbar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		}
		
		spinner = (Spinner)this.findViewById(R.id.sp_buycounts);
		et_nameText = (EditText)findViewById(R.id.et_buyname);
		et_telText = (EditText)findViewById(R.id.et_buytel);
		et_addressText = (EditText)findViewById(R.id.et_buyaddress);
		
		// Preselects position 2, which papercounts maps to 10.
		spinner.setSelection(2);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.buy_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.sendbuy_item:
			{
				
				int counts = papercounts[spinner.getSelectedItemPosition()];
				
				String nameString = et_nameText.getText().toString().trim();
				// Each empty check shows a toast and breaks out of the switch, so nothing is sent
				// and the base handler still runs.
				if(nameString.length()<=0){
					Toast.makeText(BuyPaperActivity.this, "姓名不能为空?", Toast.LENGTH_SHORT).show();
					break;
				}
					
				String telString = et_telText.getText().toString().trim();
				if(telString.length()<=0){
					Toast.makeText(BuyPaperActivity.this, "电话不能为空?", Toast.LENGTH_SHORT).show();
					break;
				}

				String addressString = et_addressText.getText().toString().trim();
				if(addressString.length()<=0){
					Toast.makeText(BuyPaperActivity.this, "地址不能为空?", Toast.LENGTH_SHORT).show();
					break;
				}
				
				try {
					// Values are encoded as UTF-8 so characters such as spaces, "&" and "=" cannot
					// break the form string.
					nameString = URLEncoder.encode(nameString, "utf-8");
					telString = URLEncoder.encode(telString, "utf-8");
					addressString = URLEncoder.encode(addressString, "utf-8");
				
					SendBuyTask sendBuyTask = new SendBuyTask();
					// Example: position 2 gives
					// "code=buy&type=1&name=...&tel=...&address=...&counts=10"; type 1 marks a
					// paper order.
					String 		paramString = "code="+"buy"+"&type="+String.valueOf(1) + "&name="+nameString+"&tel="+telString+"&address="+addressString+"&counts="+String.valueOf(counts);
					String[] 	paramers = {paramString};
					
					sendBuyTask.execute(paramers);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}break;
		}
		// The base class result is returned for every item, including after a send has been
		// started.
		result = super.onOptionsItemSelected(item);
		return result;
	}
	/**
	 * Sends one form string: onPreExecute and onPostExecute run on the UI thread, doInBackground
	 * on a worker thread.
	 */
	private class SendBuyTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(BuyPaperActivity.this, "", "正在发送数据，请稍候...");
		}

		@Override
		protected void onPostExecute(String webcontents) {
			if (dialog != null)
				dialog.dismiss();
			// Only an exact "success" reply closes the screen; any other reply keeps the filled
			// form for a retry.
			if (webcontents.compareTo("success") == 0) {
				Toast.makeText(BuyPaperActivity.this, "购买发送成功!", Toast.LENGTH_LONG).show();
				BuyPaperActivity.this.finish();
			} else {
				Toast.makeText(BuyPaperActivity.this, "购买发送失败?", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			String contents = ""; // 返回的结果
			String webparamstring = params[0];
			// Posts the form string to weburl_buyprinterpage and passes the reply text on to
			// onPostExecute.
			contents = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_buyprinterpage, webparamstring);
			return contents;
		}

	}
}

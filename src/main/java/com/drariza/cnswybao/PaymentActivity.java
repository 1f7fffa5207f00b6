/*
 * Checkout screen that computes the amount due from the food and service totals passed in. It lets
 * the user waive the service charge, drop the fractional part or enter a deduction, then checks
 * the cash tendered. Each adjustment changes one field and calls refreshMoneys, which recomputes
 * _paymoney from all four amounts and redraws the labels. The fraction drop is the one step that
 * reads the current _paymoney, so its result depends on what was applied before it. On a
 * sufficient payment the six figures go back to the caller as a float array and the screen
 * finishes.
 */
package com.drariza.cnswybao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class PaymentActivity extends Activity{
	
	private TextView tv_willpaymoney = null;
	private TextView tv_servicemoney = null;
	private TextView tv_lingtoumoney = null;
	private TextView tv_kouchumoney = null;
	
	private EditText et_realpaymoney = null;
	
	private Button bt_clearservicemoney = null;
	private Button bt_clearlingtoumoney = null;
	private Button bt_kouchumoney = null;
	private Button bt_payment = null;
	
	/**
	 * Amounts are in yuan as floats. _paymoney is set only in refreshMoneys, always derived from
	 * the other four.
	 */
	private float _foodmoney = 0f;
	private float _servicemoney = 0f;
	
	private float _lingtoumoney = 0f;
	private float _kouchumoney = 0f;
	private float _paymoney = 0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.payment);
		
		this.setTitle("结账");
		
		Intent intent = this.getIntent();
		// A missing extra defaults to 0, so with no extras the amount due is 0 and the service
		// button is hidden.
		_foodmoney = intent.getFloatExtra("foodmoney", 0f);
		_servicemoney = intent.getFloatExtra("servicemoney", 0f);
		
		tv_willpaymoney = (TextView)this.findViewById(R.id.tv_willpaymoney);
		tv_servicemoney = (TextView)this.findViewById(R.id.tv_servicemoney);
		tv_lingtoumoney = (TextView)this.findViewById(R.id.tv_lingtoumoney);
		tv_kouchumoney = (TextView)this.findViewById(R.id.tv_kouchumoney);
		
		et_realpaymoney = (EditText)this.findViewById(R.id.et_realpaymoney);
		
		bt_clearservicemoney = (Button)this.findViewById(R.id.bt_setfuwumoney);
		bt_clearlingtoumoney = (Button)this.findViewById(R.id.bt_clearlingtou);
		bt_kouchumoney = (Button)this.findViewById(R.id.bt_kouchumoney);
		bt_payment = (Button)this.findViewById(R.id.bt_payment);
		
		et_realpaymoney.setText("");
		
		// With no service charge there is nothing to waive, so the button is removed from the
		// layout rather than disabled.
		if(_servicemoney <= 0){
			bt_clearservicemoney.setVisibility(View.GONE);
		}
		refreshMoneys();
		
		bt_clearservicemoney.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				_servicemoney = 0f;
				// Disabling makes the waiver one-way; the charge cannot be restored on this
				// screen.
				bt_clearservicemoney.setEnabled(false);
				refreshMoneys();
			}
			
		});
		
		bt_clearlingtoumoney.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Drop the fractional part of the amount due
				String paymoneyString = String.valueOf(_paymoney);
				// The text from the last dot onward parses as the fraction: a due of 90.6 gives
				// ".6", so 0.6 is subtracted and the due becomes 90.0. The fraction comes from the
				// due as it stands, after any deduction or waiver already applied, and the button
				// is disabled afterwards so this runs once.
				String submoneyString = paymoneyString.substring(paymoneyString.lastIndexOf("."));
				_lingtoumoney = Float.parseFloat(submoneyString);
				
				bt_clearlingtoumoney.setEnabled(false);
				refreshMoneys();
			}
			
		});
		
		bt_kouchumoney.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				View kouchuView = getLayoutInflater().inflate(R.layout.kouchumoney, null);
				final EditText et = (EditText)kouchuView.findViewById(R.id.et_kouchum);
				// An earlier deduction is prefilled and preselected, so typing replaces it instead
				// of extending it.
				if(_kouchumoney > 0f){
					et.setText(String.valueOf(_kouchumoney));
					et.setSelectAllOnFocus(true);
				}
				new AlertDialog.Builder(PaymentActivity.this)
				.setTitle("请输入扣除的金额")
				.setView(kouchuView)
				.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String numberString = et.getText().toString();
						// Input made only of dots is ignored, and a value of 0 or less keeps the
						// earlier deduction. A deduction can therefore be changed but not removed.
						if(numberString.replace(".", "").length() > 0){
							float newkoumoney = Float.parseFloat(numberString);
							if(newkoumoney > 0f){
								_kouchumoney = newkoumoney;
								refreshMoneys();
							}
						}
					}
		        })
		        .setNegativeButton("取消", null)
		        .setCancelable(false).show();
			}
			
		});
		
		bt_payment.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				String realpayString = et_realpaymoney.getText().toString();
				// Blank input does nothing and shows no message.
				if(realpayString.trim().replace(".", "").length() > 0){
					float realpay = Float.parseFloat(realpayString);
					// The tendered amount is compared with a due that refreshMoneys has already
					// rounded to two places.
					if(realpay < _paymoney){
						Toast.makeText(PaymentActivity.this, "实付金额不够!", Toast.LENGTH_LONG).show();
					}else{
						// Change is worked in hundredths and rounded to the fen. Paying 100 against
						// 87.5 gives (10000 - 8750) / 100 = 12.5.
						float zhaoling = Math.round(realpay*100 - _paymoney*100)/100f;
						// The receiver depends on this order: due, service, dropped fraction,
						// deduction, tendered, change.
						float[] pays = {_paymoney,_servicemoney,_lingtoumoney,_kouchumoney,realpay,zhaoling};
						Intent intent = new Intent();
						intent.putExtra("payment", pays);
						// This result is set only here. Leaving through the menu finishes with
						// no result.
						PaymentActivity.this.setResult(ShowBillActivity.RESULTCODE_PAYMENT,intent);
						PaymentActivity.this.finish();
					}
				}
			}
			
		});
	}
	
	private void refreshMoneys(){
		
		// Amount due is food plus service, minus the dropped fraction, minus the deduction. For
		// example 88.6 + 10 - 0.6 - 8 = 90.0, rounded to the fen. Nothing keeps it from going below zero.
		_paymoney = Math.round((((_foodmoney+_servicemoney)-_lingtoumoney)-_kouchumoney)*100)/100f;
		
		// All four labels are redrawn on each call, so the display always matches the fields after
		// any adjustment.
		tv_willpaymoney.setText(String.valueOf(_paymoney));
		tv_servicemoney.setText(String.valueOf(_servicemoney));
		tv_lingtoumoney.setText(String.valueOf(_lingtoumoney));
		tv_kouchumoney.setText(String.valueOf(_kouchumoney));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = true;
		switch(item.getItemId()){
		// Both the menu's back item and the home button finish without setting a result.
		case R.id.mback_item:
		case android.R.id.home:
			finish();
			break;
		default:
			flag = super.onOptionsItemSelected(item);
		}
			
		
		return flag;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.back_menu, menu);
        return true;
    }

}

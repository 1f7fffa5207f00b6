/*
 * Lets the user pick a payment method and returns it to the caller as the int extra "pay": 0 for
 * the cash layout, 1 and 2 for the other two. Each tappable layout sets RESULT_OK with its value
 * and finishes at once.
 */
package com.drariza.cnswybao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class ChoosePayActivity extends Activity {
	private LinearLayout paycashLayout = null;//现金支付
	private LinearLayout payaliLayout = null;//支付宝
	private LinearLayout payweixinLayout = null;//微信
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choosepay);
		setTitle("选择支付方式");
		paycashLayout = (LinearLayout) findViewById(R.id.bt_pay_cash);
		paycashLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("pay", 0);
				// All three choices share RESULT_OK, so the caller tells them apart only by the
				// pay value.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		payaliLayout = (LinearLayout) findViewById(R.id.bt_pay_ali);
		payaliLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("pay", 1);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		payweixinLayout = (LinearLayout) findViewById(R.id.bt_pay_wx);
		payweixinLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("pay", 2);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
	}
}

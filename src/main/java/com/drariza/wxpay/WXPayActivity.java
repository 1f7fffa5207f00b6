/*
 * Stand-in for the WeChat Pay screen. WeChat Pay is an outside billing service that cannot be
 * reached here, so this screen takes no money: it shows the amount and answers unpaid
 * (RenewActivity.RESULTCODE_WXPAY_CANCEL). Only a test may set "paid" to make it answer paid.
 */
package com.drariza.wxpay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drariza.cnswybao.R;
import com.drariza.manager.RenewActivity;

import java.text.DecimalFormat;

public class WXPayActivity extends Activity {

	/** Set only by tests: when true the stand-in answers paid. */
	public static boolean paid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wxpay);
		setTitle("微信支付");

		//金额单位为分，显示为元
		String paymoney = getIntent().getStringExtra("paymoney");
		// Long.parseLong throws if the extra is missing or not whole digits; "990" shows as 9.90
		// and "30000" as 300.00.
		String yuan = new DecimalFormat("0.00").format(Long.parseLong(paymoney) / 100.0);
		TextView tv_promit = (TextView) findViewById(R.id.tv_promit);
		// The prompt reflects the same paid flag that picks the result code below.
		tv_promit.setText("支付金额：" + yuan + " 元\n" + (paid ? "已支付" : "未支付"));

		// The result is set at creation, before any tap, so leaving by the quit button or by Back
		// returns the same code.
		setResult(paid ? RenewActivity.RESULTCODE_WXPAY_OKAY : RenewActivity.RESULTCODE_WXPAY_CANCEL);

		findViewById(R.id.bt_quitpay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish hands the code set in onCreate back to the caller.
				finish();
			}
		});
	}
}

/*
 * Registers a user in two steps: get a six-digit code, then submit the phone number, that code and
 * the password typed twice. The send button stores a random code and the number it was made for,
 * then hands both to SendDuanXinTask. The register button checks its inputs against that stored
 * state and, if all pass, posts them through RegisterUserTask. Both tasks run the network call off
 * the UI thread behind a progress dialog that onPostExecute dismisses.
 */
package com.drariza.cnswybao;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;

public class RegisterActivity extends Activity {
	private EditText et_phoneEditText = null;
	private EditText et_yangzhengmaEditText = null;
	private EditText et_password1 = null;
	private EditText et_password2 = null;
	
	private Button bt_sendyangzhengmaButton = null;
	private Button bt_startregisterButton = null;

	/**
	 * Null until the send button produces a code, and register refuses to go on while it stays
	 * null. A later send replaces it, so only the newest code is accepted.
	 */
	private String hadsendyanzhengmaString = null;
	/**
	 * The number the last code was made for. Register compares it with the phone field, so editing
	 * the number after sending forces a resend.
	 */
	private String wantregisterphoneString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		initSystemBar(this);

		et_phoneEditText = (EditText) this.findViewById(R.id.edit_phone);
		et_yangzhengmaEditText = (EditText) this
				.findViewById(R.id.edit_yanzhengma);
		et_password1 = (EditText) this.findViewById(R.id.edit_password1);
		et_password2 = (EditText) this.findViewById(R.id.edit_password2);
		
		bt_sendyangzhengmaButton = (Button) this.findViewById(R.id.bt_sendyanzhengma);
		bt_sendyangzhengmaButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wantregisterphoneString = et_phoneEditText.getText().toString();
				// Only the length is checked, so any 11-character entry passes. Anything else
				// shows a toast and sends nothing.
				if (11 == wantregisterphoneString.length()) {
					// six-digit code in the range 100000..999999
					int mobile_code = new SecureRandom().nextInt(900000) + 100000;
					hadsendyanzhengmaString = String.valueOf(mobile_code);
					String content = new String("您的验证码是：【" + mobile_code + "】。请不要把验证码泄露给其他人。如非本人操作，可不用理会！感谢你使用我们的服务！");
					SendDuanXinTask sendMsgTask = new SendDuanXinTask();
					String[] paramers = { wantregisterphoneString, content };
					sendMsgTask.execute(paramers);
				}
				else {
					Toast.makeText(RegisterActivity.this, "电话号码无效!", Toast.LENGTH_SHORT).show();
				}
			}});
		bt_startregisterButton = (Button) this.findViewById(R.id.bt_registernewuser);
		bt_startregisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newphoneString = et_phoneEditText.getText().toString();
				String newyangzhengmaString = et_yangzhengmaEditText.getText().toString();
				String newpassword1 = et_password1.getText().toString();
				String newpassword2 = et_password2.getText().toString();
				
				// Checks run in order and stop at the first failure: a code exists, the phone is
				// unchanged, the code matches, then password length and equality.
				if (hadsendyanzhengmaString == null) {
					Toast.makeText(RegisterActivity.this, "请发送验证码!", Toast.LENGTH_SHORT).show();
				}
				else if (wantregisterphoneString.compareTo(newphoneString) != 0) {
					Toast.makeText(RegisterActivity.this, "电话号码与接收验证码的不一样!", Toast.LENGTH_SHORT).show();
				}
				else if (hadsendyanzhengmaString.compareTo(newyangzhengmaString) != 0) {
					Toast.makeText(RegisterActivity.this, "验证码错误!", Toast.LENGTH_SHORT).show();
				}
				else if (newpassword1.length() >= 6 && newpassword2.length() >= 6) {
					if (newpassword1.compareTo(newpassword2) != 0) {
						Toast.makeText(RegisterActivity.this, "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
					}
					else {
						//执行注册
						RegisterUserTask startregisterTask = new RegisterUserTask();
						// Uri.encode escapes characters such as & and =, so a password like
						// "a&b=c" cannot split into extra form fields.
						String paramString = "code=register-user&phone="+Uri.encode(newphoneString)+"&password="+Uri.encode(newpassword1);
						String[] paramers = { paramString };
						startregisterTask.execute(paramers);
					}
				}
				else {
					Toast.makeText(RegisterActivity.this, "密码至少6位数!", Toast.LENGTH_SHORT).show();
				}
				}});
	}

	/**
	 * Asks for a translucent status bar only on KitKat or newer, where FLAG_TRANSLUCENT_STATUS
	 * exists. On older versions the window is left unchanged.
	 */
	public static void initSystemBar(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(activity, true);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setTranslucentStatus(Activity activity, boolean on) {
		Window win = activity.getWindow();
		android.view.WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
	
	/**
	 * Posts the prepared form string to the registration URL and turns the reply into either a
	 * success dialog or an error alert.
	 */
	private class RegisterUserTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(RegisterActivity.this, "", "正在注册，请稍候...");
		}
		
		@Override
		protected void onPostExecute(String resultString) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// Only the exact reply "success" counts as success. Any other text, known or not, goes
			// to the failure branch.
			if (resultString.compareTo("success") == 0) {
				View okaydlgView = View.inflate(RegisterActivity.this, R.layout.okdlg, null);
				// The dialog cannot be cancelled and ignores touches outside it, so the only way
				// out is its button, which also closes the activity.
				final AlertDialog adDialog =new AlertDialog.Builder(RegisterActivity.this).setCancelable(false).setView(okaydlgView).create();
				adDialog.setCanceledOnTouchOutside(false); //点击窗口外围和按返回，均不响应
				adDialog.show();
				adDialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.okaydialog_width), WindowManager.LayoutParams.WRAP_CONTENT);
				TextView newtitleTextView = (TextView)okaydlgView.findViewById(R.id.tv_okaydlgtitle);
				newtitleTextView.setText("注册成功");
				Button okaybtnButton = (Button)okaydlgView.findViewById(R.id.bt_okaydlgok);
				okaybtnButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						adDialog.cancel();
						RegisterActivity.this.finish();
					}});
			}
			else {
				// Two known error replies get readable messages. Any other reply is shown exactly
				// as received.
				String errorMessage = resultString;
				if (resultString.compareTo("error//phone") == 0)
					errorMessage = "此用户已经存在";
				else if (resultString.compareTo("error//register") == 0)
					errorMessage = "数据库读写失败";
				
				AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this)
				.setMessage("注册失败? - " + errorMessage).setPositiveButton(R.string.okay, null).create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// 注册用户
			String webparamstring = params[0];
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_registeruser, webparamstring);
		}
	}

	/**
	 * Passes the phone number and message text to WebPostAndroidWorker.sendDuanXinCode and reports
	 * the reply in a toast. It never touches the stored code, so the code stays set even when
	 * sending fails.
	 */
	private class SendDuanXinTask extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog
					.show(RegisterActivity.this, "", "正在发送验证码，请稍候...");
		}
		@Override
		protected void onPostExecute(String result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			if (result.compareTo("success") == 0) {
				Toast.makeText(RegisterActivity.this, "发送成功!", Toast.LENGTH_LONG)
						.show();
			} else {
				Toast.makeText(RegisterActivity.this, "发送失败?", Toast.LENGTH_LONG)
				.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			String phoneString = params[0];
			String duanxinString = params[1];
			return WebPostAndroidWorker.sendDuanXinCode(phoneString, duanxinString);
		}
	}
}

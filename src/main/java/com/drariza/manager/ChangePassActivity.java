/*
 * Lets a user change their account password. The screen pre-fills the phone field from
 * GlobalVar.current_phone and checks the two new-password entries locally. It then builds a
 * URL-encoded form string and hands it to ChangePassTask. The task shows a progress dialog and
 * posts the string through WebPostAndroidWorker to its password page off the main thread. On
 * return it shows either a confirmation dialog whose button closes the screen, or an alert
 * carrying the reply, with known error codes replaced by readable messages.
 */
package com.drariza.manager;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.cnswybao.WebPostAndroidWorker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ChangePassActivity extends Activity {
	private EditText et_phoneEditText = null;
	private EditText et_oldpassEditText = null;
	private EditText et_password1 = null;
	private EditText et_password2 = null;
	private Button bt_changepassButton = null;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.changepass);
		
		setTitle("返回");
		
		ActionBar actionBar = getActionBar();
		// XOR flips the home-as-up bit from its current value, and the mask argument limits the
		// change to that one bit so the other display options stay as they are.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		
		
		et_phoneEditText = (EditText)findViewById(R.id.edit_phone);
		et_phoneEditText.setText(GlobalVar.current_phone);
		et_oldpassEditText = (EditText)findViewById(R.id.edit_oldpassword);
		et_password1 = (EditText)findViewById(R.id.edit_password1);
		et_password2 = (EditText)findViewById(R.id.edit_password2);
		// The button that starts the change uses the id bt_registernewuser from the changepass
		// layout.
		bt_changepassButton = (Button)findViewById(R.id.bt_registernewuser);
		
		bt_changepassButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String phoneString = et_phoneEditText.getText().toString();
				String oldpassword = et_oldpassEditText.getText().toString();
				String newpassword1 = et_password1.getText().toString();
				String newpassword2 = et_password2.getText().toString();
				
				// Both new entries must be at least six characters, so "12345" (length 5) is
				// refused before any request is built; the old password is not checked here.
				if (newpassword1.length() < 6 || newpassword2.length() < 6) {
					Toast.makeText(ChangePassActivity.this, "密码至少6位数!", Toast.LENGTH_SHORT).show();
				} else if (newpassword1.compareTo(newpassword2) != 0) {
					Toast.makeText(ChangePassActivity.this, "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
				} else {
					ChangePassTask changePassTask = new ChangePassTask();
					// Each value is encoded on its own so that characters such as & or = inside a
					// password cannot split the query into extra fields.
					String paramString = "code=changepassword" + "&phone=" + encodeParam(phoneString) + "&oldpassword=" + 
							encodeParam(oldpassword) + "&newpassword=" + encodeParam(newpassword1);
					// The task receives the whole query as its single parameter, which
					// doInBackground reads back as params[0].
					String[] paramers = new String[1];
					paramers[0] = paramString;
					changePassTask.execute(paramers);
				}
				
			}
		});
		
	}
	
	
	/**
	 * Percent-encodes in UTF-8, so "a&b c" becomes "a%26b+c"; Java always supports UTF-8, so the
	 * fallback that returns the raw value is not reached in practice.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up arrow arrives as android.R.id.home and closes this screen, returning
		// to the one below it.
		case android.R.id.home:
			this.finish();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}


	private class ChangePassTask extends AsyncTask<String, Void, String> {
		/**
		 * Kept in a field so onPostExecute can dismiss the dialog opened in onPreExecute; both
		 * callbacks run on the main thread.
		 */
		private ProgressDialog dialog = null;
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(ChangePassActivity.this, "", "正在处理数据，请稍候...");
		}
		
		@Override
		protected void onPostExecute(String webcontents) {
			if (null != dialog) {
				dialog.dismiss();
			}
			
			// Only the exact reply "success" counts as a completed change; any other text goes to
			// the failure alert.
			if (0 == webcontents.compareTo("success")) {
				View okaydlgView = LayoutInflater.from(ChangePassActivity.this).inflate(R.layout.okdlg, null);
				final AlertDialog adDialog = (new AlertDialog.Builder(ChangePassActivity.this)
						.setCancelable(false).setView(okaydlgView)).create();
				adDialog.setCanceledOnTouchOutside(false);
				adDialog.show();
				// The width can only be set after show(), once the dialog window exists; the
				// height follows the content.
				adDialog.getWindow().setLayout(
						getResources().getDimensionPixelSize(R.dimen.okaydialog_width), 
						LayoutParams.WRAP_CONTENT);
				((TextView)okaydlgView.findViewById(R.id.tv_okaydlgtitle)).setText("密码更改成功");
				
				Button okaybtnButton = (Button)okaydlgView.findViewById(R.id.bt_okaydlgok);
				okaybtnButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						adDialog.cancel();
						ChangePassActivity.this.finish();
					}
				});
			} else {
				// The three known error codes are swapped for readable messages, and any other
				// reply text is shown as received.
				if (0 == webcontents.compareTo("error//phone")) {
					webcontents = "此用户不存在";
				} else if (0 == webcontents.compareTo("error//password")) {
					webcontents = "用户旧密码不正确";
				} else if (0 == webcontents.compareTo("error//changepassword")) {
					webcontents = "数据库读写失败";
				}
				AlertDialog alertDialog = (new AlertDialog.Builder(ChangePassActivity.this)
						.setMessage("密码更改失败? - " + webcontents))
						.setPositiveButton(R.string.okay, null).create();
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
			// Runs on a worker thread, and the returned string becomes the argument to
			// onPostExecute.
			String webparamstring = params[0];
			
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_passwordpage, webparamstring);
		}
	}
}

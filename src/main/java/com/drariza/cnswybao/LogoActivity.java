/*
 * Start-up and login screen. On create it checks that Wi-Fi or mobile data is up, then asks the
 * server for its state. Replies come back through mHandler, keyed by msg.what. A "connected" reply
 * with no newer version and type 0 sets isconnected, and only then does the enter button send the
 * phone number and password for checking. A successful login stores the phone number and remaining
 * days in GlobalVar and opens either the main seats screen or the renewal screen. The phone number
 * that logged in is saved in preferences on destroy, and the next launch fills it in again.
 */
package com.drariza.cnswybao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.manager.RenewActivity;
import com.drariza.utils.PreferenceUtils;

import org.json.JSONObject;
import org.json.JSONTokener;

public class LogoActivity extends Activity {
	/**
	 * The request code used when starting SeatsMainActivity, together with the two result codes
	 * that onActivityResult handles when that screen returns.
	 */
	public static final int REQUESTCODE_LOGODING = 0;
	public static final int RESULTCODE_SYSTEMSET = 1;
	public static final int RESULTCODE_QUIT = 2;

	private LinearLayout waitLinearLayout = null;
	private TextView tv_waitpromit = null;
	private TextView tv_promit = null;
	private ImageButton ib_enter = null;
	private EditText et_zhanghao = null;
	private EditText et_password = null;
	private TextView tv_fogetpasswordView = null;
	private TextView tv_registeruserView = null;
	private TextView tv_gethelpView = null;

	/**
	 * Gate for the enter button; it is reset to false before every connection check and set true
	 * only by a suitable 101 reply.
	 */
	private boolean isconnected = false;// 服务器是否联通
	/**
	 * Phone number captured at login time and copied to GlobalVar.current_phone when case 102
	 * arrives.
	 */
	private String zhanghao = null;
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Failure path: the message text comes from the "content" key of the message's Bundle;
			// the button is enabled again, but isconnected is cleared, so clicks do nothing until
			// a new connection check succeeds.
			case -1:
				String retstring = msg.getData().getString("content");
				isconnected = false;
				waitLinearLayout.setVisibility(View.GONE);
				tv_promit.setVisibility(View.VISIBLE);// tipTextView
				tv_promit.setTextColor(Color.RED);
				tv_promit.setText(retstring);
				ib_enter.setEnabled(true);
				break;
			case 101:
				try {
					// Connection reply, read from msg.obj as a JSON object. A missing key or a
					// parse failure drops to the catch below, which shows the red error text.
					JSONTokener jsonTokener = new JSONTokener(msg.obj.toString());
					JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();

					final String stateString = jsonObject.getString("state");
					int type = jsonObject.getInt("type");
					final String versionString = jsonObject.getString("version");
					final String apkurlString = jsonObject.getString("apkurl");
					final String infoString = jsonObject.getString("info");

					if (stateString.compareTo("connected") == 0) {
						waitLinearLayout.setVisibility(View.GONE);
						tv_promit.setVisibility(View.VISIBLE);
						tv_promit.setTextColor(Color.GREEN);
						tv_promit.setText("服务器连接正常！");

						// If the server offers a newer version, only the upgrade dialog is shown
						// and isconnected stays false, so login stays blocked. Version strings
						// that are not purely dotted numbers make compareVersion throw, and the
						// catch below handles that.
						if (compareVersion(versionString, getVersion()) > 0) {
							AlertDialog alertDialog = new AlertDialog.Builder(LogoActivity.this)
									.setMessage("有升级，最新版本：" + versionString).setCancelable(true)
									.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											// File name for the download, for example version
											// "1.2" gives SwyPhoneNet1.2.apk.
											String saveapkname = "SwyPhoneNet" + versionString + ".apk";
											upgradesoftware(apkurlString, saveapkname);
										}
									}).create();
							alertDialog.setCanceledOnTouchOutside(false);
							alertDialog.show();
						} else {
							// Only type 0 unlocks login; any other type still shows the notice but
							// keeps the button inert.
							if (type == 0) {
								isconnected = true;
							}
							// An empty info string means there is no notice to show.
							if (infoString.length() > 0) {
								AlertDialog alertDialog = new AlertDialog.Builder(LogoActivity.this).setTitle("通知")
										.setMessage(infoString).setCancelable(true)
										.setPositiveButton(R.string.okay, null).create();
								alertDialog.setCanceledOnTouchOutside(true);
								alertDialog.show();
							}
						}
					}
				} catch (Exception e) {
					waitLinearLayout.setVisibility(View.GONE);
					tv_promit.setVisibility(View.VISIBLE);
					tv_promit.setTextColor(Color.RED);
					tv_promit.setText("从服务器读写数据发生异常！");
				}
				break;
			case 102:// 成功的登录
				// Successful login: msg.obj holds the expiry text and msg.arg1 the number of days
				// left.
				waitLinearLayout.setVisibility(View.GONE);
				tv_promit.setVisibility(View.VISIBLE);// tipTextView
				tv_promit.setTextColor(Color.GREEN);
				ib_enter.setEnabled(true);
				tv_promit.setText("用户权限通过！");

				//记录当前号码，供主界面使用
				GlobalVar.current_phone=zhanghao;

				//返回用户可用到的时间，这个由服务器确定
				GlobalVar.used_to_dtstring=(String) msg.obj;
				GlobalVar.left_used_days=msg.arg1;
				// A positive day count opens the main screen for a result. Zero or less opens the
				// renewal screen instead, for example arg1 = 0 goes to RenewActivity.
				if (GlobalVar.left_used_days>0){
					Intent intent = new Intent(LogoActivity.this, SeatsMainActivity.class);
					startActivityForResult(intent, REQUESTCODE_LOGODING);
				}else {
					Intent intent = new Intent(LogoActivity.this, RenewActivity.class);
					startActivity(intent);
				}
				break;
			case 103:
				waitLinearLayout.setVisibility(View.GONE);
				tv_promit.setVisibility(View.VISIBLE);// tipTextView
				tv_promit.setTextColor(Color.RED);
				ib_enter.setEnabled(true);
				String errorString;
				// msg.arg1 selects the failure text: 1 means the account does not exist, 2 means a
				// wrong password, and any other value gives a generic failure.
				if (msg.arg1 == 1) {// 不存在此电话号码
					errorString = "此帐号不存在！";
				} else if (msg.arg1 == 2) {// 密码不正确
					errorString = "登录密码不正确！";
				} else {
					errorString = "未知错误?登录失败！";
				}
				tv_promit.setText(errorString);
				// Clearing the phone number here keeps onDestroy from saving a number that failed
				// to log in.
				GlobalVar.current_phone=null;   //表明权限登录错误
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
		//初始化全局程序路径给其它全局使用
		GlobalVar.programpath=getApplicationContext().getFilesDir().getAbsolutePath();

		PreferenceUtils preferenceUtils = new PreferenceUtils(this);
		String lastlogophone = preferenceUtils.readLastLogoPhone();
		et_zhanghao = (EditText) findViewById(R.id.et_user);
		et_zhanghao.setSelectAllOnFocus(true);
		et_password = (EditText) findViewById(R.id.et_mima);
		// Only an 11-character saved number is filled in; focus then moves to the password so the
		// user can type it at once.
		if (lastlogophone.length() == 11) {
			et_zhanghao.setText(lastlogophone);
			et_password.requestFocus();
		}

		waitLinearLayout = (LinearLayout) findViewById(R.id.layout_wait);
		tv_waitpromit = (TextView) findViewById(R.id.tv_waitpromit);

		tv_promit = (TextView) findViewById(R.id.tv_logopromit);
		ib_enter = (ImageButton) findViewById(R.id.ib_enter);
		ib_enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clicks before a successful connection check are ignored silently.
				if (isconnected) {
					tryCheckUserPermission();
				}
			}
		});
		tv_fogetpasswordView = (TextView) findViewById(R.id.tv_fogetpassword);
		tv_fogetpasswordView.setText(Html.fromHtml("<a href='#'>忘记密码</a>"));
		tv_fogetpasswordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LogoActivity.this, FoundPassActivity.class);
				startActivity(intent);
			}
		});

		tv_registeruserView = (TextView) findViewById(R.id.tv_registeruser);
		tv_registeruserView.setText(Html.fromHtml("<a href='#'>我要注册</a>"));
		tv_registeruserView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LogoActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		});

		tv_gethelpView = (TextView) findViewById(R.id.tv_gethelp);
		tv_gethelpView.setText(Html.fromHtml("<a href='#'>帮助</a>"));
		tv_gethelpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LogoActivity.this, HelpActivity.class);
				startActivity(intent);
			}
		});

		// Without any network the activity shows a toast and closes, so no server request is made.
		if (isWWWConnected(this)) {
			tryConnectToServer();
		} else {
			Toast.makeText(this, "你的网络没有连通?", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * Checks Wi-Fi first, then mobile. A null NetworkInfo counts as not connected, and any state
	 * other than CONNECTED, such as CONNECTING, returns false.
	 */
	public  boolean isWWWConnected(Context context) {
		boolean result = false;

		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mWiFiNetworkInfo = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (mWiFiNetworkInfo != null && NetworkInfo.State.CONNECTED == mWiFiNetworkInfo.getState()) {
			// 现在wifi已连接。
			result = true;
		} else {
			NetworkInfo mMobileNetworkInfo = mConnectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mMobileNetworkInfo != null
					&& NetworkInfo.State.CONNECTED == mMobileNetworkInfo
							.getState()) {
				// 现在手机网络已连接。
				result = true;
			}
		}
		return result;
	}


	// 尝试使用用户的电话号码和密码在服务器上检查用户权限
	private void tryCheckUserPermission() {
		zhanghao = et_zhanghao.getText().toString().trim();
		String password = et_password.getText().toString().trim();
		// The check runs after trimming, so an account of only spaces is also refused.
		if (zhanghao.compareTo("") == 0) {
			Toast.makeText(this, "账号不能为空！", Toast.LENGTH_LONG).show();
		} else {
			tv_promit.setText("");
			tv_waitpromit.setText(getResources().getString(R.string.waitcheckuserstring) + "...");
			waitLinearLayout.setVisibility(View.VISIBLE);
			tv_promit.setVisibility(View.GONE);// tipTextView
			// The button stays disabled until the handler's -1, 102 or 103 case enables it again.
			ib_enter.setEnabled(false);

			// Both values are URL-encoded so characters such as & or = in the password cannot
			// split the form fields.
			String paramString = "code=checkpermission&" + "phone=" + Uri.encode(zhanghao) + "&password=" + Uri.encode(password);
			WebPostAndroidWorker webPostWorker = new WebPostAndroidWorker(mHandler, 2,
					paramString);
			webPostWorker.start();
		}
	}

	private void tryConnectToServer() {
		// Cleared first so that a login attempt cannot start while the new check is pending.
		isconnected = false;// 服务器连接保护
		tv_promit.setText("");

		String paramString = "code=checkconnection";

		tv_waitpromit.setText(getResources().getString(R.string.waitconnectionstring)
				+ "...");
		waitLinearLayout.setVisibility(View.VISIBLE);
		tv_promit.setVisibility(View.GONE);// tipTextView

		WebPostAndroidWorker webPostWorker = new WebPostAndroidWorker(mHandler,
				WebPostAndroidWorker.CHECK_CONNECTION, paramString);
		webPostWorker.start();
	}

	protected void onDestroy() {
		// Saves the number only after a successful login left an 11-character value, then clears
		// the global either way.
		if(GlobalVar.current_phone!=null && GlobalVar.current_phone.length()==11){
			PreferenceUtils preferenceUtils = new PreferenceUtils(this);
			preferenceUtils.saveLastLogoPhone(GlobalVar.current_phone);
		}
		GlobalVar.current_phone=null;
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == REQUESTCODE_LOGODING && RESULTCODE_SYSTEMSET == resultCode) {
			tryConnectToServer();
		} else if (requestCode == REQUESTCODE_LOGODING && RESULTCODE_QUIT == resultCode) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// 把密码输入框清空
	@Override
	protected void onRestart() {
		super.onRestart();
		// Clears the password whenever the user comes back to this screen, so each login needs it
		// typed again.
		et_password.setText("");
	}
	//下载安装新的程序
	private void upgradesoftware(String apkUrl, String saveapkname) {
		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
		// The package is saved under the public Downloads folder, and the notification stays
		// visible after the download completes.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, saveapkname);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
		// The MIME type is looked up from the URL's file extension.
		String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(apkUrl));
		request.setMimeType(mimeString);
		downloadManager.enqueue(request);
	}

	// 按数字逐段比较版本号，"1.10" 新于 "1.9"
	private static int compareVersion(String v1, String v2) {
		// Missing parts count as 0, so "2" and "2.0" compare equal, and "1.10" against "1.9" gives
		// 10 - 9 = 1. The result is the first non-zero difference, not just -1, 0 or 1.
		String[] a = v1.split("\\."), b = v2.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int d = (i < a.length ? Integer.parseInt(a[i]) : 0) - (i < b.length ? Integer.parseInt(b[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/**
	 * Returns the installed versionName, or an empty string if the package lookup throws.
	 */
	public  String getVersion() {
		try {

			// 获取packagemanager的实例

			PackageManager packageManager = getPackageManager();

			PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);

			return packInfo.versionName;

		} catch (Exception e) {

			e.printStackTrace();

		}

		return "";

	}
}

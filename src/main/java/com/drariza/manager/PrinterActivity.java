/*
 * Manages one Bluetooth printer: the user picks a device from a list screen, its name, address and
 * paired flag are stored in preferences, and its port is opened or closed through a bound printer
 * service. Open requests return at once, while the outcome arrives later as status broadcasts that
 * drive the status text, the connect button's enabled state and the stored paired flag. mPortParam
 * holds the address and an open flag shared by the connect, disconnect and receiver code. A
 * background task fetches two purchase links at start-up and keeps each only if it is an http or
 * https URL.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.command.GpCom;
import com.gprinter.io.PortParameters;
import com.drariza.cnswybao.R;
import com.drariza.cnswybao.WebPostAndroidWorker;
import com.drariza.utils.PreferenceUtils;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PrinterActivity extends Activity {
	
	
	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them to continue
	 * with scanning, connecting or storing the picked device.
	 */
	public static final int REQUEST_ENABLE_BT_SCAN = 0;
	public static final int REQUEST_ENABLE_BT_CONNECT = 1;
	public static final int REQUEST_CONNECT_DEVICE = 2;
	/**
	 * Action the receiver listens for; its int extra connect.status carries the port state.
	 */
	public static final String ACTION_CONNECT_STATUS = "action.connect.status";
	
	/**
	 * Null until the binding completes and again after the service disconnects; open and close
	 * requests are skipped while it is null.
	 */
	private GpService mGpService = null;
	private PrinterServiceConnection conn = null;
	/**
	 * Printer slot passed to every open and close call; nothing here changes it, so slot 0 is
	 * used.
	 */
	private int mPrinterIndex = 0;
	private PortParameters mPortParam = new PortParameters();
	
	private TextView tv_printernameView = null;
	private TextView tv_printerstatusView = null;
	private Button bt_addprinter = null;
	private Button bt_connectprinter = null;
	private Button bt_delprinter = null;
	private Button bt_buyprinter = null;
	private Button bt_buypaper = null;
	
	/**
	 * Counts "none" statuses in a cycle so that only some of them are reported as failures.
	 */
	private int zerocounts = 0;
	/**
	 * Stay null unless the fetched reply holds a valid web URL; while null, the buy buttons show a
	 * toast instead of opening a browser.
	 */
	private String buyprinterUrl = null;
	private String buypaperUrl = null;
	private BuyTaobaoTask buyTaobaoTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.printer);
	    setTitle("打印机管理");

	    ActionBar mActionBar = getActionBar();
        mActionBar.setDisplayOptions(mActionBar.getDisplayOptions() ^
        		ActionBar.DISPLAY_HOME_AS_UP,
        		ActionBar.DISPLAY_HOME_AS_UP
        		);

		tv_printernameView = (TextView)findViewById(R.id.tv_printername);
		tv_printerstatusView = (TextView)findViewById(R.id.tv_printerstatus);
		bt_addprinter = (Button)findViewById(R.id.bt_addprinter);
		bt_connectprinter = (Button)findViewById(R.id.bt_connectprinter);
		bt_delprinter = (Button)findViewById(R.id.bt_clearprinter);
		
		bt_addprinter.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				getBluetoothDevice();
			}});
		bt_delprinter.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				clearPrinter();
			}});
		bt_connectprinter.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				PreferenceUtils p = new PreferenceUtils(PrinterActivity.this);
		    	String btaddressString = p.readBlutToothAddress();
				
				// A colon-separated Bluetooth address is 17 characters (6 pairs of 2 plus 5
				// colons), so any other length is refused before a request is sent; when the
				// printer is already marked paired, the click does nothing.
				if (btaddressString == null
						|| btaddressString.length() != 17) {
					messageBox("请先选择有效的蓝牙打印机");
				} else if(!p.readBlutToothState()) {
					// Disabled only while a request is out; the receiver re-enables it on the
					// second "none" status, on status 5, or on status 4.
					bt_connectprinter.setEnabled(!connectToDevice(mPrinterIndex));
				}
			}});
		
		bt_buyprinter = (Button)findViewById(R.id.bt_buyprinter);
		bt_buyprinter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(buyprinterUrl != null)
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(buyprinterUrl);
					intent.setData(content_url);
					startActivity(intent);
				}
				else
					Toast.makeText(PrinterActivity.this, "地址无效?", Toast.LENGTH_SHORT).show();
			}
		});
		bt_buypaper = (Button)findViewById(R.id.bt_buypaper);
		bt_buypaper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(buypaperUrl != null)
				{
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(buypaperUrl);
					intent.setData(content_url);
					startActivity(intent);
				}
				else
					Toast.makeText(PrinterActivity.this, "地址无效?", Toast.LENGTH_SHORT).show();
			}
		});
		
		// The port type is fixed to Bluetooth; connectToDevice passes it together with the
		// address.
		mPortParam.setPortType(PortParameters.BLUETOOTH);
		
		PreferenceUtils preferenceUtils = new PreferenceUtils(this);
		String btnameString = preferenceUtils.readBlutToothName();
		String btaddressString = preferenceUtils.readBlutToothAddress();
		
		// A printer counts as added only when both name and address are stored; the address is
		// copied into mPortParam so a later connect can use it.
		if(btnameString != null 
			&& btaddressString != null)
		{
			mPortParam.setBluetoothAddr(btaddressString);
			
			tv_printernameView.setTextColor(android.graphics.Color.WHITE);
			tv_printernameView.setText("打印机名称："+btnameString+"\n打印机地址："+btaddressString);
			if(preferenceUtils.readBlutToothState())
			{
				tv_printerstatusView.setTextColor(android.graphics.Color.WHITE);
				tv_printerstatusView.setText("打印机已经配对!");
			}
			else
			{
				tv_printerstatusView.setText("打印机未配对?");
			}
		}else{
			tv_printernameView.setText("还没有添加蓝牙打印机");
			tv_printerstatusView.setText("打印机未配对?");
		}
		
		// Binding finishes asynchronously, so a connect click before onServiceConnected finds
		// mGpService null and returns false; the receiver and the binding are both released in
		// onDestroy.
		registerBroadcast();
        connection();
        
        buyTaobaoTask = new BuyTaobaoTask();
        // The fetch runs once per creation of the screen, showing a wait dialog until it ends.
        buyTaobaoTask.execute();
	}
	
    private void connection() {
        conn = new PrinterServiceConnection();
        // The action string is limited to this app's own package, so only a service declared in
        // this app can match.
        Intent intent = new Intent("com.gprinter.aidl.GpPrintService");
        intent.setPackage(getPackageName());
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }
    
    private void registerBroadcast()
    {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(ACTION_CONNECT_STATUS);
    	registerReceiver(PrinterStatusBroadcastReceiver, filter);
    }
    
	/**
	 * Same checks as getBluetoothDevice but ends in a connect; when Bluetooth is off, the connect
	 * happens in onActivityResult after the user turns it on.
	 */
	public void checkOpenBluetoothDevice() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			messageBox("Bluetooth is not supported by the device");
		} else if (!bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent,
					REQUEST_ENABLE_BT_CONNECT);
		} else {
			connectToDevice(mPrinterIndex);
		}
	}
	
	public void getBluetoothDevice()
	{
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			messageBox("Bluetooth is not supported by the device");
		} else if (!bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT_SCAN);
		} else {
			Intent intent = new Intent(this, BluetoothDeviceList.class);
			startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
		}
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
         super.onActivityResult(requestCode, resultCode, data);
         // After Bluetooth is enabled for a scan, this continues straight to the device list, as
         // getBluetoothDevice would have done.
         if (requestCode == REQUEST_ENABLE_BT_SCAN)
         {
         	if (resultCode == RESULT_OK)
         	{
				Intent intent = new Intent(this, BluetoothDeviceList.class);
				startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
         	} else {
         		Toast.makeText(this, R.string.bluetooth_is_not_enabled,
					Toast.LENGTH_SHORT).show();
         	}
         } else if (requestCode == REQUEST_ENABLE_BT_CONNECT) {
         	if (resultCode == RESULT_OK) {
         		connectToDevice(mPrinterIndex);
         	} else {
         		Toast.makeText(this, R.string.bluetooth_is_not_enabled,
					Toast.LENGTH_SHORT).show();
         	}
         } else if (requestCode == REQUEST_CONNECT_DEVICE) {
         	if (resultCode == RESULT_OK) {
             	   // The device list returns the picked name and address in the extras btname and
             	   // btaddress.
             	   String nameString = data.getExtras().getString("btname");
             	   String address = data.getExtras().getString("btaddress");
             	   // 先关闭旧打印机的端口
             	   disConnectToDevice(mPrinterIndex);
             	   // The new address replaces the old one only after the old port is closed, and
             	   // the paired flag is reset to false so the connect button will send a request
             	   // again.
             	   mPortParam.setBluetoothAddr(address);
             	   
             	   PreferenceUtils preferenceUtils = new PreferenceUtils(this);
             	   preferenceUtils.saveBlutToothName(nameString);
					preferenceUtils.saveBlutToothAddress(address);
					preferenceUtils.saveBlutToothState(false);
			
				   tv_printernameView.setTextColor(android.graphics.Color.WHITE);
				   tv_printernameView.setText("打印机名称："+nameString+"\n打印机地址："+address); 
         		}
         	}
    }
    
	private void messageBox(String message) {
		Toast.makeText(getApplicationContext(),message,Toast.LENGTH_SHORT).show();
	}
	
	private static boolean isWebUrl(String url) {
		String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	/**
	 * Wipes the stored printer and marks it unpaired, then closes the port; the close runs only if
	 * mPortParam still marks it open.
	 */
	private void clearPrinter()
	{
		PreferenceUtils preferenceUtils = new PreferenceUtils(this);
		preferenceUtils.saveBlutToothName(null);
		preferenceUtils.saveBlutToothAddress(null);
		preferenceUtils.saveBlutToothState(false);
		
		tv_printernameView.setTextColor(android.graphics.Color.RED);
		tv_printernameView.setText("还没有添加蓝牙打印机"); 
		tv_printerstatusView.setTextColor(android.graphics.Color.RED);
		tv_printerstatusView.setText("打印机未配对?");
		disConnectToDevice(mPrinterIndex);
	}
	
	/** Returns true when the service took the request, so that a status broadcast follows. */
	boolean connectToDevice(int PrinterId) {
		// A port already marked open is reported and not reopened.
		if (!mPortParam.getPortOpenState()) {
			if (mGpService != null) {
				int rel;
				try {
					rel = mGpService.openPort(PrinterId, mPortParam.getPortType(), mPortParam.getBluetoothAddr(), 0);
					// The service's int result is used as an index into the error-code enum;
					// DEVICE_ALREADY_OPEN marks the port open but still returns false, so the
					// caller keeps the connect button enabled.
					GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
					if (r != GpCom.ERROR_CODE.SUCCESS) {
						if(r==GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN){
							mPortParam.setPortOpenState(true);
							messageBox("状态：打开成功");
						}else {
							messageBox(GpCom.getErrorText(r));
						}
					}
					return r == GpCom.ERROR_CODE.SUCCESS;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			messageBox("状态：已经打开");
		}
		// Reached when the port is already open, the service is not bound, or the remote call
		// fails.
		return false;
	}
	
	void disConnectToDevice(int PrinterId)
	{
		// Only the remote close happens here; the open flag is reset later by a status 0 or 2
		// broadcast.
		if(mPortParam.getPortOpenState()){
			if (mGpService != null) {
				try {
					mGpService.closePort(PrinterId);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 取消未完成的购买链接查询，关闭等待框
		buyTaobaoTask.cancel(true);
		if (buyTaobaoTask.dialog != null) {
			buyTaobaoTask.dialog.dismiss();
		}
	    disConnectToDevice(mPrinterIndex);
		unregisterReceiver(PrinterStatusBroadcastReceiver);
		  if (conn != null) {
			  unbindService(conn); 
		  } 
	}
	
	private BroadcastReceiver PrinterStatusBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (ACTION_CONNECT_STATUS.equals(intent.getAction())) {
				// A missing extra defaults to 0 and is handled as the "none" status.
				int status = intent.getIntExtra("connect.status", 0);
				
				Log.d("PrinterStatusBroadcastReceiver", "connect status "+status);
				
				// 2: connecting, 0: none, 5: valid printer, 4: invalid printer
				if (status == 2) {
					mPortParam.setPortOpenState(false);
					tv_printerstatusView.setText("正在连接打印机...");
				}else if (status == 0) {
					mPortParam.setPortOpenState(false);
					zerocounts++;
					// report the failure on the second "none" status
					if(zerocounts == 2)
					{
						tv_printerstatusView.setText("打印机配对失败?");
						bt_connectprinter.setEnabled(true);
					}
					// Counting goes 1, 2, 3 and then wraps to 0, so failure is shown on the 2nd,
					// 5th, 8th "none" status and so on.
					if(zerocounts >= 3) zerocounts = 0;
				}else if (status == 5) {
					// Only status 5 marks the port open and stores the paired flag, after which a
					// connect click does nothing.
					mPortParam.setPortOpenState(true);
					bt_connectprinter.setEnabled(true);
					tv_printerstatusView.setTextColor(android.graphics.Color.WHITE);
					tv_printerstatusView.setText("打印机配对成功!");
					PreferenceUtils p = new PreferenceUtils(PrinterActivity.this);
					p.saveBlutToothState(true);
				}else if (status == 4) {
					// Status 4 re-enables the button but leaves the open flag as it was.
					messageBox("请使用我司指定的打印机!");
					bt_connectprinter.setEnabled(true);
				}
			}
		}
	};
	
	class PrinterServiceConnection implements ServiceConnection {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("ServiceConnection", "onServiceDisconnected() called");
			// Cleared so that open and close requests are skipped until the service binds again.
			mGpService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("ServiceConnection", "onServiceConnected() called");
			// Wraps the binder in the printer interface used by connectToDevice and
			// disConnectToDevice.
			mGpService = GpService.Stub.asInterface(service); 
		}
	}
    
	private class BuyTaobaoTask extends AsyncTask<Void, Void, String> {
		/**
		 * Kept as a field so that onDestroy can dismiss it when the task is cancelled.
		 */
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(PrinterActivity.this, "",
					"正在准备数据，请稍候...");
		}

		@Override
		protected void onPostExecute(String webcontents) {
			if (dialog != null) {
				dialog.dismiss();
			}
			
			// parse the purchase links
			try {
				// The reply must be a JSON object with the keys code, printerurl and paperurl; a
				// non-object value or a missing key throws and is ignored, leaving both links
				// null.
				JSONTokener jsonTokener = new JSONTokener(webcontents);
				JSONObject jsonObject = (JSONObject)jsonTokener.nextValue();
				String codeString = jsonObject.getString("code");
				// Needs an exact, case-sensitive "success"; any other code leaves both links
				// unset.
				if(codeString.compareTo("success")==0)
				{
					String printerurlString = jsonObject.getString("printerurl");
					String paperurlString = jsonObject.getString("paperurl");
					if(printerurlString != null && printerurlString.length() > 0
							&& isWebUrl(printerurlString))
						buyprinterUrl = printerurlString;
					if(paperurlString != null && paperurlString.length() > 0
							&& isWebUrl(paperurlString))
						buypaperUrl = paperurlString;
				}
			}catch(Exception e){
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Posts the form body code=buyurl to the buy-page address and returns the reply text,
			// which onPostExecute parses.
			String webparamstring = "code=buyurl";
			
			String postURLString = WebPostAndroidWorker.weburl_buyprinterpage;
			
			return WebPostAndroidWorker.doInBackground(postURLString, webparamstring);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 case android.R.id.home:
			 finish();
			 break;
		 }
		 return super.onOptionsItemSelected(item);
	}
}

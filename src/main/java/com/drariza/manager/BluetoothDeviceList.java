package com.drariza.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.drariza.cnswybao.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * 蓝牙设备列表：显示已配对的设备，扫描后显示新找到的设备；
 * 选中后以 RESULT_OK 返回 btname 和 btaddress。
 */
public class BluetoothDeviceList extends Activity {
	
	private BluetoothAdapter mBtAdapter = null;
	
	private ArrayAdapter<String> mPairedAdapter = null;
	private ArrayAdapter<String> mNewAdapter = null;
	private ArrayList<String> pairednamelist = new ArrayList<String>();
	private ArrayList<String> pairedaddresslist = new ArrayList<String>();
	private ArrayList<String> newnamelist = new ArrayList<String>();
	private ArrayList<String> newaddresslist = new ArrayList<String>();
	
	private TextView tvPairedDevices = null;
	private TextView tvNewDevices = null;
	private Button btBluetoothScan = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_bluetooth_list);
		setTitle("选择蓝牙设备");
		
		//用户退出时返回取消
		setResult(Activity.RESULT_CANCELED);
		
		tvPairedDevices = (TextView)findViewById(R.id.tvPairedDevices);
		tvNewDevices = (TextView)findViewById(R.id.tvNewDevices);
		btBluetoothScan = (Button)findViewById(R.id.btBluetoothScan);
		btBluetoothScan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				v.setEnabled(false);
			}
		});
		
		mPairedAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name_item, new ArrayList<String>());
		mNewAdapter = new ArrayAdapter<String>(this, R.layout.bluetooth_device_name_item, new ArrayList<String>());
		
		ListView pairedListView = (ListView)findViewById(R.id.lvPairedDevices);
		pairedListView.setAdapter(mPairedAdapter);
		pairedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				returnDevice(pairednamelist.get(position), pairedaddresslist.get(position));
			}
		});
		
		ListView newListView = (ListView)findViewById(R.id.lvNewDevices);
		newListView.setAdapter(mNewAdapter);
		newListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				returnDevice(newnamelist.get(position), newaddresslist.get(position));
			}
		});
		
		//注册扫描广播
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		
		//已配对的设备
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			pairednamelist.add(device.getName());
			pairedaddresslist.add(device.getAddress());
			mPairedAdapter.add(device.getName() + "\n" + device.getAddress());
		}
		if (pairedDevices.size() > 0) {
			tvPairedDevices.setText("已配对的设备");
		} else {
			tvPairedDevices.setText("没有已配对的设备");
		}
	}
	
	private void doDiscovery() {
		setTitle("正在扫描...");
		tvNewDevices.setText("正在扫描...");
		
		if (mBtAdapter.isDiscovering()) {
			mBtAdapter.cancelDiscovery();
		}
		mBtAdapter.startDiscovery();
	}
	
	private void returnDevice(String name, String address) {
		mBtAdapter.cancelDiscovery();
		
		Intent intent = new Intent();
		intent.putExtra("btname", name);
		intent.putExtra("btaddress", address);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				//已配对的设备已经在列表中
				if (device.getBondState() != BluetoothDevice.BOND_BONDED
						&& !newaddresslist.contains(device.getAddress())) {
					newnamelist.add(device.getName());
					newaddresslist.add(device.getAddress());
					mNewAdapter.add(device.getName() + "\n" + device.getAddress());
					tvNewDevices.setText("找到的设备");
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle("选择蓝牙设备");
				btBluetoothScan.setEnabled(true);
				if (newaddresslist.size() == 0) {
					tvNewDevices.setText("没有找到蓝牙设备");
				}
			}
		}
	};
}

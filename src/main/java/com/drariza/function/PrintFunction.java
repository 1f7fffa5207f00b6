/*
 * Shows a wait panel while it prints either a customer bill or a kitchen ticket on a Bluetooth
 * printer reached through the bound GpService, then finishes with PRINTER_BACK. onCreate reads the
 * job type and saved printer address, registers the status receiver and binds the service.
 * onServiceConnected then calls checkOpenBluetoothDevice, which ends in connectToDevice opening
 * the port. Connect-status broadcasts then drive the screen: status 5 starts strartPrintContents,
 * which checks the printer and sends the ESC byte stream built by sendBillToPrinter or
 * sendFoodsForKitchen. Other statuses either update the prompt or swap to the give-up/retry panel.
 */
package com.drariza.function;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.GpCom;
import com.gprinter.io.PortParameters;
import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.structs.BillItem;
import com.drariza.structs.ChooseItem;
import com.drariza.utils.PreferenceUtils;

import java.text.DecimalFormat;
import java.util.Vector;

import org.apache.commons.lang.ArrayUtils;

/**
 * The activity sets PRINTER_BACK both when the user gives up and after a job is sent, so the
 * caller cannot tell the two apart by the result code.
 */
public class PrintFunction extends Activity {
	
	public static final String ACTION_CONNECT_STATUS =  "action.connect.status";
	public static final int PRINTER_BACK = 111;
	public static final int PRINTER_WORK = 110;
	public static final int REQUEST_ENABLE_BT = 0;
	/**
	 * Stays null until onServiceConnected runs and becomes null again after onServiceDisconnected,
	 * so callers check it before use.
	 */
	private GpService mGpService = null;
	private PrinterServiceConnection conn = null;
	private int mPrinterIndex = 0;
	private PortParameters mPortParam = new PortParameters();
	private LinearLayout waitLayout = null;
	private LinearLayout controlLayout = null;
	private TextView tv_waitpromitView = null;
	private TextView tv_controlView = null;
	private Button bt_giveupButton = null;
	private Button bt_retryButton = null;
	/**
	 * Counts status-0 broadcasts: the first does nothing, the second shows the failure panel, and
	 * the third resets the count to 0, so the panel appears on the second of every three.
	 */
	private int zerocounts=0;
	/**
	 * 0 prints the bill passed in the intent, 1 prints the kitchen ticket from GlobalVar; other
	 * values print nothing but still finish once the printer is ready.
	 */
	private int _type = 0;
	private BillItem billItem = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.printfunction);
	    // The activity can only be closed by the give-up button or by a finished print job, not by
	    // tapping outside it.
	    setFinishOnTouchOutside(false);
	    
	    Intent intent = getIntent();
	    // A missing "type" extra defaults to 0, so billItem is only read for bill printing.
	    _type = intent.getIntExtra("type", 0);
	    if(_type == 0)
	    {
	    	billItem = (BillItem)intent.getSerializableExtra("billitem");
	    	setTitle("打印帐单");
	    }
	    else
	    	setTitle("打印出品");
	    
	    waitLayout = (LinearLayout)findViewById(R.id.layout_wait);
	    controlLayout = (LinearLayout)findViewById(R.id.layout_control);
	    tv_waitpromitView = (TextView)findViewById(R.id.tv_waitpromit);
		tv_controlView = (TextView)findViewById(R.id.tv_controlpromit);
		bt_giveupButton = (Button)findViewById(R.id.bt_giveup);
		bt_retryButton = (Button)findViewById(R.id.bt_retry);
		
		bt_giveupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent bintent = new Intent();
				setResult(PRINTER_BACK, bintent);
				PrintFunction.this.finish();
			}
		});
		
		bt_retryButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Swaps back to the wait panel and reruns the Bluetooth check, which reopens the
				// port only if it is not already marked open.
				controlLayout.setVisibility(View.GONE);
				waitLayout.setVisibility(View.VISIBLE);
				checkOpenBluetoothDevice();
			}
		});
	    
	    // The port type and address must be set before the service connects, because
	    // connectToDevice passes them to openPort.
	    mPortParam.setPortType(PortParameters.BLUETOOTH);
	    PreferenceUtils preferenceUtils = new PreferenceUtils(this);
	    String btaddressString = preferenceUtils.readBlutToothAddress();
	    mPortParam.setBluetoothAddr(btaddressString);
	    // The receiver is registered before binding, which starts the chain that opens the port,
	    // so status broadcasts that follow are received.
	    registerBroadcast();
	    connection();
	}
	
	private void connection() {
		conn = new PrinterServiceConnection();
		Intent intent = new Intent("com.gprinter.aidl.GpPrintService");
		// Limits the service intent to this app's own package so the action resolves only to a
		// service inside it.
		intent.setPackage(getPackageName());
		this.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}
	
	public boolean getConnectState() {
		boolean state = false;
		try {
			// status 3: connected
			if (mGpService.getPrinterConnectStatus(0) == 3) {
				state = true;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return state;
	}
	
	private void registerBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CONNECT_STATUS);
		registerReceiver(PrinterStatusBroadcastReceiver, filter);
	}
	
	private BroadcastReceiver PrinterStatusBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_CONNECT_STATUS.equals(action)) {
				// A missing status extra reads as 0 and is counted like a failed connection.
				int status = intent.getIntExtra("connect.status", 0);
				Log.d("PrinterStatusBroadcastReceiver", "connect status " + status);
				// For statuses 2 and 0 the port is marked closed so a later retry goes through
				// connectToDevice again instead of only setting the title.
				if (status == 2) {
					mPortParam.setPortOpenState(false);
					tv_waitpromitView.setText("正在连接打印机...");
				} else if (status == 0) {
					mPortParam.setPortOpenState(false);
					zerocounts++;
					if(zerocounts==2)
					{
						tv_waitpromitView.setText("");
						tv_controlView.setText("打印机连接失败?");
						waitLayout.setVisibility(View.GONE);
						controlLayout.setVisibility(View.VISIBLE);
					}
					if(zerocounts>=3)
						zerocounts = 0;
				} else if (status == 5) {
					// Marking the port open here lets onDestroy close it later, and starting the
					// print from this broadcast means nothing is sent before the port reports
					// ready.
					mPortParam.setPortOpenState(true);
					tv_waitpromitView.setTextColor(Color.GREEN);
					tv_waitpromitView.setText("正在打印，请稍候...");
					strartPrintContents();
				}
				else if(status == 4)
				{
					// The port state is left as it is, so a retry from this panel skips reopening
					// if the port was already marked open.
					tv_waitpromitView.setText("");
					tv_controlView.setText("不能打印，脱机或者缺纸!");
					waitLayout.setVisibility(View.GONE);
					controlLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	/**
	 * A missing adapter ends with a toast and no panel change. A disabled adapter triggers the
	 * system enable request, and connecting continues in onActivityResult. An enabled adapter
	 * connects at once.
	 */
	public void checkOpenBluetoothDevice() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (mBluetoothAdapter == null) {
	        messageBox("Bluetooth is not supported by the device");
	    } else {
	        if (!mBluetoothAdapter.isEnabled()) {
	            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	        } else {
				connectToDevice(mPrinterIndex);
	        }
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (requestCode == REQUEST_ENABLE_BT) {
	        if (resultCode == Activity.RESULT_OK) {
				connectToDevice(mPrinterIndex);
	        } else {
	            Toast.makeText(this, R.string.bluetooth_is_not_enabled, Toast.LENGTH_SHORT).show();
	        }
	    }
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // The port is closed while the service binding still exists, and only if it was marked
	    // open. The receiver is then removed and the service unbound.
	    disConnectToDevice(mPrinterIndex);
	    unregisterReceiver(PrinterStatusBroadcastReceiver);
	    if (conn != null) {
			this.unbindService(conn);
	    }
	}
	
	/**
	 * Does nothing while mGpService is null. A plain SUCCESS leaves the open state for the status
	 * broadcast to set.
	 */
	void connectToDevice(int PrinterId) {
		if (!mPortParam.getPortOpenState()) {
			if (mGpService != null) {
				try {
					int rel = mGpService.openPort(PrinterId, mPortParam.getPortType(),
						mPortParam.getBluetoothAddr(), 0);
					 // The integer result is used as an ordinal into ERROR_CODE, so it must lie
					 // within the enum's range.
					 GpCom.ERROR_CODE r=GpCom.ERROR_CODE.values()[rel];
		            if(r!=GpCom.ERROR_CODE.SUCCESS){
		            	// An already-open device counts as opened, so the port is marked open
		            	// without waiting for a broadcast.
		            	if(r==GpCom.ERROR_CODE.DEVICE_ALREADY_OPEN)
		            	{
		                mPortParam.setPortOpenState(true);
						 setTitle("状态：打开成功");
		            	}
		            	else{
		                    messageBox(GpCom.getErrorText(r));
		                }
		            }
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			setTitle("状态：已经打开"); 
		}
	}
	
	void disConnectToDevice(int PrinterId) {
		if (mPortParam.getPortOpenState()) {
			if (mGpService != null) {
				try {
					mGpService.closePort(PrinterId);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void messageBox(String err){
		Toast.makeText(getApplicationContext(), err, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Returns "okay" only when the service is bound and the query reports 0. Callers compare the
	 * text against "okay", so the other strings are only for display.
	 */
	public String getPrinterStatus() {
		String str = "打印机服务终止!";
		if (mGpService != null) {
			try {
				int status = mGpService.queryPrinterStatus(mPrinterIndex, 500);
				if (status == 0) {
					str = "okay";
				} else {
					// later bits take precedence over earlier ones
					str = "打印机错误";
					// For example, status 3 sets both bit 1 and bit 2; the bit-2 check runs later
					// and its text wins. A nonzero status with none of these five bits keeps the
					// generic error text.
					if ((byte) (status & 1) > 0) {
	            		str="脱机";
					}
					if ((byte) (status & 2) > 0) {
	            		str="缺纸";
					}
					if ((byte) (status & 4) > 0) {
	            		str="打印机开盖";
					}
					if ((byte) (status & 8) > 0) {
	            		str="打印机出错";
					}
					if ((byte) (status & 0x10) > 0) {
	            		str="查询超时";
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return str;
	}
	
	/**
	 * Sends only when the printer reports the ESC command type (0) and a status of "okay". It then
	 * sets PRINTER_BACK and finishes right after handing the job to the service, whatever the send
	 * result. On a bad status it only toasts and leaves the wait panel showing.
	 */
	private void strartPrintContents()
	{
		try {
			if (mGpService != null) {
				int type = mGpService.getPrinterCommandType(mPrinterIndex);
				// command type 0: ESC
				if (type == 0) 
				{
					String statusString = getPrinterStatus();
					if(statusString.compareTo("okay")==0)
					{
						
						if(_type==0)
						{
							sendBillToPrinter();
						}
						else if(1==_type)
						{
							sendFoodsForKitchen();
						}
						
						Intent bintent = new Intent();
						setResult(PRINTER_BACK, bintent);
						PrintFunction.this.finish();
					}
					else
						Toast.makeText(getApplicationContext(), statusString, Toast.LENGTH_SHORT).show();
				}
			} 
			else 
			{
				Toast.makeText(getApplicationContext(), "打印机服务终止!", Toast.LENGTH_SHORT).show();
			}
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private void sendBillToPrinter() 
	{
		String sendstring = "";
		PreferenceUtils pUtils = new PreferenceUtils(this);
		EscCommand esc = new EscCommand();
		
		// The inn name header is printed only when one is saved, with modes switched for it and
		// then all reset to off so the body prints in the plain mode.
		if(pUtils.readInnName().length()>0)
		{
			esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
			esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
			esc.addText(pUtils.readInnName()+"\n");
			esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		}
		
		if(billItem != null)
		{
			esc.addPrintAndLineFeed();
			esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
			sendstring = "帐单号："+billItem.getPaymentItem().getBillid()+"\n";
			esc.addText(sendstring);
			sendstring = "台位："+billItem.getSeatname()+"\n";
			esc.addText(sendstring);
			String paydtString = billItem.getPaymentItem().getPaydt();
			sendstring = "时间："+paydtString+"\n";
			esc.addText(sendstring);
			esc.addPrintAndLineFeed();
			
			sendstring = "出品名称\t数量\t小计(元)\n";
			esc.addText(sendstring);
			sendstring = "--------------------------------\n";
			esc.addText(sendstring);
			float allmoney = 0;
			// foodlist holds entries separated by "//", each "name/count/price". For example
			// "Tea/2/3.5//Rice/1/10" gives lines with subtotals 7.0 and 10.0 and an allmoney of
			// 17.0.
			String foodspliteString[] = billItem.getPaymentItem().getFoodlist().split("//");
			if(foodspliteString.length>0)
			{
				for(int i=0;i<foodspliteString.length;i++)
				{
					String detailsplitString[] = foodspliteString[i].split("/");
					// Entries without exactly three fields are skipped and add nothing to the
					// total. A non-numeric count or price throws NumberFormatException, which this
					// method does not catch.
					if(detailsplitString.length==3)
					{
						String foodname = detailsplitString[0];
						int counts = Integer.parseInt(detailsplitString[1]);
						float price = Float.parseFloat(detailsplitString[2]);
						float xiaoji = price*counts;
						// Names under four characters get an extra tab so their count lines up
						// with longer names, e.g. "Tea" gets two tabs and "Noodles" one.
						if(foodname.length()<4)
						{
							sendstring = foodname+"\t\t"+counts+"\t"+new DecimalFormat("0.0").format(xiaoji)+"\n";
							esc.addText(sendstring);
						}
						else
						{
							sendstring = foodname+"\t"+counts+"\t"+new DecimalFormat("0.0").format(xiaoji)+"\n";
							esc.addText(sendstring);
						}
						allmoney+=xiaoji;
					}
				}
			}
			sendstring = "--------------------------------\n";
			esc.addText(sendstring);
			
			// The item count comes from billItem, while the money total is the sum of the parsed
			// lines, so the two can differ if entries were skipped.
			sendstring = "合计： \t\t"+billItem.getFoodcounts()+"份\t"+new DecimalFormat("0.0").format(allmoney)+"元\n";
			esc.addText(sendstring);
			sendstring = "应付： "+new DecimalFormat("0.0").format(billItem.getPaymentItem().getPaymoney())+"元\n";
			esc.addText(sendstring);
			sendstring = "实付： "+new DecimalFormat("0.0").format(billItem.getPaymentItem().getRealpaymoney())+"元\n";
			esc.addText(sendstring);
			// Change is paid minus due, e.g. 100.0 - 87.5 prints 12.5. An underpayment prints a
			// negative value.
			sendstring = "找零： "+new DecimalFormat("0.0").format(billItem.getPaymentItem().getRealpaymoney()-billItem.getPaymentItem().getPaymoney())+"元\n";
			esc.addText(sendstring);
			esc.addPrintAndLineFeed();
		}
		
		if(pUtils.readInnPhone().length()>0)
		{
			esc.addText(pUtils.readInnPhone()+"\n");
		}
		
		if(pUtils.readInnAddress().length()>0)
		{
			esc.addText(pUtils.readInnAddress()+"\n");
		}
		sendstring = "谢谢惠顾!\r\n";
		esc.addText(sendstring);
		// Feeds five blank lines after the thanks line so the printed text clears the paper exit.
		esc.addPrintAndFeedLines((byte) 5);
		
		Vector<Byte> datas = esc.getCommand();
		// sendEscCommand takes text, so the boxed command bytes are unboxed into a byte array and
		// sent as Base64.
		Byte[] Bytes = datas.toArray(new Byte[datas.size()]);
		sendstring = Base64.encodeToString(ArrayUtils.toPrimitive(Bytes), Base64.DEFAULT);
		try {
			int rel =  mGpService.sendEscCommand(mPrinterIndex, sendstring);
			GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
			if (r != GpCom.ERROR_CODE.SUCCESS) 
			{
	            Toast.makeText(getApplicationContext(), GpCom.getErrorText(r), Toast.LENGTH_SHORT).show();
	        }
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private void sendFoodsForKitchen() {
		String sendstring = "";
		EscCommand esc = new EscCommand();
		esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
		esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.ON, EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF);
		// Uses the seat currently selected in GlobalVar as the ticket header, printed in the
		// header mode and then reset to plain.
		sendstring = GlobalVar.select_seatitem.getName()+"\n";
		esc.addText(sendstring);
		esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);
		esc.addPrintAndLineFeed();
		
		sendstring = "出品名称\t数量\n";
		esc.addText(sendstring);
		sendstring = "--------------------------------\n";
		esc.addText(sendstring);
		for(int i=0;i<GlobalVar.chooseItems.size();i++)
		{
			ChooseItem chooseItem = GlobalVar.chooseItems.get(i);
			// only food types marked for kitchen printing
			if(1 == GlobalVar.getFtypeItemByid(chooseItem.getFoodItem().getFtypeid()).getPrinttype())
			{
				String foodname = chooseItem.getFoodItem().getName();
				int counts = chooseItem.getCounts();
				String practiceString = chooseItem.getPratice();
				// Same alignment rule as the bill, with any non-empty practice in brackets, e.g.
				// "Tea", 2, "hot" gives "Tea\t\t2 [hot]".
				if(foodname.length()<4)
				{
					if(practiceString.length()>0)
					{
						sendstring = foodname+"\t\t"+counts+" ["+practiceString+"]\n";
						esc.addText(sendstring);
					}
					else
					{
						sendstring = foodname+"\t\t"+counts+"\n";
						esc.addText(sendstring);
					}
				}
				else
				{
					if(practiceString.length()>0)
					{
						sendstring = foodname+"\t"+counts+" ["+practiceString+"]\n";
						esc.addText(sendstring);
					}
					else
					{
						sendstring = foodname+"\t"+counts+"\n";
						esc.addText(sendstring);
					}
				}
			}
		}
		esc.addPrintAndFeedLines((byte) 5);
		Vector<Byte> datas = esc.getCommand();
		Byte[] Bytes = datas.toArray(new Byte[datas.size()]);
		sendstring = Base64.encodeToString(ArrayUtils.toPrimitive(Bytes), Base64.DEFAULT);
		try {
			int rel =  mGpService.sendEscCommand(mPrinterIndex, sendstring);
			GpCom.ERROR_CODE r = GpCom.ERROR_CODE.values()[rel];
			if (r != GpCom.ERROR_CODE.SUCCESS) 
			{
	            Toast.makeText(getApplicationContext(), GpCom.getErrorText(r), Toast.LENGTH_SHORT).show();
	        }
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	class PrinterServiceConnection implements ServiceConnection {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("ServiceConnection", "onServiceDisconnected() called");
			// Clearing the reference makes later connect, close and status calls skip the service
			// instead of using a dead binder.
			mGpService = null;
		}
	
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("ServiceConnection", "onServiceConnected() called");
			mGpService = GpService.Stub.asInterface(service);
			if(mGpService != null)
			{
				// Starts the connect chain only once the service interface is available, so the
				// port is never opened before binding completes.
				checkOpenBluetoothDevice();
			}
		}
	}
}

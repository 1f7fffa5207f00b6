/*
 * Asks for confirmation before an order is submitted and reports whether the order can be printed.
 * onCreate shows the selected table's name and checks the saved Bluetooth printer settings. If the
 * printer is missing or unpaired, it shows a warning and clears canprintbill, and the confirm
 * button then returns that flag to the caller.
 */
package com.drariza.cnswybao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drariza.utils.PreferenceUtils;

public class SubmitDialog extends Activity {
	private BmpButton submitok = null; //确认按钮
	private TextView tv_dasktopid = null; //台位ID
	private TextView tv_pritnerstateView = null; //打印机状态提示
	/**
	 * Starts as true; only the printer checks in onCreate set it to false.
	 */
	private boolean canprintbill = true; //此变量标识能否打印下单数据
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.submit_dialog);
        setFinishOnTouchOutside(true);//窗口外部有效点击时，Activity自行退出
        setTitle(getResources().getString(R.string.submitdlg_title)); //设置标签
        
        tv_dasktopid = (TextView)findViewById(R.id.desket_id);
        // Relies on GlobalVar.select_seatitem being set before this dialog starts.
        tv_dasktopid.setText("["+GlobalVar.select_seatitem.getName()+"]");
        
        //设置同意按钮
        submitok = (BmpButton)findViewById(R.id.bt_submitok);
        Bitmap bitmap;
        bitmap=BitmapFactory.decodeResource(getResources(), R.drawable.submit_48);
        submitok.setBitmap(bitmap);
        submitok.setCenter(true);
        submitok.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("canprintbill", canprintbill);
				// RESULTCODE_SUBMITASKING carries canprintbill. The flag is read at click time, so the
				// printer checks below in onCreate have already set it.
				setResult(ChooseListActivity.RESULTCODE_SUBMITASKING, intent);
				finish();
			}
		});
        
        //看是配对打印机和打印服务是否开启
        tv_pritnerstateView = (TextView)findViewById(R.id.tv_printerstate);
        PreferenceUtils preferenceUtils = new PreferenceUtils(SubmitDialog.this);
        String btaddress = preferenceUtils.readBlutToothAddress();
        String btname = preferenceUtils.readBlutToothName();
        // A missing address or name means no printer has been added; the pairing state is read
        // only when both exist.
        if(btaddress == null  || btname == null)
        {
        	tv_pritnerstateView.setVisibility(View.VISIBLE);
        	tv_pritnerstateView.setText("注意：你还没有打印机，应该先到数据管理器「打印机」中添加打印机！不然，你的下单数据无法打印，不方便告知厨房!");
        	canprintbill = false;
        }else
        {
        	// If the printer is paired, the warning view is left as the layout defines it and
        	// canprintbill stays true.
        	boolean btstate = preferenceUtils.readBlutToothState();
        	if(!btstate) //蓝牙没有配对
        	{
        		tv_pritnerstateView.setVisibility(View.VISIBLE);
        		tv_pritnerstateView.setText("注意：你的打印机还没有配对，应该先到数据管理器「打印机」中进行配对！不然，你的下单数据无法打印，不方便告知厨房!");
        		canprintbill = false;
        	}
        }
	}
}

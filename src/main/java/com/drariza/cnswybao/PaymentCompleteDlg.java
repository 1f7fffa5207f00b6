/*
 * Payment completion dialog that, as soon as it opens, posts the bill to a server in the
 * background and falls back to a local SQLite table if that fails. It takes the payment array
 * built by PaymentActivity, the table code, the item count and the seat name. It turns the stored
 * bill for that code into a list of names, counts and prices and builds a bill id and timestamp
 * from the current time. The worker reports back through mHandler, which reveals the finish and
 * print buttons once the bill is stored either way. Printing passes a BillItem to PrintFunction;
 * finishing, directly or after a print, returns RESULTCODE_PAYMENTCOMPLETED.
 */
package com.drariza.cnswybao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.db.CreateDatabase;
import com.drariza.function.PrintFunction;
import com.drariza.structs.BillItem;
import com.drariza.structs.FoodItem;
import com.drariza.structs.PaymentItem;
import com.drariza.utils.PreferenceUtils;
import com.drariza.utils.StateBillUtils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PaymentCompleteDlg extends Activity {
	
	private TextView tv_printupdateView = null;
	private Button bt_completeButton = null;
	private Button bt_printbillButton = null; 
	
	private LinearLayout layout_completeprint = null;
	private ProgressBar progressBar = null;
	
	/**
	 * Filled from the starting intent in onCreate. pays follows PaymentActivity's order, so index
	 * 5 is the change.
	 */
	private String codeid = null;
	private float[] pays = null;
	private int foodcounts = 0;
	private String seatname = null;
	
	/**
	 * Kept for printBill. writePaymentDatasToLocalDb overwrites them with its own values, so a
	 * print after a local save uses what was stored locally.
	 */
	private String _billidString = null;
	private String _foodlistString = null;
	private String _paydtString = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.paycomplete);
		
		// Touches outside do not close the dialog, so it stays open while the submit is running.
		setFinishOnTouchOutside(false);
		
		Intent intent = this.getIntent();
		codeid = intent.getStringExtra("codeid");
		pays = intent.getFloatArrayExtra("payment");
		foodcounts = intent.getIntExtra("foodcounts", 0);
		seatname = intent.getStringExtra("seatname");
		
		TextView tv_zhaolingTextView = (TextView)this.findViewById(R.id.tv_zhanglingmoney);
		// pays[5] is the change computed by PaymentActivity, shown followed by the yuan sign.
		tv_zhaolingTextView.setText(new StringBuilder(String.valueOf(pays[5])).append(" 元").toString());
		
		tv_printupdateView = (TextView)this.findViewById(R.id.tv_printupdate);
		progressBar = (ProgressBar)this.findViewById(R.id.progressBar1);
		layout_completeprint = (LinearLayout)this.findViewById(R.id.layout_completeprint);
		bt_completeButton = (Button)this.findViewById(R.id.bt_completed);
		
		bt_completeButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent();				
                setResult(ShowBillActivity.RESULTCODE_PAYMENTCOMPLETED, intent);
                       
                finish();
			}
		});
		
		bt_printbillButton = (Button)this.findViewById(R.id.bt_printbill);
		bt_printbillButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				PreferenceUtils preferenceUtils = new PreferenceUtils(PaymentCompleteDlg.this);
				String btaddress = preferenceUtils.readBlutToothAddress();
				String btname = preferenceUtils.readBlutToothName();
				// Printing needs a stored printer address and name and a paired state. Each
				// missing condition shows its own message and nothing is printed.
				if(null != btaddress && null != btname){
					boolean btstate = preferenceUtils.readBlutToothState();
					if(btstate){
						PaymentCompleteDlg.this.printBill();
					}else{
						AlertDialog alertDialog = new AlertDialog.Builder(PaymentCompleteDlg.this).
						setMessage("你的打印机还没有配对，先到数据管理器「打印机」中进行配对!").
						setPositiveButton(R.string.okay, null).create();
						alertDialog.setCanceledOnTouchOutside(true);
						alertDialog.show();
					}
				}else{
					AlertDialog alertDialog = new AlertDialog.Builder(PaymentCompleteDlg.this).
					setMessage("你还没有打印机，先到数据管理器「打印机」中添加打印机!").
					setPositiveButton(R.string.okay, null).create();
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
				}
			}
		});
		
		tv_printupdateView.setText("正在提交数据...");
		
		StateBillUtils stateBillUtils = new StateBillUtils(PaymentCompleteDlg.this);
		String billlistString = stateBillUtils.readBill(codeid);
		// 返回的帐单列表字符串
		String foodlistString = getFoodListStringFromBill(billlistString);
		// The unencoded list is kept for printing and the local table, and only the request copy
		// is URL-encoded. If encoding throws, the raw text is sent.
		_foodlistString = foodlistString;
		try {
			foodlistString = URLEncoder.encode(foodlistString, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Date datetime = Calendar.getInstance(Locale.CHINA).getTime();
		SimpleDateFormat df = new SimpleDateFormat("MMddHHmm", Locale.CHINA);
		// The bill id is month, day, hour and minute followed by the table code; for example
		// 03151430 with code A1 gives 03151430A1.
		final String billidString = new StringBuilder(String.valueOf(df.format(datetime)))
				.append(codeid).toString();
		_billidString = billidString;
		
		SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		// Both formats are applied to the same instant, so the id and the timestamp agree.
		final String paydt = df1.format(datetime);
		_paydtString = paydt;
		
		String utf8seatname = "";
		// If encoding throws, the exception is caught and seatname is sent as an empty value.
		try {
			utf8seatname = URLEncoder.encode(seatname, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Amounts are sent from pays indexes 0 to 4; the change at index 5 is not sent.
		final String parstring = new StringBuilder("code=payment&phone=").append(GlobalVar.current_phone)
				.append("&billid=").append(billidString)
				.append("&foodlist=").append(foodlistString)
				.append("&foodcounts=").append(String.valueOf(foodcounts))
				.append("&paymoney=").append(String.valueOf(pays[0]))
				.append("&servicemoney=").append(String.valueOf(pays[1]))
				.append("&clearmoney=").append(String.valueOf(pays[2]))
				.append("&kouchumoney=").append(String.valueOf(pays[3]))
				.append("&realpaymoney=").append(String.valueOf(pays[4]))
				.append("&paydt=").append(paydt)
				.append("&seatname=").append(utf8seatname)
				.toString();
		
		// The worker is started here, and its outcome arrives only as a message to mHandler.
		new WebPostAndroidWorker(mHandler, 
				WebPostAndroidWorker.SUBMIT_PAYMNET, 
				parstring).start();
	}
	
	/**
	 * Built with the field initializers on the thread that constructs the activity, so its
	 * messages run on the UI thread and may touch views.
	 */
	private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	switch(msg.what){
        	// An error or an unsuccessful submit falls back to the local database.
        	case WebPostAndroidWorker.SUBMIT_PAYMENT_SUCCESS:
        		completedPayment();
        		break;
        	case WebPostAndroidWorker.MESSAGE_ERROR:
        	case WebPostAndroidWorker.SUBMIT_PAYMENT_UNSUCCESS:
        		{
        			// 写入本地数据库成功？
    				boolean ret = writePaymentDatasToLocalDb();
    				// If the local insert also fails, the screen closes with no result set, so the
    				// caller gets neither completion code.
    				if(!ret){
    					Toast.makeText(PaymentCompleteDlg.this, 
    							"结账失败?请重新操作!", Toast.LENGTH_LONG).show();
    					finish();
    				}else{
    					Log.d("payment", "帐单数据暂时保存在本地数据库中！");
    					completedPayment();
    				}
        		}
        		break;
        	default:
        		break;
        	}
        }
	};
	
	/**
	 * Reached on both storage paths; it stops the progress display and shows the row that holds
	 * the finish and print buttons.
	 */
	private void completedPayment(){
		progressBar.setVisibility(View.GONE);
		tv_printupdateView.setTextColor(Color.BLUE);
		tv_printupdateView.setText("结账完成!");
		layout_completeprint.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Uses the fields filled in onCreate or by the local write. Type 0 is passed to PrintFunction
	 * as it stands.
	 */
	private void printBill(){

        BillItem billItem = new BillItem();
        
        PaymentItem pItem = new PaymentItem();
        pItem.setBillid(_billidString);
        pItem.setFoodlist(_foodlistString);
        pItem.setPaymoney(pays[0]);
        pItem.setServicemoney(pays[1]);
        pItem.setClearmoney(pays[2]);
        pItem.setKouchumoney(pays[3]);
        pItem.setRealpaymoney(pays[4]);
        pItem.setPaydt(_paydtString);
        
        billItem.setPaymentItem(pItem);
        billItem.setFoodcounts(foodcounts);
        billItem.setSeatname(seatname);
        
        Intent intent = new Intent(PaymentCompleteDlg.this, 
        		PrintFunction.class);
        intent.putExtra("type", 0);
        intent.putExtra("billitem", billItem);
        startActivityForResult(intent,
				PrintFunction.PRINTER_WORK);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data){
		// Only a finished print closes this screen, with the same result as the completion button.
		if(PrintFunction.PRINTER_WORK == requestCode &
				PrintFunction.PRINTER_BACK == resultCode){
			Intent intent = new Intent();
            setResult(ShowBillActivity.RESULTCODE_PAYMENTCOMPLETED, intent);        
            finish();
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Opens the database file under GlobalVar.programpath through CreateDatabase, inserts one
	 * Payments row and closes it. It reads the stored bill again and takes a new timestamp, so the
	 * id and time can differ from those built in onCreate. It returns true when insert yields a
	 * row id and false when insert returns -1.
	 */
	private boolean writePaymentDatasToLocalDb(){
		// 准备需要插入的内容
		String dbpath = new StringBuilder(String.valueOf(GlobalVar.programpath))
				.append("/swy_db.sqlite").toString();
		
		CreateDatabase dbHelper = new CreateDatabase(PaymentCompleteDlg.this, 
				dbpath);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// 准备要写入的内容(开始Insert)
		ContentValues tcv = new ContentValues();
		
		StateBillUtils stateBillUtils = new StateBillUtils(PaymentCompleteDlg.this);
		String billlistString = stateBillUtils.readBill(codeid);
		// 返回的帐单列表字符串
		String foodlistString = getFoodListStringFromBill(billlistString);
		_foodlistString = foodlistString;
		
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		Date datetime = calendar.getTime();
		SimpleDateFormat df = new SimpleDateFormat("MMddHHmm", Locale.CHINA);
		final String billidString = new StringBuilder(String.valueOf(df.format(datetime)))
				.append(codeid).toString();
		_billidString = billidString;
		
		SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		final String paydt = df1.format(datetime);
		_paydtString = paydt;
		
		tcv.put("billid", billidString);
		tcv.put("foodlist",foodlistString);
		tcv.put("foodcounts", foodcounts);
		tcv.put("paymoney", pays[0]);
		tcv.put("servicemoney", pays[1]);
		tcv.put("clearmoney", pays[2]);
		tcv.put("kouchumoney", pays[3]);
		tcv.put("realpaymoney", pays[4]);
		tcv.put("paydt", paydt);
		tcv.put("seatname", seatname);
		tcv.put("info", "");
		
		long rowid = db.insert("Payments", null, tcv);
		db.close();
		
		return -1L != rowid;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Settings, back and home presses are reported as handled, so they do nothing here. The
		// dialog can be left only through its buttons or a finished print.
		boolean flag = (KeyEvent.KEYCODE_SETTINGS == keyCode) | //去除设置键
    	((KeyEvent.KEYCODE_BACK == keyCode) | //去除回退
		(KeyEvent.KEYCODE_HOME == keyCode));  //去除home键
		
		flag = 
			flag ? true: super.onKeyDown(keyCode, event);

			return flag;
	}
	
	/**
	 * Converts the stored bill, with entries split by "//" and fields by "/", from id/count into
	 * name/count/price. For "3/2//7/1", with item 3 named A at 12.0 and item 7 not found, the
	 * result is "A/2/12.0". Entries without exactly two fields and ids not found in GlobalVar are
	 * skipped, and an empty bill gives an empty string.
	 */
	private String getFoodListStringFromBill(String billlistString){
		String foodlistString = "";
		
		String[] billspliteString = billlistString.split("//");
		if(billspliteString.length > 0){
			for(int i=0;i<billspliteString.length;i++){
				String[] detailsplitString = billspliteString[i].split("/");
				if(2 == detailsplitString.length){
					int id = Integer.parseInt(detailsplitString[0]);
					int counts = Integer.parseInt(detailsplitString[1]);
					FoodItem foodItem = GlobalVar.getFoodItemByid(id);
					if(null != foodItem){
						// The first entry starts the string and later ones are prefixed with "//",
						// so there is no leading or trailing separator.
						if(foodlistString.length() <= 0){
	                    	foodlistString = new StringBuilder(String.valueOf(foodItem.getName()))
	                    	.append("/").append(counts)
	                    	.append("/").append(foodItem.getPrice()).toString();
	                    }else{
	                    	foodlistString = new StringBuilder(foodlistString)
	                    	.append("//").append(foodItem.getName())
	                    	.append("/").append(counts)
	                    	.append("/").append(foodItem.getPrice())
	                    	.toString();
	                    }
					}
				}
			}
		}
		
		return foodlistString;
	}
}

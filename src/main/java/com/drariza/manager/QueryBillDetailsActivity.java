/*
 * Shows the details of one bill: either one passed in by the caller, or one fetched from the web
 * service by its bill number. In the fetch path, QueryOneBillTask posts the query off the UI
 * thread and parses the JSON reply into a BillItem. On success it stores that bill in hadbillItem
 * and calls ReadBillFoodList, which splits the bill's food-list string into printList;
 * LoadPrintList then binds printList to the ListView. The options menu checks the stored printer
 * settings and passes hadbillItem to the print screen, so printing uses whatever bill is loaded at
 * that moment.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager.LayoutParams;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.cnswybao.WebPostAndroidWorker;
import com.drariza.function.PrintFunction;
import com.drariza.structs.BillItem;
import com.drariza.structs.PaymentItem;
import com.drariza.structs.PrintItem;
import com.drariza.utils.PreferenceUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class QueryBillDetailsActivity extends Activity {
	
	/**
	 * Set only when the intent's type is 1, and used only to build the by-id query and the title.
	 */
	private String billidString = null;		//单据编号。
	/**
	 * Bill being shown and the one handed to printing; it comes from the intent, or is replaced by
	 * the query result once that succeeds.
	 */
	private BillItem hadbillItem = null;	//已有的帐单。
	
	private ListView listView = null;		//帐单出品的列表view。
	private TextView tv_promitView = null;	//提示信息View。

	//打印的出品数据列表。
	private List<PrintItem> printList = new ArrayList<PrintItem>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.querydetails);
		
		//获取Intent跳转过来的参数。
		Intent lIntent = this.getIntent();
		// Type 1 means fetch by bill number; any other value, including the default 0 when the
		// extra is absent, expects a serialized BillItem under "billitem".
		int type = lIntent.getIntExtra("type", 0);
		
		if (1 == type) {
			//按单据编号查询帐单。
			this.billidString = lIntent.getStringExtra("billid");
			this.setTitle("帐单详情-" + this.billidString);
		} else {
			hadbillItem = (BillItem)lIntent.getSerializableExtra("billitem");
			this.setTitle("帐单详情-" + hadbillItem.getPaymentItem().getBillid());
		}
		
		//ActionBar设置
		final ActionBar actionBar = this.getActionBar();
		int options = actionBar.getDisplayOptions();
		// XOR flips the up-arrow bit from its current state, and the mask argument limits the
		// change to that one bit.
		options = options ^ ActionBar.DISPLAY_HOME_AS_UP;
		actionBar.setDisplayOptions(options, ActionBar.DISPLAY_HOME_AS_UP);
		
		//获取本地提示输出控件。
		tv_promitView = (TextView)this.findViewById(R.id.tv_promitlist);
		
		//获取帐单列表。
		listView = (ListView)this.findViewById(R.id.billlistview);
		
		//判断之前有没有选中某个帐单。
		if (type == 1) {
			//获取该帐单的菜单信息。
			QueryOneBillTask task = new QueryOneBillTask();
			// The form-style parameter string is posted to the query page by the task's background
			// step.
			String paramString = "code=query-bill-by-id&phone=" + GlobalVar.current_phone + "&billid=" + this.billidString;
			task.execute(paramString);
		} else {
			//组织传递过来的帐单列表。
			this.ReadBillFoodList();
		}
	}

	/**
	 * 加载当前的已点列表将它展示到listview.
	 */
	public void LoadPrintList() 
    {
		//加载已点菜名列表头。
		tv_promitView.setTextColor(Color.GREEN);	
		// Totals come from the bill's own food count and pay money, not from the parsed list;
		// money is shown with one decimal, so 25 becomes "25.0".
		String promit = "共计：" + this.hadbillItem.getFoodcounts() + " 份出品；总金额 " + new DecimalFormat("0.0").format(this.hadbillItem.getPaymentItem().getPaymoney()) + " 元";
		tv_promitView.setText(promit);
		
		//绑定数据到ListView中。
		ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
		//填充数据到HashMap
		for(int i = 0; i < printList.size (); i++)
		{
			PrintItem pItem = printList.get(i);
			HashMap<String, String> oneMap = new HashMap<String, String>();			
			// Row numbers start at 1, while the PrintItem ids set in ReadBillFoodList start at 0.
			oneMap.put("id", String.valueOf(i + 1));
			oneMap.put("name", pItem.getName());
			oneMap.put("counts", String.valueOf(pItem.getCounts()));
			oneMap.put("price", new DecimalFormat("0.0").format(pItem.getPrice()));
			itemList.add(oneMap);
		}
		//生成适配器，数组===》ListItem
        SimpleAdapter listAdapter = new SimpleAdapter(this, itemList,
        		R.layout.querybill_grid_item,            
        		new String[] {"id", "name", "counts", "price"},  
        		new int[] {R.id.tv_querybillitem_id, R.id.tv_querybillitem_name, R.id.tv_querybillitem_counts, R.id.tv_querybillitem_price});

        //添加并且显示
        listView.setAdapter(listAdapter);
	}
	
	/**
	 * 生成打印出品列表。
	 */
	public void ReadBillFoodList() {
		String foodlistString = this.hadbillItem.getPaymentItem().getFoodlist();
		// Food list entries are separated by "//" and each holds name/count/price separated by
		// "/"; for example "Tea/2/5.5//Rice/1/3" yields two items, Tea×2 at 5.5 and Rice×1 at 3.0.
		String[] foodspliteString = foodlistString.split("//");
		if (foodspliteString.length <= 0) return;
		
		printList.clear();
		String name;
		int counts;
		float price;
		int id = 0;
		for (int i = 0; i < foodspliteString.length; i++) {
			String[] detailsplitString = foodspliteString[i].split("/");
			// Pieces without exactly three fields are skipped, so an empty or malformed entry adds
			// no row.
			if (detailsplitString.length != 3) continue;
			name = detailsplitString[0];
			counts = Integer.parseInt(detailsplitString[1]);
			price = Float.parseFloat(detailsplitString[2]);
			
			PrintItem printItem = new PrintItem();
			printItem.setId(id++);
			printItem.setName(name);
			printItem.setCounts(counts);
			printItem.setPrice(price);
			this.printList.add(printItem);
		}
		
		// The view is refreshed only when at least one item was parsed; otherwise the header and
		// list keep their previous contents.
		if (printList.size() > 0) {
			LoadPrintList();
		}
	}
	
	/**
	 * 从web服务器中查询某个帐单的详情。
	 */
	private class QueryOneBillTask extends AsyncTask<String, Void, BillItem> {

		private ProgressDialog	dialog;
		
		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the background work starts; dismissed in
			// onPostExecute.
			dialog = ProgressDialog.show(QueryBillDetailsActivity.this, "", "正在查询帐单，请稍候...");
		}
		
		@Override
		protected void onPostExecute(BillItem billItem) {
			if (dialog!=null) dialog.dismiss();
			
			//查询失败
			if (billItem.getPaymentItem() == null) {
				tv_promitView.setTextColor(Color.RED);
				tv_promitView.setText("从服务器读写数据发生异常！");
				return;
			}
			// Replaced only after success, so a failed query never overwrites the bill used for
			// printing.
			hadbillItem = billItem;
			
			//组织查询到的帐单列表。
			ReadBillFoodList();
		}
		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected BillItem doInBackground(String... params) {
			String webparamstring = params[0];
			
			//开始执行webpost.
			String website = WebPostAndroidWorker.weburl_querypage;
			String content = WebPostAndroidWorker.doInBackground(website, webparamstring);
			BillItem billItem = new BillItem();
			
			try{
				JSONTokener jsonTokener = new JSONTokener(content);
				JSONObject jsonObject = (JSONObject)jsonTokener.nextValue();
				String codeString = jsonObject.getString("code");
				// Only a "success" code fills the bill; each money field is read as a double and
				// narrowed to float.
				if (codeString.compareTo("success") == 0) {
					JSONObject onebillObject = jsonObject.getJSONObject("contents");

					PaymentItem paymentItem = new PaymentItem();
					paymentItem.setBillid(onebillObject.getString("billid"));
					paymentItem.setFoodlist(onebillObject.getString("foodlist"));
					paymentItem.setPaymoney((float)onebillObject.getDouble("paymoney"));
					paymentItem.setServicemoney((float)onebillObject.getDouble("servicemoney"));
					paymentItem.setClearmoney((float)onebillObject.getDouble("clearmoney"));
					paymentItem.setKouchumoney((float)onebillObject.getDouble("kouchumoney"));
					paymentItem.setRealpaymoney((float)onebillObject.getDouble("realpaymoney"));
					paymentItem.setPaydt(onebillObject.getString("paydt"));
					
					billItem.setFoodcounts(onebillObject.getInt("foodcounts"));
					billItem.setSeatname(onebillObject.getString("seatname"));
					billItem.setPaymentItem(paymentItem);
				} else if (codeString.compareTo("error") == 0) {
					jsonObject.getString("error-string");
				}
			} catch (Exception exp) {
			}

			return billItem;
		}
		
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.printbill_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		//点击ActionBar导航键。
		case android.R.id.home:
			this.finish();
			break;
		case R.id.printbill_item:
			PreferenceUtils preferenceUtils = new PreferenceUtils(this);
			String btaddress = preferenceUtils.readBlutToothAddress();
			String btname = preferenceUtils.readBlutToothName();
			// A printer counts as configured only when both its address and name are stored.
			if (btaddress == null || btname == null) {
				AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage("你还没有打印机，先到数据管理器「打印机」中添加打印机!").setPositiveButton(R.string.okay, null).create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
			} else {
				// The pairing flag is checked only after a printer is known to be configured.
				boolean btstate = preferenceUtils.readBlutToothState();
				if (btstate == false) {

					AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage("你的打印机还没有配对，先到数据管理器「打印机」中进行配对!").setPositiveButton(R.string.okay, null).create();
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();

				} else {
					//连接打印机，开始打印。
					Intent lIntent = new Intent(this, PrintFunction.class);
					// Sends type 0 with the current bill under "billitem".
					lIntent.putExtra("type", 0);
					lIntent.putExtra("billitem", this.hadbillItem);
					this.startActivity(lIntent);
				}
			}
			break;
		default:
			break;
		}
		
		// Every item, handled or not, is still passed to the superclass.
		return super.onOptionsItemSelected(item);
	}
}

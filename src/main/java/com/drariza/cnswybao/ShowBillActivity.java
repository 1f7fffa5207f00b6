/*
 * Shows one table's saved bill, lets staff return dishes, and starts payment. onCreate takes the
 * table id, code, name and service charge from the launching intent. ReadBillFromXml then parses
 * the stored bill string into billlist, and LoadDownBillList draws it grouped by food type while
 * storing the totals in _foodmoney and _foodcounts. Returning a dish edits billlist, writes it
 * back through rebuildBillListString and redraws. Paying goes to PaymentActivity and then
 * PaymentCompleteDlg; a completed result from the latter ends in closeBill, which deletes the
 * stored bill and hands the table back to the caller.
 */
package com.drariza.cnswybao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.drariza.structs.ChooseItem;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FtypeItem;
import com.drariza.utils.StateBillUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShowBillActivity extends Activity{
	
	/**
	 * Used as the request code for both the payment screen and the payment-complete screen, so
	 * onActivityResult tells them apart only by result code.
	 */
	public final static int REQUESTCODE_SHOWBILL = 0;			//向下返回请求
	public final static int RESULTCODE_PAYMENT = 1;				//付款
	/**
	 * closeBill also sends this to this activity's own caller, together with the table id and
	 * name.
	 */
	public final static int RESULTCODE_PAYMENTCOMPLETED = 2;  //付款完成，关闭帐单
	
	private LinearLayout main_listLayout = null;
	private LayoutInflater factory = null;
	private TextView tv_promitView = null;
	private Button bt_closebillButton = null; //关闭帐单按钮
	/**
	 * The table fields come from the launching intent; _codeid keys both the stored bill and the
	 * temp bill.
	 */
	private int _id = -1;
	private String _codeid = null;
	private String _name = null; 
	private List<ChooseItem> billlist = new ArrayList<ChooseItem>(); //显示账单上菜品详细列表
	/**
	 * Only LoadDownBillList sets this; it stays 0 when the bill read at start has no known dishes,
	 * and payment is then refused anyway because billlist is empty.
	 */
	private float _foodmoney = 0; //出菜总金额
	/**
	 * Passed to PaymentActivity unchanged; this class never recomputes it.
	 */
	private float _servicemoney = 0;//服务费
	private int _foodcounts = 0; //全部出菜数量
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//隐去状态栏，全屏模式
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.choosed_list);
        setTitle(R.string.showbill_title); //设置当前界面标签
        Intent intent = getIntent();
        _id = intent.getIntExtra("id", -1);
        _codeid = intent.getStringExtra("code");
        _name = intent.getStringExtra("name");
        _servicemoney = intent.getFloatExtra("service", 0);
        // Replaces the resource title set just above with one naming the table.
        setTitle("台位["+_name+"]的帐单");
        
        factory = LayoutInflater.from(ShowBillActivity.this); 
        main_listLayout = (LinearLayout)findViewById(R.id.choose_list_layout); //菜单列表布局
        tv_promitView = (TextView)findViewById(R.id.tv_promitlist); //提示信息view
        bt_closebillButton = (Button)findViewById(R.id.bt_closebill); //关闭帐单按钮
        bt_closebillButton.setVisibility(View.VISIBLE);
        //关闭帐单按钮动作定义
        bt_closebillButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				// Closing asks for confirmation because closeBill deletes both stored bill files;
				// cancelling or touching outside the dialog changes nothing.
				AlertDialog ad = new AlertDialog.Builder(ShowBillActivity.this,AlertDialog.THEME_HOLO_LIGHT)
        		.setTitle("是否要关闭此帐单，确定后当前的消费数据会丢失？")
        		.setPositiveButton(R.string.btnstrok,new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						closeBill();
					}
				})
        		.setNegativeButton(R.string.btnstrcancel , null)
				.setCancelable(true)
				.create();
				ad.setCanceledOnTouchOutside(true);
				ad.show();
			}
		});
        
        ReadBillFromXml(); //从xml文件中读取账单
	}
	
	/**
	 * 关闭帐单，同时清楚xml文件中保存的数据
	 */
	public void closeBill()
	{
		// Without a code there is no stored bill to remove, so the activity stays open and no
		// result is set.
		if(_codeid != null)
		{
			// The submitted bill and the pending temp bill of this table are both removed before
			// returning.
			StateBillUtils stateBillUtils = new StateBillUtils(ShowBillActivity.this);
	        stateBillUtils.removeBill(_codeid); //清除帐单文件
	        stateBillUtils.removeTempBill(_codeid); //清除临时帐单文件
	        Intent intent = new Intent();
	        intent.putExtra("id", _id);
	        intent.putExtra("name", _name);
	        // The caller sees a closed bill with the table's id and name.
	        setResult(RESULTCODE_PAYMENTCOMPLETED, intent);
	        finish(); //返回
		}
	}
	
	/**
	 * 在TableLayout中加载菜单项
	 */
	public void LoadDownBillList()
	{
		// This counter is shared across all food types, so row numbers continue from one type's
		// table into the next instead of restarting.
		int index = 0; //列表ID序号
		//添加menu文件
		main_listLayout.removeAllViews();
		View typetableView = null;
		TableLayout typeTableLayout = null;
		TextView typenameView = null;
		int allcounts = 0; //总合计数量
		float allmoney = 0.0f; //总合计金额
		//依次添加菜单
		Iterator<FtypeItem> ftyle_iterator = GlobalVar.ftypeItems.iterator();
		while(ftyle_iterator.hasNext())
		{
			int thiscounts = 0; //此菜类下全部点单出菜数量
			FtypeItem typeitem = ftyle_iterator.next();
			int ftypeid = typeitem.getId(); //当前显示的菜类ID
			boolean showbgcolor = true; //奇偶行色彩变量
			Iterator<ChooseItem> iterator = billlist.iterator();
			while(iterator.hasNext())
			{
				ChooseItem fitem = iterator.next();
				if(ftypeid == fitem.getFoodItem().getFtypeid()) //显示菜类相同时才进行动作
				{
					// A fresh group view is inflated for the first matching dish of each type;
					// later dishes of that type reuse typeTableLayout.
					if(thiscounts == 0) //菜类第一次出现，要初始化单位
					{
						typetableView = factory.inflate(R.layout.choosed_list_item, null);
				        typenameView = (TextView)typetableView.findViewById(R.id.tv_choosetypename);
				        typenameView.setText(typeitem.getName());
				        typeTableLayout = (TableLayout)typetableView.findViewById(R.id.tb_choosetypetable);
					}
					addItemToTablelayout(typeTableLayout,index++, fitem,showbgcolor);
					thiscounts ++;
					allcounts += fitem.getCounts(); //总数量累加
					// The rebate is applied as a percentage: 2 portions at 30.0 with rebate 80 add
					// 2*30.0*80/100 = 48.0.
					allmoney += fitem.getCounts()*fitem.getFoodItem().getPrice()*fitem.getFoodItem().getRebate()/100; //总金额累加
				}
			}
			// A type adds its view only if it matched a dish, and at that point the view is the
			// one inflated for this type.
			if(thiscounts > 0) //只有当该类的点菜记录大于零时才进行显示
			{
				main_listLayout.addView(typetableView);
			}
		}
		
		//打印数据统计信息
		tv_promitView.setTextColor(Color.GREEN);
        tv_promitView.setText("共计："+allcounts+" 份出品；总金额 "+new DecimalFormat("0.0").format(allmoney)+" 元");
        // Kept for payment: _foodmoney goes to PaymentActivity and _foodcounts goes to
        // PaymentCompleteDlg.
        _foodmoney = allmoney;
        _foodcounts = allcounts;
	}
	
	/**
	 * 在TableLayout中添加菜单项
	 * @param tbLayout
	 * @param fitem
	 */
	public void addItemToTablelayout(TableLayout tbLayout,int rowindex,ChooseItem fitem,boolean bgcolor) 
	{     
        LayoutInflater factory = LayoutInflater.from(this); 
        View textEntryView = factory.inflate(R.layout.showbill_grid_item, null); 
        TextView idView = (TextView)textEntryView.findViewById(R.id.tv_showbillitem_id);
        TextView nameView = (TextView)textEntryView.findViewById(R.id.tv_showbillitem_name);
        TextView countsView = (TextView)textEntryView.findViewById(R.id.tv_showbillitem_counts);
        TextView priceView = (TextView)textEntryView.findViewById(R.id.tv_showbillitem_price);
        ImageButton ibtuiButton = (ImageButton)textEntryView.findViewById(R.id.ib_tuifood);
        // The return button takes the dish's food id as its view id, and foodTui reads it back
        // from the clicked view.
        ibtuiButton.setId(fitem.getFoodItem().getId()); //设置退出按钮id
        
        // rowindex starts at zero, so the first row shows 1.
        idView.setText(String.valueOf(rowindex+1));
        nameView.setText(fitem.getFoodItem().getName());
        countsView.setText(fitem.getCounts()+" "+fitem.getFoodItem().getUnit());
        // Shows the unit price before the rebate, while the totals use the rebated price.
        priceView.setText(new DecimalFormat("0.0").format(fitem.getFoodItem().getPrice()));
        tbLayout.addView(textEntryView);
    }
	
	/**
	 * 根据改动后的billlist重新组织新的账单字符串，并更新数据库
	 */
	private void rebuildBillListString()
	{
		// Joins entries as id/counts separated by //, which is the format ReadBillFromXml splits:
		// entries (5,2) and (9,1) give "5/2//9/1", and an empty list gives an empty string.
		String billString = "";
		for(int i = 0;i<billlist.size();i++)
		{
			ChooseItem cItem = billlist.get(i);
			int id = cItem.getFoodItem().getId();
			int counts = cItem.getCounts();
			if(i == 0)
			{
				billString = id+"/"+counts;
			}else{
				billString = billString + "//" + id + "/" + counts;
			}
		}
		
		//更新数据库，覆盖原账单
		StateBillUtils stateBillUtils = new StateBillUtils(ShowBillActivity.this);
		// Overwrites the stored bill, so returned dishes stay returned even if the activity is
		// left without paying.
		stateBillUtils.saveBillDirect(_codeid, billString);
	}
	
	public void foodTui(View v)
	{
		int foodid = v.getId(); //获取退出的菜品id
		final int delindex;
		int hadcounts = 0;
		int index = -1;
		// Only the first entry with this food id is found and changed.
		for(int i = 0;i<billlist.size();i++)
		{
			if(billlist.get(i).getFoodItem().getId() == foodid)
			{
				index = i; //记录第一次出现位置
				hadcounts = billlist.get(i).getCounts();
				break;
			}
		}
		
		if(index >=0)
		{
			delindex = index;
			final int delcounts = hadcounts;
			// Several portions offer "return all" or "return one"; a single portion offers only
			// full removal, so a kept entry never drops to zero portions.
			if(delcounts > 1)
			{
				AlertDialog ad = new AlertDialog.Builder(ShowBillActivity.this,AlertDialog.THEME_HOLO_LIGHT)
	    		.setTitle("确定要退["+billlist.get(index).getFoodItem().getName()+"]？"+"共"+delcounts+"份")
	    		.setPositiveButton("全退", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						// delindex and delcounts are fixed when the dialog opens; each choice
						// saves the changed list and redraws it, which also refreshes the totals.
						billlist.remove(delindex); //删除记录
						rebuildBillListString();
						LoadDownBillList();
					}
				})
				.setNeutralButton("只退一份", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						// For example, 3 portions become 2 and the entry is kept.
						billlist.get(delindex).setCounts(delcounts-1); //数量减去一
						rebuildBillListString();
						LoadDownBillList();
					}
				})
	    		.setNegativeButton(R.string.btnstrcancel , null)
				.setCancelable(true)
				.create();
				ad.setCanceledOnTouchOutside(true);
				ad.show();
			}else //只有一份，直接删除该条记录
			{
				AlertDialog ad = new AlertDialog.Builder(ShowBillActivity.this,AlertDialog.THEME_HOLO_LIGHT)
	    		.setTitle("确定要退["+billlist.get(index).getFoodItem().getName()+"]？")
	    		.setPositiveButton(R.string.btnstrok,new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int whichButton) {
						billlist.remove(delindex); //删除记录
						rebuildBillListString();
						LoadDownBillList();
					}
				})
	    		.setNegativeButton(R.string.btnstrcancel , null)
				.setCancelable(true)
				.create();
				ad.setCanceledOnTouchOutside(true);
				ad.show();
			}
		}
	}
	
	/**
	 * 从磁盘上读取指定的点单文本，并转化为ChooseItem List
	 */
	public void ReadBillFromXml()
	{
		StateBillUtils stateBillUtils = new StateBillUtils(ShowBillActivity.this);
        String billString = stateBillUtils.readBill(_codeid);
        Log.d("ShowBillActivity", billString);
        
        // Splitting "5/2//9/1" on // gives "5/2" and "9/1", and each piece is then split again on
        // /.
        String []billspliteString = billString.split("//");
        if(billspliteString.length>0)
        {
        	// The list is rebuilt from storage and replaces whatever was held before.
        	billlist.clear(); //清除菜单
        	for(int i = 0;i<billspliteString.length;i++)
        	{
        		//解析单个单项内容
        		String []detailsplitString = billspliteString[i].split("/");
        		// A piece that does not split into exactly two parts is skipped.
        		if(detailsplitString.length == 2) //检查有效性，应当有两个元素
        		{
        			int id = Integer.parseInt(detailsplitString[0]);
        			int counts = Integer.parseInt(detailsplitString[1]);
        			// Ids with no dish in GlobalVar are left out of the list, and they are also
        			// dropped from storage once a dish return rewrites the bill.
        			FoodItem foodItem = GlobalVar.getFoodItemByid(id);
        			if(foodItem != null) //没有查询到相应的菜品信息，不做记录
        			{
        				ChooseItem billItem = new ChooseItem();
        				billItem.setFoodItem(foodItem);
        				billItem.setCounts(counts);
        				billlist.add(billItem); //记录到菜单列表中
        			}
        		}
        	}
        	
        	// With no valid entries nothing is drawn and the totals stay at 0.
        	if(billlist.size() > 0) //如果有数据
        	{
        		LoadDownBillList(); //加载账单
        	}
        }
	}
	/**
	 * 不同Activity之间交互的回调函数
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PaymentActivity answers with RESULTCODE_PAYMENT, which opens PaymentCompleteDlg under
		// the same request code; that dialog's RESULTCODE_PAYMENTCOMPLETED then closes the bill.
		if(requestCode == REQUESTCODE_SHOWBILL && RESULTCODE_PAYMENTCOMPLETED == resultCode) //帐单关闭完成
		{
			closeBill();
		}else if(requestCode == REQUESTCODE_SHOWBILL && RESULTCODE_PAYMENT == resultCode) //付款完成后返回
		{
			
			float []pays = data.getFloatArrayExtra("payment");
			
			//打开支付确认结果界面
			Intent intent = new Intent(ShowBillActivity.this, PaymentCompleteDlg.class);
			intent.putExtra("codeid", _codeid);
			intent.putExtra("payment", pays);
			intent.putExtra("foodcounts", _foodcounts);
			intent.putExtra("seatname", _name);
			startActivityForResult(intent, REQUESTCODE_SHOWBILL);
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 响应菜单
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId())
		{
		// Both back entries finish without setting a result.
		case R.id.billback_item:
		case android.R.id.home:
			finish(); //返回
			break;
		case R.id.billpay_item:
			StateBillUtils stateBillUtils = new StateBillUtils(ShowBillActivity.this);
	        String tempbillString = stateBillUtils.readTempBill(_codeid);
	        // Payment is refused while this table's temp bill still holds dishes that have not
	        // been submitted.
	        if(tempbillString.length()>0) //如果此时还有临时帐单未下单，提示：
	        {
	        	AlertDialog alertDialog = new AlertDialog.Builder(ShowBillActivity.this)
					.setMessage("此帐单中还有未下单的出品，请先下单或者删除!")
					.create();
	        	alertDialog.setCanceledOnTouchOutside(true);
	        	alertDialog.show();
	        }else
	        {
	        	// With an empty bill this item does nothing and shows no message.
	        	if(billlist.size() > 0) //判断是否有账单数据，没有数据不能付款
				{
	        		Intent intent = new Intent(ShowBillActivity.this,PaymentActivity.class);
		        	intent.putExtra("foodmoney", _foodmoney);
		        	intent.putExtra("servicemoney", _servicemoney);
		        	startActivityForResult(intent, REQUESTCODE_SHOWBILL);
				}
	        }
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		break;
		}
		return ret;
	}

	/**
	 * 建立菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater(); //通过活动取得充气器
		inflater.inflate(R.menu.showbill_menu, menu); //通过xml文件渲染得到最终的界面
		return true;
	} 

}

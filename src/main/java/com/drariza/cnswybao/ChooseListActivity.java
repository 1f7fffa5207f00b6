/*
 * Shows the dishes chosen for the selected seat, grouped under each dish type, with a total of
 * portions and amount, and lets the user change counts, edit a dish's count and preparation,
 * delete a dish or submit the order. The chosen items and types live in GlobalVar lists shared
 * with the dialogs started from here, and each change to them is followed by LoadChooseList, which
 * rebuilds every view. Child screens are all started with REQUESTCODE_CHOOSELIST, and
 * onActivityResult branches on their result code.
 */
package com.drariza.cnswybao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.bitmapfun.util.Utils;
import com.drariza.function.PrintFunction;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.FtypeItem;
import com.drariza.utils.StateBillUtils;

import java.text.DecimalFormat;
import java.util.Iterator;

/**
 * 功能：显示点选菜单
 */
public class ChooseListActivity extends Activity {
	/**
	 * Both child screens are started with this code; the result code tells their replies apart.
	 */
	public final static int REQUESTCODE_CHOOSELIST = 0;
	//返回码：提交请求；提交数据；修改数量做法
	public static final int RESULTCODE_SUBMITASKING = 1;
	public static final int RESULTCODE_SUBMITDATAS = 2;
	public static final int RESULTCODE_COUNTSPRACTICE = 3;
	private LinearLayout main_listLayout = null;
	private LayoutInflater factory = null;
	private TextView tv_promitView = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.choosed_list);
		// 动态设置Actionbar显示座位名称
		setTitle("你的["+GlobalVar.select_seatitem.getName()+"]点选菜单");
		factory = LayoutInflater.from(this);
		main_listLayout = (LinearLayout) findViewById(R.id.choose_list_layout);
		tv_promitView = (TextView) findViewById(R.id.tv_promitlist);
		// With no chosen items the list is not built here, so the prompt keeps the text the layout
		// gives it.
		if (GlobalVar.chooseItems.size()>0) {
			LoadChooseList();
		} 
	}
	/**
	 * Rebuilds the whole list: for each dish type in GlobalVar.ftypeItems order, a section is
	 * inflated at the first matching chosen item and rows are added to its table; types with no
	 * chosen items get no section. Row numbers run on across sections through index, so two cold
	 * dishes and one hot dish are numbered 1, 2, 3.
	 */
	public void LoadChooseList(){
		int index = 0;
		int allcounts = 0; // 点选的总菜品份数
		float allmoney = 0; // 点选的总金额
		TableLayout typeTableLayout = null; // 表格，显示每个类型（凉菜，热菜）的点选菜品清单
		View typetableView = null;
		// Clearing first keeps repeated calls, after every count change or delete, from stacking
		// duplicate sections.
		main_listLayout.removeAllViews(); // 先把此对象里的所有的view移除
		/*
		 * 要求菜品清单列表按类型显示，所以在这里要先显示出某个类型的所有菜品在显示另外一个类型的，得按此步骤循环往复，直至把所有的点选菜品均显示完成。
		 * 
		 */
		for (FtypeItem typeitem : GlobalVar.ftypeItems) {
			int ftypeid = typeitem.getId();
			// Shading restarts at the first row of every type section.
			boolean showbgcolor = true;
			int thiscounts = 0;// 记录单个类型tablayout布局里显示的菜品条数
			for (ChooseItem fitem : GlobalVar.chooseItems) {
				if (ftypeid == fitem.getFoodItem().getFtypeid()) {
					if (thiscounts == 0) { // 当某个类型布局里的第一条数据，通过此布局加载菜品列表
						typetableView = factory.inflate(R.layout.choosed_list_item, null);
						// 显示类型名的布局
						TextView typenameView = (TextView) typetableView.findViewById(R.id.tv_choosetypename);
						typenameView.setText(typeitem.getName());
						// 显示此类型下所有菜品
						typeTableLayout = (TableLayout) typetableView.findViewById(R.id.tb_choosetypetable);
					}
					// 添加到tablelayout视图里
					addItemToTablelayout(typeTableLayout, index, fitem,showbgcolor);
					index++;
					thiscounts += 1;
					// 实现隔一行换背景色
					if(showbgcolor){
						showbgcolor = false;
					}else{
						showbgcolor = true;
					}
					// 累计点选的总菜品份数
					allcounts += fitem.getCounts();
					// 累计点选的总菜品金额
					allmoney += (fitem.getCounts()*fitem.getFoodItem().getPrice()*fitem.getFoodItem().getRebate())/100.0F;
				}
			}
			
			// The section is added only after its rows are filled and only if the type matched at
			// least once, since typetableView otherwise still points at an earlier section.
			if (thiscounts > 0) { // 加载表格视图
				main_listLayout.addView(typetableView);
			}
			
		}
		// 判断点选菜品的数据是否为空
		if (GlobalVar.chooseItems.size() > 0) {
			tv_promitView.setTextColor(Color.GREEN);
			// Each item adds counts × price × rebate / 100, rebate being a percentage: 2 portions
			// at 30.0 with rebate 90 add 54.0, shown with one decimal place.
			tv_promitView.setText("共计："+allcounts+" 份出品；总金额 " +new DecimalFormat("0.0").format(allmoney)+ " 元");
		} else {
			tv_promitView.setTextColor(Color.RED);
			tv_promitView.setText(getResources().getString(R.string.nochoosepromit));
		}	
	}
	/**
	 * Inflates one row for a chosen item and appends it to tbLayout. The row and its two count
	 * buttons take the dish id as their view id, which is how the click, long-click,
	 * foodDownCounts and foodUpCounts handlers find the item again.
	 */
	public void addItemToTablelayout(TableLayout tbLayout, int rowindex,
			final ChooseItem fitem,boolean bgcolor) {
		// 加载一行行对象
		View textEntryView = LayoutInflater.from(this).inflate(
				R.layout.choosebill_grid_item, null);
		// setBackground exists only from API 16; older versions get the same drawables through
		// setBackgroundDrawable.
		if (Utils.hasJellyBean()) {
			if (bgcolor) {
				textEntryView.setBackground(getResources().getDrawable(
						R.drawable.tablerowselector2));
			} else {
				textEntryView.setBackground(getResources().getDrawable(
						R.drawable.tablerowselector));
			}
		} else {
			if (bgcolor) {
				textEntryView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tablerowselector2));
			} else {
				textEntryView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.tablerowselector));
			}
		}
		textEntryView.setClickable(true);
		textEntryView.setId(fitem.getFoodItem().getId());
		textEntryView.setOnClickListener(new OnTableRowClickListener());
		textEntryView.setOnLongClickListener(new OnTableRowLongClickListener());
		TextView idView = (TextView) textEntryView
				.findViewById(R.id.tv_showbillitem_id);
		TextView nameView = (TextView) textEntryView
				.findViewById(R.id.tv_showbillitem_name);
		TextView countsView = (TextView) textEntryView
				.findViewById(R.id.tv_showbillitem_counts);
		ImageButton downcountsButton =  (ImageButton) textEntryView.findViewById(R.id.bt_downfcounts);
		downcountsButton.setId(fitem.getFoodItem().getId());
		ImageButton upcountsButton =  (ImageButton) textEntryView.findViewById(R.id.bt_upfcounts);
		upcountsButton.setId(fitem.getFoodItem().getId());
		idView.setText(String.valueOf(rowindex + 1));
		// A non-blank preparation note is appended in brackets after the dish name.
		String practiceString = fitem.getPratice().trim();
		if(practiceString.length() > 0){
			nameView.setText(fitem.getFoodItem().getName()+"["+practiceString+"]");
		}else{
			nameView.setText(fitem.getFoodItem().getName());
		}
		countsView.setText(fitem.getCounts()+" "+fitem.getFoodItem().getUnit());
		// Tapping the count opens CountsPracticeDialog with the item itself; its
		// RESULTCODE_COUNTSPRACTICE reply makes onActivityResult reload the list.
		countsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChooseListActivity.this, CountsPracticeDialog.class);
				intent.putExtra("chooseitem", fitem);
				startActivityForResult(intent, REQUESTCODE_CHOOSELIST);
			}
		});
		tbLayout.addView(textEntryView);
	}
	/**
	 * 某个表格行数据的点击监听
	 * 
	 */
	public class OnTableRowClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The row's view id is the dish id set in addItemToTablelayout.
			int id = v.getId();
			Intent intent = new Intent(ChooseListActivity.this,PracticeDialog.class);
			intent.putExtra("chooseid", id);
			// Sent with REQUESTCODE_CHOOSELIST so that a RESULTCODE_COUNTSPRACTICE reply reloads the list.
			startActivityForResult(intent, REQUESTCODE_CHOOSELIST);
		}
	}
	/**
	 * 某个表格行数据的长按监听
	 * 
	 */
	public class OnTableRowLongClickListener implements
			View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			int id = v.getId();
			boolean isfound = false;
			ChooseItem fitem = null;
			// Finds the first chosen item with this dish id; without a match no dialog is shown,
			// though the long press is still consumed.
			for (Iterator<ChooseItem> iterator = GlobalVar.chooseItems
					.iterator(); iterator.hasNext();) {
				fitem = iterator.next();
				if (id == fitem.getFoodItem().getId()) {
					isfound = true;
					break;
				}
			}
			if (isfound) {
				final ChooseItem curritem = fitem;
				new AlertDialog.Builder(ChooseListActivity.this,
						AlertDialog.THEME_HOLO_LIGHT)
						.setTitle("删除 [" + curritem.getFoodItem().getName() +"] 此条数据 ?")
						.setPositiveButton(R.string.btnstrok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										GlobalVar.chooseItems
												.remove(curritem);
										LoadChooseList();
									}
								})
						.setNegativeButton(R.string.btnstrcancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
									}
								}).create().show();

			}
			// Returning true consumes the long press so the row's normal click does not also fire.
			return true;
		}
	}
	/**
	 * Lowers the count of the chosen item whose dish id is the clicked view's id; a count of 1 is
	 * left as is, so removing an item takes the long-press dialog.
	 */
	public void foodDownCounts(View v) {
		int chooseid = v.getId();
		ChooseItem chooseItem = GlobalVar.getChooseItemByid(chooseid);
		if(chooseItem != null){
			int hadcounts = chooseItem.getCounts();
			if(hadcounts > 1){
				chooseItem.setCounts(hadcounts -1);
				LoadChooseList();
			}
		}
	}
	/**
	 * Raises the count by one with no upper bound here, unlike the CountsPracticeDialog picker,
	 * which stops at 100.
	 */
	public void foodUpCounts(View v) {
		int chooseid = v.getId();
		ChooseItem chooseItem = GlobalVar.getChooseItemByid(chooseid);
		if(chooseItem != null){
			int nowcounts = chooseItem.getCounts() + 1;
			chooseItem.setCounts(nowcounts);
			LoadChooseList();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only home, continue and submit are handled here; any other item falls through to the
		// default handling.
		boolean flag = true;
		switch (item.getItemId()) {
		case android.R.id.home: //返回键，其实也是退出当前打开的视图
		case R.id.continue_item:
			finish();
			break;
		case R.id.submit_item:
			// Submitting only starts with something chosen; otherwise a warning that closes on an
			// outside touch is shown.
			if(GlobalVar.chooseItems.size() > 0){
				Intent intent = new Intent(this, SubmitDialog.class);
				startActivityForResult(intent,REQUESTCODE_CHOOSELIST);
			}else{
				AlertDialog alertDialog = new AlertDialog.Builder(this).
				setMessage("你的点选菜单列表不能为空!").
				setPositiveButton(R.string.okay, null).
				create();
				alertDialog.setCanceledOnTouchOutside(true); //点击外部退出
				alertDialog.show();
			}
			break;
		default:
			flag = super.onOptionsItemSelected(item);
		}
		return flag;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.choosedlg_menu, menu);
		return true;
	}
	/**
	 * Ends this screen with RESULTCODE_SUBMITASKING, telling the screen that opened the list that
	 * the order went through.
	 */
	private void completedDownBill() {
		Toast.makeText(ChooseListActivity.this, "下单完成!",Toast.LENGTH_LONG).show();
		Intent intent = new Intent();
		setResult(RESULTCODE_SUBMITASKING, intent);
		finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On a submit reply the seat's current bill is read and merged into the saved one before
		// removeTempBill runs for the same seat code.
		if((requestCode == REQUESTCODE_CHOOSELIST) & (RESULTCODE_SUBMITASKING == resultCode) ){ //下单完成
			StateBillUtils stateBillUtils = new StateBillUtils(ChooseListActivity.this);
			String codeid = GlobalVar.select_seatitem.getCodeid();
			// 把当前单据数据叠加保存
			stateBillUtils.saveBillOverlying(codeid, stateBillUtils.readBill(codeid));
			// 删除临时的单据数据
			stateBillUtils.removeTempBill(codeid);
			// canprintbill defaults to false, so a reply without the extra completes the order
			// without printing.
			boolean canprintbill = data.getBooleanExtra("canprintbill", false);
			if(canprintbill){//允许打印单据
				// 打印菜品就显示打印界面，直接显示打印效果
				Intent intent = new Intent(ChooseListActivity.this, PrintFunction.class);
				intent.putExtra("type", 1);
				// The print's PRINTER_BACK result completes the order.
				startActivityForResult(intent, PrintFunction.PRINTER_WORK);
			}else{
				completedDownBill();
			}
		}else if((requestCode == PrintFunction.PRINTER_WORK) & (PrintFunction.PRINTER_BACK == resultCode) ){
			completedDownBill();
		}else if((requestCode == REQUESTCODE_CHOOSELIST) & (RESULTCODE_COUNTSPRACTICE == resultCode) ){//刷新下布局
			LoadChooseList(); 
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}

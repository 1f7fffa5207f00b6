/*
 * Shows the selected seat's food menu as swipeable pages, each holding as many foods as fit on the
 * screen, and records the foods the user picks. onCreate first sizes pages with
 * calculateParamerts, then on a fresh start restores the seat's saved bill into
 * GlobalVar.chooseItems, and builds the category popup and the first pagination. Picking a
 * category, submitting a search or closing the search each rebuild GlobalVar.orderFoodItems as
 * chunks of GlobalVar.listview_pagecounts foods and install a new pager adapter. Leaving goes back
 * to page 0 first, may pass through an unlock activity, then saves or removes the seat's temp bill
 * and finishes.
 */
package com.drariza.cnswybao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;

import com.drariza.function.ExImageView;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FtypeItem;
import com.drariza.utils.StateBillUtils;
import com.readystatesoftware.viewbadger.BadgeView;
import com.wgs.jiesuo.LockPatternUtils;

import java.util.ArrayList;
import java.util.List;

public class FanShuActivity extends FragmentActivity {

	private ViewPager flipper = null;
	private LayoutInflater factory = null;
	private SearchView mSearchView = null;
	/**
	 * Popup list whose row 0 means all foods and whose row n stands for GlobalVar.ftypeItems.get(n
	 * - 1).
	 */
	private PopupWindow ftypesPopupWindow = null;
	/**
	 * Created lazily, because the menu item view it is attached to exists only after the options
	 * menu is built.
	 */
	private BadgeView badgemenu = null;
	private ImagePagerAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.index);
		setTitle(GlobalVar.select_seatitem.getName());
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// 计算页面参数
		calculateParamerts();
		// 载入暂存的单据（重建的界面保留内存中的已点列表）
		if (savedInstanceState == null)
			loadHadChooseList();
		factory = LayoutInflater.from(this);
		flipper = (ViewPager) findViewById(R.id.ViewPager01);
		// Keeps two pages on each side of the current one alive.
		flipper.setOffscreenPageLimit(2);
		flipper.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch to the pager, so swiping still works.
				return false;
			}
		});
		// Both calls must come after factory and flipper are set above, and after
		// calculateParamerts, whose page size is the modulus used when paginating.
		createFtypesPopupWindow();
		createAllFoodViews();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// Refreshes the count whenever the window regains focus, such as after the chosen-list
			// activity or a dialog closes.
			updateSubTitle();
		}
	}

	private void refreshChooseNumberToggle() {
		if (badgemenu == null) {
			// The view may still be null before the menu is inflated, so creation is retried on
			// each call until it is found.
			View doneView = findViewById(R.id.show_item);
			if (doneView != null) {
				badgemenu = new BadgeView(this, doneView);
				badgemenu.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
			}
		}
		if (badgemenu != null) {
			// The badge counts entries, not portions: entries with counts 3 and 1 show a badge of
			// 2 but a subtitle of 4.
			if (GlobalVar.chooseItems.size() > 0) {
				badgemenu.show();
			} else {
				badgemenu.hide();
			}
			badgemenu.setText("" + GlobalVar.chooseItems.size());
		}
	}

	public void updateSubTitle() {
		// Sums the counts of all chosen entries for the action bar subtitle.
		int choosecounts = 0;
		for (int i = 0; i < GlobalVar.chooseItems.size(); i++) {
			choosecounts += GlobalVar.chooseItems.get(i).getCounts();
		}
		getActionBar().setSubtitle("已点" + choosecounts + "份出品");
		refreshChooseNumberToggle();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		updateSubTitle();
		super.onRestart();
	}

	private void loadHadChooseList() {
		StateBillUtils stateBillUtils = new StateBillUtils(this);
		String Billstring = stateBillUtils.readTempBill(
				GlobalVar.select_seatitem.getCodeid());
		// Records are separated by "//" and fields by "/": id, count, practice, so "12/2/hot//7/1/
		// " gives two entries, the second with an empty practice after trim.
		String[] billspliteString = Billstring.split("//");
		if (billspliteString.length > 0) {
			for (int i = 0; i < billspliteString.length; i++) {
				String[] detailsplitString = billspliteString[i].split("/");
				// A record ending in "/" with nothing after it splits into only two fields,
				// because String.split drops trailing empty strings, and is skipped like any other
				// record without exactly three fields.
				if (detailsplitString.length == 3) {
					// A non-numeric id or count throws NumberFormatException here.
					int id = Integer.parseInt(detailsplitString[0]);
					int counts = Integer.parseInt(detailsplitString[1]);
					String pratice = detailsplitString[2].trim();
					FoodItem foodItem = GlobalVar.getFoodItemByid(id);
					// Ids that no longer match a known food are dropped silently.
					if (foodItem != null) {
						ChooseItem billItem = new ChooseItem();
						billItem.setFoodItem(foodItem);
						billItem.setCounts(counts);
						billItem.setPratice(pratice);
						GlobalVar.chooseItems.add(billItem);
					}
				}
			}
		}
	}

	/**
	 * Checked popup row: 0 for all foods, a category row otherwise, and -1 while search results
	 * are shown.
	 */
	private int current_ftype = 0;

	private void createFtypesPopupWindow() {
		String[] ftypesStrings = new String[GlobalVar.ftypeItems.size() + 1];
		ftypesStrings[0] = "全部";
		int index = 1;
		for (FtypeItem fitem : GlobalVar.ftypeItems) {
			ftypesStrings[index++] = fitem.getName();
		}
		View contentsView = factory.inflate(R.layout.content_list, null);
		ListView ftypesListView = (ListView) contentsView
				.findViewById(R.id.contents_listview);
		ftypesListView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, ftypesStrings));
		ftypesListView.setItemsCanFocus(true);
		ftypesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ftypesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				exchangeFTypeLayout(position);
			}
		});
		// Starts with the all row checked, matching current_ftype of 0.
		ftypesListView.setItemChecked(0, true);

		ftypesPopupWindow = new PopupWindow(contentsView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ftypesPopupWindow.setFocusable(true);
		ftypesPopupWindow.setOutsideTouchable(true);
		ftypesPopupWindow.update();

		// The background drawable is what lets the popup be dismissed by a touch outside it.
		ftypesPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.popupselector));

		contentsView.setId(0);
	}

	private void createAllFoodViews() {
		createAllFoodViewsForListSheet();
	}

	private void createFoodViewsByFtypeId(int ftypeid) {
		createFoodViewsByFtypeIdForListSheet(ftypeid);
	}

	public void showSelectedFoodViews() {
		if (mAdapter != null) {
			mAdapter = null;
		}
		// A new adapter is needed because its page count is fixed when it is built; each fragment
		// is given only its page index.
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(),
				GlobalVar.orderFoodItems.size());
		flipper.setAdapter(mAdapter);
	}

	private void createAllFoodViewsForListSheet() {
		int index = 0;
		GlobalVar.orderFoodItems.clear();
		List<FoodItem> oneitemFoodItems = null;
		// Foods come out grouped in category order, and foods whose type id matches no category
		// are left out.
		for (FtypeItem typeitem : GlobalVar.ftypeItems) {
			int typeid = typeitem.getId();
			for (FoodItem fitem : GlobalVar.foodItems) {
				if (typeid == fitem.getFtypeid()) {
					// A new page starts every listview_pagecounts foods: with a page size of 5 and
					// 12 matches, indices 0, 5 and 10 open pages of 5, 5 and 2, and one page may
					// mix categories.
					if (index % GlobalVar.listview_pagecounts == 0) {
						oneitemFoodItems = new ArrayList<FoodItem>();
						GlobalVar.orderFoodItems.add(oneitemFoodItems);
					}
					oneitemFoodItems.add(fitem);
					index++;
				}
			}
		}
		showSelectedFoodViews();
	}

	private void createFoodViewsByFtypeIdForListSheet(int ftypeid) {
		int index = 0;
		GlobalVar.orderFoodItems.clear();
		List<FoodItem> oneitemFoodItems = null;
		for (FoodItem fitem : GlobalVar.foodItems) {
			if (ftypeid == fitem.getFtypeid()) {
				if (index % GlobalVar.listview_pagecounts == 0) {
					oneitemFoodItems = new ArrayList<FoodItem>();
					GlobalVar.orderFoodItems.add(oneitemFoodItems);
				}
				oneitemFoodItems.add(fitem);
				index++;
			}
		}
		showSelectedFoodViews();
	}

	public void moveFlipperPosition(int pos) {
		flipper.setCurrentItem(pos);
	}

	public void exchangeFTypeLayout(int position) {
		ftypesPopupWindow.dismiss();
		// Choosing the row already checked only closes the popup; after a search current_ftype is
		// -1, so any row rebuilds.
		if (position != current_ftype) {
			current_ftype = position;
			if (position == 0) {
				createAllFoodViews();
			} else {
				int ftypeid = GlobalVar.ftypeItems.get(position - 1).getId();
				createFoodViewsByFtypeId(ftypeid);
			}
			// Jumps to the first page because the old position may be past the new page count.
			moveFlipperPosition(0);
		}
	}

	public void ChooseCurrentFood(View currentView) {
		// 1、标记选择图片显示
		ExImageView chooseImageView = (ExImageView) currentView
				.findViewById(R.id.iv_markpicture);
		chooseImageView.setShowChild(true);
		// 2、添加下单项目
		ChooseItem chooseItem = new ChooseItem();
		// The clicked view's id is used as the food id.
		int chooseid = currentView.getId();
		FoodItem foodItem = GlobalVar.getFoodItemByid(chooseid);
		chooseItem.setFoodItem(foodItem);
		chooseItem.setCounts(1);
		chooseItem.setPratice("");
		// Each call adds a new entry with one portion and no practice.
		GlobalVar.chooseItems.add(chooseItem);
	}

	public void LoseFromChooseList(View currentView) {
		int id = currentView.getId();
		// Removes only the single entry that getChooseItemByid returns, and clears the marker only
		// when one was found.
		ChooseItem chooseItem = GlobalVar.getChooseItemByid(id);
		if (chooseItem != null) {
			GlobalVar.chooseItems.remove(chooseItem);
			ExImageView chooseImageView = (ExImageView) currentView
					.findViewById(R.id.iv_markpicture);
			chooseImageView.setShowChild(false);
		}
	}

	public void ChooseListDialog() {
		Intent intent = new Intent(this, ChooseListActivity.class);
		startActivityForResult(intent, REQUESTCODE_FANSHU);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both child activities are started with REQUESTCODE_FANSHU.
		// A SHOWLIST result empties the choices, and an UNLOCK result leaves the activity, saving
		// the bill.
		boolean okreturnData = (RESULTCODE_SHOWLIST == resultCode)
				& (REQUESTCODE_FANSHU == requestCode);
		if (okreturnData) {
			GlobalVar.chooseItems.clear();
		} else {
			boolean unlockreturnData = (RESULTCODE_UNLOCK == resultCode)
					& (REQUESTCODE_FANSHU == requestCode);
			if (unlockreturnData) {
				// 解锁成功，退出点单
				quitFanShuActivity();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.show_item:
			ChooseListDialog();
			break;
		case R.id.contents_item:
			if (ftypesPopupWindow != null) {
				View ftypesView = findViewById(R.id.contents_item);
				// Anchors the popup under the menu item's view.
				ftypesPopupWindow.showAsDropDown(ftypesView);
			}
			break;
		case android.R.id.home:
			ret = true;
			// The up button follows the same leave path as the back key.
			willBackThisActivity();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	public void SearchFoodsByQueryText(String queryString) {
		ListView ftypesListView = (ListView) ftypesPopupWindow
				.getContentView().findViewById(R.id.contents_listview);
		// 设置尚未选择状态
		ftypesListView.setItemChecked(current_ftype, false);
		// Marking search mode makes closing the search, or choosing any category, rebuild the
		// pages.
		current_ftype = -1; // 标记为快速搜索特征值
		int index = 0;
		GlobalVar.orderFoodItems.clear();
		List<FoodItem> oneitemFoodItems = null;
		for (FoodItem fitem : GlobalVar.foodItems) {
			String foodidString = "";
			int foodidfound = foodidString.indexOf(queryString);
			// Matching is a case-sensitive substring test on code id, name or help code.
			int codefound = fitem.getCodeid().indexOf(queryString);
			int namefound = fitem.getName().indexOf(queryString);
			int helpcodefound = fitem.getHelpcode().indexOf(queryString);
			if (-1 != foodidfound || -1 != codefound || -1 != namefound
					|| -1 != helpcodefound) {
				if (index % GlobalVar.listview_pagecounts == 0) {
					oneitemFoodItems = new ArrayList<FoodItem>();
					GlobalVar.orderFoodItems.add(oneitemFoodItems);
				}
				oneitemFoodItems.add(fitem);
				index++;
			}
		}
		showSelectedFoodViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.option_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.actionmenu_search);
		mSearchView = (SearchView) searchItem.getActionView();
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Closing the search restores the all-foods view, unless it is already shown.
				if (current_ftype != 0) {
					ListView ftypesListView = (ListView) ftypesPopupWindow
							.getContentView()
							.findViewById(R.id.contents_listview);
					ftypesListView.setItemChecked(0, true);
					current_ftype = 0;
					createAllFoodViews();
					moveFlipperPosition(0);
				}
				// Returning false lets the SearchView perform its default close.
				return false;
			}
		});
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				SearchFoodsByQueryText(query);
				// Returning false leaves the default submit handling to the SearchView.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing alone does not filter; only submitting does.
				return false;
			}
		});
		return true;
	}

	private void willBackThisActivity() {
		// From a later page the first press only returns to page 0, so leaving takes two presses.
		if (flipper.getCurrentItem() == 0) {
			LockPatternUtils lockPatternUtils = new LockPatternUtils(this);
			// With a stored lock pattern, leaving waits for UnLockctivity, whose RESULTCODE_UNLOCK
			// result reaches quitFanShuActivity through onActivityResult.
			if (lockPatternUtils.getLockPaternString().compareTo("") != 0) {
				Intent intent = new Intent(this, UnLockctivity.class);
				startActivityForResult(intent, REQUESTCODE_FANSHU);
			} else {
				quitFanShuActivity();
			}
		} else {
			moveFlipperPosition(0);
		}
	}

	private void quitFanShuActivity() {
		StateBillUtils stateBillUtils = new StateBillUtils(this);
		// The bill is saved or removed while GlobalVar.chooseItems still holds the choices; the
		// clear comes afterwards.
		if (GlobalVar.chooseItems.size() > 0) {
			stateBillUtils.saveTempBill(GlobalVar.select_seatitem.getCodeid());
		} else {
			stateBillUtils
					.removeTempBill(GlobalVar.select_seatitem.getCodeid());
		}
		Intent intent = new Intent();
		// Reports RESULTCODE_SHOWLIST to whichever activity started this one.
		setResult(RESULTCODE_SHOWLIST, intent);
		GlobalVar.chooseItems.clear();
		finish();
	}

	// 拦截返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back, home and settings keys are all consumed and routed to the leave path.
		boolean needBack = (keyCode == KeyEvent.KEYCODE_SETTINGS)
				| (keyCode == KeyEvent.KEYCODE_BACK)
				| (keyCode == KeyEvent.KEYCODE_HOME);
		if (needBack) {
			willBackThisActivity();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	public void calculateParamerts() {
		// Stays 0 if the theme has no action bar size.
		int mActionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			mActionBarHeight = TypedValue.complexToDimensionPixelSize(
					tv.data, getResources().getDisplayMetrics());
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		// 获取页填充尺寸
		int indexpagepadding = getResources().getDimensionPixelSize(
				R.dimen.index_page_padding);
		// 能用来放显示项的屏幕高度
		float canusedheight = (height - mActionBarHeight);
		// 计算一项所需高度
		int itemcontentpadding = getResources().getDimensionPixelSize(
				R.dimen.item_content_padding);
		int listviewheight = getResources().getDimensionPixelSize(
				R.dimen.listview_item_height);
		int listviewsapce = getResources().getDimensionPixelSize(
				R.dimen.listview_divider_spacing);
		// Example: item padding 8, item height 100 and spacing 4 give 8 * 2 + 100 + 4 = 120 pixels
		// per item.
		int listview_realheight = itemcontentpadding * 2 + listviewheight + listviewsapce;
		// 计算屏幕中可放项个数
		GlobalVar.listview_pagecounts = (int) (canusedheight / listview_realheight);
		// 容器剩余高度
		int shenyuhalfheight = (int) (canusedheight - GlobalVar.listview_pagecounts
				* listview_realheight)
				/ 2;

		GlobalVar.listview_realpaddingtopbottom = shenyuhalfheight;
		GlobalVar.listview_realpaddingleftright = indexpagepadding;
	}

	/**
	 * Both child activities are started with this request code, so results are told apart only by
	 * result code.
	 */
	public static final int REQUESTCODE_FANSHU = 0;
	public static final int RESULTCODE_SHOWLIST = 1;
	public static final int RESULTCODE_UNLOCK = 2;

	/**
	 * Decodes a drawable resource into a Bitmap at full size.
	 */
	public Bitmap createBitamp(int id) {
		return BitmapFactory.decodeResource(getResources(), id);
	}

	/**
	 * FragmentStatePagerAdapter keeps only nearby fragments and saves the state of the others.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {
		private final int mSize;

		public ImagePagerAdapter(FragmentManager fm, int size) {
			super(fm);
			mSize = size;
		}

		@Override
		public int getCount() {
			return mSize;
		}

		@Override
		public Fragment getItem(int position) {
			return ImageListFragment.newInstance(position);
		}
	}
}

/*
 * Runs the food-ordering screen for the seat held in GlobalVar.select_seatitem. A ViewPager shows
 * one list page per food category, and tapping a row adds or removes that food in the shared
 * GlobalVar.chooseItems list. Choices from an unfinished bill are reloaded on first creation, and
 * on leaving they are saved (or the stored bill is removed) before the list is cleared. Typing in
 * the search view fills GlobalVar.findFoodItems and swaps in a one-page search adapter, and
 * closing search puts the category adapter back. Each page copies the shared lists when it is
 * created, so those lists must be filled before pages are built.
 */
package com.drariza.cnswybao;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.drariza.structs.ChooseItem;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FtypeItem;
import com.drariza.utils.StateBillUtils;
import com.readystatesoftware.viewbadger.BadgeView;
import com.wgs.jiesuo.LockPatternUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FragmentStatePagerSupport extends Activity {

	/**
	 * One request code serves both the chosen-list screen and the unlock screen, so
	 * onActivityResult tells their results apart by result code alone.
	 */
	public static final int REQUESTCODE_FANSHU = 0;// 返回代码
	public static final int RESULTCODE_SHOWLIST = 1;// 返回代码,显示已点菜式
	public static final int RESULTCODE_UNLOCK = 2;// 返回代码,显示解锁界面

	// 适配器
	private FragmentStatePagerSupportAdapter mAdapter = null;

	private ViewPager flipper = null;// 对应 fragment_pager.xml 中的 R.id.pager

	private SearchView mSearchView = null;

	private PopupWindow ftypesPopupWindow = null;// 菓品分类选择窗体

	private BadgeView badgemenu = null;// 顶层菜单已点菓品个数提示控件

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.fragment_pager);
		setTitle(GlobalVar.select_seatitem.getName());

		// 启用左上角图标，点击事件
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// This runs before the adapter is set, so pages built afterwards already see the restored
		// choices through isChoosed. A recreated screen keeps the choices already in memory.
		if (savedInstanceState == null)
			loadHadChooseList();// 装载上次未结束交易的已点列表

		mAdapter = new FragmentStatePagerSupportAdapter(getFragmentManager());
		// 对应 fragment_pager.xml 中的 R.id.pager
		flipper = (ViewPager) findViewById(R.id.pager);
		flipper.setAdapter(mAdapter);

		createFtypesPopupWindow();// 创建菓品分类选择窗体
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			updateSubTitle();
		}
	}

	/**
	 * Creates the badge on the first call that finds the R.id.show_item view. While that view
	 * cannot be found, the badge stays null and creation is tried again on the next call.
	 */
	private void refreshChooseNumberToggle() {
		if (badgemenu == null) {
			View doneView = findViewById(R.id.show_item);
			if (doneView != null) {
				badgemenu = new BadgeView(this, doneView);
				badgemenu.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
			}
		}

		if (badgemenu != null) {
			if (GlobalVar.chooseItems.size() > 0) {
				badgemenu.show();
			} else {
				badgemenu.hide();
			}

			// Shows the number of chosen entries, not portions: two entries with counts 3 and 1
			// show 2 here while the subtitle reports 4.
			badgemenu.setText(String.valueOf(GlobalVar.chooseItems.size()));
		}
	}

	/**
	 * Sums getCounts over every chosen entry, so entries with counts 2 and 3 give a subtitle of 5
	 * portions, then refreshes the badge. Runs on focus gain, on restart, when a page starts and
	 * after every row tap.
	 */
	public void updateSubTitle() {
		int choosecounts = 0;
		for (int i = 0; i < GlobalVar.chooseItems.size(); i++) {
			choosecounts += GlobalVar.chooseItems.get(i).getCounts();
		}
		getActionBar().setSubtitle("已点" + String.valueOf(choosecounts) + "份出品");

		refreshChooseNumberToggle();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		updateSubTitle();
	}

	// 装载上次未结束交易的已点列表
	private void loadHadChooseList() {
		// Parses this seat's saved bill: records are separated by "//" and fields by "/" as id,
		// count and practice. "12/2/spicy//7/1/ " adds food 12 with count 2 and practice "spicy",
		// and food 7 with count 1 and an empty practice after trim.
		StateBillUtils stateBillUtils = new StateBillUtils(this);
		String filecontent = stateBillUtils
				.readTempBill(GlobalVar.select_seatitem.getCodeid());
		String billspliteString[] = filecontent.split("//");
		if (billspliteString.length > 0) {
			for (int i = 0; i < billspliteString.length; i++) {
				String detailsplitString[] = billspliteString[i].split("/");
				// split drops trailing empty strings, so a record like "7/1/" has two fields and
				// is skipped. Ids missing from foodItems are also skipped, and a non-numeric id or
				// count makes parseInt throw.
				if (3 == detailsplitString.length) {
					int id = Integer.parseInt(detailsplitString[0]);
					int counts = Integer.parseInt(detailsplitString[1]);
					String pratice = detailsplitString[2].trim();

					FoodItem foodItem = GlobalVar.getFoodItemByid(id);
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
	 * Builds the category picker once, with row i naming GlobalVar.ftypeItems[i]. Picking row i
	 * moves the pager to page i, which matches because the category adapter builds page i from
	 * that same index.
	 */
	private void createFtypesPopupWindow() {
		// 创建菓品分类选择窗体
		final String[] ftypesStrings = new String[GlobalVar.ftypeItems.size()];
		int index = 0;
		for (FtypeItem fitem : GlobalVar.ftypeItems) {
			ftypesStrings[index++] = fitem.getName();
		}

		View popupView = LayoutInflater.from(this).inflate(R.layout.content_list,
				null);

		ListView ftypesListView = (ListView) popupView
				.findViewById(R.id.contents_listview);

		ftypesListView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, ftypesStrings));

		ftypesListView.setItemsCanFocus(true);
		ftypesListView.setTextFilterEnabled(true);
		ftypesListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ftypesPopupWindow.dismiss();

						flipper.setCurrentItem(position);
					}
				});

		ftypesPopupWindow = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		ftypesPopupWindow.setFocusable(true);
		ftypesPopupWindow.setOutsideTouchable(true);
		ftypesPopupWindow.update();

		ftypesPopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.popupselector));
	}

	/**
	 * Opens the chosen-list screen; its result comes back through onActivityResult under
	 * REQUESTCODE_FANSHU.
	 */
	public void ChooseListDialog() {
		Intent intent = new Intent(FragmentStatePagerSupport.this,
				ChooseListActivity.class);
		startActivityForResult(intent, REQUESTCODE_FANSHU);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// RESULTCODE_SHOWLIST from either child screen clears the in-memory choices without saving
		// them. RESULTCODE_UNLOCK goes through quitFanShuActivity, which saves or removes the
		// stored bill before finishing.
		if (RESULTCODE_SHOWLIST == resultCode & REQUESTCODE_FANSHU == requestCode) {
			// 返回界面操作
			GlobalVar.chooseItems.clear();
		} else if (RESULTCODE_UNLOCK == resultCode
				& REQUESTCODE_FANSHU == requestCode) {
			// 解锁,退出
			quitFanShuActivity();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rtn = true;

		// The home icon takes the same path as the back key.
		switch (item.getItemId()) {
		case android.R.id.home:
			willBackThisActivity();// 返回键响应事件
			break;
		case R.id.show_item:
			ChooseListDialog();
			break;
		case R.id.contents_item:
			// 切换父窗体的分类显示
			if (ftypesPopupWindow != null) {
				View ftypesView = findViewById(R.id.contents_item);
				ftypesPopupWindow.showAsDropDown(ftypesView);
			}
			break;
		default:
			rtn = super.onOptionsItemSelected(item);
			break;
		}

		return rtn;
	}

	/**
	 * Keeps each food whose code, name or help code contains the query as a case-sensitive
	 * substring, in catalogue order; for example, query "12" matches code "A120".
	 */
	public void SearchFoodsByQueryText(String queryString) {
		GlobalVar.findFoodItems.clear();

		Iterator<FoodItem> iterator_foods = GlobalVar.foodItems.iterator();
		while (iterator_foods.hasNext()) {
			FoodItem fitem = iterator_foods.next();

			String foodidString = "";

			int foodidfound = foodidString.indexOf(queryString);
			int codefound = fitem.getCodeid().indexOf(queryString);
			int namefound = fitem.getName().indexOf(queryString);
			int helpcodefound = fitem.getHelpcode().indexOf(queryString);

			if (-1 == foodidfound & -1 == codefound & -1 == namefound
					& -1 == helpcodefound) {
				continue;
			} else {
				GlobalVar.findFoodItems.add(fitem);
			}
		}

		// A new adapter instance is set because the single search page copies findFoodItems only
		// in its fragment's onCreate, so the page must be rebuilt to show the new results.
		FragmentStatePagerFoundAdapter findAdapter = new FragmentStatePagerFoundAdapter(
				getFragmentManager());
		flipper.setAdapter(findAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);

		// 搜索
		MenuItem searchItem = menu.findItem(R.id.actionmenu_search);
		mSearchView = (SearchView) searchItem.getActionView();
		// Closing search empties the results and restores the category pages. Returning false lets
		// the SearchView carry out its default close behaviour.
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// searchView close
				GlobalVar.findFoodItems.clear();
				flipper.setAdapter(mAdapter);
				return false;
			}
		});
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			// Submit does nothing here, since searching already runs on each text change;
			// returning false leaves the submit to the SearchView's default handling.
			@Override
			public boolean onQueryTextSubmit(String query) {
				// 需要用户提交后才触发搜索
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// 当用户更改文本时,即触发
				SearchFoodsByQueryText(newText);

				return false;
			}
		});

		return true;
	}

	/**
	 * Back from any page but the first only jumps to page 0. On page 0 it leaves, first starting
	 * the unlock screen when the stored pattern string is non-empty; that screen's
	 * RESULTCODE_UNLOCK then reaches quitFanShuActivity.
	 */
	private void willBackThisActivity() {
		// 返回键响应事件
		if (0 == flipper.getCurrentItem()) {
			LockPatternUtils lockPatternUtils = new LockPatternUtils(
					FragmentStatePagerSupport.this);
			if (0 != lockPatternUtils.getLockPaternString().compareTo("")) {
				// 需要手势密码
				Intent intent = new Intent(FragmentStatePagerSupport.this,
						UnLockctivity.class);
				startActivityForResult(intent, REQUESTCODE_FANSHU);
			} else {
				quitFanShuActivity();
			}
		} else {
			flipper.setCurrentItem(0);
		}
	}

	/**
	 * Stores the current choices as this seat's temporary bill when any exist, otherwise deletes
	 * that bill, so loadHadChooseList finds them next time. It then reports RESULTCODE_SHOWLIST to
	 * the caller and clears the shared list after the save or remove call, so the next screen
	 * starts with no choices.
	 */
	private void quitFanShuActivity() {
		StateBillUtils stateBillUtils = new StateBillUtils(
				FragmentStatePagerSupport.this);
		if (GlobalVar.chooseItems.size() > 0) {
			stateBillUtils.saveTempBill(GlobalVar.select_seatitem.getCodeid());
		} else {
			stateBillUtils
					.removeTempBill(GlobalVar.select_seatitem.getCodeid());
		}

		Intent intent = new Intent();
		setResult(RESULTCODE_SHOWLIST, intent);
		GlobalVar.chooseItems.clear();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtn = false;

		// Back, home and settings keys are consumed by returning true, so the default key handling
		// does not run and all three go through the same leave logic.
		if (KeyEvent.KEYCODE_BACK == keyCode | KeyEvent.KEYCODE_HOME == keyCode
				| KeyEvent.KEYCODE_SETTINGS == keyCode) {
			rtn = true;

			willBackThisActivity();// 返回键响应事件
		} else {
			rtn = super.onKeyDown(keyCode, event);
		}

		return rtn;
	}

	/**
	 * Adds a new entry with count 1 and an empty practice. onListItemClick checks isChoosed first,
	 * so a tap never adds a second entry for a food already chosen.
	 */
	public void ChooseCurrentFood(int chooseid) {
		ChooseItem chooseItem = new ChooseItem();
		FoodItem foodItem = GlobalVar.getFoodItemByid(chooseid);

		chooseItem.setFoodItem(foodItem);
		chooseItem.setCounts(1);
		chooseItem.setPratice("");

		GlobalVar.chooseItems.add(chooseItem);
	}

	/**
	 * Removes only the first entry whose food id matches, as found by getChooseItemByid.
	 */
	public void LoseFromChooseList(int id) {
		ChooseItem chooseItem = GlobalVar.getChooseItemByid(id);
		if (null != chooseItem) {
			GlobalVar.chooseItems.remove(chooseItem);
		}
	}

	// 系统分类，状态适配器
	public static class FragmentStatePagerSupportAdapter extends
			FragmentStatePagerAdapter {
		public FragmentStatePagerSupportAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// One page per category; the page position is the index into ftypeItems.
			return GlobalVar.ftypeItems.size();
		}

		@Override
		public Fragment getItem(int position) {
			return ArrayListFragment.newInstance(position);
		}
	}

	// 搜索适配器
	public static class FragmentStatePagerFoundAdapter extends
			FragmentStatePagerAdapter {
		public FragmentStatePagerFoundAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Always a single page, built with id -1, which ArrayListFragment reads as the search
			// page.
			return 1;
		}

		@Override
		public Fragment getItem(int position) {
			return ArrayListFragment.newInstance(-1);
		}
	}

	// 显示的菜品装载对象
	public static class ArrayListFragment extends ListFragment {
		/**
		 * -1 marks the search page; any other value is an index into GlobalVar.ftypeItems, not a
		 * category id.
		 */
		int mId = 0;
		/**
		 * Foods shown on this page; list row positions index directly into this list.
		 */
		private List<FoodItem> foodItemList = new ArrayList<FoodItem>();

		static ArrayListFragment newInstance(int id) {
			ArrayListFragment f = new ArrayListFragment();

			// Supply index input as an argument.
			Bundle args = new Bundle();
			args.putInt("id", id);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// 加载数据
			mId = getArguments() != null ? getArguments().getInt("id") : 0;

			// The list is built once here from the shared lists, so later changes to findFoodItems
			// or foodItems show up only in a newly built fragment.
			foodItemList.clear();
			
			if (-1 == mId) {
				for (int i = 0; i < GlobalVar.findFoodItems.size(); i++) {
					foodItemList.add(GlobalVar.findFoodItems.get(i));
				}
			} else {
				// Category page: keeps the foods whose getFtypeid equals that category's id, in
				// catalogue order.
				int ftypeid = GlobalVar.ftypeItems.get(mId).getId();
				Iterator<FoodItem> iterator_foods = GlobalVar.foodItems
						.iterator();
				while (iterator_foods.hasNext()) {
					FoodItem fitem = iterator_foods.next();

					if (ftypeid == fitem.getFtypeid()) {
						foodItemList.add(fitem);
					}
				}
			}
		}

		@Override
		public void onStart() {
			// Refreshes the activity's subtitle and badge whenever a page starts. The cast means
			// this fragment works only inside FragmentStatePagerSupport.
			super.onStart();
			((FragmentStatePagerSupport) getActivity()).updateSubTitle();
		}

		// onResume事件，按已点列表刷新各项的选中状态
		public void onResume() {
			super.onResume();
			Log.d("onResume", "onResume");

			// Re-syncs check marks with chooseItems so that changes made on the chosen-list screen
			// show when returning; row i matches foodItemList index i.
			for (int i = 0; i < foodItemList.size(); i++) {
				getListView().setItemChecked(i,
						GlobalVar.isChoosed(foodItemList.get(i).getId()));
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_pager_list, container,
					false);
			View tv = v.findViewById(R.id.text);

			if (-1 == mId) {
				((TextView) tv).setText("※搜索页面※");
			} else {
				((TextView) tv).setText("※"
						+ GlobalVar.ftypeItems.get(mId).getName() + "※");
			}

			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Log.d("onActivityCreated", "onActivityCreated");

			// Multiple-choice mode lets each row keep its own checked state, which onResume sets
			// from chooseItems.
			getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);// 多选

			// 显示的数据
			ArrayList<HashMap<String, String>> itemList = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < foodItemList.size(); i++) {
				FoodItem fItem = foodItemList.get(i);
				HashMap<String, String> oneMap = new HashMap<String, String>();
				// Row numbers start at 1. Prices use one decimal place, so a price of 12 with unit
				// "份" shows as "￥12.0/份".
				oneMap.put("foodxuhao", String.valueOf(i + 1));
				oneMap.put("foodname", fItem.getName());
				oneMap.put("foodprice", "\uffe5"
						+ new DecimalFormat("0.0").format(fItem.getPrice())
						+ "/" + fItem.getUnit());

				itemList.add(oneMap);
			}

			// 菜品列表数据装载器
			SimpleAdapter listAdapter = new SimpleAdapter(getActivity(),
					itemList, R.layout.fragment_pager_list_item, new String[] {
							"foodxuhao", "foodname", "foodprice" }, new int[] {
							R.id.tv_foodxuhao, R.id.tv_foodname,
							R.id.tv_foodprice });

			setListAdapter(listAdapter);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// Toggles the tapped food: it is removed when already chosen, otherwise one portion is
			// added, and then the subtitle and badge are refreshed. In multiple-choice mode the
			// ListView flips the row's check mark itself.
			int foodid = foodItemList.get(position).getId();
			if (GlobalVar.isChoosed(foodid)) {
				((FragmentStatePagerSupport) getActivity())
						.LoseFromChooseList(foodid);
			} else {
				// 加入已点列表
				((FragmentStatePagerSupport) getActivity())
						.ChooseCurrentFood(foodid);
			}

			((FragmentStatePagerSupport) getActivity()).updateSubTitle();
		}
	}
}

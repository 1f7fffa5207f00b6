/*
 * Robolectric tests that drive the ordering flow end to end. openTable starts the seat screen,
 * taps the first seat and picks a mode in the dialog. It then builds whichever ordering activity
 * the captured intent targets and keeps its controller in table, so a test can recreate it later.
 * The tests choose and unchoose dishes by long press or tap, filter by category and by search, and
 * leave with the back key, checking that the temp bill is saved and that reopening the seat
 * restores GlobalVar.chooseItems. The chosen list is global, so every open clears it first, and
 * every test relies on TestData.shop having seeded the database.
 */
package com.drariza.cnswybao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.drariza.TestData;
import com.drariza.manager.LockActivity;
import com.drariza.utils.StateBillUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OrderingTest {

	/**
	 * Controller of the most recent ordering activity built by openTable; tests call recreate on
	 * it to simulate a configuration change such as rotation.
	 */
	private ActivityController<? extends Activity> table;

	/** 主界面点 A1，选 which（0 列表点菜，1 分类点菜），在点菜界面打开 */
	private Activity openTable(int which) {
		// Clearing the global list stops items from an earlier visit or test leaking in, so any
		// items present afterwards can only have come from the saved temp bill.
		GlobalVar.chooseItems.clear();
		SeatsMainActivity main = Robolectric.buildActivity(SeatsMainActivity.class).setup().get();
		GridView seats = (GridView) main.findViewById(R.id.gv_seats);
		((View) seats.getAdapter().getItem(0)).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// Under Robolectric the seat screen only records the intent it starts, so the test builds
		// the target activity itself, picking the class from which to match the dialog choice.
		Intent intent = shadowOf(main).getNextStartedActivity();
		Class<? extends Activity> c = which == 0 ? FanShuActivity.class : FragmentStatePagerSupport.class;
		table = Robolectric.buildActivity(c, intent).setup();
		Activity a = table.get();
		// Runs posted main-thread work, such as list filling and bill restore, before the caller
		// asserts.
		ShadowLooper.idleMainLooper();
		return a;
	}

	private static ListView list(Activity a, int id) {
		// Idles first so any pending work that refills the list after a filter or search has
		// finished.
		ShadowLooper.idleMainLooper();
		return (ListView) a.findViewById(id);
	}

	/**
	 * Joins the dish names of the rows currently laid out as children, so with a short screen the
	 * result is only the visible page, not the whole adapter.
	 */
	private static String names(ListView lv) {
		String s = "";
		for (int i = 0; i < lv.getChildCount(); i++) {
			s += ((TextView) lv.getChildAt(i).findViewById(R.id.tv_foodname)).getText() + " ";
		}
		return s.trim();
	}

	private static void longPress(ListView lv, int position) {
		// Calls the listener directly, passing the position as both position and id and skipping
		// touch handling; the child index matches the adapter position only while the list is
		// scrolled to the top.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(position), position, position);
	}

	private static void back(Activity a) {
		// Only ACTION_DOWN is sent, and it goes straight to the activity's onKeyDown, where the
		// back handling under test lives.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static String tempBill() {
		// Reads the temp bill stored under seat code 1001, the first seat that openTable taps.
		return new StateBillUtils(RuntimeEnvironment.getApplication()).readTempBill("1001");
	}

	@Test
	@Config(qualifiers = "h200dp")
	public void fanShuPagesTypesSearchChooseKeepAndRestore() {
		TestData.shop();
		FanShuActivity a = (FanShuActivity) openTable(0);
		// 屏幕每页放 2 道菜：两页
		assertEquals(2, GlobalVar.listview_pagecounts);
		assertEquals("宫保鸡丁 鱼香肉丝", names(list(a, R.id.lv_listsheet)));
		ViewPager pager = (ViewPager) a.findViewById(R.id.ViewPager01);
		assertEquals(2, pager.getAdapter().getCount());
		// 不在首页时返回键回到首页
		pager.setCurrentItem(1);
		back(a);
		assertEquals(0, pager.getCurrentItem());
		assertFalse(a.isFinishing());

		// 分类弹窗选饮料
		shadowOf(a).clickMenuItem(R.id.contents_item);
		ListView types = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.contents_listview);
		// Position 2 in the category popup is the drinks category, so the list narrows to the
		// single drink.
		shadowOf(types).performItemClick(2);
		assertEquals("可乐", names(list(a, R.id.lv_listsheet)));

		// 按编码、名称、助记码搜索
		SearchView search = (SearchView) a.findViewById(R.id.actionmenu_search);
		// Submitting the query filters on dish code here, on the name for the next query and on
		// the help code for the third.
		search.setQuery("1002", true);
		assertEquals("鱼香肉丝", names(list(a, R.id.lv_listsheet)));
		search.setQuery("可", true);
		assertEquals("可乐", names(list(a, R.id.lv_listsheet)));
		search.setQuery("gbjd", true);
		ListView lv = list(a, R.id.lv_listsheet);
		assertEquals("宫保鸡丁", names(lv));

		// 长按点菜、再长按退点
		longPress(lv, 0);
		assertEquals("已点1份出品", a.getActionBar().getSubtitle());
		TextView badge = (TextView) ((ViewGroup) a.findViewById(R.id.show_item).getParent()).getChildAt(1);
		assertEquals("1", badge.getText().toString());
		longPress(lv, 0);
		assertEquals("已点0份出品", a.getActionBar().getSubtitle());
		assertEquals(View.GONE, badge.getVisibility());
		// A third long press chooses the dish again, so exactly one item is held when the screen
		// is left.
		longPress(lv, 0);

		// 离开：保存临时帐单；下次进入恢复
		back(a);
		assertTrue(a.isFinishing());
		assertEquals(FanShuActivity.RESULTCODE_SHOWLIST, shadowOf(a).getResultCode());
		// The bill text holds one item written as id/count/ followed by a single space; here dish
		// 1 is chosen once.
		assertEquals("1/1/ ", tempBill());
		// Leaving clears the global list, so the count of 1 after reopening proves the bill was
		// restored from storage.
		assertEquals(0, GlobalVar.chooseItems.size());
		a = (FanShuActivity) openTable(0);
		assertEquals(1, GlobalVar.chooseItems.size());
		assertEquals("已点1份出品", a.getActionBar().getSubtitle());
		// recreate runs onCreate again; the count staying at 1 shows the restored bill is not
		// appended a second time.
		table.recreate(); // 旋转屏幕：不再重复装载
		assertEquals(1, GlobalVar.chooseItems.size());
	}

	@Test
	public void typePagesLiveSearchTapKeepAndRestore() {
		TestData.shop();
		FragmentStatePagerSupport a = (FragmentStatePagerSupport) openTable(1);
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		ListView lv = list(a, android.R.id.list);
		assertEquals("宫保鸡丁 鱼香肉丝", names(lv));

		// 点一下点菜，再点退点
		shadowOf(lv).performItemClick(1);
		assertEquals("已点1份出品", a.getActionBar().getSubtitle());
		shadowOf(lv).performItemClick(1);
		assertEquals("已点0份出品", a.getActionBar().getSubtitle());
		shadowOf(lv).performItemClick(1);

		// 边输入边搜索
		SearchView search = (SearchView) a.findViewById(R.id.actionmenu_search);
		// With submit false the list filters as the user types; only the drinks category matches,
		// so the pager drops to one page.
		search.setQuery("kl", false);
		assertEquals(1, pager.getAdapter().getCount());
		lv = list(a, android.R.id.list);
		assertEquals("可乐", names(lv));
		shadowOf(lv).performItemClick(0);
		// The count reaches 2 because the dish chosen earlier stays chosen while it is filtered
		// out of view.
		assertEquals("已点2份出品", a.getActionBar().getSubtitle());

		back(a);
		assertTrue(a.isFinishing());
		// Items are joined by // in the order they were chosen: dish 2 first, then the drink.
		assertEquals("2/1/ //3/1/ ", tempBill());
		a = (FragmentStatePagerSupport) openTable(1);
		assertEquals("已点2份出品", a.getActionBar().getSubtitle());
		lv = list(a, android.R.id.list);
		// After restore the list marks the restored dish at position 1 as checked and leaves
		// position 0 unchecked.
		assertFalse(lv.isItemChecked(0));
		assertTrue(lv.isItemChecked(1));
		table.recreate();
		assertEquals(2, GlobalVar.chooseItems.size());
	}

	/** 在 v 上按格子顺序画图案（格子号 行*3+列） */
	private static void draw(View v, int... cells) {
		// Loops cells.length + 1 times: DOWN on the first cell, MOVE on each later cell and a
		// final UP; Math.min clamps the index so the UP lands on the last cell again.
		for (int i = 0; i <= cells.length; i++) {
			int cell = cells[Math.min(i, cells.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Touches the centre of each cell: x = width * (2 * column + 1) / 6, so cell 5 (row 1,
			// column 2) is pressed at 5/6 of the width and 3/6 of the height.
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getWidth() * (cell % 3 * 2 + 1) / 6f,
					v.getHeight() * (cell / 3 * 2 + 1) / 6f, 0));
		}
	}

	@Test
	public void lockPatternGuardsLeaving() {
		TestData.shop();
		LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
		// Draws the top row and then drops to the middle right cell, which is the pattern this
		// test saves.
		draw(lock.findViewById(R.id.lockview), 0, 1, 2, 5);
		lock.findViewById(R.id.bt_setlockpattern).performClick();
		assertEquals("锁屏图案已设置", ((TextView) lock.findViewById(R.id.tv_pattern)).getText().toString());

		FanShuActivity a = (FanShuActivity) openTable(0);
		longPress(list(a, R.id.lv_listsheet), 0);
		back(a);
		// With a pattern saved and a dish chosen, back does not finish the screen; it starts the
		// unlock screen instead.
		assertFalse(a.isFinishing());
		Intent ask = shadowOf(a).getNextStartedActivity();
		assertEquals(UnLockctivity.class.getName(), ask.getComponent().getClassName());
		UnLockctivity unlock = Robolectric.buildActivity(UnLockctivity.class, ask).setup().get();
		// A shorter pattern missing the last cell is rejected, so the unlock screen stays open.
		draw(unlock.findViewById(R.id.lockview), 0, 1, 2);
		assertFalse(unlock.isFinishing());
		draw(unlock.findViewById(R.id.lockview), 0, 1, 2, 5);
		assertTrue(unlock.isFinishing());
		// Activities built separately do not pass results to each other, so the unlock result is
		// delivered to the ordering screen by hand.
		shadowOf(a).receiveResult(ask, shadowOf(unlock).getResultCode(), shadowOf(unlock).getResultIntent());
		assertTrue(a.isFinishing());
		assertEquals("1/1/ ", tempBill());

		// 清除图案后直接离开
		lock.findViewById(R.id.bt_clearlockpattern).performClick();
		a = (FanShuActivity) openTable(0);
		back(a);
		assertTrue(a.isFinishing());
		// No unlock screen is started, and the bill restored on reopening is saved again
		// unchanged.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("1/1/ ", tempBill());
	}
}

/*
 * Drives the data-manager screens end to end under Robolectric. Each test opens
 * MainManagerActivity, either alone or from the SeatsMainActivity menu, then clicks into a screen
 * and works it through menus, dialogs and list clicks. The static helpers share one pattern: a
 * click queues a start intent on the current activity's shadow, and open() pops that intent,
 * checks its target class and sets up the next activity from it, so extras travel as in a real
 * launch. Results of add screens are handed back to their list by hand through receiveResult.
 * Assertions read back adapter text, dialog titles and messages, toasts, GlobalVar flags and saved
 * preferences.
 */
package com.drariza.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.drariza.TestData;
import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.cnswybao.SeatsMainActivity;
import com.drariza.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {

	/** The data manager from the seats main menu (main null: alone). */
	static MainManagerActivity manager(Activity main) {
		// With null the manager is built directly without an intent; otherwise it is reached
		// through the seats main screen's menu item, which also checks that this item starts
		// MainManagerActivity.
		if (main == null) {
			return Robolectric.buildActivity(MainManagerActivity.class).setup().get();
		}
		shadowOf(main).clickMenuItem(R.id.systemsetokay_item);
		return open(main, MainManagerActivity.class);
	}

	/** Clicks item pos and opens the screen it starts. */
	static <T extends Activity> T click(Activity from, AdapterView<?> view, int pos, Class<T> cls) {
		// The view argument is null and the id equals the position, so only listeners that use the
		// position or id can be exercised this way.
		view.performItemClick(null, pos, pos);
		return open(from, cls);
	}

	static <T extends Activity> T open(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// screen can be opened once; with nothing started it gives null and the next line throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume and makes the window visible, so views and menus
		// are ready when this returns.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The screen at pos of a data manager opened alone. */
	static <T extends Activity> T screen(int pos, Class<T> cls) {
		MainManagerActivity manager = manager(null);
		// Positions follow the grid order checked in managerOpensEachScreen, e.g. 0 is FoodType
		// and 2 is NameCard.
		return click(manager, grid(manager), pos, cls);
	}

	static GridView grid(Activity manager) { return (GridView) manager.findViewById(R.id.gv_mainmanger); }

	static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

	/**
	 * This is the latest dialog shown anywhere in the test, so the helpers below assume the dialog
	 * they want is the last one opened.
	 */
	static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

	static void positive() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs work the click posted to the main looper, such as list refreshes, before the
		// caller asserts.
		ShadowLooper.idleMainLooper();
	}

	static String items(ListActivity a) {
		// Each item is followed by ';', including the last, so two items give "a;b;" and an empty
		// adapter gives "".
		String items = "";
		for (int i = 0; i < a.getListAdapter().getCount(); i++) {
			items += a.getListAdapter().getItem(i) + ";";
		}
		return items;
	}

	static void longClick(ListActivity a, int pos) {
		ListView lv = a.getListView();
		// Calls the listener directly with a null view; a list with no long-click listener throws
		// a NullPointerException here.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
	}

	/** Adds through the menu's dialog; a type also gets the print flag. */
	static void addName(ListActivity a, String name, Boolean print) {
		shadowOf(a).clickMenuItem(R.id.addtion_item);
		// null means the dialog's whole view is the EditText (floors); otherwise the dialog holds
		// a name field and a print checkbox (dish types).
		if (print == null) {
			((EditText) shadowOf(dialog()).getView()).setText(name);
		} else {
			((EditText) shadowOf(dialog()).getView().findViewById(R.id.et_ftypename)).setText(name);
			((CheckBox) shadowOf(dialog()).getView().findViewById(R.id.cb_printtype)).setChecked(print);
		}
		positive();
	}

	/** The add screen from the list's menu: fill, done; returns the toast. */
	static String add(ListActivity list, Class<? extends Activity> cls, int[] ids, String... values) {
		// Cleared first so the returned text comes from this add; when no toast is shown the
		// result is null.
		ShadowToast.reset();
		shadowOf(list).clickMenuItem(R.id.addtion_item);
		// Peeked, not taken, so open() can still pop and check it; the same intent is needed to
		// route the result back to the list.
		Intent intent = shadowOf(list).peekNextStartedActivity();
		Activity add = open(list, cls);
		for (int i = 0; i < ids.length; i++) {
			type(add, ids[i], values[i]);
		}
		shadowOf(add).clickMenuItem(R.id.done_item);
		// Only a finishing add screen returns a result; on a validation toast the screen stays
		// open and the list is not told, so its items are unchanged.
		if (add.isFinishing()) {
			shadowOf(list).receiveResult(intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void managerOpensEachScreen() {
		TestData.shop();
		MainManagerActivity manager = manager(Robolectric.buildActivity(SeatsMainActivity.class).setup().get());
		List<String> opened = new ArrayList<String>();
		for (int i = 0; i < grid(manager).getCount(); i++) {
			grid(manager).performItemClick(null, i, i);
			// substring(20) drops "com.drariza.manager.", so
			// "com.drariza.manager.FoodTypeActivity" becomes "FoodType"; each click pops exactly
			// one started intent.
			opened.add(shadowOf(manager).getNextStartedActivity().getComponent().getClassName().substring(20).replace("Activity", ""));
		}
		assertEquals(Arrays.asList("FoodType", "FloorType", "NameCard", "Printer",
				"BuyPaper", "BuyPrinter", "Sync", "QueryBill", "Reports",
				"ChangePass", "Renew", "Lock"), opened);
	}

	@Test
	public void dishTypesAddWithPrintFlagAndRefuseDeleteWithDishes() {
		TestData.shop();
		FoodTypeActivity types = screen(0, FoodTypeActivity.class);
		addName(types, "凉菜", true);
		addName(types, "主食", false);
		// The two types created by TestData.shop come first, then the new ones in insertion order;
		// the print flag shows as " (打印)".
		assertEquals("热菜 (打印);饮料;凉菜 (打印);主食;", items(types));

		// Position 0 holds dishes, so confirming the delete is refused with a titled dialog
		// instead of removing the type.
		longClick(types, 0);
		positive();
		assertEquals("此分类中还有出品，请先将分类中出品全部删除!", shadowOf(dialog()).getTitle());
		// Cleared so that the assertion below proves this delete set the flag.
		GlobalVar.would_to_reload_datas = false;
		// Position 3 is the just-added 主食, which has no dishes, so it is removed.
		longClick(types, 3);
		positive();
		assertEquals("热菜 (打印);饮料;凉菜 (打印);", items(types));
		assertTrue(GlobalVar.would_to_reload_datas);
	}

	@Test
	public void dishesNumberedByTypeWithHelpCodeAndShownOnSeatsMain() {
		TestData.shop();
		ActivityController<SeatsMainActivity> main = Robolectric.buildActivity(SeatsMainActivity.class).setup();
		MainManagerActivity manager = manager(main.get());
		FoodTypeActivity types = click(manager, grid(manager), 0, FoodTypeActivity.class);
		addName(types, "凉菜", false);
		// Position 2 is the new 凉菜 type, which the final assertion shows has type id 3.
		FoodsActivity foods = click(types, types.getListView(), 2, FoodsActivity.class);
		int[] ids = { R.id.edit_foodname, R.id.edit_foodprice, R.id.edit_foodunit };
		// Fields follow ids: name, price, unit. An empty name, a zero price and a lone "." price
		// each give a toast and keep the add screen open.
		assertEquals("请输入出品名称", add(foods, AddFoodActivity.class, ids, "", "28", ""));
		assertEquals("单价无效", add(foods, AddFoodActivity.class, ids, "宫保鸡丁", "0", ""));
		assertEquals("单价无效", add(foods, AddFoodActivity.class, ids, "宫保鸡丁", ".", ""));
		assertEquals("添加成功", add(foods, AddFoodActivity.class, ids, "宫保鸡丁", "28", ""));
		add(foods, AddFoodActivity.class, ids, "拍黄瓜", "8", "碟");
		// An empty unit is shown as 份, and the price as a double with one decimal.
		assertEquals("宫保鸡丁 (￥28.0/份);拍黄瓜 (￥8.0/碟);", items(foods));

		foods.getListView().performItemClick(null, 0, 0);
		// Code 3001 joins type id 3 with the dish's order within the type, and the help code gbjd
		// is the pinyin initials of the name; the next dish gets 3002.
		assertEquals("编码：3001\n名称：宫保鸡丁\n单价：￥28.0/份\n助记码：gbjd\n描述：", shadowOf(dialog()).getMessage());
		foods.getListView().performItemClick(null, 1, 1);
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("编码：3002\n"));
		longClick(foods, 1);
		positive();
		assertEquals("宫保鸡丁 (￥28.0/份);", items(foods));

		// Pausing and resuming the main screen reloads GlobalVar.foodItems; after 拍黄瓜 is deleted
		// it holds four dishes, the last in type 3.
		main.pause().resume();
		assertEquals(4, GlobalVar.foodItems.size());
		assertEquals(3, GlobalVar.foodItems.get(3).getFtypeid());
	}

	@Test
	public void floorsAndTablesNumberedByFloorAndShownOnSeatsMain() {
		TestData.shop();
		ActivityController<SeatsMainActivity> main = Robolectric.buildActivity(SeatsMainActivity.class).setup();
		MainManagerActivity manager = manager(main.get());
		FloorTypeActivity floors = click(manager, grid(manager), 1, FloorTypeActivity.class);
		// null selects the single-field floor dialog.
		addName(floors, "二楼", null);
		addName(floors, "三楼", null);
		// Deletes 三楼, which has no tables; 大厅 at position 0 has tables, so its delete is refused.
		longClick(floors, 2);
		positive();
		longClick(floors, 0);
		positive();
		assertEquals("此厅楼中还有台位，请先将厅楼中台位全部删除!", shadowOf(dialog()).getTitle());
		assertEquals("大厅;二楼;", items(floors));

		SeatsActivity seats = click(floors, floors.getListView(), 1, SeatsActivity.class);
		int[] ids = { R.id.edit_seatname, R.id.edit_seatsites, R.id.edit_seatservicemoney };
		assertEquals("请输入台位名称", add(seats, AddSeatActivity.class, ids, "", "4", ""));
		// Fields are name, seat count and service money; a blank count and blank money become 0
		// and 0.0, as B2's details show.
		add(seats, AddSeatActivity.class, ids, "B1", "4", "5");
		add(seats, AddSeatActivity.class, ids, "B2", "", "");
		// An eleven-digit count is refused, while a lone "." service money on the next add is
		// accepted.
		assertEquals("座位数无效", add(seats, AddSeatActivity.class, ids, "B3", "99999999999", ""));
		add(seats, AddSeatActivity.class, ids, "B3", "6", ".");
		assertEquals("B1 (4);B2 (0);B3 (6);", items(seats));
		seats.getListView().performItemClick(null, 1, 1);
		// Code 2002 is floor 2 and the second table on it.
		assertEquals("编码：2002\n名称：B2\n座位数：0\n服务费：￥0.0\n描述：", shadowOf(dialog()).getMessage());
		longClick(seats, 0);
		positive();
		assertEquals("B2 (0);B3 (6);", items(seats));

		main.pause().resume();
		((GridView) main.get().findViewById(R.id.gv_rooms)).performItemClick(null, 1, 1);
		assertEquals(2, ((GridView) main.get().findViewById(R.id.gv_seats)).getAdapter().getCount());
	}

	@Test
	public void nameCardKeepsOldValueOfEmptyField() {
		// No TestData.shop here: the card fields start from whatever the preferences hold.
		NameCardActivity card = screen(2, NameCardActivity.class);
		type(card, R.id.et_innname, "川味小馆");
		type(card, R.id.et_innphone, "028-8888");
		type(card, R.id.et_innaddress, "春熙路1号");
		shadowOf(card).clickMenuItem(R.id.savecard_item);
		assertEquals("保存完成", ShadowToast.getTextOfLatestToast());

		card = screen(2, NameCardActivity.class);
		assertEquals("028-8888", ((EditText) card.findViewById(R.id.et_innphone)).getText().toString());
		type(card, R.id.et_innname, "川味小馆二店");
		// An empty field on save keeps the stored value, so the phone stays 028-8888 while the
		// name changes and the address is kept.
		type(card, R.id.et_innphone, "");
		shadowOf(card).clickMenuItem(R.id.savecard_item);
		PreferenceUtils pref = new PreferenceUtils(card);
		assertEquals("川味小馆二店", pref.readInnName());
		assertEquals("028-8888", pref.readInnPhone());
		assertEquals("春熙路1号", pref.readInnAddress());
	}
}

/*
 * Tests bill lookup. Bills are first written to the shared server through the same payment-page
 * post the app makes. QueryBillActivity then finds them by number or by date, and
 * QueryBillDetailsActivity loads one bill's dishes from the server or prints it. Server answers
 * arrive off the main thread, so waitFor polls until an adapter or a text is filled before
 * asserting. Each test posts under its own GlobalVar.current_phone value, and SwyServer's failing
 * switch, which serverBack clears after every test, makes the server answer with errors.
 */
package com.drariza.manager;

import static com.drariza.TestData.text;
import static com.drariza.TestData.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.cnswybao.WebPostAndroidWorker;
import com.drariza.function.PrintFunction;
import com.drariza.structs.BillItem;
import com.drariza.utils.PreferenceUtils;

import java.net.URLEncoder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import swy.SwyServer;

@RunWith(RobolectricTestRunner.class)
public class QueryTest {

	/** Posts a paid bill to the payment page as PaymentCompleteDlg does, for GlobalVar.current_phone. */
	static void post(String billid, String foodlist, int counts, double money, String paydt) throws Exception {
		SwyServer.shared();
		// Calls the worker's background method directly on this thread and asserts the reply is
		// success. foodlist is name/count/price per dish joined by //, URL-encoded as UTF-8;
		// counts and money are sent as given, not computed from the list.
		assertEquals("success", WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_paymentpage,
				"code=payment&phone=" + GlobalVar.current_phone + "&billid=" + billid + "&foodlist="
						+ URLEncoder.encode(foodlist, "utf-8") + "&foodcounts=" + counts + "&paymoney=" + money
						+ "&servicemoney=0.0&clearmoney=0.0&kouchumoney=0.0&realpaymoney=" + money + "&paydt=" + paydt
						+ "&seatname=A1"));
	}

	static String row(ListView list, int position, int id) {
		// Builds the row view from the adapter with no view to reuse and reads one TextView from
		// it, so the list need not be laid out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	static void pickDate(int year, int month, int day) {
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so pickDate(2025, 3, 10) sets March 10.
		dialog.updateDate(year, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static QueryBillDetailsActivity details(QueryBillActivity query, ListView list, int position) throws Exception {
		// The query result fills the adapter later; waiting avoids clicking an empty list.
		waitFor(() -> list.getAdapter() != null);
		shadowOf(list).performItemClick(position);
		QueryBillDetailsActivity d = Robolectric
				.buildActivity(QueryBillDetailsActivity.class, shadowOf(query).getNextStartedActivity()).setup().get();
		waitFor(() -> ((ListView) d.findViewById(R.id.billlistview)).getAdapter() != null);
		return d;
	}

	@Test
	public void queryByNumberFromManager() throws Exception {
		GlobalVar.current_phone = "13900000811";
		post("121512301001", "宫保鸡丁/2/28.0//可乐/1/5.0", 3, 61.0, "2026-12-15 12:30:00");
		MainManagerActivity manager = Robolectric.buildActivity(MainManagerActivity.class).setup().get();
		((GridView) manager.findViewById(R.id.gv_mainmanger)).performItemClick(null, 7, 7);
		QueryBillActivity query = Robolectric
				.buildActivity(QueryBillActivity.class, shadowOf(manager).getNextStartedActivity()).setup().get();
		EditText number = (EditText) query.findViewById(R.id.et_billnumber);
		ListView list = (ListView) query.findViewById(R.id.billlistview);

		query.findViewById(R.id.bt_querybill).performClick();
		// An empty number is refused at once with a toast.
		assertEquals("帐单号不能为空", ShadowToast.getTextOfLatestToast());
		number.setText("999");
		query.findViewById(R.id.bt_querybill).performClick();
		// An unknown number is answered later, so the toast is polled for rather than read at
		// once.
		waitFor(() -> "数据未找到?".equals(ShadowToast.getTextOfLatestToast()));

		number.setText("121512301001");
		query.findViewById(R.id.bt_querybill).performClick();
		QueryBillDetailsActivity d = details(query, list, 0);
		// The row shows the bill id, the money with ￥ and the dish count sent in the post.
		assertEquals("121512301001 ￥61.0 3", row(list, 0, R.id.tv_querybill_billid) + " "
				+ row(list, 0, R.id.tv_querybill_billmoney) + " " + row(list, 0, R.id.tv_querybill_billfoodcounts));
		assertEquals("帐单详情-121512301001", d.getTitle().toString());
		// The summary uses the posted counts and pay money: 3 dishes and 61.0.
		assertEquals("共计：3 份出品；总金额 61.0 元", ((TextView) d.findViewById(R.id.tv_promitlist)).getText().toString());
		ListView foods = (ListView) d.findViewById(R.id.billlistview);
		// The food list 宫保鸡丁/2/28.0//可乐/1/5.0 splits into two rows; the second is 可乐 with count 1
		// and price 5.0.
		assertEquals(2, foods.getAdapter().getCount());
		assertEquals("可乐 1 5.0", row(foods, 1, R.id.tv_querybillitem_name) + " "
				+ row(foods, 1, R.id.tv_querybillitem_counts) + " " + row(foods, 1, R.id.tv_querybillitem_price));
	}

	@Test
	public void queryByDateOpensDetailsFromServer() throws Exception {
		GlobalVar.current_phone = "13900000812";
		post("031018001002", "鱼香肉丝/1/22.0", 1, 22.0, "2025-03-10 18:00:00");
		// Posted after the 18:00 bill, yet it is row 0 below, so the list is not kept in post
		// order.
		post("031012001001", "宫保鸡丁/1/28.0//可乐/2/5.0", 3, 38.0, "2025-03-10 12:00:00");
		// Dated 03-11, so the query for 03-10 leaves it out and returns two rows.
		post("031112001001", "可乐/1/5.0", 1, 5.0, "2025-03-11 12:00:00");
		QueryBillActivity query = Robolectric.buildActivity(QueryBillActivity.class).setup().get();
		ListView list = (ListView) query.findViewById(R.id.billlistview);
		shadowOf(query).clickMenuItem(R.id.choosequerydt_item);
		pickDate(2025, 3, 10);

		// Opens position 1, the 18:00 bill 031018001002, whose one dish is 鱼香肉丝.
		QueryBillDetailsActivity d = details(query, list, 1);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("031012001001", row(list, 0, R.id.tv_querybill_billid));
		assertEquals("帐单详情-031018001002", d.getTitle().toString());
		assertEquals("共计：1 份出品；总金额 22.0 元", ((TextView) d.findViewById(R.id.tv_promitlist)).getText().toString());
		assertEquals("鱼香肉丝", row((ListView) d.findViewById(R.id.billlistview), 0, R.id.tv_querybillitem_name));

		// 服务器出错：详情显示错误
		SwyServer.shared().failing = true;
		// With the server failing, the details screen opened from row 0 fills its summary with the
		// error text instead of dishes.
		shadowOf(list).performItemClick(0);
		QueryBillDetailsActivity failed = Robolectric
				.buildActivity(QueryBillDetailsActivity.class, shadowOf(query).getNextStartedActivity()).setup().get();
		waitFor(() -> text(failed, R.id.tv_promitlist).length() > 0);
		assertEquals("从服务器读写数据发生异常！", text(failed, R.id.tv_promitlist));
	}

	@After
	public void serverBack() throws Exception {
		// failing lives on the shared server and outlasts the test, so it is cleared after each
		// test, even one stopped early by an assertion.
		SwyServer.shared().failing = false;
	}

	@Test
	public void printBillNeedsPairedPrinter() throws Exception {
		GlobalVar.current_phone = "13900000813";
		post("121513001002", "鱼香肉丝/2/22.0", 2, 44.0, "2026-12-15 13:00:00");
		// Clears saved printer settings so the first print attempt sees no printer.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), QueryBillDetailsActivity.class)
				.putExtra("type", 1).putExtra("billid", "121513001002");
		QueryBillDetailsActivity d = Robolectric.buildActivity(QueryBillDetailsActivity.class, intent).setup().get();
		waitFor(() -> ((ListView) d.findViewById(R.id.billlistview)).getAdapter() != null);

		shadowOf(d).clickMenuItem(R.id.printbill_item);
		// Three attempts walk the checks in order: no saved address, then a saved address with no
		// paired state, then both, which starts PrintFunction.
		assertEquals("你还没有打印机，先到数据管理器「打印机」中添加打印机!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		PreferenceUtils prefs = new PreferenceUtils(d);
		prefs.saveBlutToothName("GP-58");
		prefs.saveBlutToothAddress("00:11:22:33:44:55");
		shadowOf(d).clickMenuItem(R.id.printbill_item);
		assertEquals("你的打印机还没有配对，先到数据管理器「打印机」中进行配对!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		prefs.saveBlutToothState(true);
		shadowOf(d).clickMenuItem(R.id.printbill_item);
		Intent print = shadowOf(d).getNextStartedActivity();
		assertEquals(PrintFunction.class.getName(), print.getComponent().getClassName());
		// The print intent has type 0, unlike the type 1 the details screen was opened with, and
		// carries the bill as a serializable BillItem.
		assertEquals(0, print.getIntExtra("type", -1));
		assertEquals("鱼香肉丝/2/22.0",
				((BillItem) print.getSerializableExtra("billitem")).getPaymentItem().getFoodlist());
	}
}

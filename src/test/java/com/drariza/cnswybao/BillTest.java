/*
 * Exercises the bill and payment flow under Robolectric on the TestData shop. openBill stores a
 * bill string for table A1 (code 1001), opens it from the seats screen's menu and keeps that
 * screen and its intent. payAll and complete hand each screen's result back one level at a time:
 * payment to bill, completion screen to bill, bill to seats. Tests cover returning dishes, the
 * payment arithmetic, posting a payment, keeping it locally when the server is unreachable, and
 * the pay-method chooser.
 */
package com.drariza.cnswybao;

import static com.drariza.TestData.text;
import static com.drariza.TestData.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drariza.TestData;
import com.drariza.structs.ChooseItem;
import com.drariza.utils.PreferenceUtils;
import com.drariza.utils.StateBillUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import swy.SwyServer;

@RunWith(RobolectricTestRunner.class)
public class BillTest {

	/**
	 * Set by openBill and used later to hand the bill's result back to the seats screen.
	 */
	private SeatsMainActivity seats;
	private Intent seatIntent;

	@Before
	public void shop() {
		// chooseItems is static and outlives each test, so it is emptied first.
		GlobalVar.chooseItems.clear();
		// This phone is what the posted payment carries.
		GlobalVar.current_phone = "13800000000";
		TestData.shop();
	}

	/** Table A1 (service 10) with this bill, opened from the seats screen. */
	private ShowBillActivity openBill(String billString) {
		// A bill string lists food id and count pairs joined by //, so "1/2//3/2" is two 宫保鸡丁 and
		// two 可乐.
		new StateBillUtils(RuntimeEnvironment.getApplication()).saveBillDirect("1001", billString);
		seats = Robolectric.buildActivity(SeatsMainActivity.class).setup().get();
		GridView gv = (GridView) seats.findViewById(R.id.gv_seats);
		((SeatButton) gv.getAdapter().getItem(0)).performClick();
		// The third entry of the seat's menu starts ShowBillActivity, read from the next started
		// intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		seatIntent = shadowOf(seats).getNextStartedActivity();
		return Robolectric.buildActivity(ShowBillActivity.class, seatIntent).setup().get();
	}

	private static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void pay(PaymentActivity pay, String money) {
		((EditText) pay.findViewById(R.id.et_realpaymoney)).setText(money);
		pay.findViewById(R.id.bt_payment).performClick();
	}

	/** Bill -> pay menu -> PaymentActivity -> paid -> the completion screen the bill opens. */
	private PaymentCompleteDlg payAll(ShowBillActivity bill, String money) {
		shadowOf(bill).clickMenuItem(R.id.billpay_item);
		Intent payIntent = shadowOf(bill).getNextStartedActivity();
		PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, payIntent).setup().get();
		pay(pay, money);
		// The bill reacts to the payment result by starting PaymentCompleteDlg, built next from
		// that intent.
		shadowOf(bill).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
		return Robolectric.buildActivity(PaymentCompleteDlg.class, shadowOf(bill).getNextStartedActivity()).setup().get();
	}

	private static void waitDone(PaymentCompleteDlg done) throws Exception {
		// Polls until the completion screen's status reads done after its posting work.
		waitFor(() -> "结账完成!".equals(text(done, R.id.tv_printupdate)));
		assertEquals("结账完成!", text(done, R.id.tv_printupdate));
	}

	/** The completion screen closes the bill, and the table is free again. */
	private void complete(ShowBillActivity bill, PaymentCompleteDlg done) {
		done.findViewById(R.id.bt_completed).performClick();
		// Results go back one level at a time: completion screen to bill, then bill to seats.
		shadowOf(bill).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		shadowOf(seats).receiveResult(seatIntent, shadowOf(bill).getResultCode(), shadowOf(bill).getResultIntent());
		// An empty string means table 1001 has no bill left, and the seat returns to SS_FREE.
		assertEquals("", new StateBillUtils(bill).readBill("1001"));
		assertEquals(GlobalVar.SS_FREE, GlobalVar.seatItems.get(0).getState());
	}

	@Test
	public void showBillReturnDishesAndClose() {
		ShowBillActivity bill = openBill("1/2//3/2");
		// Marked used after opening so closing can be seen to free it.
		GlobalVar.seatItems.get(0).setState(GlobalVar.SS_USED);
		assertEquals("台位[A1]的帐单", bill.getTitle().toString());
		LinearLayout groups = (LinearLayout) bill.findViewById(R.id.choose_list_layout);
		assertEquals(2, groups.getChildCount());
		assertEquals("热菜", ((TextView) groups.getChildAt(0).findViewById(R.id.tv_choosetypename)).getText().toString());
		// 2 x 28 + 2 x 5 = 66.0 over 4 portions, in two type groups.
		assertEquals("共计：4 份出品；总金额 66.0 元", text(bill, R.id.tv_promitlist));

		// Each food row's view id is its food id.
		bill.findViewById(1).performClick(); // 宫保鸡丁: 只退一份
		button(AlertDialog.BUTTON_NEUTRAL);
		bill.findViewById(3).performClick(); // 可乐: 全退
		button(AlertDialog.BUTTON_POSITIVE);
		// One 宫保鸡丁 left at 28.0, stored back as "1/1"; the returned 可乐 drops out of the bill
		// string.
		assertEquals("共计：1 份出品；总金额 28.0 元", text(bill, R.id.tv_promitlist));
		assertEquals("1/1", new StateBillUtils(bill).readBill("1001"));
		bill.findViewById(1).performClick(); // the last portion
		button(AlertDialog.BUTTON_POSITIVE);
		shadowOf(bill).clickMenuItem(R.id.billpay_item); // an empty bill does nothing
		assertNull(shadowOf(bill).getNextStartedActivity());

		bill.findViewById(R.id.bt_closebill).performClick();
		button(AlertDialog.BUTTON_POSITIVE);
		assertTrue(bill.isFinishing());
		// Closing sets a result that frees A1 once the seats screen receives it.
		shadowOf(seats).receiveResult(seatIntent, shadowOf(bill).getResultCode(), shadowOf(bill).getResultIntent());
		assertEquals(GlobalVar.SS_FREE, GlobalVar.seatItems.get(0).getState());
	}

	@Test
	public void payWaiveServiceDropFractionDeductAndChange() {
		SQLiteDatabase db = TestData.db();
		// Food 1 is charged 90 percent: 28 becomes 25.2 per portion.
		db.execSQL("update Foods set rebate=90 where id=1");
		db.close();
		ShowBillActivity bill = openBill("1/2//3/1"); // 2 x 28 x 90% + 5 = 55.4, service 10
		StateBillUtils bills = new StateBillUtils(bill);
		ChooseItem cola = new ChooseItem();
		cola.setFoodItem(GlobalVar.getFoodItemByid(3));
		cola.setCounts(1);
		GlobalVar.chooseItems.add(cola);
		// An unsubmitted order on this table blocks payment with a message until the temp bill is
		// removed.
		bills.saveTempBill("1001"); // not yet submitted
		GlobalVar.chooseItems.clear();
		shadowOf(bill).clickMenuItem(R.id.billpay_item);
		assertNull(shadowOf(bill).getNextStartedActivity());
		assertEquals("此帐单中还有未下单的出品，请先下单或者删除!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		bills.removeTempBill("1001");

		shadowOf(bill).clickMenuItem(R.id.billpay_item);
		Intent payIntent = shadowOf(bill).getNextStartedActivity();
		PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class, payIntent).setup().get();
		// 55.4 for food plus 10 service money.
		assertEquals("65.4", text(pay, R.id.tv_willpaymoney));
		pay.findViewById(R.id.bt_kouchumoney).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_kouchum)).setText(".");
		button(AlertDialog.BUTTON_POSITIVE); // a lone point is ignored
		// A lone point as paid money is ignored too; the screen stays open.
		pay(pay, ".");
		assertEquals("65.4", text(pay, R.id.tv_willpaymoney));
		assertFalse(pay.isFinishing());
		pay.findViewById(R.id.bt_kouchumoney).performClick();
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.et_kouchum)).setText("2.3");
		button(AlertDialog.BUTTON_POSITIVE);
		// Deducting 2.3 gives 63.1; dropping the fraction then removes 0.1.
		assertEquals("63.1", text(pay, R.id.tv_willpaymoney));
		pay.findViewById(R.id.bt_clearlingtou).performClick();
		assertEquals("63.0", text(pay, R.id.tv_willpaymoney));
		pay(pay, "62.9");
		assertEquals("实付金额不够!", ShadowToast.getTextOfLatestToast());
		pay.findViewById(R.id.bt_setfuwumoney).performClick();
		// Waiving the 10 service money leaves 53.0.
		assertEquals("53.0", text(pay, R.id.tv_willpaymoney));
		pay(pay, "65.3");
		assertEquals(1, shadowOf(pay).getResultCode());
		float[] pays = shadowOf(pay).getResultIntent().getFloatArrayExtra("payment");
		// 53 due, 0.1 dropped, 2.3 deducted, 65.3 paid, and change 65.3 - 53 = 12.3.
		assertArrayEquals(new float[] { 53f, 0f, 0.1f, 2.3f, 65.3f, 12.3f }, pays, 0.0001f);
		// 65.3f minus 53f alone would print as 12.300003.
		assertEquals("12.3", String.valueOf(pays[5])); // rounded to the fen

		shadowOf(bill).receiveResult(payIntent, 1, shadowOf(pay).getResultIntent());
		Intent done = shadowOf(bill).getNextStartedActivity();
		assertEquals(PaymentCompleteDlg.class.getName(), done.getComponent().getClassName());
		// Three portions in total and the table name are passed on to the completion screen.
		assertEquals(3, done.getIntExtra("foodcounts", 0));
		assertEquals("A1", done.getStringExtra("seatname"));
	}

	@Test
	public void paymentPostedPrintMessagesAndClose() throws Exception {
		SwyServer server = SwyServer.shared();
		ShowBillActivity bill = openBill("1/2//3/1"); // 61 + 10
		PaymentCompleteDlg done = payAll(bill, "100");
		// 100 paid against 71 due leaves 29.0 change.
		assertEquals("29.0 元", text(done, R.id.tv_zhanglingmoney));
		waitDone(done);
		List<Map<String, String>> payments = server.payments();
		Map<String, String> posted = payments.get(payments.size() - 1);
		assertEquals("13800000000", posted.get("phone"));
		assertEquals("A1", posted.get("seatname"));
		// Posted lines read name/counts/price, joined by //.
		assertEquals("宫保鸡丁/2/28.0//可乐/1/5.0", posted.get("foodlist"));
		assertEquals("3", posted.get("foodcounts"));
		assertEquals("71.0", posted.get("paymoney"));
		assertEquals("100.0", posted.get("realpaymoney"));

		// With no saved printer, printing stops at an add-printer message.
		done.findViewById(R.id.bt_printbill).performClick();
		assertEquals("你还没有打印机，先到数据管理器「打印机」中添加打印机!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		PreferenceUtils prefs = new PreferenceUtils(done);
		prefs.saveBlutToothName("GP-58");
		prefs.saveBlutToothAddress("00:11:22:33:44:55");
		// A saved name and address alone still count as not paired.
		done.findViewById(R.id.bt_printbill).performClick();
		assertEquals("你的打印机还没有配对，先到数据管理器「打印机」中进行配对!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		complete(bill, done);
	}

	@Test
	public void unreachableServerKeepsPaymentLocally() throws Exception {
		int before = SwyServer.shared().payments().size();
		ProxySelector old = ProxySelector.getDefault();
		// Every connection that asks the default ProxySelector is routed to port 1 on localhost,
		// where it fails.
		ProxySelector.setDefault(new ProxySelector() { // the network cannot reach the server
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			ShowBillActivity bill = openBill("2/1");
			waitDone(payAll(bill, "40"));
		} finally {
			// Restored in finally so a failed assertion cannot leave other tests offline.
			ProxySelector.setDefault(old);
		}
		// No new server payment, yet the local Payments table holds the row.
		assertEquals(before, SwyServer.shared().payments().size());
		SQLiteDatabase db = TestData.db();
		Cursor c = db.rawQuery("select foodlist, paymoney, realpaymoney, seatname from Payments", null);
		assertTrue(c.moveToFirst());
		assertEquals("鱼香肉丝/1/22.0", c.getString(0));
		// 22 for 鱼香肉丝 plus 10 service money is 32, against 40 paid.
		assertEquals(32f, c.getFloat(1), 0.001f);
		assertEquals(40f, c.getFloat(2), 0.001f);
		assertEquals("A1", c.getString(3));
		c.close();
		db.close();
	}

	@Test
	public void choosePayHandsBackTheMethod() {
		int[] ids = { R.id.bt_pay_cash, R.id.bt_pay_ali, R.id.bt_pay_wx };
		for (int i = 0; i < ids.length; i++) {
			ChoosePayActivity choose = Robolectric.buildActivity(ChoosePayActivity.class).setup().get();
			choose.findViewById(ids[i]).performClick();
			assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
			// Button i answers RESULT_OK with pay = i: 0 cash, 1 Alipay, 2 WeChat.
			assertEquals(i, shadowOf(choose).getResultIntent().getIntExtra("pay", -1));
		}
	}
}

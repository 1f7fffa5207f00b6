/*
 * Tests the print activity against an in-process GpPrintService that records the bytes it receives
 * and reports a settable printer status. Before each test, pairedPrinter maps the service intent
 * to that service, turns Bluetooth on and stores a paired printer in preferences. Type 0 prints a
 * receipt from a BillItem extra and type 1 prints a kitchen ticket from the global chosen list.
 * Every path ends by returning PRINTER_BACK and finishing.
 */
package com.drariza.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drariza.TestData;
import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.cnswybao.SeatsMainActivity;
import com.drariza.structs.BillItem;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.PaymentItem;
import com.drariza.utils.PreferenceUtils;
import com.gprinter.service.GpPrintService;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

	@Before
	public void pairedPrinter() {
		// The captured bytes and the status are static, so they are reset to keep one test's
		// output out of the next.
		GpPrintService.received.reset();
		GpPrintService.printerStatus = 0;
		Application app = RuntimeEnvironment.getApplication();
		// the host: the print service answers the intent, Bluetooth is on
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.gprinter.aidl.GpPrintService").setPackage(app.getPackageName()),
				new ComponentName(app, GpPrintService.class),
				Robolectric.buildService(GpPrintService.class).create().get().onBind(null));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		PreferenceUtils p = new PreferenceUtils(app);
		p.saveBlutToothName("GP-58");
		p.saveBlutToothAddress("66:77:88:99:AA:BB");
		p.saveBlutToothState(true);
	}

	private static PrintFunction print(Intent intent) {
		PrintFunction print = Robolectric.buildActivity(PrintFunction.class, intent).setup().get();
		// Idles so the print work posted after binding has run before the test inspects the
		// output.
		ShadowLooper.idleMainLooper();
		return print;
	}

	private static String printed() throws Exception {
		// Decodes the captured bytes as GBK so the Chinese text can be matched.
		return new String(GpPrintService.received.toByteArray(), "GBK");
	}

	@Test
	public void receiptAfterPayment() throws Exception {
		PreferenceUtils p = new PreferenceUtils(RuntimeEnvironment.getApplication());
		p.saveInnName("川味小馆");
		p.saveInnPhone("028-1234567");
		p.saveInnAddress("人民路1号");
		// as PaymentCompleteDlg.printBill builds it
		PaymentItem pay = new PaymentItem();
		pay.setBillid("031519421001");
		// Dish list entries are name/count/unit price, with entries joined by //.
		pay.setFoodlist("宫保鸡丁/2/28.0//可乐/1/5.0");
		pay.setPaymoney(71);
		pay.setServicemoney(10);
		pay.setRealpaymoney(100);
		pay.setPaydt("2026-03-15 19:42:00");
		BillItem bill = new BillItem();
		bill.setPaymentItem(pay);
		bill.setFoodcounts(3);
		bill.setSeatname("A1");
		PrintFunction print = print(new Intent(RuntimeEnvironment.getApplication(), PrintFunction.class)
				.putExtra("type", 0).putExtra("billitem", bill));

		byte[] bytes = GpPrintService.received.toByteArray();
		// Following ESC/POS, the output opens with ESC a 0 (left alignment) and ESC ! 0x30 (double
		// height plus double width) and closes with ESC d 5, which feeds five lines.
		assertArrayEquals(new byte[] { 0x1B, 0x61, 0, 0x1B, 0x21, 0x30 }, Arrays.copyOf(bytes, 6));
		assertArrayEquals(new byte[] { 0x1B, 0x64, 5 }, Arrays.copyOfRange(bytes, bytes.length - 3, bytes.length));
		String text = printed();
		// Worked totals: 2 x 28.0 = 56.0; 56.0 + 5.0 = 61.0 for 3 items; payable 71.0 is 61.0 plus
		// the 10 service charge; change is 100.0 - 71.0 = 29.0. The shorter drink name gets an
		// extra tab.
		for (String line : new String[] { "川味小馆\n", "帐单号：031519421001\n", "台位：A1\n", "宫保鸡丁\t2\t56.0\n",
				"可乐\t\t1\t5.0\n", "合计： \t\t3份\t61.0元\n", "应付： 71.0元\n", "实付： 100.0元\n", "找零： 29.0元\n",
				"028-1234567\n", "人民路1号\n" }) {
			assertTrue(line, text.contains(line));
		}
		assertEquals(PrintFunction.PRINTER_BACK, shadowOf(print).getResultCode());
		assertTrue(print.isFinishing());
	}

	@Test
	public void kitchenTicketAfterSubmit() throws Exception {
		TestData.shop();
		Robolectric.buildActivity(SeatsMainActivity.class).setup();
		GlobalVar.select_seatitem = GlobalVar.seatItems.get(0);
		GlobalVar.chooseItems.clear();
		// Only the first dish has a note, and the ticket shows it in brackets after the count.
		String[] notes = { "少辣", "", "" };
		for (int i = 0; i < 3; i++) {
			ChooseItem item = new ChooseItem();
			item.setFoodItem(GlobalVar.foodItems.get(i));
			item.setCounts(2);
			item.setPratice(notes[i]);
			GlobalVar.chooseItems.add(item);
		}
		// as ChooseListActivity starts it after the submit
		PrintFunction print = print(new Intent(RuntimeEnvironment.getApplication(), PrintFunction.class).putExtra("type", 1));

		String text = printed();
		assertTrue(text, text.contains("A1\n"));
		assertTrue(text, text.contains("宫保鸡丁\t2 [少辣]\n鱼香肉丝\t2\n"));
		// The drink is chosen but must not appear on the kitchen ticket.
		assertFalse(text, text.contains("可乐"));
		assertEquals(PrintFunction.PRINTER_BACK, shadowOf(print).getResultCode());
		// The global list is cleared so later tests start empty.
		GlobalVar.chooseItems.clear();
	}

	@Test
	public void outOfPaperRetryAndGiveUp() throws Exception {
		// Status 2 makes the service report the printer as unable to print, which shows the
		// offline or out-of-paper prompt.
		GpPrintService.printerStatus = 2;
		PrintFunction print = print(new Intent(RuntimeEnvironment.getApplication(), PrintFunction.class).putExtra("type", 1));
		TextView message = (TextView) print.findViewById(R.id.tv_controlpromit);
		View control = print.findViewById(R.id.layout_control);
		assertEquals("不能打印，脱机或者缺纸!", message.getText().toString());
		assertEquals(View.VISIBLE, control.getVisibility());

		print.findViewById(R.id.bt_retry).performClick();
		// Retry hides the controls at once; after the looper runs, the repeated check fails again
		// and shows them.
		assertEquals(View.GONE, control.getVisibility());
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, control.getVisibility());

		print.findViewById(R.id.bt_giveup).performClick();
		assertEquals(PrintFunction.PRINTER_BACK, shadowOf(print).getResultCode());
		assertTrue(print.isFinishing());
		// Giving up must leave nothing sent to the printer.
		assertEquals(0, GpPrintService.received.size());
	}
}

/*
 * Tests the order list screen under Robolectric on the TestData shop with 宫保鸡丁 at rebate 90. Items
 * go into the static GlobalVar.chooseItems before ChooseListActivity is built, and row finds a
 * food's TableRow by its food id. The tests change counts with the row buttons and editor dialogs,
 * add notes, delete by long press and submit, checking totals, the merged bill string for table
 * 1001 and whether a kitchen print starts.
 */
package com.drariza.cnswybao;

import static com.drariza.TestData.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import com.drariza.TestData;
import com.drariza.function.PrintFunction;
import com.drariza.structs.ChooseItem;
import com.drariza.utils.PreferenceUtils;
import com.drariza.utils.StateBillUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChooseListTest {

	@Before
	public void shopAndTableA1() {
		GlobalVar.chooseItems.clear();
		TestData.shop();
		SQLiteDatabase db = TestData.db();
		db.execSQL("update Foods set rebate=90 where id=1");
		db.close();
		// Building the seats screen loads GlobalVar.seatItems, which the next line reads.
		Robolectric.buildActivity(SeatsMainActivity.class).setup();
		GlobalVar.select_seatitem = GlobalVar.seatItems.get(0); // A1, code 1001
	}

	private static ChooseItem choose(int foodid, int counts) {
		ChooseItem item = new ChooseItem();
		item.setFoodItem(GlobalVar.getFoodItemByid(foodid));
		item.setCounts(counts);
		// Starts with an empty note; the dialogs below fill it.
		item.setPratice("");
		GlobalVar.chooseItems.add(item);
		return item;
	}

	/** Row of a food in the list: its children are id, name, down, counts, up. */
	private static TableRow row(ChooseListActivity list, int foodid) {
		// Searches only inside the list layout, where each row's id is its food id.
		return (TableRow) list.findViewById(R.id.choose_list_layout).findViewById(foodid);
	}

	@Test
	public void totalsCountsNoteDeleteAndSubmitMergeBill() {
		choose(1, 2);
		choose(3, 1);
		StateBillUtils bills = new StateBillUtils(RuntimeEnvironment.getApplication());
		bills.saveBillDirect("1001", "1/1");
		// A stored bill "1/1" for A1 lets submit show merging; submitting clears the temp bill.
		bills.saveTempBill("1001");
		ChooseListActivity list = Robolectric.buildActivity(ChooseListActivity.class).setup().get();
		// 宫保鸡丁 2 x 28 x 90 / 100 = 50.4, 可乐 1 x 5 = 5
		assertEquals(2, ((LinearLayout) list.findViewById(R.id.choose_list_layout)).getChildCount());
		assertEquals("共计：3 份出品；总金额 55.4 元", text(list, R.id.tv_promitlist));

		// 1 is the floor: the down button leaves 可乐 at one portion.
		row(list, 3).getChildAt(2).performClick(); // 可乐 stays at 1
		row(list, 1).getChildAt(4).performClick(); // 宫保鸡丁 up to 3
		// 3 x 25.2 + 5 = 80.6 over four portions.
		assertEquals("共计：4 份出品；总金额 80.6 元", text(list, R.id.tv_promitlist));
		assertEquals("1 份", ((TextView) row(list, 3).getChildAt(3)).getText().toString());

		// A tap on the row opens PracticeDialog for a note.
		row(list, 1).performClick();
		Intent practice = shadowOf(list).getNextStartedActivityForResult().intent;
		PracticeDialog dialog = Robolectric.buildActivity(PracticeDialog.class, practice).setup().get();
		dialog.findViewById(R.id.bt_shaofangyan).performClick();
		dialog.findViewById(R.id.bt_countspractice_okay).performClick();
		shadowOf(list).receiveResult(practice, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// The note is shown after the name in brackets.
		assertEquals("宫保鸡丁[少放盐]", ((TextView) row(list, 1).getChildAt(1)).getText().toString());

		TableRow cola = row(list, 3);
		cola.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Idling past the long-press timeout between down and up makes this a long press, not a
		// tap.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		cola.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(list).getNextStartedActivityForResult()); // no note editor behind the delete question
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Without 可乐: 3 x 25.2 = 75.6.
		assertEquals("共计：3 份出品；总金额 75.6 元", text(list, R.id.tv_promitlist));

		shadowOf(list).clickMenuItem(R.id.submit_item);
		Intent submit = shadowOf(list).getNextStartedActivityForResult().intent;
		SubmitDialog submitDialog = Robolectric.buildActivity(SubmitDialog.class, submit).setup().get();
		TextView warning = (TextView) submitDialog.findViewById(R.id.tv_printerstate);
		assertEquals(View.VISIBLE, warning.getVisibility());
		// With no printer saved the submit dialog shows a warning but still submits.
		assertTrue(warning.getText().toString().contains("还没有打印机"));
		submitDialog.findViewById(R.id.bt_submitok).performClick();
		shadowOf(list).receiveResult(submit, shadowOf(submitDialog).getResultCode(), shadowOf(submitDialog).getResultIntent());
		// The submitted 3 portions of food 1 add to the stored 1, giving "1/4".
		assertEquals("1/4", bills.readBill("1001"));
		assertEquals("", bills.readTempBill("1001"));
		assertEquals(ChooseListActivity.RESULTCODE_SUBMITASKING, shadowOf(list).getResultCode());
		assertTrue(list.isFinishing());
	}

	@Test
	public void submitWithPairedPrinterPrintsKitchenTicket() {
		// Only food 2 and no stored bill, so the bill becomes "2/1".
		choose(2, 1);
		PreferenceUtils prefs = new PreferenceUtils(RuntimeEnvironment.getApplication());
		prefs.saveBlutToothName("GP-58");
		prefs.saveBlutToothAddress("00:11:22:33:44:55");
		// Name, address and a true state together count as a paired printer, so no warning shows.
		prefs.saveBlutToothState(true);
		ChooseListActivity list = Robolectric.buildActivity(ChooseListActivity.class).setup().get();
		shadowOf(list).clickMenuItem(R.id.submit_item);
		Intent submit = shadowOf(list).getNextStartedActivityForResult().intent;
		SubmitDialog submitDialog = Robolectric.buildActivity(SubmitDialog.class, submit).setup().get();
		assertEquals(View.GONE, submitDialog.findViewById(R.id.tv_printerstate).getVisibility());
		submitDialog.findViewById(R.id.bt_submitok).performClick();
		shadowOf(list).receiveResult(submit, shadowOf(submitDialog).getResultCode(), shadowOf(submitDialog).getResultIntent());
		Intent print = shadowOf(list).getNextStartedActivity();
		assertEquals(PrintFunction.class.getName(), print.getComponent().getClassName());
		// A paired printer makes submit start PrintFunction with type 1.
		assertEquals(1, print.getIntExtra("type", 0));
		assertEquals("2/1", new StateBillUtils(list).readBill("1001"));
		// The list's own result is checked once the print screen's result has been handed back.
		shadowOf(list).receiveResult(print, 111, new Intent());
		assertEquals(ChooseListActivity.RESULTCODE_SUBMITASKING, shadowOf(list).getResultCode());
	}

	@Test
	public void countsPracticeDialogSetsCountAndNote() {
		choose(1, 1);
		ChooseListActivity list = Robolectric.buildActivity(ChooseListActivity.class).setup().get();
		// A tap on the count, child 3, opens CountsPracticeDialog rather than PracticeDialog.
		row(list, 1).getChildAt(3).performClick(); // the count opens the editor
		Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(CountsPracticeDialog.class.getName(), started.getComponent().getClassName());
		CountsPracticeDialog dialog = Robolectric.buildActivity(CountsPracticeDialog.class, started).setup().get();
		NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker1);
		assertEquals(1, picker.getMinValue());
		assertEquals(100, picker.getMaxValue());
		picker.setValue(5);
		// NumberPicker.setValue does not notify the listener, so the change is fired by hand.
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 5);
		((TextView) dialog.findViewById(R.id.et_pratice)).setText("不要葱 ");
		dialog.findViewById(R.id.bt_countspractice_okay).performClick();
		shadowOf(list).receiveResult(started, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertEquals(5, GlobalVar.chooseItems.get(0).getCounts());
		// The trailing space typed into the note is trimmed before it is stored.
		assertEquals("不要葱", GlobalVar.chooseItems.get(0).getPratice());
		assertEquals("5 份", ((TextView) row(list, 1).getChildAt(3)).getText().toString());
		assertEquals("宫保鸡丁[不要葱]", ((TextView) row(list, 1).getChildAt(1)).getText().toString());
		// 5 x 25.2 = 126.0.
		assertEquals("共计：5 份出品；总金额 126.0 元", text(list, R.id.tv_promitlist));
	}
}

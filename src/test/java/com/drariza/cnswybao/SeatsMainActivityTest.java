/*
 * Seeds a database file under the app's files directory with one floor, two seats, one category
 * and one dish, then starts the seat screen and checks the floor grid, the seat grid and the
 * loaded dish list. It then stands in for an ordering visit to A1 by saving a temp bill directly
 * and delivering the ordering screen's result. It checks that the seat turns used and shows the
 * used background. Finally, the system-setting cancel menu item must finish the screen with
 * LogoActivity's result code.
 */
package com.drariza.cnswybao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;

import com.drariza.db.CreateDatabase;
import com.drariza.structs.ChooseItem;
import com.drariza.utils.StateBillUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SeatsMainActivityTest {

	@Test
	public void showsFloorsSeatsUsedStateAndRelogin() {
		Context context = RuntimeEnvironment.getApplication();
		// The database path is built from programpath, so it has to be set before the database is
		// created.
		GlobalVar.programpath = context.getFilesDir().getAbsolutePath();
		SQLiteDatabase db = new CreateDatabase(context, GlobalVar.programpath + "/swy_db.sqlite").getWritableDatabase();
		db.execSQL("insert into Floors(name, info) values(?, ?)", new Object[] { "一楼", "" });
		// Both seats point at floor id 1, the id the first inserted floor receives.
		db.execSQL("insert into Seats(code, name, floor_id, sites, servicemoney, info) values(?, ?, 1, 4, 10, '')", new Object[] { "1001", "A1" });
		db.execSQL("insert into Seats(code, name, floor_id, sites, servicemoney, info) values(?, ?, 1, 4, 10, '')", new Object[] { "1002", "A2" });
		db.execSQL("insert into Ftypes(name, printtype, info) values(?, 0, '')", new Object[] { "热菜" });
		db.execSQL("insert into Foods(code, name, type_id, price, unit, rebate, helpcode, recommend, buildtime, info)"
				+ " values('1001', ?, 1, 20, '份', 100, 'yxrs', 0, '', '')", new Object[] { "鱼香肉丝" });
		// The connection is closed so the activity opens the same file through its own helper.
		db.close();

		SeatsMainActivity activity = Robolectric.buildActivity(SeatsMainActivity.class).setup().get();
		GridView rooms = (GridView) activity.findViewById(R.id.gv_rooms);
		GridView seats = (GridView) activity.findViewById(R.id.gv_seats);
		assertEquals("一楼", rooms.getAdapter().getItem(0));
		assertEquals(2, seats.getAdapter().getCount());
		assertEquals(1, GlobalVar.foodItems.size());

		// 点 A1，选列表点菜；回来时 A1 有临时帐单，显示有人
		SeatButton a1 = (SeatButton) seats.getAdapter().getItem(0);
		a1.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(FanShuActivity.class.getName(), started.getComponent().getClassName());
		// Rather than driving the ordering screen, the test fills the chosen list, saves it as
		// seat 1001's temp bill and clears the list, which is what leaving the ordering screen
		// does.
		ChooseItem chooseItem = new ChooseItem();
		chooseItem.setFoodItem(GlobalVar.foodItems.get(0));
		chooseItem.setCounts(2);
		GlobalVar.chooseItems.add(chooseItem);
		new StateBillUtils(activity).saveTempBill("1001");
		GlobalVar.chooseItems.clear();
		// Receiving RESULTCODE_SHOWLIST makes the seat screen recheck seat states against the
		// saved temp bills.
		shadowOf(activity).receiveResult(started, FanShuActivity.RESULTCODE_SHOWLIST, new Intent());
		assertEquals(GlobalVar.SS_USED, a1.getSeatItem().getState());
		// getView rebinds the button so that its background reflects the new used state before the
		// check.
		seats.getAdapter().getView(0, null, seats);
		assertEquals(R.drawable.seatbutton_selector_used, shadowOf(a1.getBackground()).getCreatedFromResId());

		shadowOf(activity).clickMenuItem(R.id.systemsetcancel_item);
		assertEquals(LogoActivity.RESULTCODE_SYSTEMSET, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}

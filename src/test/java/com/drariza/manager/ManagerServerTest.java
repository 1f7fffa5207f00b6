/*
 * Tests manager screens that post to the in-process SwyServer: buying paper and printers, and
 * backing up and restoring shop data. Helpers from ManagerTest open the manager and its grid
 * entries. okdlg waits for the custom OK dialog and dismisses it, and send posts a purchase and
 * returns the single new order the server recorded. The backup test leaves gaps in the ids and a
 * quoted name to check that restore keeps ids and text, then uploads a backup without seats to
 * check that failure is reported.
 */
package com.drariza.manager;

import static com.drariza.TestData.waitFor;
import static com.drariza.manager.ManagerTest.click;
import static com.drariza.manager.ManagerTest.grid;
import static com.drariza.manager.ManagerTest.manager;
import static com.drariza.manager.ManagerTest.screen;
import static com.drariza.manager.ManagerTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.drariza.TestData;
import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;
import com.drariza.cnswybao.SeatsMainActivity;
import com.drariza.cnswybao.WebPostAndroidWorker;
import com.drariza.structs.FoodItem;
import com.drariza.structs.SeatItem;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import swy.SwyServer;

@RunWith(RobolectricTestRunner.class)
public class ManagerServerTest {

	/** Waits for the shown okdlg and returns its title. */
	private static String okdlg() throws Exception {
		// The dialog appears after background work, so the test polls until it is showing and its
		// custom layout has been inflated.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_okaydlgtitle) != null);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		String title = ((TextView) dlg.findViewById(R.id.tv_okaydlgtitle)).getText().toString();
		dlg.findViewById(R.id.bt_okaydlgok).performClick();
		return title;
	}

	private static Map<String, String> send(final Activity buy) throws Exception {
		// The order count is taken first so the new order can be found by index, whatever earlier
		// tests left on the shared server.
		int before = SwyServer.shared().orders().size();
		shadowOf(buy).clickMenuItem(R.id.sendbuy_item);
		waitFor(() -> buy.isFinishing());
		List<Map<String, String>> orders = SwyServer.shared().orders();
		assertEquals(before + 1, orders.size());
		return orders.get(before);
	}

	@Test
	public void buyPaperAndPrinterCheckFieldsAndPostOrders() throws Exception {
		SwyServer.shared();
		BuyPaperActivity paper = screen(4, BuyPaperActivity.class);
		String[] messages = { "姓名不能为空?", "电话不能为空?", "地址不能为空?" };
		int[] ids = { R.id.et_buyname, R.id.et_buytel, R.id.et_buyaddress };
		String[] values = { "张三", "13800000000", "春熙路1号" };
		// Each send with a required field empty shows that field's toast; the field is then
		// filled, so the three rounds check name, phone and address in that order.
		for (int i = 0; i < 3; i++) {
			shadowOf(paper).clickMenuItem(R.id.sendbuy_item);
			assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
			type(paper, ids[i], values[i]);
		}
		((Spinner) paper.findViewById(R.id.sp_buycounts)).setSelection(4);
		Map<String, String> order = send(paper);
		assertEquals("1 张三 13800000000 春熙路1号 20", order.get("type") + " " + order.get("name") + " "
				+ order.get("tel") + " " + order.get("address") + " " + order.get("counts"));
		assertEquals("购买发送成功!", ShadowToast.getTextOfLatestToast());

		BuyPrinterActivity printer = screen(5, BuyPrinterActivity.class);
		for (int i = 0; i < 3; i++) {
			type(printer, ids[i], values[i]);
		}
		((Spinner) printer.findViewById(R.id.sp_buycounts)).setSelection(1);
		order = send(printer);
		assertEquals("0 2", order.get("type") + " " + order.get("counts"));
	}

	@Test
	public void backupThenRestoreRebuildsDatabaseAndReloads() throws Exception {
		SwyServer.shared();
		GlobalVar.current_phone = "13900000007";
		TestData.shop();
		SQLiteDatabase db = TestData.db();
		db.execSQL("update Ftypes set id=5 where id=2");
		db.execSQL("update Foods set type_id=5 where type_id=2");
		// id * 3 + 2 maps 1 to 5, 2 to 8 and 3 to 11, so the dishes have gaps that restore must
		// keep.
		db.execSQL("update Foods set id=id*3+2"); // ids with gaps: 5, 8, 11
		// Seat 2 moves to 7 first, so seat 1 can take id 2 without a clash.
		db.execSQL("update Seats set id=7 where id=2");
		db.execSQL("update Seats set id=2 where id=1");
		db.close();
		ActivityController<SeatsMainActivity> main = Robolectric.buildActivity(SeatsMainActivity.class).setup();
		MainManagerActivity manager = manager(main.get());
		// The insert happens after the seat screen has loaded, so the new dish is only in the
		// database; its quoted name tests escaping, and it gets id 12, one past the highest id 11.
		db = TestData.db(); // an edit in this visit to the data manager
		db.execSQL("insert into Foods(code,name,type_id,price,unit,rebate,helpcode,recommend,buildtime,info)"
				+ " values('1003','腊味\"合蒸\"',1,48,'份',100,'lwhz',0,'','')");
		db.close();

		SyncActivity sync = click(manager, grid(manager), 6, SyncActivity.class);
		final TextView last = (TextView) sync.findViewById(R.id.tv_lastbackup);
		waitFor(() -> last.getText().length() > 0);
		assertEquals("上次备份时间：还没有备份!", last.getText().toString());
		// Restore stays disabled while no backup exists.
		assertFalse(sync.findViewById(R.id.bt_sync).isEnabled());
		sync.findViewById(R.id.bt_backups).performClick();
		assertEquals("数据备份成功", okdlg());
		assertTrue(sync.isFinishing());
		JSONObject backup = new JSONObject(SwyServer.shared().backup("13900000007"));
		// Expected counts are 2 categories, 4 dishes (3 seeded plus the insert), 1 floor and 2
		// seats.
		assertEquals("2 4 1 2", backup.getJSONArray("ftypes").length() + " " + backup.getJSONArray("foods").length()
				+ " " + backup.getJSONArray("floors").length() + " " + backup.getJSONArray("seats").length());

		db = TestData.db();
		// Dishes are deleted locally so that the restore's effect can be seen.
		db.execSQL("delete from Foods");
		db.close();
		sync = click(manager, grid(manager), 6, SyncActivity.class);
		final TextView last2 = (TextView) sync.findViewById(R.id.tv_lastbackup);
		// Waits until the line shows a backup time, meaning the earlier backup was found.
		waitFor(() -> last2.getText().toString().matches("上次备份时间：\\d{4}-.+"));
		sync.findViewById(R.id.bt_sync).performClick();
		assertEquals("数据同步成功", okdlg());
		// A successful restore sets the reload flag, and the seat screen reloads on resume.
		assertTrue(GlobalVar.would_to_reload_datas);

		main.pause().resume();
		StringBuilder ids = new StringBuilder();
		for (FoodItem f : GlobalVar.foodItems) ids.append(f.getId()).append(' ');
		for (SeatItem s : GlobalVar.seatItems) ids.append(s.getId()).append(' ');
		// Dishes 5 8 11 12 and seats 2 7 show that restore kept the original ids, gaps included.
		assertEquals("5 8 11 12 2 7 ", ids.toString());
		FoodItem cola = GlobalVar.foodItems.get(2);
		// The drink's category resolves through the renumbered type id 5.
		assertEquals("可乐 饮料", cola.getName() + " " + GlobalVar.getFtypeItemByid(cola.getFtypeid()).getName());
		assertEquals("腊味\"合蒸\"", GlobalVar.foodItems.get(3).getName());

		// 备份内容缺少台位：报告同步失败
		WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_syncpage, "code=backup&phone=13900000007&contents="
				+ URLEncoder.encode("{\"ftypes\":[],\"foods\":[],\"floors\":[]}", "utf-8"));
		sync = click(manager, grid(manager), 6, SyncActivity.class);
		final Button restore = (Button) sync.findViewById(R.id.bt_sync);
		waitFor(() -> restore.isEnabled());
		restore.performClick();
		waitFor(() -> "数据同步失败!".equals(ShadowToast.getTextOfLatestToast()));
	}
}

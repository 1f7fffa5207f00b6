/*
 * Tests the sales reports screen. Bills posted with QueryTest.post, under a different phone number
 * in each test, are totalled by the server for today, yesterday, this week, month or year, the
 * last three months, or two chosen dates. A report is chosen by clicking the action bar item and
 * then an item of the PopupMenu it opens. Except for chosen dates, the answer comes back
 * asynchronously and is awaited until the bill count field is filled. Assertions read the title
 * with its date range, the three total fields and the per-day table rows, and also cover the
 * server error text and leaving the screen while a query runs.
 */
package com.drariza.manager;

import static com.drariza.TestData.text;
import static com.drariza.TestData.waitFor;
import static com.drariza.manager.QueryTest.pickDate;
import static com.drariza.manager.QueryTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.drariza.cnswybao.GlobalVar;
import com.drariza.cnswybao.R;

import java.time.DayOfWeek;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import swy.SwyServer;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	/** Picks a report from the action bar's popup and waits for its answer. */
	private static void report(ReportsActivity a, int id) throws Exception {
		pick(a, id);
		// The chosen-dates item opens date pickers instead of querying, so there is nothing to
		// wait for yet.
		if (id != R.id.query_thismydates) {
			waitTotals(a);
		}
	}

	private static void pick(ReportsActivity a, int id) {
		shadowOf(a).clickMenuItem(R.id.choosereports_item);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the item found by id; an id missing from
		// the menu gives a null item.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
		ShadowLooper.idleMainLooper();
	}

	private static void waitTotals(ReportsActivity a) throws Exception {
		waitFor(() -> text(a, R.id.tv_salebillcounts).length() > 0);
	}

	private static String totals(ReportsActivity a) {
		return text(a, R.id.tv_saleallmoney) + " " + text(a, R.id.tv_salefoodcounts) + " " + text(a, R.id.tv_salebillcounts);
	}

	private static String day(ReportsActivity a, int row) {
		// Reads one row of the per-day table and joins its cell texts, each followed by |, e.g.
		// "25-03-10 |￥28.0|1|1|".
		TableRow r = (TableRow) ((TableLayout) a.findViewById(R.id.tb_daybilllisttable)).getChildAt(row);
		String s = "";
		for (int i = 0; i < r.getChildCount(); i++) {
			s += ((TextView) r.getChildAt(i)).getText() + "|";
		}
		return s;
	}

	private static String paydt(LocalDate d, String time) {
		// LocalDate prints in ISO form with zero padding, so this gives e.g. "2025-03-10 11:00:00"
		// for the post's paydt.
		return d + " " + time;
	}

	private static String ymd(LocalDate d) {
		// No zero padding, matching the screen's range text: March 10, 2025 gives "2025-3-10".
		return d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
	}

	@Test
	public void todayAndYesterdayFromManager() throws Exception {
		GlobalVar.current_phone = "13900000821";
		LocalDate today = LocalDate.now();
		post("1", "宫保鸡丁/1/28.0", 1, 28.0, paydt(today, "11:00:00"));
		post("2", "鱼香肉丝/2/22.0//可乐/2/5.0", 4, 54.0, paydt(today, "12:00:00"));
		MainManagerActivity manager = Robolectric.buildActivity(MainManagerActivity.class).setup().get();
		((GridView) manager.findViewById(R.id.gv_mainmanger)).performItemClick(null, 8, 8);
		ReportsActivity a = Robolectric.buildActivity(ReportsActivity.class, shadowOf(manager).getNextStartedActivity())
				.setup().get();
		waitTotals(a);
		assertEquals("今日销售\n[" + today.getYear() + "年" + today.getMonthValue() + "月" + today.getDayOfMonth() + "日]",
				text(a, R.id.tv_todaysale));
		// Money 28.0 + 54.0 = 82.0 元, dishes 1 + 4 = 5, bills 2.
		assertEquals("82.0 元 5 2", totals(a));

		report(a, R.id.query_yesterday);
		assertEquals("昨日销售", text(a, R.id.tv_todaysale).split("\n")[0]);
		// With no bills yesterday, each total field shows the no-data text.
		assertEquals("还没有销售数据 还没有销售数据 还没有销售数据", totals(a));
	}

	@Test
	public void periodsGiveTotalsThenOneRowPerDay() throws Exception {
		GlobalVar.current_phone = "13900000822";
		LocalDate today = LocalDate.now();
		LocalDate before = today.minusDays(10);
		// Pay money 20.0 with one dish, ten days back, so it falls within the last three months
		// but may fall outside this week, month or year.
		post("1", "可乐/1/5.0", 1, 20.0, paydt(before, "20:00:00"));
		post("2", "宫保鸡丁/2/28.0", 2, 28.0, paydt(today, "09:00:00"));
		post("3", "鱼香肉丝/3/22.0", 3, 33.0, paydt(today, "10:00:00"));
		ActivityController<ReportsActivity> controller = Robolectric.buildActivity(ReportsActivity.class).setup();
		ReportsActivity a = controller.get();
		waitTotals(a);

		report(a, R.id.query_thisthreemonth);
		assertEquals("近三个月销售\n[" + ymd(today.minusMonths(3)) + " 至 " + ymd(today) + "]", text(a, R.id.tv_todaysale));
		// 81.0 = 20.0 + 28.0 + 33.0, dishes 1 + 2 + 3 = 6, bills 3; the per-day rows come in date
		// order, with today's 28.0 + 33.0 = 61.0 from 2 bills.
		assertEquals("81.0 元 6 3", totals(a));
		// substring(2) turns 2025-03-10 into 25-03-10; the date cell ends with a space.
		assertEquals(before.toString().substring(2) + " |￥20.0|1|1|", day(a, 0));
		assertEquals(today.toString().substring(2) + " |￥61.0|5|2|", day(a, 1));

		// The week starts on Monday, the month on day 1 and the year on January 1.
		LocalDate[] starts = { today.with(DayOfWeek.MONDAY), today.withDayOfMonth(1), today.withDayOfYear(1) };
		int[] items = { R.id.query_thisweekday, R.id.query_thismonth, R.id.query_thisyear };
		String[] titles = { "本周销售", "本月销售", "本年销售" };
		for (int i = 0; i < 3; i++) {
			report(a, items[i]);
			assertEquals(titles[i] + "\n[" + ymd(starts[i]) + " 至 " + ymd(today) + "]", text(a, R.id.tv_todaysale));
			// The older bill counts only if it is on or after the period start; on the 5th of a
			// month, for example, it lies in the previous month, so the month report shows 2.
			assertEquals(before.isBefore(starts[i]) ? "2" : "3", text(a, R.id.tv_salebillcounts));
		}

		// 服务器出错：显示错误，不说没有销售数据
		SwyServer.shared().failing = true;
		report(a, R.id.query_thismonth);
		// All three fields show the server error, not the no-data text.
		assertEquals("从服务器读写数据发生异常！ 从服务器读写数据发生异常！ 从服务器读写数据发生异常！", totals(a));
		SwyServer.shared().failing = false;

		// 查询中离开：关闭等待框，答复到来时不再填写离开的页面
		synchronized (SwyServer.shared()) {
			// pick, not report: the screen is left before the answer arrives, without waiting.
			pick(a, R.id.query_thisthreemonth);
			controller.pause().stop().destroy();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		// Gives a late answer about half a second to arrive and run on the main looper, so a
		// failure from filling the destroyed screen shows up in this test.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	@After
	public void serverBack() throws Exception {
		SwyServer.shared().failing = false;
	}

	@Test
	public void chosenDatesIncludeBothDays() throws Exception {
		GlobalVar.current_phone = "13900000823";
		// Posts fall just outside and just inside each end of 2025-03-10 to 2025-03-12, so only
		// bills 2 and 3 count.
		post("1", "可乐/1/5.0", 1, 5.0, "2025-03-09 23:59:59");
		post("2", "宫保鸡丁/1/28.0", 1, 28.0, "2025-03-10 00:00:00");
		post("3", "可乐/2/5.0", 2, 10.0, "2025-03-12 23:59:59");
		post("4", "可乐/1/5.0", 1, 5.0, "2025-03-13 00:00:00");
		ReportsActivity a = Robolectric.buildActivity(ReportsActivity.class).setup().get();
		waitTotals(a);
		report(a, R.id.query_thismydates);
		// The first picker sets the start date, the second the end date.
		pickDate(2025, 3, 10);
		pickDate(2025, 3, 12);
		// The query starts only after the second date, so the title change is awaited before the
		// totals.
		waitFor(() -> text(a, R.id.tv_todaysale).startsWith("自选时间销售"));
		waitTotals(a);
		assertEquals("自选时间销售\n[2025-3-10 至 2025-3-12]", text(a, R.id.tv_todaysale));
		// 28.0 + 10.0 = 38.0, dishes 1 + 2 = 3, bills 2.
		assertEquals("38.0 元 3 2", totals(a));
		assertEquals("25-03-10 |￥28.0|1|1|", day(a, 0));
		assertEquals("25-03-12 |￥10.0|2|1|", day(a, 1));
	}
}

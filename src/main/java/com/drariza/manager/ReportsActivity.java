package com.drariza.manager;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.PopupMenu;

import com.drariza.cnswybao.R;

import java.util.Calendar;
import java.util.Locale;

public class ReportsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.reports);
		setTitle("销售报表");
		//切换返回按钮的显示
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		
		//默认显示今日销售
		showReport(QueryTodayYesterdayFragment.newInstance(0));
	}
	
	private void showReport(Fragment fragment) {
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.billfragment_contents, fragment)
			.commit();
	}
	
	private static String dateString(Calendar calendar) {
		return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
	}
	
	//从起始日期到今日的销售
	private void showReportToToday(Calendar start, String title) {
		String stopdtString = dateString(Calendar.getInstance(Locale.CHINA));
		showReport(QueryBettwenTimesFragment.newInstance(dateString(start), stopdtString, title));
	}
	
	//选择起止日期
	private void chooseDates() {
		final Calendar calendar = Calendar.getInstance(Locale.CHINA);
		DatePickerDialog startdlg = new DatePickerDialog(ReportsActivity.this, 
				new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						final String startdtString = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
						
						DatePickerDialog stopdlg = new DatePickerDialog(ReportsActivity.this, 
								new DatePickerDialog.OnDateSetListener() {
									
									@Override
									public void onDateSet(DatePicker view, int year, int monthOfYear,
											int dayOfMonth) {
										String stopdtString = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
										showReport(QueryBettwenTimesFragment.newInstance(startdtString, stopdtString, "自选时间销售"));
									}
								}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
						stopdlg.setTitle("结束日期");
						stopdlg.show();
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		startdlg.setTitle("开始日期");
		startdlg.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.reports_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.choosereports_item:
			PopupMenu popup = new PopupMenu(this, findViewById(R.id.billfragment_contents));
			popup.getMenuInflater().inflate(R.menu.reports_popup, popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem popupitem) {
					Calendar calendar = Calendar.getInstance(Locale.CHINA);
					switch (popupitem.getItemId()) {
					case R.id.query_today:
						showReport(QueryTodayYesterdayFragment.newInstance(0));
						break;
					case R.id.query_yesterday:
						showReport(QueryTodayYesterdayFragment.newInstance(1));
						break;
					case R.id.query_thisweekday:
						//本周从星期一开始
						calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7));
						showReportToToday(calendar, "本周销售");
						break;
					case R.id.query_thismonth:
						calendar.set(Calendar.DAY_OF_MONTH, 1);
						showReportToToday(calendar, "本月销售");
						break;
					case R.id.query_thisthreemonth:
						calendar.add(Calendar.MONTH, -3);
						showReportToToday(calendar, "近三个月销售");
						break;
					case R.id.query_thisyear:
						calendar.set(Calendar.DAY_OF_YEAR, 1);
						showReportToToday(calendar, "本年销售");
						break;
					case R.id.query_thismydates:
						chooseDates();
						break;
					default:
						break;
					}
					return true;
				}
			});
			popup.show();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}

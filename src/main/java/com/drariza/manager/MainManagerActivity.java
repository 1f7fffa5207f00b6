package com.drariza.manager;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.drariza.cnswybao.R;

/**
 * 数据管理器：打开各个管理界面
 */
public class MainManagerActivity extends Activity {

	private static final String[] managerStrings = { "菜品类别", "楼层桌位", "名片", "打印机",
			"购买纸张", "购买打印机", "数据备份", "查询帐单", "销售报表", "修改密码", "续费", "锁屏密码" };
	private static final Class<?>[] managerClasses = { FoodTypeActivity.class,
			FloorTypeActivity.class, NameCardActivity.class, PrinterActivity.class,
			BuyPaperActivity.class, BuyPrinterActivity.class, SyncActivity.class,
			QueryBillActivity.class, ReportsActivity.class, ChangePassActivity.class,
			RenewActivity.class, LockActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.mainmanger);
		setTitle("数据管理器");

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		GridView gv_mainmangerGridView = (GridView) findViewById(R.id.gv_mainmanger);
		gv_mainmangerGridView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, managerStrings));
		gv_mainmangerGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(MainManagerActivity.this, managerClasses[position]));
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

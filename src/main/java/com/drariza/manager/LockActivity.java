package com.drariza.manager;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.drariza.cnswybao.R;
import com.wgs.jiesuo.LockPatternUtils;
import com.wgs.jiesuo.LockPatternView;
import com.wgs.jiesuo.LockPatternView.Cell;
import com.wgs.jiesuo.LockPatternView.OnPatternListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置和清除锁屏图案，点菜界面退出时要输入此图案
 */
public class LockActivity extends Activity {
	private LockPatternView lockPatternView = null;
	private LockPatternUtils lockPatternUtils = null;
	private TextView tv_patternTextView = null;
	private List<Cell> lockPattern = null;// 刚绘制的图案

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.lock);
		setTitle("锁屏密码");

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		tv_patternTextView = (TextView) findViewById(R.id.tv_pattern);
		lockPatternView = (LockPatternView) findViewById(R.id.lockview);
		lockPatternUtils = new LockPatternUtils(this);
		if (lockPatternUtils.getLockPaternString().compareTo("") != 0) {
			tv_patternTextView.setText("已有锁屏图案，可以绘制新图案或者清除");
		} else {
			tv_patternTextView.setText("还没有锁屏图案，请绘制图案");
		}

		lockPatternView.setOnPatternListener(new OnPatternListener() {

			public void onPatternStart() {

			}

			public void onPatternDetected(List<Cell> pattern) {
				lockPattern = new ArrayList<Cell>(pattern);
				tv_patternTextView.setText("点击「设置图案」保存此图案");
			}

			public void onPatternCleared() {

			}

			public void onPatternCellAdded(List<Cell> pattern) {

			}
		});

		Button bt_setButton = (Button) findViewById(R.id.bt_setlockpattern);
		bt_setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lockPattern == null) {
					tv_patternTextView.setText("请先绘制图案");
				} else {
					lockPatternUtils.saveLockPattern(lockPattern);
					lockPattern = null;
					lockPatternView.clearPattern();
					tv_patternTextView.setText("锁屏图案已设置");
				}
			}
		});

		Button bt_clearButton = (Button) findViewById(R.id.bt_clearlockpattern);
		bt_clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lockPatternUtils.clearLock();
				lockPattern = null;
				lockPatternView.clearPattern();
				tv_patternTextView.setText("锁屏图案已清除");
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

/*
 * Edits the count and preparation note of one chosen dish, received as the serialized "chooseitem"
 * extra. On confirm the new values are written to the entry in GlobalVar.chooseItems with the same
 * dish id, not to the received object, and RESULTCODE_COUNTSPRACTICE tells ChooseListActivity to
 * reload its list.
 */
package com.drariza.cnswybao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.drariza.structs.ChooseItem;

public class CountsPracticeDialog extends Activity {
	private TextView foodnameView = null;
	private NumberPicker numberPicker = null;
	private EditText et_practice = null;
	private BmpButton okayButton = null;
	private BmpButton cancelButton = null;
	private ChooseItem chooseItem = null;
	/**
	 * Holds the picker's current value; it starts as the item's count and is what confirm saves.
	 */
	private int choosecounts = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.countspractice_dialog);
		setFinishOnTouchOutside(false);// 点击窗口外部时不关闭
		setTitle(getResources().getString(R.string.countspractice_dlg_title));
		Intent intent = getIntent();
		chooseItem = (ChooseItem) intent
				.getSerializableExtra("chooseitem");
		String foodnameString = chooseItem.getFoodItem().getName();
		choosecounts = chooseItem.getCounts();
		String practiceString = chooseItem.getPratice();
		foodnameView = (TextView) findViewById(R.id.tv_cp_choosefoodname);
		foodnameView.setText("[" + foodnameString + "]");
		// 设置数量显示
		numberPicker = (NumberPicker) findViewById(R.id.numberPicker1);
		// Labels map one to one onto values 1 to 100, so label nums[i] shows value i+1.
		String[] nums = new String[100]; // 最大可点选菜品数量为100份
		for (int i = 0; i < nums.length; i++)
			nums[i] = String.valueOf(i + 1);
		// 设置最小值和最大值
		numberPicker.setMinValue(1);
		numberPicker.setMaxValue(100);
		// Without wrapping, the wheel stops at 1 and at 100.
		numberPicker.setWrapSelectorWheel(false);
		numberPicker.setDisplayedValues(nums); // 设置数量显示内容
		numberPicker.setValue(choosecounts); // 设置默认值
		NumberPicker.OnValueChangeListener onValueChangeListener = new NumberPicker.OnValueChangeListener() { // 设置滑轮变化事件
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				choosecounts = newVal;
			}
		};
		numberPicker.setOnValueChangedListener(onValueChangeListener);
		// 获取编辑框指针
		et_practice = (EditText) findViewById(R.id.et_pratice);
		// 设置默认数据
		et_practice.setText(practiceString);
		// 获取按钮指针
		okayButton = (BmpButton) findViewById(R.id.bt_countspractice_okay);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.tick_32);
		okayButton.setBitmap(bitmap);
		okayButton.setCenter(true);
		okayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed note replaces the old one, so an empty field clears it.
				String newpracticestring = et_practice.getText().toString().trim();
				for (ChooseItem fitem : GlobalVar.chooseItems) {
					// Only the first entry with this dish id is updated; if none matches, the
					// result is still sent and the list reloads unchanged.
					if(chooseItem.getFoodItem().getId() == fitem.getFoodItem().getId()){
						fitem.setCounts(choosecounts);
						fitem.setPratice(newpracticestring);
						break;
					}
				}
				// 数据设置完成后，关闭当前窗口
				Intent intent = new Intent();
				setResult(ChooseListActivity.RESULTCODE_COUNTSPRACTICE, intent);
				finish();
			}
		});
		cancelButton = (BmpButton) findViewById(R.id.bt_countspractice_cancel);
		Bitmap bitmapexit = BitmapFactory.decodeResource(getResources(),
				R.drawable.back);
		cancelButton.setBitmap(bitmapexit);
		cancelButton.setCenter(true);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel finishes without setting a result, so the list screen gets no reload
				// code.
				finish();
			}
		});
	}
	/********************************************************
	 * Function：屏蔽设置键、返回键和Home键
	 ********************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and the other two listed keys return true without default handling, so back cannot
		// close the dialog and the two buttons are the way out.
		boolean isblockedkey = ((keyCode == KeyEvent.KEYCODE_SETTINGS)
				| (keyCode == KeyEvent.KEYCODE_BACK) | (keyCode == KeyEvent.KEYCODE_HOME));
		if (!isblockedkey) {
			return super.onKeyDown(keyCode, event);
		} else {
			return true;
		}
	}
}

/*
 * Lets the user leave a locked screen by drawing a pattern. Each finished pattern is checked by
 * LockPatternUtils. A result of 1 closes the screen with RESULTCODE_UNLOCK; any other result marks
 * the drawing as wrong and keeps the screen open.
 */
package com.drariza.cnswybao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.wgs.jiesuo.LockPatternUtils;
import com.wgs.jiesuo.LockPatternView;
import com.wgs.jiesuo.LockPatternView.Cell;
import com.wgs.jiesuo.LockPatternView.OnPatternListener;

import java.util.List;

public class UnLockctivity extends Activity {
	private LockPatternView lockPatternView = null;
	private LockPatternUtils lockPatternUtils;
	private TextView tv_patternTextView = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockback);
		setFinishOnTouchOutside(true);
		tv_patternTextView = (TextView)findViewById(R.id.tv_pattern);
		lockPatternView = (LockPatternView)findViewById(R.id.lockview);
		lockPatternUtils = new LockPatternUtils(UnLockctivity.this);
		tv_patternTextView.setText("输入图案退出");
		lockPatternView.setOnPatternListener(new OnPatternListener() {
			
			// The start, clear and cell-added events are ignored; only a completed pattern is
			// acted on.
			public void onPatternStart() {
				
			}
			
			public void onPatternDetected(List<Cell> pattern) {
				
				if(lockPatternUtils.checkPattern(pattern)==1){ 
					// The drawing is cleared before finishing.
					lockPatternView.clearPattern();
					Intent intent = new Intent(); //需要返回的信息
					// Leaving by a touch outside returns the default cancelled result instead.
					setResult(FragmentStatePagerSupport.RESULTCODE_UNLOCK, intent); //结果信息码：2
					finish(); //activity结束
				}else{
					// The activity stays open, so the user can draw again.
					lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				}
			}
			
			public void onPatternCleared() {
				
			}
			
			public void onPatternCellAdded(List<Cell> pattern) {
				
			}
		});
	}
}

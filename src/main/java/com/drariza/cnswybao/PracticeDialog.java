/*
 * Dialog for editing the preparation note of one chosen dish, looked up by the chooseid extra
 * through GlobalVar. Preset buttons append common requests to the text. The confirm button cleans
 * the text and writes it onto the chosen item, then returns RESULTCODE_COUNTSPRACTICE. The result
 * intent carries no data, so the caller reads the change from the item itself.
 */
package com.drariza.cnswybao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.drariza.structs.ChooseItem;

import java.util.regex.Pattern;

public class PracticeDialog extends Activity {
	
	private EditText et_practice = null;
	private BmpButton okayButton = null;
	private BmpButton cancelButton = null;
	
	private ChooseItem chooseItem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.practice_dialog);
		
		setFinishOnTouchOutside(false);
		
		Intent intent = this.getIntent();
		// -1 when the extra is missing.
		final int chooseid = intent.getIntExtra("chooseid", -1);
		
		chooseItem = GlobalVar.getChooseItemByid(chooseid);
		
		String foodnameString = chooseItem.getFoodItem().getName();
		String practiceString = chooseItem.getPratice();
		
		this.setTitle(foodnameString);
		
		et_practice = (EditText)this.findViewById(R.id.et_pratice);
		et_practice.setText(practiceString);
		
		// Places the cursor after the existing note so typing continues it.
		et_practice.setSelection(et_practice.getText().length());
		
		okayButton = (BmpButton)this.findViewById(R.id.bt_countspractice_okay);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), 
				R.drawable.tick_32);
		okayButton.setBitmap(bitmap);
		okayButton.setCenter(true);
		okayButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				String newpracticestring = et_practice.getText().toString().trim();
				// A blank entry leaves the existing note unchanged, so a note cannot be cleared
				// here. RESULTCODE_COUNTSPRACTICE is still returned.
				if(newpracticestring.length() > 0){
					// 不准存在(\t|\r|\n)、//、/
					Pattern p = Pattern.compile("\t|\r|\n|//|/");
					// Alternatives are tried left to right, so "//" matches before "/". Both
					// "a//b" and "a/b" become "a;b", and the note cannot contain the slash
					// separators used by the slash-delimited strings in this package.
					newpracticestring = 
						p.matcher(newpracticestring).replaceAll(";");
					
					chooseItem.setPratice(newpracticestring);
				}
				
				Intent intent = new Intent();
				PracticeDialog.this.setResult(ChooseListActivity.RESULTCODE_COUNTSPRACTICE, intent);
				
				PracticeDialog.this.finish();
			}
			
		});
		
		cancelButton = (BmpButton)this.findViewById(R.id.bt_countspractice_cancel);
		Bitmap bitmapexit = BitmapFactory.decodeResource(getResources(), 
				R.drawable.back);
		cancelButton.setBitmap(bitmapexit);
		cancelButton.setCenter(true);
		cancelButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Closes without setting a result, so the caller gets the default cancelled code
				// and the note is left as it was.
				PracticeDialog.this.finish();
			}
			
		});
		
		Button bt_shaofanglajiao = (Button)this.findViewById(R.id.bt_shaofanglajiao);
		bt_shaofanglajiao.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// A preset is appended after a ";" when text already exists, so "abc" becomes
				// "abc;少放辣椒". The same phrase can be added more than once.
				String hadString = et_practice.getText().toString().trim();
				if(hadString.length() > 0)
				{
					et_practice.
					setText(new StringBuilder(hadString).append(";少放辣椒").toString());
				}else{
					et_practice.setText("少放辣椒");
				}
				
				// setText moves the cursor to the start, so it is put back at the end.
				et_practice.setSelection(et_practice.getText().length());
			}
			
		});
		
		Button bt_shaofangyan = (Button)this.findViewById(R.id.bt_shaofangyan);
		bt_shaofangyan.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Same append rule as the button above, with 少放盐.
				String hadString = et_practice.getText().toString().trim();
				if(hadString.length() > 0)
				{
					et_practice.
					setText(new StringBuilder(hadString).append(";少放盐").toString());
				}else{
					et_practice.setText("少放盐");
				}
				
				et_practice.setSelection(et_practice.getText().length());
			}
			
		});
		
		
		Button bt_shaofangyou = (Button)this.findViewById(R.id.bt_shaofangyou);
		bt_shaofangyou.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Same append rule again, with 少放油.
				String hadString = et_practice.getText().toString().trim();
				if(hadString.length() > 0)
				{
					et_practice.
					setText(new StringBuilder(hadString).append(";少放油").toString());
				}else{
					et_practice.setText("少放油");
				}
				
				et_practice.setSelection(et_practice.getText().length());
			}
			
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Settings, back and home are swallowed, and outside touches are disabled above, so only
		// the two buttons close the dialog.
		boolean flag = (KeyEvent.KEYCODE_SETTINGS == keyCode) | //去除设置键
    	((KeyEvent.KEYCODE_BACK == keyCode) | //去除回退
		(KeyEvent.KEYCODE_HOME == keyCode));  //去除home键
		
		flag = 
			flag ? true: super.onKeyDown(keyCode, event);

			return flag;
	}

}

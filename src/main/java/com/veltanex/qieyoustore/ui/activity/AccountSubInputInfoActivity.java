/*
 * Single-field text editor that returns what the user typed to the activity that launched it. The
 * caller names itself in the "fromActivity" extra, supplies the starting text in "value", and
 * passes a type code through the intent's type. Those values decide the length limit, input type,
 * title and validation. Saving puts the text back into the launching intent as "value" and
 * finishes with RESULT_OK. For any other fromActivity value, no save button or action bar is set
 * up.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.ui.widget.MyEditText;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.RegularUtil;

public class AccountSubInputInfoActivity extends BaseActivity{
	
	private String fromActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_sub_input_info_activity);
		// Selects which of the two setup branches below runs; a null or unknown value matches
		// neither.
		fromActivity = getIntent().getStringExtra("fromActivity");
		
		DebugLog.systemOut("getIntent().getType()-->"+getIntent().getType());
		final MyEditText editContent = (MyEditText)findViewById(R.id.edit_content);
		editContent.setTitleVisibility(View.GONE);
		editContent.setText(getIntent().getStringExtra("value"));
		
		// The position passed is the length of the preset text, which places it after the last
		// character.
		RegularUtil.setFocusIndex(editContent.getEditText(),editContent.getText().length());
		
		if("AccountSubChangeMyInfoActivity".equals(fromActivity)){
			// The default limit is 20 characters; type "10" lowers it to 11 numeric characters,
			// and type "6" keeps 20 but accepts numbers only.
			editContent.setMaxLenth(20);
			if("6".equals(getIntent().getType())){
				editContent.setInputType(InputType.TYPE_CLASS_NUMBER);
			}else if("10".equals(getIntent().getType())){
				editContent.setInputType(InputType.TYPE_CLASS_NUMBER);
				editContent.setMaxLenth(11);
			}
			
			TextView rightView = (TextView)getActionBarRightTextView("保存");
			rightView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String strContent = editContent.getText().toString();
					// The launching intent is reused, so its other extras and its type go back to
					// the caller with the new "value".
					Intent mIntent = getIntent();
					mIntent.putExtra("value", strContent);
					
					// For type "7" the text must be exactly 男 or 女; anything else shows an error
					// and the screen stays open.
					if("7".equals(getIntent().getType())&&!"男".equals(strContent)&&!"女".equals(strContent)){
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "性别输入有误");
					}else{
						setResult(RESULT_OK, mIntent);
						finish();
					}
					
				}
			});
			
			// Types "4" and "5" get their own titles; every other type uses the generic title.
			if("4".equals(getIntent().getType())){
				initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView("输入昵称"), rightView);
			}else if("5".equals(getIntent().getType())){
				initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView("输入签名"), rightView);
			}else{
				initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView("输入新资料"), rightView);
			}
		}else if("AccountSubMyTribeSettingsActivity".equals(fromActivity)){
			// This branch changes neither length nor input type and accepts any text, including an
			// empty one.
			TextView rightView = (TextView)getActionBarRightTextView("保存");
			rightView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String strContent = editContent.getText().toString();
					Intent mIntent = getIntent();
					mIntent.putExtra("value", strContent);
					setResult(RESULT_OK, mIntent);
					finish();
				}
			});
			initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView("输入新资料"), rightView);
		}
		
		
	}
	
}

/*
 * Second step of password recovery: takes the phone number and SMS code passed by
 * AccountSubForgetPasswordActivity and collects a new password twice. onTextChanged caches each
 * field and enables submit once both have at least six characters; whether the two match is
 * checked only in submit. submit posts the number, the code and the new password to
 * URL_FORGET_PASSWORD. When the server returns code "1", the login screen is opened; otherwise the
 * server's "msg" is shown.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.widget.MyEditText;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountSubForgetPasswordSetActivity extends BaseActivity implements MyEditText.OnTextChangedListener{

	private MyEditText editPassword;
	private MyEditText editAffirmPassword;
	
	private TextView btnSubmit;
	
	/**
	 * Filled from the launching intent's "authCode" and "mobile" extras and sent unchanged in
	 * submit; each is null if its extra was not supplied.
	 */
	private String strAuthCode;
	private String strMobile;
	
	/**
	 * Cached per field by onTextChanged and null until that field is first edited; submit reads
	 * the fields again instead of using these.
	 */
	private String strPassword,strAffrimPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_sub_forget_password_set_activity);
		strAuthCode = getIntent().getStringExtra("authCode");
		strMobile = getIntent().getStringExtra("mobile");
		findViews();
	}

	@Override
	public void findViews() {
		initActionBarTitle("设置登录密码");
		initActionBarBackBtn();
		
		btnSubmit = (TextView) findViewById(R.id.btn_submit);
		
		editPassword = (MyEditText)findViewById(R.id.edit_password);
		editPassword.setTitleVisibility(View.GONE);
		editPassword.setTitleTextColor(Color.parseColor("#686868"));
		editPassword.setTitleMinWidth(100);
		editPassword.setHint("请输入6-20位字母、数字、特殊符号");
		// The 20-character cap matches the 6-20 range in the hint; the lower bound is enforced in
		// onTextChanged and submit.
		editPassword.setMaxLenth(20);
		editPassword.setInputType(InputType.TYPE_CLASS_TEXT);
		editPassword.setHintTextColor(Color.parseColor("#a9a9a9"));
		editPassword.setOnTextChangedListener(editPassword, this);
		editPassword.setPassword(true);
		
		editAffirmPassword = (MyEditText)findViewById(R.id.edit_affirm_password);
		editAffirmPassword.setTitleVisibility(View.GONE);
		editAffirmPassword.setTitleTextColor(Color.parseColor("#686868"));
		editAffirmPassword.setTitleMinWidth(100);
		editAffirmPassword.setHint("请再次输入密码");
		editAffirmPassword.setMaxLenth(20);
		editAffirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
		editAffirmPassword.setHintTextColor(Color.parseColor("#a9a9a9"));
		editAffirmPassword.setOnTextChangedListener(editAffirmPassword, this);
		editAffirmPassword.setPassword(true);
		
	}

	public void onClick(View view) {
		switch (view.getId()) {
		
		case R.id.btn_submit:
			submit();
			break;
			
		}
	}
	
	@Override
	public void onTextChanged(View view, Editable s) {
		
		if(view==editPassword){
			strPassword= editPassword.getText().toString();
		}else if(view==editAffirmPassword){
			strAffrimPassword = editAffirmPassword.getText().toString();
		}
		
		// Both lengths must reach 6 to enable submit, but a mismatch such as "abcdef" and "abcdeg"
		// still enables it; submit catches that case.
		if(null!=strPassword&&strPassword.length()>=6&&null!=strAffrimPassword&&strAffrimPassword.length()>=6){
			btnSubmit.setEnabled(true);
			btnSubmit.setBackgroundResource(R.drawable.corners_bg_red);
		}else{
			btnSubmit.setEnabled(false);
			btnSubmit.setBackgroundResource(R.drawable.corners_bg_gray);
		}
		
	}
	
	public void submit(){
		
		final String strPassword = editPassword.getText().toString();
		String affirmPassword = editAffirmPassword.getText().toString();
		
		// Uses "<6", the same threshold as the ">=6" gate above.
		if(strPassword.length()<6){
			MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "密码输入有误");
		}else if(!strPassword.equals(affirmPassword)){
			MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "两次密码输入不一致");
		}else{
			showWaitingDialog(null);
			Map<String, String> params = new HashMap<String, String>();
			
			params.put("mobile", strMobile);
			params.put("verifycode", strAuthCode);
			// The password is sent as typed, together with the number and code carried over from
			// the previous screen.
			params.put("password", strPassword);
			
			RequestManager.getInstance().doPost(RequestURL.getInstance().URL_FORGET_PASSWORD, new Response.Listener<String>() {

				@Override
				public void onResponse(String returnStr) {
					cancelWaitingDialog();
					DebugLog.systemOut("returnStr="+returnStr);
					JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
					// "msg" is read once and used for both the success toast and the failure
					// toast.
					String msg = JsonParser.getString("msg", jsonObj);
					if("1".equals(getReturnCode(jsonObj))){
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, msg);
						// Opens the login screen without calling finish, so this activity stays on
						// the back stack.
						Intent intent = new Intent(AccountSubForgetPasswordSetActivity.this, AccountSubLoginActivity.class);
						startActivity(intent);
					}else{
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, msg);
					}
				}
				
			}, new Response.ErrorListener() {
				
				@Override
				public void onErrorResponse(VolleyError error) {
					cancelWaitingDialog();
					MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
				}
			}, params);
		}
	}
	
}

/*
 * Lets a signed-in user change their password using three masked fields: current, new and
 * confirmation. Each field reports edits to onTextChanged, which makes the submit button red and
 * clickable only when both passwords have at least six characters and the new one equals the
 * confirmation. Pressing submit runs the same checks again in submit and then posts the request to
 * URL_CHANGE_PWD. When the server answers with code "1", the MD5 of the new password is saved in
 * UserData, LoginService.doLogin is called and the screen closes. Any other code, or a Volley
 * error, shows the returned message instead.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.LoginService;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.widget.MyEditText;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AccountSubChangePasswordActivity extends BaseActivity implements MyEditText.OnTextChangedListener{
	
	/**
	 * The three inputs are read again on every edit and on every submit, so no copy of their text
	 * is kept in fields.
	 */
	private MyEditText editOldPassword;
	private MyEditText editNewPassword;
	private MyEditText editAffirmPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_sub_change_password_activity);
		findViews();
	}
	
	@Override
	public void findViews() {
		
		initActionBarTitle("修改密码");
		initActionBarBackBtn();
		
		editOldPassword = (MyEditText)findViewById(R.id.edit_old_password);
		editOldPassword.setTitle("当前密码：");
		editOldPassword.setTitleTextColor(Color.parseColor("#686868"));
		editOldPassword.setTitleMinWidth(100);
		editOldPassword.setHint("请输入当前密码");
		editOldPassword.setHintTextColor(Color.parseColor("#a9a9a9"));
		// Each field caps input at 16 characters, and both length checks require at least 6, so
		// accepted passwords have 6 to 16 characters.
		editOldPassword.setMaxLenth(16);
		editOldPassword.setPassword(true);
		// The field itself is passed as the view argument, but onTextChanged here ignores it and
		// rechecks all three fields.
		editOldPassword.setOnTextChangedListener(editOldPassword, this);
		
		editNewPassword = (MyEditText)findViewById(R.id.edit_new_password);
		editNewPassword.setTitle("新  密  码：");
		editNewPassword.setTitleTextColor(Color.parseColor("#686868"));
		editNewPassword.setTitleMinWidth(100);
		editNewPassword.setHint("请输入新密码");
		editNewPassword.setHintTextColor(Color.parseColor("#a9a9a9"));
		editNewPassword.setMaxLenth(16);
		editNewPassword.setPassword(true);
		editNewPassword.setOnTextChangedListener(editNewPassword, this);
		
		editAffirmPassword = (MyEditText)findViewById(R.id.edit_affirm_password);
		editAffirmPassword.setTitle("确认密码：");
		editAffirmPassword.setPassword(true);
		editAffirmPassword.setTitleTextColor(Color.parseColor("#686868"));
		editAffirmPassword.setTitleMinWidth(100);
		editAffirmPassword.setHint("请再次输入确认");
		editAffirmPassword.setHintTextColor(Color.parseColor("#a9a9a9"));
		editAffirmPassword.setMaxLenth(16);
		editAffirmPassword.setPassword(true);
		editAffirmPassword.setOnTextChangedListener(editAffirmPassword, this);
		
	}
	
	/**
	 * Dispatches by view id; the submit button is the only id this screen handles.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_submit:
				submit();
				break;
	
		}
	}

	private void submit(){
		
		final String password = editOldPassword.getText().toString();
		final String newPassword = editNewPassword.getText().toString();
		String affirmPassword = editAffirmPassword.getText().toString();
		
		// "<=5" is the same threshold as the ">=6" gate in onTextChanged: a five-character input
		// like "abcde" is rejected and "abcdef" passes.
		if(password.length()<=5){
			MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "旧密码输入有误");
		}else if(newPassword.length()<=5){
			MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "新密码输入有误");
		}else if(!newPassword.equals(affirmPassword)){
			MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "两次密码输入不一致");
		}else{
			// The waiting dialog stays up until one of the two Volley callbacks below cancels it.
			showWaitingDialog(null);
			Map<String, String> params = new HashMap<String, String>();
			
			// The current password goes out as its StringUtils.md5 digest, while the new password
			// and the confirmation are sent as typed.
			params.put("password", StringUtils.md5(password));
			params.put("newPassword", newPassword);
			params.put("confirm", affirmPassword);
			
			RequestManager.getInstance().doPost(RequestURL.getInstance().URL_CHANGE_PWD, new Response.Listener<String>() {

				@Override
				public void onResponse(String returnStr) {
					cancelWaitingDialog();
					DebugLog.systemOut("returnStr="+returnStr);
					JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
					// The request succeeded only if the return code is the string "1"; any other
					// code, including a missing one, goes to the failure toast with the server
					// message.
					if("1".equals(getReturnCode(jsonObj))){
						try {
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(jsonObj));
							// The new password is stored in the same md5 form used for the current
							// password above, and this happens before doLogin is called.
							UserData.saveString(getBaseContext(), UserData.KEY_USER_PASSWORD, StringUtils.md5(newPassword));
							LoginService.getInstance().doLogin();
							finish();
						} catch (Exception e) {
							e.printStackTrace();
							MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
						}
					}else{
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(jsonObj));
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

	@Override
	public void onTextChanged(View view, Editable s) {
		
		final String password = editOldPassword.getText().toString();
		final String newPassword = editNewPassword.getText().toString();
		String affirmPassword = editAffirmPassword.getText().toString();
		
		// Example: old "abcdef", new "123456", confirm "123456" enables the button; changing
		// confirm to "12345" disables it again.
		if(password.length()>=6&&newPassword.length()>=6&&newPassword.equals(affirmPassword)){
			findViewById(R.id.btn_submit).setClickable(true);
			findViewById(R.id.btn_submit).setBackgroundResource(R.drawable.corners_bg_red);
		}else if(findViewById(R.id.btn_submit).isClickable()){
			findViewById(R.id.btn_submit).setClickable(false);
			findViewById(R.id.btn_submit).setBackgroundResource(R.drawable.corners_bg_gray);
		}
		
	}

}

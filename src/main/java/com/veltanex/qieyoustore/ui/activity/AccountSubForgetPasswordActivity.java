/*
 * First step of password recovery: the user enters an 11-digit phone number and an SMS code. The
 * get-code button posts the number to URL_FORGOT_AUTH_CODE, and on success a 60-second TimeCount
 * locks that button and shows the remaining seconds. onTextChanged caches each field's text and
 * enables submit once the number has 11 characters and the code has at least 4. Submit does not
 * contact the server; it passes the number and code as extras to
 * AccountSubForgetPasswordSetActivity, which sends them with the new password. A third click
 * target dials the number shown in text_call_phone.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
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

public class AccountSubForgetPasswordActivity extends BaseActivity implements MyEditText.OnTextChangedListener{

	private MyEditText editAccout;
	private MyEditText editAuthCode;
	
	private TextView btnGetAuthCode;
	private TextView btnSubmit;
	
	/**
	 * Cached by onTextChanged; each stays null until its own field is first edited, and
	 * onTextChanged treats null as not yet valid.
	 */
	private String strAccount, strAuthCode;
	
	/**
	 * At most one timer is kept; each successful code request replaces it.
	 */
	private TimeCount mTimeCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_sub_forget_password_activity);
		findViews();
	}

	@Override
	public void findViews() {
		initActionBarTitle("找回密码");
		initActionBarBackBtn();
		editAccout = (MyEditText)findViewById(R.id.edit_account);
		editAccout.setTitleVisibility(View.GONE);
		editAccout.setTitleTextColor(Color.parseColor("#686868"));
		editAccout.setTitleMinWidth(100);
		editAccout.setHint("请输入11位手机号码");
		// Up to 11 digits; doGetAuthCode requires exactly 11.
		editAccout.setMaxLenth(11);
		editAccout.setInputType(InputType.TYPE_CLASS_NUMBER);
		editAccout.setHintTextColor(Color.parseColor("#a9a9a9"));
		editAccout.setOnTextChangedListener(editAccout, this);
		
		editAuthCode = (MyEditText)findViewById(R.id.edit_auth_code);
		editAuthCode.setTitleVisibility(View.GONE);
		editAuthCode.setTitleTextColor(Color.parseColor("#686868"));
		editAuthCode.setTitleMinWidth(100);
		editAuthCode.setHint("请输入验证码");
		// Up to 6 digits; the submit gate needs at least 4, so codes of 4 to 6 digits enable
		// submit.
		editAuthCode.setMaxLenth(6);
		editAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
		editAuthCode.setHintTextColor(Color.parseColor("#a9a9a9"));
		editAuthCode.setOnTextChangedListener(editAuthCode, this);
		
		btnGetAuthCode = (TextView) findViewById(R.id.btn_get_auth_code);
		btnSubmit = (TextView) findViewById(R.id.btn_submit);
		
	}

	public void onClick(View view) {
		
		Intent intent ;
		
		switch (view.getId()) {
		case R.id.btn_get_auth_code:
			doGetAuthCode();
			break;
		case R.id.btn_submit:
			// No further validation here: this branch is reached only when onTextChanged has
			// enabled the submit button.
			intent = new Intent(this, AccountSubForgetPasswordSetActivity.class);
			intent.putExtra("mobile", editAccout.getText().toString());
			intent.putExtra("authCode", editAuthCode.getText().toString());
			startActivity(intent);
			break;
		case R.id.text_call_phone:
			
			String number = ((TextView)findViewById(R.id.text_call_phone)).getText().toString();
			// ACTION_CALL places the call directly instead of opening the dialer, which on Android
			// needs the CALL_PHONE permission.
			intent = new Intent(android.content.Intent.ACTION_CALL,Uri.parse("tel:"+number));  
	        startActivity(intent); 
	        
			break;
		}
	}


	@Override
	public void onTextChanged(View view, Editable s) {
		// The field that fired is matched by reference, so only its cached string is refreshed and
		// the other keeps its last value.
		if(view==editAccout){
			strAccount = editAccout.getText().toString();
		}else if(view==editAuthCode){
			strAuthCode = editAuthCode.getText().toString();
		}
		
		// Example: an 11-character number and a 3-digit code keep submit disabled; typing a 4th
		// digit enables it.
		if(null!=strAccount&&strAccount.length()>=11&&null!=strAuthCode&&strAuthCode.length()>=4){
			btnSubmit.setEnabled(true);
			btnSubmit.setBackgroundResource(R.drawable.corners_bg_red);
		}else{
			btnSubmit.setEnabled(false);
			btnSubmit.setBackgroundResource(R.drawable.corners_bg_gray);
		}
	}
	
	private void doGetAuthCode(){
		
		final String strAccount = editAccout.getText().toString();
		
		// Any length other than 11 (shorter, or longer if the cap were lifted) shows the error
		// toast without sending a request.
		if(strAccount.length()!=11){
			MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "手机号码输入有误");
		}else{
			showWaitingDialog(null);
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", strAccount);
			
			RequestManager.getInstance().doPost(RequestURL.getInstance().URL_FORGOT_AUTH_CODE, new Response.Listener<String>() {

				@Override
				public void onResponse(String returnStr) {
					cancelWaitingDialog();
					DebugLog.systemOut("returnStr="+returnStr);
					JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
					if("1".equals(getReturnCode(jsonObj))){
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(jsonObj));
						//验证码获取成功
						if(null!=mTimeCount){
							mTimeCount.cancel();
							mTimeCount=null;
						}
						// 60000 ms in total with a tick every 1000 ms, which gives about 60
						// per-second label updates before onFinish.
						mTimeCount = new TimeCount(60000, 1000);
						mTimeCount.start();
					}else{
						// On failure the text comes straight from the "msg" key rather than from
						// getReturnMsg.
						String msg = JsonParser.getString("msg", jsonObj);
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
	
	/**
	 * Non-static inner class, so it can update the activity's btnGetAuthCode directly.
	 */
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}
		
		@Override
		public void onFinish() {
			// 计时完毕时触发
			btnGetAuthCode.setText("获取验证码");
			// Runs when the 60 seconds end and unlocks the button so the user can ask for another
			// code.
			btnGetAuthCode.setClickable(true);
			
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// 计时过程显示
			btnGetAuthCode.setClickable(false);
			// Integer division truncates, so 45800 ms remaining shows "45秒".
			btnGetAuthCode.setText(millisUntilFinished / 1000 + "秒");
			
		}
	}
	
}

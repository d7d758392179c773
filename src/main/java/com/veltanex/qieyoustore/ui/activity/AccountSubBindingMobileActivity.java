/*
 * Lets the user request an SMS verification code for a mobile number, then hands the number and
 * code to AccountSubForgetPasswordSetActivity. findViews configures both input fields and
 * registers this activity as their text listener. onTextChanged then enables the submit button
 * only while both fields look complete. Tapping the code button posts the number to the
 * forgot-password SMS endpoint. A success reply starts a 60-second TimeCount that blocks the
 * button and shows the remaining seconds. onClick routes taps by view id to the code request, the
 * next screen or a phone call.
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

/**
 * 修改绑定手机号码
 */
public class AccountSubBindingMobileActivity extends BaseActivity implements
		MyEditText.OnTextChangedListener {

	private MyEditText editAccout;
	private MyEditText editAuthCode;
	private TextView btnGetAuthCode;
	private TextView btnSubmit;

	/**
	 * At most one countdown runs at a time; a successful code request cancels the previous one
	 * before replacing it.
	 */
	private TimeCount mTimeCount;

	/**
	 * Last text seen in each field, kept by onTextChanged; each stays null until its own field
	 * first changes.
	 */
	private String strAccount, strAuthCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_sub_binding_mobile_activity);
		findViews();
	}

	@Override
	public void findViews() {
		initActionBarTitle("修改手机号码");
		initActionBarBackBtn();
		editAccout = (MyEditText) findViewById(R.id.edit_account);
		editAccout.setTitleVisibility(View.GONE);
		editAccout.setTitleTextColor(Color.parseColor("#686868"));
		editAccout.setTitleMinWidth(100);
		editAccout.setHint("请输入11位手机号码");
		// Capping input at 11 characters means the ">= 11" check in onTextChanged only passes for
		// exactly 11 digits.
		editAccout.setMaxLenth(11);
		editAccout.setInputType(InputType.TYPE_CLASS_NUMBER);
		editAccout.setHintTextColor(Color.parseColor("#a9a9a9"));
		editAccout.setOnTextChangedListener(editAccout, this);

		editAuthCode = (MyEditText) findViewById(R.id.edit_auth_code);
		editAuthCode.setTitleVisibility(View.GONE);
		editAuthCode.setTitleTextColor(Color.parseColor("#686868"));
		editAuthCode.setTitleMinWidth(100);
		editAuthCode.setHint("请输入验证码");
		// Codes can be up to 6 digits, while onTextChanged accepts 4 or more.
		editAuthCode.setMaxLenth(6);
		editAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
		editAuthCode.setHintTextColor(Color.parseColor("#a9a9a9"));
		editAuthCode.setOnTextChangedListener(editAuthCode, this);

		btnGetAuthCode = (TextView) findViewById(R.id.btn_get_auth_code);
		btnSubmit = (TextView) findViewById(R.id.btn_submit);
	}

	/**
	 * Dispatches by view id; ids other than the three handled cases are ignored.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_get_auth_code:
			doGetAuthCode();
			break;
		case R.id.btn_submit:
			// Reads both values straight from the fields rather than from the cached strings; the
			// code is passed on unchecked to the next screen.
			Intent intent = new Intent(this,
					AccountSubForgetPasswordSetActivity.class);
			intent.putExtra("mobile", editAccout.getText().toString());
			intent.putExtra("authCode", editAuthCode.getText().toString());
			startActivity(intent);
			break;
		case R.id.text_call_phone:
			String number = ((TextView) findViewById(R.id.text_call_phone))
					.getText().toString();
			// Dials whatever text the view currently displays, prefixed with "tel:" to form the
			// call URI.
			Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ number));
			startActivity(callIntent);
			break;
		}
	}

	@Override
	public void onTextChanged(View view, Editable s) {
		if (view == editAccout) {
			strAccount = editAccout.getText().toString();
		} else if (view == editAuthCode) {
			strAuthCode = editAuthCode.getText().toString();
		}
		// Enables submit only when the account has at least 11 characters and the code at least 4.
		// For example, "13800000000" with "123" stays disabled, and typing a fourth digit enables
		// it. The button's state before any typing comes from the layout.
		if (!(strAccount != null && strAccount.length() >= 11
				&& strAuthCode != null && strAuthCode.length() >= 4)) {
			btnSubmit.setEnabled(false);
			btnSubmit.setBackgroundResource(R.drawable.corners_bg_gray);
		} else {
			btnSubmit.setEnabled(true);
			btnSubmit.setBackgroundResource(R.drawable.corners_bg_red);
		}
	}

	/**
	 * 获取验证码
	 */
	private void doGetAuthCode() {
		// Local variable shadowing the field, so the check uses the field's live text even if
		// onTextChanged has not run.
		String strAccount = editAccout.getText().toString();
		// Requires exactly 11 characters; a shorter number only shows a failure toast and sends
		// nothing.
		if (strAccount.length() != 11) {
			MyToast.getInstance().showFaceViewInCenter(
					MyToast.TOAST_FAILED_VIEW, "手机号码输入有误");
		} else {
			// The waiting dialog is dismissed in both the success and the error callback.
			showWaitingDialog(null);
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", strAccount);
			RequestManager.getInstance().doPost(
					RequestURL.getInstance().URL_FORGOT_AUTH_CODE,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String returnStr) {
							cancelWaitingDialog();
							DebugLog.systemOut("returnStr=" + returnStr);
							JSONObject jsonObj = JsonParser
									.asJSONObject(returnStr);
							// Return code "1" marks success; any other code shows the reply's
							// "msg" field as a failure toast.
							if ("1"
									.equals(getReturnCode(jsonObj))) {
								MyToast.getInstance().showFaceViewInCenter(
										MyToast.TOAST_SUCCESS_VIEW,
										getReturnMsg(jsonObj));
								if (mTimeCount != null) {
									mTimeCount.cancel();
									mTimeCount = null;
								}
								// Restarts the countdown: 60000 ms total with a tick every 1000
								// ms.
								mTimeCount = new TimeCount(60000, 1000);
								mTimeCount.start();
							} else {
								String msg = JsonParser.getString("msg",
										jsonObj);
								MyToast.getInstance().showFaceViewInCenter(
										MyToast.TOAST_FAILED_VIEW, msg);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Network or server errors also dismiss the dialog and show Volley's
							// error message; no countdown is started.
							cancelWaitingDialog();
							MyToast.getInstance().showFaceViewInCenter(
									MyToast.TOAST_FAILED_VIEW,
									getVolleyErrorMsg(error));
						}
					}, params);
		}
	}

	/**
	 * Countdown bound to the code button; it runs on the timer's callbacks and touches the button
	 * from them.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Restores the button label and makes it tappable again when the countdown ends.
			btnGetAuthCode.setText("获取验证码");
			btnGetAuthCode.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Tapping is blocked only from the first tick, so the button stays tappable while the
			// request is in flight.
			btnGetAuthCode.setClickable(false);
			// Integer division drops the remainder, e.g. 45500 ms left shows "45秒".
			btnGetAuthCode.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}

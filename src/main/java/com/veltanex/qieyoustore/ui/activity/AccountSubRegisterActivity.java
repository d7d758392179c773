/*
 * Registers a new account with a phone number, an SMS code and a password. doGetAuthCode checks
 * the 11-character number and the agreement box, then posts the number. On success it starts a
 * 60-second TimeCount that shows the remaining seconds on the code button and keeps the button
 * unclickable. doRegister checks all three fields locally before posting them.
 * parseLoginReturnData turns a code "1" reply into a logged-in session: it fills the shared user
 * info, stores account, hashed password and token through UserData, opens MainTabActivity and
 * finishes. Server or network failures only show a toast and leave the form as it was.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.widget.MyEditText;
import com.veltanex.qieyoustore.ui.widget.MyTextView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注册
 */
public class AccountSubRegisterActivity extends BaseActivity {
    /**
     * Custom input widgets; their text is read only when a button is pressed.
     */
    private MyEditText editAccout, editAuthCode, editPassword;
    private TextView btnGetAuthCode;
    /**
     * Mirrors the agreement check box. It is set true in findViews and changes only when the user
     * toggles the box; both requests refuse to run while it is false.
     */
    private boolean isAgree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_sub_register_activity);
        findViews();
    }

    /**
     * Sets each field's label, hint, maximum length and input type. The caps are 11, 6 and 16
     * characters; the minimum lengths are checked only in doRegister.
     */
    @Override
    public void findViews() {
        isAgree = true;

        initActionBarTitle(R.string.register);
        initActionBarBackBtn();

        editAccout = (MyEditText) findViewById(R.id.edit_account);
        editAccout.setTitle("手    机：");
        editAccout.setTitleTextColor(Color.parseColor("#686868"));
        editAccout.setTitleMinWidth(100);
        editAccout.setHint("请输入11位手机号码");
        editAccout.setHintTextColor(Color.parseColor("#a9a9a9"));
        editAccout.setMaxLenth(11);
        editAccout.setInputType(InputType.TYPE_CLASS_NUMBER);

        editAuthCode = (MyEditText) findViewById(R.id.edit_auth_code);
        editAuthCode.setTitle("验证码：");
        editAuthCode.setTitleTextColor(Color.parseColor("#686868"));
        editAuthCode.setTitleMinWidth(100);
        editAuthCode.setHint("请输入验证码");
        editAuthCode.setHintTextColor(Color.parseColor("#a9a9a9"));
        editAuthCode.setMaxLenth(6);
        editAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);

        editPassword = (MyEditText) findViewById(R.id.edit_password);
        editPassword.setTitle("密    码：");
        editPassword.setTitleTextColor(Color.parseColor("#686868"));
        editPassword.setTitleMinWidth(100);
        editPassword.setHint("请输入6-16个字符");
        editPassword.setHintTextColor(Color.parseColor("#a9a9a9"));
        editPassword.setMaxLenth(16);
        editPassword.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editPassword.setPassword(true);

        btnGetAuthCode = (TextView) findViewById(R.id.btn_get_auth_code);
        btnGetAuthCode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doGetAuthCode();
            }
        });

        TextView textLogin = (TextView) findViewById(R.id.text_login);
        // Underlines the login link text.
        textLogin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the login screen without finishing this one, so back returns here.
                startActivity(new Intent(AccountSubRegisterActivity.this, AccountSubLoginActivity.class));
            }
        });

        CheckBox checkBoxAgreement = (CheckBox) findViewById(R.id.check_box_agreement);
        checkBoxAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAgree = isChecked;
            }
        });

        TextView textAgreement = (TextView) findViewById(R.id.text_agreement);
        textAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(AccountSubRegisterActivity.this, WebActivity.class);
                mIntent.putExtra("name", "注册协议");
                // The agreement page URL is ROOT_URL plus "login/agreement" with a refer query
                // parameter.
                mIntent.putExtra("url", RequestURL.getInstance().ROOT_URL + "login/agreement"
                        + "?refer=qymobile");
                startActivity(mIntent);
            }
        });

        MyTextView btnRegister = (MyTextView) findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRegister();
            }
        });
    }

    /**
     * 获取验证码
     */
    private void doGetAuthCode() {
        // Only the length is checked, so any 11 characters pass; a 10-digit entry such as
        // "1380013800" gets the number-error toast.
        String strAccount = editAccout.getText().toString();
        if (strAccount.length() != 11) {
            MyToast.getInstance()
                    .showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "手机号码输入有误");
        } else if (!isAgree) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                    "请先同意协议");
        } else {
            // The waiting dialog is closed in both the success and the error listener.
            showWaitingDialog(null);
            Map<String, String> params = new HashMap<String, String>();
            params.put("mobile", strAccount);
            RequestManager.getInstance().doPost(
                    RequestURL.getInstance().URL_GET_AUTH_CODE,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String returnStr) {
                            cancelWaitingDialog();
                            DebugLog.systemOut("returnStr=" + returnStr);
                            JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
                            if ("1".equals(getReturnCode(jsonObj))) {
                                MyToast.getInstance().showFaceViewInCenter(
                                        MyToast.TOAST_SUCCESS_VIEW,
                                        getReturnMsg(jsonObj));
                                // A timer still running from an earlier request is cancelled
                                // first, so only one timer updates the button text.
                                if (mTimeCount != null) {
                                    mTimeCount.cancel();
                                    mTimeCount = null;
                                }
                                // 60 000 ms in total with 1000 ms ticks: the button counts down in
                                // seconds and is enabled again in onFinish.
                                mTimeCount = new TimeCount(60 * 1000, 1000);
                                mTimeCount.start();
                            } else {
                                // On failure the toast text is taken straight from the reply's
                                // "msg" field.
                                String msg = JsonParser.getString("msg", jsonObj);
                                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, msg);
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            cancelWaitingDialog();
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                                    getVolleyErrorMsg(error));
                        }
                    }, params);
        }
    }

    /**
     * 注册
     */
    private void doRegister() {
        String strAccount = editAccout.getText().toString();
        String strAuthCode = editAuthCode.getText().toString();
        String strPassword = editPassword.getText().toString();
        // Checks run in order and only the first failure is shown. For example, number
        // "13800138000", code "123" and password "abcdef" report the code error. Lower bounds are
        // 4 for the code and 6 for the password; the upper bounds come from the max lengths set in
        // findViews.
        if (strAccount.length() != 11) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "手机号码输入有误");
        } else if (strAuthCode.length() < 4) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "验证码输入有误");
        } else if (strPassword.length() < 6) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "密码输入有误");
        } else if (!isAgree) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "请先同意协议");
        } else {
            showWaitingDialog(null);
            Map<String, String> params = new HashMap<String, String>();
            // The phone number is sent as "username" and the SMS code as "identifycode".
            params.put("username", strAccount);
            params.put("identifycode", strAuthCode);
            params.put("password", strPassword);
            RequestManager.getInstance().doPost(RequestURL.getInstance().URL_REGISTER,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String returnStr) {
                            cancelWaitingDialog();
                            DebugLog.systemOut("returnStr=" + returnStr);
                            // Both success and server-side failure are handled in
                            // parseLoginReturnData; only transport errors reach the error
                            // listener.
                            parseLoginReturnData(returnStr);
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            cancelWaitingDialog();
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                                    getVolleyErrorMsg(error));
                        }
                    }, params);
        }
    }

    /**
     * 对返回数据进行解析
     */
    public void parseLoginReturnData(String returnStr) {
        JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
        String code = JsonParser.getString("code", jsonObj);
        if ("1".equals(code)) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "注册成功");
            // On success, "msg" is itself a JSON string, parsed a second time to read token and
            // user_id.
            JSONObject msgObj = JsonParser.asJSONObject(JsonParser.getString("msg", jsonObj));
            // The shared user info is marked logged in before anything is written to storage.
            MyApplication.getInstance().getUserInfo().isLogin = true;
            MyApplication.getInstance().getUserInfo().token = JsonParser.getString("token", msgObj);
            MyApplication.getInstance().getUserInfo().user_id = JsonParser.getString("user_id", msgObj);
            MyApplication.getInstance().getUserInfo().userAccount = editAccout.getText().toString();
            UserData.saveString(this, UserData.KEY_ACCOUNT_LIST, UserData.KEY_USER_NAME, editAccout.getText().toString());
            UserData.saveString(this, UserData.KEY_USER_NAME, editAccout.getText().toString());
            // The password is saved only after passing through StringUtils.md5.
            UserData.saveString(this, UserData.KEY_USER_PASSWORD, StringUtils.md5(editPassword.getText().toString()));
            UserData.saveString(this, UserData.KEY_USER_TOKEN, MyApplication.getInstance().getUserInfo().token);
            // The main tabs are started before finish, and RESULT_OK with no data tells any caller
            // that registration succeeded.
            startActivity(new Intent(this, MainTabActivity.class));
            setResult(RESULT_OK, null);
            finish();
        } else {
            String msg = JsonParser.getString("msg", jsonObj);
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, msg);
        }
    }

    /**
     * The running countdown, or null before the first successful code request.
     */
    private TimeCount mTimeCount;

    /**
     * Countdown shown on the get-code button. It is created only after the server accepts a code
     * request.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the original label and makes the button clickable again when the countdown
            // ends.
            btnGetAuthCode.setText("获取验证码");
            btnGetAuthCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Clickability is turned off on every tick, so the button stays disabled for the whole
            // countdown.
            btnGetAuthCode.setClickable(false);
            // Integer division drops the fraction: millisUntilFinished 59 998 shows "59秒", and 999
            // shows "0秒".
            btnGetAuthCode.setText(millisUntilFinished / 1000 + "秒");
        }
    }
}

/*
 * Phone-number-and-password sign-in screen. Edits in either field reach onTextChanged, which makes
 * the login button clickable only when the account passes the mobile-number check and the password
 * passes the length check. doLogin first applies a three-minute lockout, then posts the account
 * and the MD5 of the password. On success, parseLoginReturnData writes the token, user id and
 * credentials into the shared application user info and into preferences. getUserInfo then fetches
 * and stores the profile, broadcasts a login change and closes the screen. Failures with code 1004
 * are counted in memory, and the third one stamps the lockout time.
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
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.db.UserData;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.widget.MyEditText;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.CacheUtils;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.RegularUtil;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 描述：帐号登录界面
 */
public class AccountSubLoginActivity extends BaseActivity implements MyEditText.OnTextChangedListener{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_sub_login_activity);
        // findViews must follow setContentView because every id it looks up belongs to this
        // layout.
        findViews();
    }

    /**
     * Both fields register this activity as their change listener and pass themselves as the view,
     * which is how onTextChanged tells them apart.
     */
    private MyEditText editAccout;
    private MyEditText editPassword;
    /**
     * The button's clickable flag serves as its enabled state; the blocked helpers read it before
     * graying the button.
     */
    private TextView loginButton;
    @Override
    public void findViews() {
        editAccout=(MyEditText)findViewById(R.id.edit_account);
        editAccout.setTitleIcon(R.drawable.login_icon_0,0,0,0);
        editAccout.setTitleVisibility(View.GONE);
        editAccout.setTitleTextColor(Color.parseColor("#686868"));
        editAccout.setHint("请输入手机号码");
        editAccout.setHintTextColor(Color.parseColor("#a9a9a9"));
        editAccout.setMaxLenth(11);
        editAccout.setTextColor(Color.WHITE);
        editAccout.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Prefills the account last saved under KEY_USER_NAME. After a login that key holds either
        // the typed account or the user_name returned by the profile request, whichever was
        // written last.
        editAccout.setText(UserData.getString(this, UserData.KEY_USER_NAME, ""));
        editAccout.setOnTextChangedListener(editAccout, this);
        editPassword=(MyEditText)findViewById(R.id.edit_password);
        editPassword.setTitleIcon(R.drawable.login_icon_2,0,0,0);
        editPassword.setTitleVisibility(View.GONE);
        editPassword.setTitleTextColor(Color.parseColor("#686868"));
        editPassword.setHint("请输入密码");
        editPassword.setTextColor(Color.WHITE);
        editPassword.setHintTextColor(Color.parseColor("#a9a9a9"));
        editPassword.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editPassword.setPassword(true);
        editPassword.setOnTextChangedListener(editPassword, this);
        loginButton = (TextView) findViewById(R.id.btn_login);
        // Taps reach doLogin only while the button is clickable, and onTextChanged and the blocked
        // helpers toggle that flag.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLogin();
            }
        });
    }

    /**
     * Dispatches by view id: cancel closes the screen, login runs the same doLogin path, and
     * forget-password and register open their own screens on top of this one.
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_login:
                doLogin();
                break;
            case R.id.btn_forget_password:
                startActivity(new Intent(this, AccountSubForgetPasswordActivity.class));
                break;
            case R.id.btn_register:
                startActivity(new Intent(this, AccountSubRegisterActivity.class));
                break;
            default:
                break;
        }
    }

    private void doLogin() {
        // Lockout check in whole seconds: KEY_USER_LOGIN_ERR_TIME holds the Unix second stamped on
        // the third 1004 failure. With a stamp of 1000 and a current time of 1100, 100 < 180, so
        // the attempt is refused; from 1180 on it goes ahead. A successful login writes an empty
        // string back to this key.
        if(System.currentTimeMillis() / 1000 - StringUtils.str2Long(UserData.getString(getBaseContext(),
                UserData.KEY_USER_LOGIN_ERR_TIME, "")) < 3 * 60) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "错误次数过多，请三分钟后再试");
            return;
        }
        String strAccount = editAccout.getText().toString();
        String strPassword = editPassword.getText().toString();
        // Both callbacks dismiss this dialog; a successful parse then opens a second one in
        // getUserInfo.
        showWaitingDialog(null);
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", strAccount);
        // Only the MD5 digest of the password is sent, and the same digest is what gets stored
        // after a success.
        params.put("password", StringUtils.md5(strPassword));
        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_LOGIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                cancelWaitingDialog();
                DebugLog.systemOut("login response received");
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

    /**
     * Expects a top-level object with code and msg. For code 1, msg is read as a string and parsed
     * again as an object holding token and user_id; for any other code, msg is shown as the error
     * text.
     */
    public void parseLoginReturnData(String returnStr) {
        JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
        String code = JsonParser.getString("code", jsonObj);
        if("1".equals(code)){
            JSONObject msgObj = JsonParser.asJSONObject(JsonParser.getString("msg", jsonObj));
            // Updates the app-wide user info in place, so other screens see the login state and
            // token as soon as this runs.
            MyApplication.getInstance().getUserInfo().isLogin = true;
            MyApplication.getInstance().getUserInfo().token = JsonParser.getString("token", msgObj);
            MyApplication.getInstance().getUserInfo().user_id = JsonParser.getString("user_id", msgObj);
            // Account and password are read again from the fields here. They hold whatever is
            // typed when the response arrives, which may differ from what was sent.
            MyApplication.getInstance().getUserInfo().userAccount = editAccout.getText().toString();
            UserData.saveString(this, UserData.KEY_ACCOUNT_LIST, UserData.KEY_USER_NAME, editAccout.getText().toString());
            UserData.saveString(this, UserData.KEY_USER_NAME, editAccout.getText().toString());
            UserData.saveString(this, UserData.KEY_USER_PASSWORD, StringUtils.md5(editPassword.getText().toString()));
            UserData.saveString(this, UserData.KEY_USER_TOKEN, MyApplication.getInstance().getUserInfo().token);
            // Clearing both the in-memory count and the stored stamp ends any lockout once a login
            // succeeds.
            MyApplication.getInstance().getUserInfo().loginErrCount = 0;
            UserData.saveString(getBaseContext(), UserData.KEY_USER_LOGIN_ERR_TIME, "");
            // Login state is already saved at this point; getUserInfo only adds profile data, and
            // its callbacks close the screen.
            getUserInfo();
        } else {
            // Only code 1004 counts toward the lockout, and other codes just show msg. The count
            // is reset only on success, so failures 1 and 2 stamp nothing and failure 3 starts a
            // three-minute wait. A 4th failure after that wait starts another wait at once.
            if("1004".equals(code)){
                MyApplication.getInstance().getUserInfo().loginErrCount ++;
                if(MyApplication.getInstance().getUserInfo().loginErrCount >= 3)
                    UserData.saveString(getBaseContext(), UserData.KEY_USER_LOGIN_ERR_TIME,
                            String.valueOf((System.currentTimeMillis() / 1000)));
            }
            String msg = JsonParser.getString("msg", jsonObj);
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, msg);
        }
    }

    public void getUserInfo(){//登录之后顺便获取我的信息，保存在本地
        showWaitingDialog(null);
        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_MY_INFO, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                cancelWaitingDialog();
                DebugLog.systemOut("returnStr=" + returnStr);
                JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
                String code = JsonParser.getString("code", jsonObj);
                if("1".equals(code)){
                    try{
                        // Parses the whole response again with Gson into the profile bean from the
                        // change-info screen. The lenient reader accepts some input that strict
                        // JSON parsing would reject.
                        JsonReader reader = new JsonReader(new StringReader(returnStr));
                        reader.setLenient(true);
                        Gson gson = new Gson();
                        AccountSubChangeMyInfoActivity.MyInfoBean myInfoBean = gson.fromJson(reader, AccountSubChangeMyInfoActivity.MyInfoBean.class);
                        // When msg is absent nothing goes to preferences, but the raw response is
                        // still cached below.
                        if(null!=myInfoBean.msg){
                            UserData.saveString(getBaseContext(), UserData.KEY_USER_HEAD_IMG_URL, myInfoBean.msg.headimg);
                            UserData.saveString(getBaseContext(), UserData.KEY_USER_NICK_NAME, myInfoBean.msg.nick_name);
                            // The server's user_name replaces the typed account under
                            // KEY_USER_NAME, and findViews uses that key to prefill the field next
                            // time.
                            UserData.saveString(getBaseContext(), UserData.KEY_USER_NAME, myInfoBean.msg.user_name);
                            UserData.saveString(getBaseContext(), UserData.KEY_USER_SEX, myInfoBean.msg.sex);
                            UserData.saveString(getBaseContext(), UserData.KEY_USER_ROLE, myInfoBean.msg.role);
                            UserData.saveString(getBaseContext(), UserData.KEY_USER_AGE, myInfoBean.msg.age);
                        }
                        // Stores the raw response text through CacheUtils under this name, whether
                        // or not msg was present.
                        CacheUtils.saveStr("file_name_my_info", returnStr);
                    } catch (Exception e){
                        e.printStackTrace();
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
                    }
                } else {
                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                            getReturnMsg(JsonParser.asJSONObject(returnStr)));
                }
                // Runs for every server reply, whether the profile parsed or not, so receivers of
                // user.login.change hear about the login before the screen closes.
                sendBroadcast(new Intent("user.login.change"));
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                cancelWaitingDialog();
                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                        getVolleyErrorMsg(error));
                // A network failure closes the screen with RESULT_OK and sends no broadcast; the
                // login stored earlier stays in place.
                setResult(RESULT_OK, null);
                finish();
            }
        }, null);
    }

    /**
     * Each edit checks the field that changed first, then the other field. The button is enabled
     * only if both pass, so typing in either field re-checks the pair.
     */
    @Override
    public void onTextChanged(View view, Editable s) {
        if(editAccout == view){
            if(blockedWithMobileIn(s.toString()))
                return;
            if(blockedWithPWDIn(editPassword.getText().toString()))
                return;
        } else {
            if(blockedWithPWDIn(s.toString()))
                return;
            if(blockedWithMobileIn(editAccout.getText().toString()))
                return;
        }
        // Reached only when both checks passed; every such edit resets the red background and the
        // button text.
        loginButton.setClickable(true);
        loginButton.setBackgroundResource(R.drawable.corners_bg_red);
        loginButton.setText("立即登录");
    }

    /**
     * Returns true and grays the button when RegularUtil.isMobileNum rejects value. The clickable
     * test skips redundant background changes once the button is already disabled.
     */
    private boolean blockedWithMobileIn(String value){
        boolean isBlocked = false;
        if(!RegularUtil.isMobileNum(value)) {
            isBlocked = true;
            if(loginButton.isClickable()){
                loginButton.setClickable(false);
                loginButton.setBackgroundResource(R.drawable.corners_bg_gray);
            }
        }
        return isBlocked;
    }

    /**
     * Disables the login button and returns true when the password is too short.
     */
    private boolean blockedWithPWDIn(String value){
        boolean isBlocked = false;
        // The minimum passed to RegularUtil.isLengthEnough is six characters. Like the mobile
        // check, this changes the button only while it is still clickable.
        if(!RegularUtil.isLengthEnough(value, 6)) {
            isBlocked = true;
            if(loginButton.isClickable()){
                loginButton.setClickable(false);
                loginButton.setBackgroundResource(R.drawable.corners_bg_gray);
            }
        }
        return isBlocked;
    }
}

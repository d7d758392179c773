/*
 * Runs the order-submission screen for one product: it shows the product, a quantity stepper with
 * a live total, and either a logged-in form or a guest "快捷下单" form. On creation it fetches the
 * user's default address and ID card, which can also replace the product and rerun initView.
 * Guests ask for an SMS code, then submitOrder posts the order; on success the guest is saved and
 * logged in through doLogin before moving on to the order-confirm screen. For guests with
 * is_express "1", a three-wheel popup picks the location: the first two wheels come from a bundled
 * city list and the third is filled by getLocal. The listeners share state through the value
 * array, locaId, currentShi and mLocalBean.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
import com.veltanex.qieyoustore.ui.widget.MyTextView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.wheel.ArrayWheelAdapter;
import com.veltanex.qieyoustore.ui.widget.wheel.OnWheelChangedListener;
import com.veltanex.qieyoustore.ui.widget.wheel.WheelView;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.RegularUtil;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tab2SubOrderSubmitActivity extends BaseActivity {
    /**
     * Holds the purchase quantity as text; every reader parses it with str2Int, and each total
     * shown is mProduct.price multiplied by that count.
     */
    private EditText editCount;
    /**
     * editAccout1 shows the masked account of a logged-in user, and editAccoutMobile takes a
     * guest's mobile; the address and ID card inputs are bound only in onResume's guest branch, so
     * they stay null while logged in.
     */
    private MyEditText editAccout1, editAccoutMobile, editAddressName, editAddress, editIdCardName, editIdCardNumber,
            editAuthCode;
    private TextView btnGetAuthCode;
    private MyTextView textSubmit;
    /**
     * Comes from the "product" intent extra and may be replaced by the product in the
     * default-address response.
     */
    private Tab2SubGoodsDetailsActivity.GoodDetailBean.Msg.Product mProduct;
    /**
     * Stays null until getUserDefAddress succeeds; initView shows the address and ID card sections
     * only once it is set.
     */
    private UserDefBean mUserDefBean;
    /**
     * Built once, on the first edit_location tap, from the cityList.json asset.
     */
    private List<CityListBean> listCity;
    /**
     * Latest district list from getLocal; the dayWheelView listener reads it by index.
     */
    private LocalBean mLocalBean;
    private PopupWindow mPopupWindow;
    /**
     * Three parts of the picked location text: [0] set by yearWheelView, [1] by monthWheelView,
     * [2] by dayWheelView or getLocal; it is recreated each time the popup is built.
     */
    private String[] value;
    WheelView yearWheelView;
    WheelView monthWheelView;
    WheelView dayWheelView;
    /**
     * locaId is the most specific location id picked and is sent as local_id by guests; addressId
     * and identifyId come from the default-address response or an activity result and are sent
     * when logged in.
     */
    private String locaId, addressId, identifyId;
    // 计时器
    private TimeCount mTimeCount;
    private String accountMobile;
    private TextView textName, textAddress, textNameId, textIdNumber, textPriceCount;
    /**
     * Index into listCity of the selected entry, written by the yearWheelView listener and read by
     * the monthWheelView listener.
     */
    private int currentShi;
    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult.
     */
    private final int RESULT_CODE_ADDRESS = 0, RESULT_CODE_ID_CARD = 1;

    /**
     * Configures the inputs, then starts the default-address request before initView; the response
     * arrives later, so this first initView runs with mUserDefBean still null.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_2_sub_submit_order_activity);
        initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView("提交订单"), null);
        mProduct = (Tab2SubGoodsDetailsActivity.GoodDetailBean.Msg.Product) getIntent().getSerializableExtra("product");

        // 手机号
        editAccoutMobile = (MyEditText) findViewById(R.id.edit_account_0);
        editAccoutMobile.setTitleVisibility(View.GONE);
        editAccoutMobile.setTitleTextColor(Color.parseColor("#686868"));
        editAccoutMobile.setTitleMinWidth(100);
        editAccoutMobile.setHint("请输入11位手机号码");
        editAccoutMobile.setHintTextColor(Color.parseColor("#a9a9a9"));
        // The 11-character limit matches the length checks in doGetAuthCode and submitOrder.
        editAccoutMobile.setMaxLenth(11);
        editAccoutMobile.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Set up like the guest mobile field, but onResume fills it with the masked account and
        // disables editing when logged in.
        editAccout1 = (MyEditText) findViewById(R.id.edit_account_1);
        editAccout1.setTitleVisibility(View.GONE);
        editAccout1.setTitleTextColor(Color.parseColor("#686868"));
        editAccout1.setTitleMinWidth(100);
        editAccout1.setHint("请输入11位手机号码");
        editAccout1.setHintTextColor(Color.parseColor("#a9a9a9"));
        editAccout1.setMaxLenth(11);
        editAccout1.setInputType(InputType.TYPE_CLASS_NUMBER);
        // 验证码
        editAuthCode = (MyEditText) findViewById(R.id.edit_auth_code);
        editAuthCode.setTitleVisibility(View.GONE);
        editAuthCode.setTitleTextColor(Color.parseColor("#686868"));
        editAuthCode.setTitleMinWidth(100);
        editAuthCode.setHint("请输入验证码");
        editAuthCode.setHintTextColor(Color.parseColor("#a9a9a9"));
        editAuthCode.setMaxLenth(6);
        editAuthCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        // 购买件数
        editCount = (EditText) findViewById(R.id.edit_account_2);
        editCount.setHint("");
        // Starts at 1, which matches the one-unit total that initView writes into textPriceCount.
        editCount.setText("1");
        editCount.setInputType(InputType.TYPE_CLASS_NUMBER);
        editCount.setCursorVisible(true);
        // Puts the cursor after the text so typing appends to the current count.
        RegularUtil.setFocusIndex(editCount, editCount.getText().length());
        editCount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus the typed count is clamped to 1..99 and the stepper backgrounds
                // are updated; #939393 marks the button whose limit was reached. For example,
                // typing 150 becomes 99 and typing 0 becomes 1.
                if (!hasFocus) {
                    int count = StringUtils.str2Int(editCount.getText().toString());
                    if (count <= 1) {
                        count = 1;
                        editCount.setText(String.valueOf(count));
                        findViewById(R.id.text_action_0).setBackgroundColor(Color.parseColor("#939393"));
                        findViewById(R.id.text_action_1).setBackgroundColor(Color.parseColor("#ff6151"));
                    } else if (count >= 99) {
                        count = 99;
                        editCount.setText(String.valueOf(count));
                        findViewById(R.id.text_action_0).setBackgroundColor(Color.parseColor("#ff6151"));
                        findViewById(R.id.text_action_1).setBackgroundColor(Color.parseColor("#939393"));
                    } else {
                        findViewById(R.id.text_action_0).setBackgroundColor(Color.parseColor("#ff6151"));
                        findViewById(R.id.text_action_1).setBackgroundColor(Color.parseColor("#ff6151"));
                    }
                    // Recomputes the total as price times count; for example, price "12.5" and
                    // count 3 show "37.5".
                    textPriceCount.setText(String.valueOf(Double.valueOf(mProduct.price) * count));
                }
            }
        });
        btnGetAuthCode = (TextView) findViewById(R.id.btn_get_auth_code);
        btnGetAuthCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doGetAuthCode();
            }
        });
        // 提交订单按钮
        textSubmit = (MyTextView) findViewById(R.id.btn_submit);

        textPriceCount = (TextView) findViewById(R.id.text_price_count);
        textName = (TextView) findViewById(R.id.text_name);
        textAddress = (TextView) findViewById(R.id.text_address);
        textNameId = (TextView) findViewById(R.id.text_name_id);
        textIdNumber = (TextView) findViewById(R.id.text_id_number);

        // The request is asynchronous; its success handler fills the labels and may call initView
        // again with the server's product.
        getUserDefAddress();

        initView();
    }

    /**
     * Fills the product card and decides whether the address and ID card sections appear; it is
     * safe to rerun because it only sets views from mProduct and mUserDefBean.
     */
    private void initView() {
        // 商品
        ImageView imgIcon = (ImageView) findViewById(R.id.img_icon_0);
        ImageUtils.loadImg(imgIcon, mProduct.thumb);
        TextView textTitle = (TextView) findViewById(R.id.text_title_0);
        textTitle.setText(mProduct.product_name);
        TextView textPrice = (TextView) findViewById(R.id.text_price);
        textPrice.setText(mProduct.price + "元");
        TextView textRemain = (TextView) findViewById(R.id.text_remaining);
        textRemain.setText("库存:" + mProduct.quantity);
        // Shows the total for one unit, because editCount starts at "1".
        textPriceCount.setText(String.valueOf(Double.valueOf(mProduct.price) * 1));
        // 地址
        if ("1".equals(mProduct.is_express)) {
            if (mUserDefBean != null && mUserDefBean.msg != null) {
                findViewById(R.id.linear_address).setVisibility(View.VISIBLE);
                if (mUserDefBean.msg.user_address == null || mUserDefBean.msg.user_address.real_name == null ||
                        "".equals(mUserDefBean.msg.user_address.real_name)) {
                    textName.setText("新增收货地址");
                    Drawable d = getResources().getDrawable(R.drawable.my_id_card_icon_add);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    textName.setCompoundDrawables(d, null, null, null);
                    textName.setCompoundDrawablePadding(10);
                    textAddress.setVisibility(View.GONE);
                }
            }
        }
        // 身份证
        if ("7".equals(mProduct.category)) {
            if (mUserDefBean != null && mUserDefBean.msg != null) {
                findViewById(R.id.linear_id_card).setVisibility(View.VISIBLE);
                if (mUserDefBean.msg.user_identify == null || mUserDefBean.msg.user_identify.real_name == null ||
                        "".equals(mUserDefBean.msg.user_identify.real_name)) {
                    textNameId.setText("新增身份证信息");
                    Drawable d = getResources().getDrawable(R.drawable.my_id_card_icon_add);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    textNameId.setCompoundDrawables(d, null, null, null);
                    textNameId.setCompoundDrawablePadding(10);
                    textIdNumber.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs on every resume, so coming back from the login activity switches the screen between the
     * guest and logged-in layouts.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (MyApplication.getInstance().getUserInfo().isLogin) {
            findViewById(R.id.linea_no_login).setVisibility(View.GONE);
            findViewById(R.id.linea_has_login).setVisibility(View.VISIBLE);
            findViewById(R.id.linear_login).setVisibility(View.GONE);
            textSubmit.setText("提交订单");

            // Masks the account as its first three characters, "****" and its last four; for
            // example, "12345678901" becomes "123****8901". Accounts of 8 characters or fewer
            // leave the field blank.
            StringBuilder sb = new StringBuilder();
            if (MyApplication.getInstance().getUserInfo().userAccount.length() > 8) {
                sb.append(MyApplication.getInstance().getUserInfo().userAccount.substring(0, 3));
                sb.append("****");
                sb.append(MyApplication.getInstance().getUserInfo().userAccount.substring
                        (MyApplication.getInstance().getUserInfo().userAccount.length() - 4,
                                MyApplication.getInstance().getUserInfo().userAccount.length()
                        ));
            }
            editAccout1.setText(sb.toString());
            // Editing is disabled because submitOrder swaps the masked text back to the stored
            // account.
            editAccout1.setEditEnabled(false);
            editAccout1.setClearBtnEnabled(false);
        } else {
            findViewById(R.id.linea_no_login).setVisibility(View.VISIBLE);
            findViewById(R.id.linea_has_login).setVisibility(View.GONE);
            findViewById(R.id.linear_login).setVisibility(View.VISIBLE);
            textSubmit.setText("快捷下单");
            // 登录
            TextView textLogin = (TextView) findViewById(R.id.text_login);
            textLogin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            textLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Tab2SubOrderSubmitActivity.this, AccountSubLoginActivity.class));
                }
            });
            // 地址
            if ("1".equals(mProduct.is_express)) {
                findViewById(R.id.linear_address_detail).setVisibility(View.VISIBLE);
                this.editAddressName = (MyEditText) findViewById(R.id.edit_address_name);
                editAddressName.setTitleVisibility(View.GONE);
                editAddressName.setHint("请输入真实姓名");
                editAddressName.setHintTextColor(Color.parseColor("#a9a9a9"));

                this.editAddress = (MyEditText) findViewById(R.id.edit_address);
                editAddress.setTitleVisibility(View.GONE);
                editAddress.setHint("请输入收货地址");
                editAddress.setHintTextColor(Color.parseColor("#a9a9a9"));
                // 身份证
            } else if ("7".equals(mProduct.category)) {
                findViewById(R.id.linear_idcard_detail).setVisibility(View.VISIBLE);
                this.editIdCardName = (MyEditText) findViewById(R.id.edit_idcard_name);
                editIdCardName.setTitleVisibility(View.GONE);
                editIdCardName.setHint("请输入真实姓名");
                editIdCardName.setHintTextColor(Color.parseColor("#a9a9a9"));

                this.editIdCardNumber = (MyEditText) findViewById(R.id.edit_idcard_number);
                editIdCardNumber.setTitleVisibility(View.GONE);
                editIdCardNumber.setHint("请输入身份证号码");
                editIdCardNumber.setHintTextColor(Color.parseColor("#a9a9a9"));
            }
        }
    }

    /**
     * 获取验证码
     */
    private void doGetAuthCode() {
        // Only the length of the guest mobile is checked before the code is requested; the waiting
        // dialog is closed in both response listeners.
        String strAccount = editAccoutMobile.getText().toString();
        if (strAccount.length() != 11) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "手机号码输入有误");
            return;
        }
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
                        // Return code "1" restarts a 60-second countdown; any running timer is
                        // cancelled first so two timers never write to the button.
                        if ("1".equals(getReturnCode(jsonObj))) {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW,
                                    getReturnMsg(jsonObj));
                            // 开始计时
                            if (mTimeCount != null) {
                                mTimeCount.cancel();
                                mTimeCount = null;
                            }
                            mTimeCount = new TimeCount(60000, 1000);
                            mTimeCount.start();
                        } else {
                            String msg = JsonParser.getString("msg", jsonObj);
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, msg);
                            // Return code "1007" also opens the login screen after the failure
                            // toast.
                            if ("1007".equals(getReturnCode(jsonObj))) {
                                startActivity(new Intent(Tab2SubOrderSubmitActivity.this,
                                        AccountSubLoginActivity.class));
                            }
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

    /**
     * 提交订单
     */
    private void submitOrder() {
        // Reads the masked field when logged in and the guest field otherwise.
        String mobile = (MyApplication.getInstance().getUserInfo().isLogin ? editAccout1 : editAccoutMobile)
                .getText().toString();
        // Masked text contains "*", so the real stored account replaces it; for example,
        // "123****8901" becomes userAccount.
        if (mobile.contains("*")) {
            mobile = MyApplication.getInstance().getUserInfo().userAccount;
        }
        if (mobile.length() != 11) {
            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "手机号码输入有误");
            return;
        }
        showWaitingDialog(null);

        Map<String, String> params = new HashMap<String, String>();
        params.put("pid", mProduct.product_id);
        // The count is sent as the raw text of editCount.
        params.put("count", editCount.getText().toString());
        if (MyApplication.getInstance().getUserInfo().isLogin) {
            // Null ids are sent as empty strings, so a logged-in order without a chosen address or
            // ID card still posts both keys.
            params.put("address_id", addressId == null ? "" : addressId);
            params.put("identify_id", identifyId == null ? "" : identifyId);
            params.put("logined", "1");
        } else {
            // Guests send their mobile and SMS code in place of saved ids.
            params.put("mobile", mobile);
            params.put("identify", editAuthCode.getText().toString());
            // 快捷下单
            if ("1".equals(mProduct.is_express)) {
                params.put("address", editAddress.getText().toString());
                params.put("real_name", editAddressName.getText().toString());
                params.put("local_id", locaId == null ? "" : locaId);
            } else if ("7".equals(mProduct.category)) {
                params.put("idcard", editIdCardNumber.getText().toString());
                params.put("real_name", editIdCardName.getText().toString());
            }
        }
        RequestManager.getInstance().doPost(
                RequestURL.getInstance().URL_ORDER_SUBMIT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String returnStr) {
                        cancelWaitingDialog();
                        DebugLog.systemOut("returnStr=" + returnStr);
                        JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
                        if ("1".equals(getReturnCode(jsonObj))) {
                            // 快速下单需要登录
                            if (!MyApplication.getInstance().getUserInfo().isLogin) {
                                String mobile = editAccoutMobile.getText().toString();
                                // 登录状态后更改一下数据库，因为登录的时候用到数据库中的账号密码
                                UserData.saveString(getBaseContext(), UserData.KEY_USER_NAME, mobile);
                                UserData.saveString(getBaseContext(), UserData.KEY_USER_PASSWORD,
                                        StringUtils.md5(mobile.substring(mobile.length() - 6, mobile.length())));
                                doLogin(getReturnMsg(jsonObj));
                            } else {
                                // When logged in, the response msg is the order id passed to the
                                // confirm screen.
                                String orderId = getReturnMsg(jsonObj);
                                Intent mIntent = new Intent(Tab2SubOrderSubmitActivity.this,
                                        Tab2SubOrderAffirmActivity.class);
                                mIntent.putExtra("fromActivity", "Tab2SubSubmitOrderActivity");
                                mIntent.putExtra("orderId", orderId);
                                mIntent.putExtra("count", editCount.getText().toString());
                                startActivity(mIntent);
                            }
                        } else {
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

    /**
     * 登录
     */
    public void doLogin(final String orderId) {
        // Reads back the credentials saved by submitOrder, with "" as the default when a key is
        // absent.
        String strAccount = UserData.getString(MyApplication.getInstance(),
                UserData.KEY_USER_NAME, "");
        String strPassword = UserData.getString(MyApplication.getInstance(),
                UserData.KEY_USER_PASSWORD, "");
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", strAccount);
        params.put("password", strPassword);

        RequestManager.getInstance().doPost(
                RequestURL.getInstance().URL_LOGIN,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String returnStr) {
                        DebugLog.systemOut("returnStr=" + returnStr);
                        JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
                        String code = JsonParser.getString("code", jsonObj);
                        // Only code "1" acts; any other code, and any network error, is just
                        // logged and the screen stays as it is.
                        if ("1".equals(code)) {
                            // 存储登录信息
                            JSONObject msgObj = JsonParser.asJSONObject
                                    (JsonParser.getString("msg", jsonObj));
                            MyApplication.getInstance().getUserInfo().token =
                                    JsonParser.getString("token", msgObj);
                            MyApplication.getInstance().getUserInfo().isLogin = true;
                            MyApplication.getInstance().getUserInfo().userAccount = strAccount;
                            // The token is kept both in memory and in UserData.
                            UserData.saveString(getBaseContext(), UserData.KEY_USER_TOKEN,
                                    MyApplication.getInstance().getUserInfo().token);

                            // Sends the same extras as the logged-in path of submitOrder, so the
                            // confirm screen receives the same fields either way.
                            Intent mIntent = new Intent(Tab2SubOrderSubmitActivity.this,
                                    Tab2SubOrderAffirmActivity.class);
                            mIntent.putExtra("fromActivity", "Tab2SubSubmitOrderActivity");
                            mIntent.putExtra("orderId", orderId);
                            mIntent.putExtra("count", editCount.getText().toString());
                            startActivity(mIntent);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Stays 0 when the error carries no network response.
                        int statusCode = 0;
                        if (error != null && error.networkResponse != null) {
                            statusCode = error.networkResponse.statusCode;
                        }
                        DebugLog.systemOut("onErrorResponse.statusCode=" + statusCode);
                    }
                }, params);
    }

    /**
     * Dispatches clicks by view id for the submit button, the two stepper buttons, the location
     * field and the two chooser rows.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit:
                submitOrder();
                break;
            case R.id.text_action_0:
                // Minus decrements and floors at 1; at the floor its own background turns #939393,
                // and plus is always reset to #ff6151. For example, 1 becomes 0, which is clamped
                // back to 1.
                int count = StringUtils.str2Int(editCount.getText().toString());
                --count;
                if (count <= 1) {
                    count = 1;
                    editCount.setText(String.valueOf(count));
                    findViewById(R.id.text_action_0).setBackgroundColor(Color.parseColor("#939393"));
                } else {
                    editCount.setText(String.valueOf(count));
                    findViewById(R.id.text_action_0).setBackgroundColor(Color.parseColor("#ff6151"));
                }
                RegularUtil.setFocusIndex(editCount, editCount.getText().length());
                findViewById(R.id.text_action_1).setBackgroundColor(Color.parseColor("#ff6151"));
                textPriceCount.setText(String.valueOf(Double.valueOf(mProduct.price) * count));
                break;
            case R.id.text_action_1:
                count = StringUtils.str2Int(editCount.getText().toString());
                ++count;
                // Plus caps at the stock quantity first, then at 99. With quantity "5" and count
                // 5, the next value 6 is set back to 5; with quantity "200" and count 99, the next
                // value 100 becomes 99.
                if (count >= StringUtils.str2Int(mProduct.quantity)) {
                    count = StringUtils.str2Int(mProduct.quantity);
                    editCount.setText(String.valueOf(count));
                    findViewById(R.id.text_action_1).setBackgroundColor(Color.parseColor("#939393"));
                } else if (count >= 99) {
                    count = 99;
                    editCount.setText(String.valueOf(count));
                    findViewById(R.id.text_action_1).setBackgroundColor(Color.parseColor("#939393"));
                } else {
                    editCount.setText(String.valueOf(count));
                    findViewById(R.id.text_action_1).setBackgroundColor(Color.parseColor("#ff6151"));
                }
                RegularUtil.setFocusIndex(editCount, editCount.getText().length());
                findViewById(R.id.text_action_0).setBackgroundColor(Color.parseColor("#ff6151"));
                textPriceCount.setText(String.valueOf(Double.valueOf(mProduct.price) * count));
                break;
            case R.id.edit_location:
                // The asset is parsed only once; each entry supplies n, nid and two parallel
                // arrays, c and pid.
                if (listCity == null) {
                    listCity = new ArrayList<CityListBean>();
                    JSONArray jsonArr = JsonParser.asJSONArray(
                            StringUtils.getAssestFile2Str("cityList.json"));
                    for (int i = 0; i < jsonArr.length(); i++) {
                        try {
                            JSONObject jsonObj = jsonArr.getJSONObject(i);
                            CityListBean bean = new CityListBean();
                            bean.n = JsonParser.getString("n", jsonObj);
                            bean.nid = JsonParser.getString("nid", jsonObj);

                            // The c value is read as a string and parsed again as a JSON array.
                            JSONArray cArr = JsonParser.asJSONArray(JsonParser.getString("c", jsonObj));
                            String[] c = new String[cArr.length()];
                            bean.c = c;
                            for (int j = 0; j < cArr.length(); j++) {
                                c[j] = cArr.getString(j);
                            }

                            JSONArray pidArr = JsonParser.asJSONArray(JsonParser.getString("pid", jsonObj));
                            String[] pid = new String[cArr.length()];
                            bean.pid = pid;
                            for (int j = 0; j < pidArr.length(); j++) {
                                pid[j] = pidArr.getString(j);
                            }

                            listCity.add(bean);
                        } catch (JSONException e) {
                            // A malformed entry is skipped while the others are still added.
                            e.printStackTrace();
                        }
                    }
                }
                showPickerView();
                break;
            case R.id.linear_address:
                // Choosing a saved address requires login; the pick returns through
                // onActivityResult under RESULT_CODE_ADDRESS.
                if (MyApplication.getInstance().getUserInfo().isLogin) {
                    Intent mIntent = new Intent(Tab2SubOrderSubmitActivity.this,
                            Tab3SubMyShippingAddressActivity.class);
                    mIntent.putExtra("fromActivity", "Tab2SubSubmitOrderActivity");
                    startActivityForResult(mIntent, RESULT_CODE_ADDRESS);
                } else {
                    startActivity(new Intent(Tab2SubOrderSubmitActivity.this, AccountSubLoginActivity.class));
                }
                break;
            case R.id.linear_id_card:
                // Same for ID cards, returned under RESULT_CODE_ID_CARD.
                if (MyApplication.getInstance().getUserInfo().isLogin) {
                    Intent mIntent = new Intent(Tab2SubOrderSubmitActivity.this,
                            Tab3SubMyIdCardInfoActivity.class);
                    mIntent.putExtra("fromActivity", "Tab2SubSubmitOrderActivity");
                    startActivityForResult(mIntent, RESULT_CODE_ID_CARD);
                } else {
                    startActivity(new Intent(Tab2SubOrderSubmitActivity.this, AccountSubLoginActivity.class));
                }
                break;
        }
    }

    /**
     * 弹出选择地区
     */
    public void showPickerView() {
        // The popup is built only while mPopupWindow is null; cancel sets it back to null, so the
        // next tap rebuilds the wheels and a fresh value array.
        if (mPopupWindow == null) {
            final TextView textLocation = (TextView) findViewById(R.id.edit_location);
            View view = View.inflate(Tab2SubOrderSubmitActivity.this, R.layout.wheel_with_ymd, null);
            Button cancelBtn = (Button) view.findViewById(R.id.cancel);
            Button okBtn = (Button) view.findViewById(R.id.ok);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel is the only way to close the popup, and it writes the final picked
                    // text into the location field.
                    mPopupWindow.dismiss();
                    mPopupWindow = null;
                    textLocation.setText(" " + value[0] + value[1] + value[2]);
                }
            });
            // 完成按钮
            okBtn.setVisibility(View.GONE);
            value = new String[3];

            yearWheelView = (WheelView) view.findViewById(R.id.year);
            monthWheelView = (WheelView) view.findViewById(R.id.month);
            dayWheelView = (WheelView) view.findViewById(R.id.day);

            // yearWheelView lists the n name of every listCity entry in order, so a wheel index
            // equals a listCity index.
            String[] sheng = new String[listCity.size()];
            for (int i = 0; i < listCity.size(); i++) {
                CityListBean mbean = listCity.get(i);
                sheng[i] = mbean.n;
            }
            // Changing yearWheelView reloads monthWheelView with that entry's c names at index 0,
            // clears value[2], sets locaId to the first pid and requests its districts.
            yearWheelView.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    currentShi = newValue;
                    monthWheelView.setViewAdapter(new ArrayWheelAdapter<String>
                            (getBaseContext(), listCity.get(newValue).c));
                    monthWheelView.setCurrentItem(0);
                    value[0] = listCity.get(currentShi).n;
                    value[1] = listCity.get(currentShi).c[0];
                    value[2] = "";
                    locaId = listCity.get(currentShi).pid[0];
                    textLocation.setText(" " + value[0] + value[1] + value[2]);
                    getLocal(listCity.get(currentShi).pid[0]);
                }
            });

            // The initial selection is the first entry and its first c/pid, and districts for that
            // pid are requested at once.
            value[0] = sheng[0];
            yearWheelView.setViewAdapter(new ArrayWheelAdapter<String>(
                    Tab2SubOrderSubmitActivity.this, sheng));
            yearWheelView.setVisibleItems(5);

            monthWheelView.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    // Looks up the current yearWheelView entry through currentShi; pid[newValue]
                    // is the id matching c[newValue].
                    value[1] = listCity.get(currentShi).c[newValue];
                    value[2] = "";
                    locaId = listCity.get(currentShi).pid[newValue];
                    textLocation.setText(" " + value[0] + value[1] + value[2]);
                    getLocal(listCity.get(currentShi).pid[newValue]);
                }
            });

            value[1] = listCity.get(0).c[0];
            locaId = listCity.get(0).pid[0];
            getLocal(listCity.get(0).pid[0]);
            monthWheelView.setViewAdapter(new ArrayWheelAdapter<String>(
                    getBaseContext(), listCity.get(0).c));
            monthWheelView.setVisibleItems(5);


            dayWheelView.addChangingListener(new OnWheelChangedListener() {
                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    // Picks the district at the new index, or the last one if the list loaded by
                    // getLocal is shorter than the index.
                    if (mLocalBean != null && mLocalBean.msg != null && mLocalBean.msg.size() > 0) {
                        if (mLocalBean.msg.size() > newValue) {
                            locaId = mLocalBean.msg.get(newValue).area_id;
                            value[2] = mLocalBean.msg.get(newValue).name;
                        } else {
                            locaId = mLocalBean.msg.get(mLocalBean.msg.size() - 1).area_id;
                            value[2] = mLocalBean.msg.get(mLocalBean.msg.size() - 1).name;
                        }
                        textLocation.setText(" " + value[0] + value[1] + value[2]);
                    }
                }
            });

            // Holds one blank item until getLocal answers.
            value[2] = "";
            dayWheelView.setViewAdapter(new ArrayWheelAdapter<String>(
                    Tab2SubOrderSubmitActivity.this, new String[]{""}));
            dayWheelView.setVisibleItems(5);

            // A full-width popup anchored to the bottom of the screen.
            mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPopupWindow.showAtLocation((View) findViewById(R.id.edit_location), Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores cancelled results and results without data.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == RESULT_CODE_ADDRESS) {
                Tab3SubMyShippingAddressActivity.MyAddressBean.Msg msg =
                        (Tab3SubMyShippingAddressActivity.MyAddressBean.Msg)
                                data.getSerializableExtra("value");
                // Shows the returned address and keeps its id for submitOrder.
                textName.setText(msg.real_name);
                textAddress.setText(msg.address);
                addressId = msg.address_id;
            } else if (requestCode == RESULT_CODE_ID_CARD) {
                Tab3SubMyIdCardInfoActivity.MyIdCardBean.Msg msg =
                        (Tab3SubMyIdCardInfoActivity.MyIdCardBean.Msg)
                                data.getSerializableExtra("value");
                // Shows the returned ID card and keeps its id for submitOrder.
                textNameId.setText(msg.real_name);
                textIdNumber.setText(msg.idcard);
                identifyId = msg.identify_id;
            }
        }
    }

    /**
     * Counts down on btnGetAuthCode, which stays unclickable from the first tick until onFinish
     * restores its label.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            btnGetAuthCode.setText("获取验证码");
            btnGetAuthCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            btnGetAuthCode.setClickable(false);
            // Integer division drops the fraction; for example, 59500 ms shows "59秒".
            btnGetAuthCode.setText(millisUntilFinished / 1000 + "秒");
        }
    }

    /**
     * One entry from cityList.json; c and pid are parallel, so pid[i] belongs to c[i] and is the
     * id passed to getLocal.
     */
    public class CityListBean {
        /**
         * 省名称
         */
        String n;
        /**
         * 省id
         */
        String nid;
        /**
         * 下属城市名称
         */
        String[] c;
        /**
         * 下属城市id，用于获取区域
         */
        String[] pid;
    }

    /**
     * 获取默认收货地址
     */
    private void getUserDefAddress() {
        // GETs the user's defaults for this product; on code "1" the whole response is parsed into
        // UserDefBean.
        Map<String, String> params = new HashMap<String, String>();
        params.put("pid", mProduct.product_id);
        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_ORDER_GET_SHIPPING_ADDRESS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String returnStr) {
                        DebugLog.systemOut("returnStr=" + returnStr);
                        cancelWaitingDialog();
                        // 成功
                        JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
                        if ("1".equals(getReturnCode(jsonObj))) {
                            try {
                                JsonReader reader = new JsonReader(new StringReader(returnStr));
                                // The reader is set lenient, so Gson accepts slightly malformed
                                // JSON.
                                reader.setLenient(true);
                                mUserDefBean = new Gson().fromJson(reader, UserDefBean.class);
                                // A user_id of "false" is treated as having no user data, so
                                // nothing is filled.
                                if (mUserDefBean.msg != null && !"false".equals(mUserDefBean.msg.user_id)){
                                    if (mUserDefBean.msg.user_address != null &&
                                            mUserDefBean.msg.user_address.real_name != null &&
                                            !"".equals(mUserDefBean.msg.user_address.real_name)) {
                                        textName.setCompoundDrawables(null, null, null, null);
                                        textName.setCompoundDrawablePadding(0);
                                        textAddress.setVisibility(View.VISIBLE);
                                        textName.setText(mUserDefBean.msg.user_address.real_name);
                                        textAddress.setText(mUserDefBean.msg.user_address.location);
                                        // Preselects the default address so a logged-in submit can
                                        // send it without a manual choice.
                                        addressId = mUserDefBean.msg.user_address.address_id;
                                    }
                                    if (mUserDefBean.msg.user_identify != null &&
                                            mUserDefBean.msg.user_identify.real_name != null &&
                                            !"".equals(mUserDefBean.msg.user_identify.real_name)) {
                                        textNameId.setCompoundDrawables(null, null, null, null);
                                        textNameId.setCompoundDrawablePadding(0);
                                        textIdNumber.setVisibility(View.VISIBLE);
                                        textNameId.setText(mUserDefBean.msg.user_identify.real_name);
                                        textIdNumber.setText(mUserDefBean.msg.user_identify.idcard);
                                        identifyId = mUserDefBean.msg.user_identify.identify_id;
                                    }
                                    // A product in the response replaces mProduct, and initView
                                    // reruns now that mUserDefBean is set.
                                    if (mUserDefBean.msg.product != null){
                                        mProduct = mUserDefBean.msg.product;
                                        initView();
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception while parsing or applying the response shows a
                                // parse-error toast.
                                e.printStackTrace();
                                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                                        "数据解析错误");
                            }
                        } else {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                                    getReturnMsg(JsonParser.asJSONObject(returnStr)));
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

    // 用户收货地址信息bean
    class UserDefBean {

        /**
         * Gson maps JSON keys to these field names, so the names must match the response keys
         * exactly.
         */
        String code;
        Msg msg;

        class Msg {

            UserAddress user_address;
            String user_id;
            UserIdentify user_identify;
            String user_mobile;
            Tab2SubGoodsDetailsActivity.GoodDetailBean.Msg.Product product;

            class UserIdentify {
                String identify_id;
                String user_id;
                String idcard;
                String real_name;
                String is_default;
                String is_delete;
                String create_time;
            }

            class UserAddress {
                String address_id;
                String user_id;
                String real_name;
                String mobile;
                String is_default;
                String location;
                String location_id;
                String is_delete;
                String create_time;
            }
        }
    }

    // 区域
    class LocalBean {

        /**
         * Gson target for the district response: msg is the list of area_id and name pairs.
         */
        String code;
        List<Msg> msg;

        class Msg {

            String area_id;
            String name;
        }
    }

    /**
     * 获取城市下的区域列表
     *
     * @param pid
     */
    private void getLocal(String pid) {
        // Requests districts under the given pid and loads them into dayWheelView, selecting the
        // first one.
        Map<String, String> params = new HashMap<String, String>();
        params.put("pid", pid);
        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_GET_LOCAL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String returnStr) {
                        DebugLog.systemOut("returnStr=" + returnStr);
                        cancelWaitingDialog();
                        // 成功
                        JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
                        if ("1".equals(getReturnCode(jsonObj))) {
                            try {
                                JsonReader reader = new JsonReader(new StringReader(returnStr));
                                reader.setLenient(true);
                                mLocalBean = new Gson().fromJson(reader, LocalBean.class);
                                // value[2] and locaId move to the first district, so a later
                                // submit uses the district id instead of the city pid.
                                if (mLocalBean.msg != null && mLocalBean.msg.size() > 0) {
                                    String[] str = new String[mLocalBean.msg.size()];
                                    for (int i = 0; i < mLocalBean.msg.size(); i++) {
                                        str[i] = mLocalBean.msg.get(i).name;
                                    }
                                    value[2] = str[0];
                                    locaId = mLocalBean.msg.get(0).area_id;
                                    dayWheelView.setViewAdapter(new ArrayWheelAdapter<String>
                                            (getBaseContext(), str));
                                    dayWheelView.setCurrentItem(0);
                                } else {
                                    // An empty list shows one blank item, and locaId keeps the pid
                                    // set by the wheel listener.
                                    dayWheelView.setViewAdapter(new ArrayWheelAdapter<String>
                                            (getBaseContext(), new String[]{""}));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                                        "数据解析错误");
                            }
                        } else {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                                    getReturnMsg(JsonParser.asJSONObject(returnStr)));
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

/*
 * Shows the details of one order fetched from the server and lets the user pay, cancel, review it
 * or phone the inn. onCreate reads the order id, starts location setup and sends a GET request. A
 * successful response is parsed with Gson into OrderDetailBean, and initView then fills the layout
 * from that bean. onReceiveLocation stores the latest coordinates on the shared user info, and
 * initView reads them back to compute the distance to the inn. A cancel action posts to the
 * server, changes the cached state locally and redraws the view through initView.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.widget.MyLayoutAmountInfo;
import com.veltanex.qieyoustore.ui.widget.MyLayoutOrderInfo;
import com.veltanex.qieyoustore.ui.widget.MyTextView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.NoScrollListView;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.MyLocation;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the click listener for the action buttons and the phone row, and as the location
 * listener registered through MyLocation.initLocation.
 */
public class Tab3SubMyOrdersDetailsActivity extends BaseActivity implements View.OnClickListener,BDLocationListener {
    /**
     * Id passed in by the caller under the "orderId" extra; it is sent as the "order" request
     * parameter and returned in the result extras after a cancel.
     */
    private String orderId;
    /**
     * Stays null until a successful detail response is parsed; initView, onClick and cancelOrder
     * all read from it.
     */
    private OrderDetailBean mOrderDetailBean;
    /**
     * The layout must be set before any findViewById call in initView. Location setup happens
     * here, but updates begin only in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_3_sub_my_orders_details_activity);
        initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView("订单详情"), null);
        // May be null if the caller did not supply the extra; the value is sent to the server
        // unchanged.
        orderId = getIntent().getStringExtra("orderId");
        //初始化定位
        MyLocation. getInstance().initLocation(this);

        // Runs once per activity creation, so the details are not refreshed when the user returns
        // from the payment or review screens.
        getOrderDetail();
    }

    /**
     * Location updates run only while the activity is started; onStop pauses them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        MyLocation.getInstance().start();
    }
    @Override
    protected void onStop() {
        super.onStop();
        MyLocation.getInstance().stop();
    }
    /**
     * Shows a waiting dialog and sends the order id as the "order" query parameter. Both callbacks
     * close the dialog first. On failure they show a toast with the server message or the Volley
     * error text.
     */
    private void getOrderDetail() {
        Map<String, String> params;
        params = new HashMap<>();
        params.put("order", orderId);
        showWaitingDialog(null);
        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_ORDER_DETAIL, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                DebugLog.systemOut("returnStr=" + returnStr);
                cancelWaitingDialog();
                JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
                // A return code of "1" means success; any other code shows the server's message
                // instead.
                if ("1".equals(getReturnCode(jsonObj))) {
                    try {
                        JsonReader reader = new JsonReader(new StringReader(returnStr));
                        // Lenient mode lets Gson accept JSON that a strict reader would reject.
                        reader.setLenient(true);
                        mOrderDetailBean = new Gson().fromJson(reader, OrderDetailBean.class);
                        // initView is called only when the body has a msg object. Because it runs
                        // inside this try, any exception it throws also shows the parse-error
                        // toast.
                        if (mOrderDetailBean.msg != null) {
                            initView();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
                    }
                } else {
                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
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

    /**
     * Stops location updates after the first fix, so each start records at most one position. The
     * coordinates go into the shared user info, which keeps them after this activity closes.
     */
    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        MyLocation. getInstance().stop();
        //记录上一次的经纬度
        MyApplication.getInstance().getUserInfo().latitude= bdLocation.getLatitude();
        MyApplication.getInstance().getUserInfo().longitude= bdLocation.getLongitude();
    }

    /**
     * Fills every section of the screen from mOrderDetailBean, which must hold a non-null msg.
     * Most fields are written only when msg.order is present, but the coupon section is handled
     * outside that check. cancelOrder calls this again to redraw the state label after a cancel.
     * Because the method only ever makes action views visible, buttons that cancelOrder hid stay
     * hidden.
     */
    private void initView() {
        if (mOrderDetailBean.msg.order != null) {
            //订单状态
            TextView textState = (TextView) findViewById(R.id.text_state);
            textState.setText(getMyOrderStateStr(mOrderDetailBean.msg.order.state));

            //订单金额
            MyLayoutAmountInfo amountInfo = (MyLayoutAmountInfo) findViewById(R.id.linear_amount);
            amountInfo.setTitleText("订单金额：");
            amountInfo.setAmountText(mOrderDetailBean.msg.order.price);

            //订单信息
            MyLayoutOrderInfo linearOrderInfo0 = (MyLayoutOrderInfo) findViewById(R.id.linear_order_info_0);
            linearOrderInfo0.setTitleText("订单编号");
            linearOrderInfo0.setTitleMinWidth(180);
            linearOrderInfo0.setValueText(mOrderDetailBean.msg.order.order_num);
            MyLayoutOrderInfo linearOrderInfo1 = (MyLayoutOrderInfo) findViewById(R.id.linear_order_info_1);
            linearOrderInfo1.setTitleText("联系人");
            linearOrderInfo1.setTitleMinWidth(180);
            linearOrderInfo1.setValueText(mOrderDetailBean.msg.order.contact);
            MyLayoutOrderInfo linearOrderInfo2 = (MyLayoutOrderInfo) findViewById(R.id.linear_order_info_2);
            linearOrderInfo2.setTitleText("手机");
            linearOrderInfo2.setTitleMinWidth(180);
            linearOrderInfo2.setValueText(mOrderDetailBean.msg.order.telephone);
            MyLayoutOrderInfo linearOrderInfo3 = (MyLayoutOrderInfo) findViewById(R.id.linear_order_info_3);
            linearOrderInfo3.setTitleText("付款时间");
            linearOrderInfo3.setTitleMinWidth(180);
            // pay_time is passed in raw and formatted by StringUtils.timestamp2DateTime.
            linearOrderInfo3.setValueText(StringUtils.timestamp2DateTime(mOrderDetailBean.msg.order.pay_time));
            //商品名称，商品图标，商品价格，数量
            TextView textProductTitle = (TextView) findViewById(R.id.text_product_title);
            textProductTitle.setText(StringUtils.getStr(mOrderDetailBean.msg.order.product_name));
            TextView textPrice = (TextView) findViewById(R.id.text_price);
            textPrice.setText(String.format("%s元", StringUtils.getStr(mOrderDetailBean.msg.order.price)));
            TextView textCount = (TextView) findViewById(R.id.text_count);
            textCount.setText("x" + mOrderDetailBean.msg.order.quantity);
            ImageView imgIcon = (ImageView) findViewById(R.id.img_icon);
            ImageUtils.loadImg(imgIcon, mOrderDetailBean.msg.order.product_thumb);
            //民宿名称，民宿地址，民宿电话，距离
            TextView textInnTitle = (TextView) findViewById(R.id.text_title_inn);
            textInnTitle.setText(mOrderDetailBean.msg.inninfo.inn_name);
            TextView textInnAddress = (TextView) findViewById(R.id.text_subtitle);
            textInnAddress.setText(mOrderDetailBean.msg.inninfo.inn_address);
            TextView textPhone = (TextView) findViewById(R.id.text_phone);

            // Joins the inn's landline and mobile numbers as "landline/mobile", using an empty
            // string for a null part. The separator is then trimmed so that only one number, or
            // nothing, is left without a slash.
            StringBuilder sb=new StringBuilder();
            sb.append(mOrderDetailBean.msg.inninfo.inner_telephone==null?"":mOrderDetailBean.msg.inninfo.inner_telephone);
            sb.append("/");
            sb.append(mOrderDetailBean.msg.inninfo.inner_moblie_number==null?"":mOrderDetailBean.msg.inninfo.inner_moblie_number);
            // Example: landline null and mobile "139" gives "/139", which becomes "139". Both null
            // gives "/", which becomes "" here, and the end check that follows then finds nothing
            // to remove.
            if(sb.toString().startsWith("/")){
                sb.deleteCharAt(0);
            }
            if(sb.toString().endsWith("/")){
                sb.deleteCharAt(sb.length()-1);
            }
            textPhone.setText(sb.toString());
            TextView textDistance = (TextView) findViewById(R.id.text_distance);
            // Stays 0 if the inn's lat or lon is null or not a number, because Double.valueOf
            // throws and the catch leaves the value unchanged. The user's position comes from the
            // most recent fix saved by onReceiveLocation.
            double distance=0;
            try {
                distance = StringUtils.gps2m(
                        MyApplication.getInstance().getUserInfo().latitude,MyApplication.getInstance().getUserInfo().longitude
                        ,Double.valueOf(mOrderDetailBean.msg.inninfo.lat),Double.valueOf(mOrderDetailBean. msg.inninfo.lon));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Distances over 1000 metres are shown in whole kilometres, cut down rather than
            // rounded. Example: 2750.0 gives (int)2.75 = 2, shown as "2km". Otherwise the raw
            // double is printed, so exactly 1000.0 shows "1000.0m".
            if(distance>1000){
                textDistance.setText((int)(distance/1000)+"km");
            } else {
                textDistance.setText(distance+"m");
            }
            //商品总额，运费，优惠券，余额
            MyLayoutOrderInfo linearCount0 = (MyLayoutOrderInfo) findViewById(R.id.linear_count_0);
            linearCount0.setTitleText("商品总额");
            linearCount0.setTitleMinWidth(180);
            linearCount0.setValueText(mOrderDetailBean.msg.order.total);
            MyLayoutOrderInfo linearCount1 = (MyLayoutOrderInfo) findViewById(R.id.linear_count_1);
            linearCount1.setTitleText("运费");
            linearCount1.setTitleMinWidth(180);
            // Freight, coupon and balance rows are filled with the fixed text "0" instead of
            // values from the response.
            linearCount1.setValueText("0");
            MyLayoutOrderInfo linearCount2 = (MyLayoutOrderInfo) findViewById(R.id.linear_count_2);
            linearCount2.setTitleText("优惠券");
            linearCount2.setTitleMinWidth(180);
            linearCount2.setValueText("0");
            MyLayoutOrderInfo linearCount3 = (MyLayoutOrderInfo) findViewById(R.id.linear_count_3);
            linearCount3.setTitleText("余额");
            linearCount3.setTitleMinWidth(180);
            linearCount3.setValueText("0");
            //实际付款
            MyLayoutAmountInfo textPay = (MyLayoutAmountInfo)findViewById(R.id.linear_amount_pay);
            // The amount actually paid is taken from total, not price. A null or non-numeric total
            // throws here, and getOrderDetail's catch turns that into the parse-error toast.
            double payCount = Double.valueOf(mOrderDetailBean.msg.order.total);
            textPay.setTitleText("实际付款：");
            textPay.setAmountText(String.valueOf(payCount));
            //评星
            LinearLayout linearStar = (LinearLayout)findViewById(R.id.linear_start);
            linearStar.removeAllViews();
            // Old children are removed first so that a redraw after cancelOrder does not add a
            // second star row. The count of 5 lights every star.
            linearStar.addView(initStar(5));
            //操作按钮
            if ("A".equals(mOrderDetailBean.msg.order.state)) {
                findViewById(R.id.linear_action).setVisibility(View.VISIBLE);
                MyTextView textActionCancel = (MyTextView) findViewById(R.id.text_action_cancel);
                textActionCancel.setOnClickListener(this);
                textActionCancel.setVisibility(View.VISIBLE);
                MyTextView textActionPayment = (MyTextView) findViewById(R.id.text_action_payment);
                textActionPayment.setOnClickListener(this);
                textActionPayment.setVisibility(View.VISIBLE);
            } else if ("U".equals(mOrderDetailBean.msg.order.state)) {
                findViewById(R.id.linear_action).setVisibility(View.VISIBLE);
                MyTextView textActionCancel = (MyTextView) findViewById(R.id.text_action_cancel);
                textActionCancel.setTag(mOrderDetailBean.msg.order.state);
                textActionCancel.setOnClickListener(this);
                textActionCancel.setVisibility(View.VISIBLE);
            } else if ("S".equals(mOrderDetailBean.msg.order.state) && "0".equals(mOrderDetailBean.msg.order.commented)) {
                findViewById(R.id.linear_action).setVisibility(View.VISIBLE);
                MyTextView textActionComment = (MyTextView) findViewById(R.id.text_action_comment);
                textActionComment.setOnClickListener(this);
                textActionComment.setVisibility(View.VISIBLE);
            }
        }
        // The coupon list is shown only when coupons are present. A new adapter is set on each
        // call, so a redraw replaces the rows instead of adding to them.
        if(mOrderDetailBean.msg.coupon != null&&mOrderDetailBean.msg.coupon.size()>0) {
            //更新优惠券栏
            View view=findViewById(R.id.linear_coupon);
            view.setVisibility(View.VISIBLE);
            NoScrollListView listCoupon = (NoScrollListView) findViewById(R.id.list_view);
            listCoupon.setAdapter(new ListCouponAdapter(mOrderDetailBean.msg.coupon));
        }
    }

    /**
     * Handles taps on the phone row and on the three action buttons; any other view id falls
     * through and does nothing.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        Intent mIntent;
        switch (view.getId()) {
            case R.id.linear_phone://拨打电话
                if(mOrderDetailBean!=null&&mOrderDetailBean.msg!=null&&mOrderDetailBean.msg.inninfo !=null) {
                    // A number counts as usable only when it is non-null and longer than 2
                    // characters. When both numbers qualify, an action sheet lets the user choose
                    // one.
                    if (mOrderDetailBean.msg.inninfo.inner_telephone != null && mOrderDetailBean.msg.inninfo.inner_telephone.length()>2
                            && mOrderDetailBean.msg.inninfo.inner_moblie_number != null && mOrderDetailBean.msg.inninfo.inner_moblie_number.length()>2) {
                        showActionSheetDialog(mOrderDetailBean.msg.inninfo.inner_telephone, mOrderDetailBean.msg.inninfo.inner_moblie_number);
                    } else if (mOrderDetailBean.msg.inninfo.inner_telephone != null&& mOrderDetailBean.msg.inninfo.inner_telephone.length()>2) {
                        intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mOrderDetailBean.msg.inninfo.inner_telephone));
                        startActivity(intent);
                    } else if (mOrderDetailBean.msg.inninfo.inner_moblie_number != null&& mOrderDetailBean.msg.inninfo.inner_moblie_number.length()>2) {
                        intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mOrderDetailBean.msg.inninfo.inner_moblie_number));
                        startActivity(intent);
                    }
                }
                break;
            // Opens the order-confirmation screen for payment, passing the order number (not this
            // screen's orderId extra) and a marker naming this activity as the caller.
            case R.id.text_action_payment://去付款
                mIntent = new Intent(Tab3SubMyOrdersDetailsActivity.this, Tab2SubOrderAffirmActivity.class);
                mIntent.putExtra("fromActivity", "Tab3SubMyOrdersDetailsActivity");
                mIntent.putExtra("orderId", mOrderDetailBean.msg.order.order_num);
                startActivity(mIntent);
                break;
            case R.id.text_action_comment://评论
                mIntent = new Intent(Tab3SubMyOrdersDetailsActivity.this, Tab2SubOrderCommentActivity.class);
                mIntent.putExtra("orderId", mOrderDetailBean.msg.order.order_num);
                startActivity(mIntent);
                break;
            case R.id.text_action_cancel://取消订单
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("您确定要取消该订单吗？");
                // The positive button only closes the dialog; the negative button is the one that
                // starts the cancel request.
                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelOrder();
                    }
                });
                builder.create().show();
                break;
        }
    }

    /**
     * Builds a bottom sheet with one button per number plus a cancel button. Choosing either
     * number closes the sheet first and then dials it with ACTION_CALL; btn1 shows the landline
     * and btn0 the mobile.
     */
    public void showActionSheetDialog(final String telPhone, final String mobile) {
        final Dialog mDialog = new Dialog(this, R.style.ActionSheet);
        LinearLayout layout = (LinearLayout) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_action_sheet, null);
        TextView btn1 = (TextView) layout.findViewById(R.id.btn_1);
        btn1.setText(telPhone);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telPhone));
                startActivity(intent);
            }
        });
        TextView btn0 = (TextView) layout.findViewById(R.id.btn_0);
        btn0.setText(mobile);
        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile));
                startActivity(intent);
            }
        });
        layout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        Window mWindow = mDialog.getWindow();
        WindowManager.LayoutParams mLayoutParams = mWindow.getAttributes();
        mLayoutParams.x = 0;
        // The window is anchored to the bottom with Gravity.BOTTOM. The new attributes take effect
        // through onWindowAttributesChanged.
        mLayoutParams.y = -1000;
        mLayoutParams.gravity = Gravity.BOTTOM;
        mDialog.onWindowAttributesChanged(mLayoutParams);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setContentView(layout);
        // setLayout comes after setContentView so that the sheet fills the screen width while its
        // height wraps the content.
        mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mDialog.show();
    }

    /**
     * Posts the order number to the cancel endpoint behind a waiting dialog. It is only reached
     * from the confirm dialog, which is only shown once the bean has loaded. On success it updates
     * the local state, sets the activity result and redraws the screen; no new detail request is
     * made.
     */
    private void cancelOrder() {
        showWaitingDialog("取消中...");
        Map<String, String> params = new HashMap<>();
        params.put("order", mOrderDetailBean.msg.order.order_num);
        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_ORDER_CANCEL, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                DebugLog.systemOut("returnStr=" + returnStr);
                cancelWaitingDialog();
                JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
                if ("1".equals(getReturnCode(jsonObj))) {
                    try {
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "取消成功");
                        // The result reuses the launching intent, adding a cancel flag and the
                        // original orderId so that the caller can update its own list.
                        Intent mIntent = getIntent();
                        mIntent.putExtra("isCancelOrder", true);
                        mIntent.putExtra("orderId",orderId);
                        setResult(RESULT_OK, mIntent);
                        // The state change is made on the client side: A (unpaid) becomes N, and P
                        // or U becomes R. Any other state stays as it was, but the result is still
                        // set.
                        if ("A".equalsIgnoreCase(mOrderDetailBean.msg.order.state)) {
                            mOrderDetailBean.msg.order.state = "N";
                            findViewById(R.id.text_action_cancel).setVisibility(View.GONE);
                            findViewById(R.id.text_action_payment).setVisibility(View.GONE);
                        } else if ("P".equalsIgnoreCase(mOrderDetailBean.msg.order.state) || "U".equalsIgnoreCase(mOrderDetailBean.msg.order.state)) {
                            mOrderDetailBean.msg.order.state = "R";
                            findViewById(R.id.text_action_cancel).setVisibility(View.GONE);
                            findViewById(R.id.text_action_payment).setVisibility(View.GONE);
                        }
                        // Redrawing updates the state label from the new state. The new states N
                        // and R match no action branch in initView, so the buttons hidden above
                        // stay hidden.
                        initView();
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
                    }
                } else {
                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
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

    /**
     * Maps the one-letter order state to its display label, ignoring case. P and U share a label.
     * Null or an unknown letter gives an empty string.
     */
    private String getMyOrderStateStr(String state) {
        String result = "";
        if ("A".equalsIgnoreCase(state)) {
            result = "待支付";
        } else if ("S".equalsIgnoreCase(state)) {
            result = "已完成";
        } else if ("P".equalsIgnoreCase(state)) {
            result = "已付款";
        } else if ("U".equalsIgnoreCase(state)) {
            result = "已付款";
        } else if ("R".equalsIgnoreCase(state)) {
            result = "待退款";
        } else if ("N".equalsIgnoreCase(state)) {
            result = "已取消";
        } else if ("C".equalsIgnoreCase(state)) {
            result = "已退款";
        }
        return result;
    }

    /**
     * Builds a row of five star images. Star i uses the filled drawable when i <= count, so 3.5
     * fills stars 1 to 3 and 5 fills all of them.
     */
    View initStar(float count){
        LinearLayout linearStar=new LinearLayout(this);
        linearStar.setOrientation(LinearLayout.HORIZONTAL);
        linearStar.setGravity(Gravity.CENTER);
        for(int i=1;i<6;i++){
            ImageView starView=new ImageView(this);
            starView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if(i<=count){
                starView.setBackgroundResource(R.drawable.rating_bar_small_pressed);
            } else {
                starView.setBackgroundResource(R.drawable.rating_bar_small_normal);
            }
            linearStar.addView(starView);
        }
        return  linearStar;
    }

    /**
     * Gson mapping for the detail response. Field names are the JSON keys, so renaming a field
     * breaks the mapping. Every value, including numbers and timestamps, is kept as a String and
     * converted where it is displayed.
     */
    class OrderDetailBean {
        String code;
        Msg msg;

        class Msg {
            Order order;
            InnInfo inninfo;
            List<Coupon> coupon;

            class Order {
                String order_id;
                String order_num;//订单编号
                String category;
                String partner_id;
                String order_type;
                String product_id;
                String product_name;//商品名称
                String product_thumb;//商品主图
                String product_images;
                String product_property;
                String total;//商品总价
                String favorable_price;
                String price;//应付款价格
                String balance_price;
                String profit;
                String quantity;//商品数量
                String user_id;
                String contact;//联系人
                String telephone;//电话
                String state;//订单状态 N-作废 A-待付款 P-已付款 S-完成 U-部分付款 R-退款等待 C-已退款
                String start_time;
                String end_time;
                String create_time;
                String update_time;
                String code;
                String user_del;
                String seller_inn;
                String commented;//是否评论
                String note;
                String inn_id;
                String inn_del;
                String pay_time;//付款时间
                String coupon_info;
                String agent_commission;
                String inns_profit;
                String pay_type;
                String is_express;
                String tuan_end_time;
                String finish_time;
                String is_lock;
                String inn_name;
                String detail_images;
                String settlement_time;
                String subtotal;
                String id;
            }
            class InnInfo {
                String inn_id;
                String local_id;
                String state;
                String order_divide;
                String balance_divide;
                String is_veltanex;
                String front_show;
                String inner_contacts;
                String inn_address;//民宿地址
                String inner_moblie_number;//民宿联系人手机
                String inner_telephone;//民宿联系人电话
                String inn_name;//民宿名称
                String inn_summary;
                String inn_head;
                String inn_fav;
                String features;
                String bank_info;
                String bank_account_no;
                String bank_account_name;
                String lat;//纬度
                String lon;//经度
                String sale_license;
                String update_by;
                String update_time;
                String create_time;
                String create_by;
                String bdgps;
                String account;
                String withdrawing;
                String digNum;
                String dest_id;
                String profit;
                String city_id;
                String innholder_id;
            }
            /**
             * One coupon entry. code is shown as the coupon number, and limit is formatted as a
             * date-time by StringUtils.timestamp2DateTime.
             */
            class Coupon {
                String code;
                String limit;//有效日期
                String time;//使用时间，"0"为未使用
            }
        }
    }
    /**
     * Feeds the coupon list one row per coupon. It holds the list from the parsed bean rather than
     * a copy of it.
     */
    class ListCouponAdapter extends BaseAdapter {
        private List<OrderDetailBean.Msg.Coupon> coupon;
        public ListCouponAdapter(List<OrderDetailBean.Msg.Coupon> coupon) {
            this.coupon = coupon;
        }

        @Override
        public int getCount() {
            // A null list gives zero rows, so getItem and getView are then never called.
            return coupon == null ? 0 : coupon.size();
        }

        @Override
        public Object getItem(int position) {
            return coupon.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row and does not reuse convertView.
            View view = View.inflate(getBaseContext(), R.layout.tab_3_sub_my_order_details_coupon_list_item, null);
            TextView textPwd = (TextView) view.findViewById(R.id.text_password);
            // The label uses the zero-based position, so the first row reads "密码0：".
            textPwd.setText(String.format("密码%d：", position));
            OrderDetailBean.Msg.Coupon itemCoupon = coupon.get(position);
            TextView textNumber = (TextView) view.findViewById(R.id.text_number);
            textNumber.setText(itemCoupon.code);
            TextView textEndTime = (TextView) view.findViewById(R.id.text_end_time);
            textEndTime.setText(String.format("(有效期至%s)", StringUtils.timestamp2DateTime(itemCoupon.limit)));
            TextView textState = (TextView) view.findViewById(R.id.text_state);

            // A coupon is shown as used only when time is present, not "0" and longer than 2
            // characters. In that case the expiry text is cleared.
            if(itemCoupon.time != null && "0".equals( itemCoupon.time) == false&& itemCoupon.time.length()>2){
                textState.setText("已使用");
                textEndTime.setText("");
            }else {
                textState.setText("未使用");
            }
            return view;
        }
    }
}

/*
 * Shows the user's point total and a list of coupons that can be claimed with points, and opens
 * the point detail and point rule pages. getMyIntegralList fetches the data into myIntegralBean,
 * and initIntegralList then rebuilds the rows by hand inside a LinearLayout. Claiming a coupon
 * through getCoupon reloads everything on success, so the claimed row is redrawn in its claimed
 * style. Each request opens a waiting dialog that its response or error closes.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.widget.MyLinearLayout;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的积分
 */
public class Tab3SubMyIntegralActivity extends BaseActivity {

    /**
     * Holds the coupon rows. It is emptied and refilled on every rebuild, so rows never pile up
     * across reloads.
     */
    LinearLayout linearIntegralList;

	/**
	 * Replaced by each parsed response. The row click handler and onClick read coupon ids and the
	 * point total from it.
	 */
	private MyIntegralBean myIntegralBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_3_sub_my_tntegral_activity);
		initActionBarTitle("我的积分");
		initActionBarBackBtn();

		linearIntegralList = (LinearLayout)findViewById(R.id.linear_tntegral_list);

		getMyIntegralList();
	}

    private void initIntegralList() {
        // Clearing first makes a reload replace the rows rather than append to them. The point
        // total and the rows are written only when the response carries a coupon list; otherwise
        // the container stays empty.
        linearIntegralList.removeAllViews();
        if (myIntegralBean != null && myIntegralBean.msg != null && myIntegralBean.msg.quan != null) {

            ((TextView) findViewById(R.id.text_count)).setText(myIntegralBean.msg.point);

            int count = myIntegralBean.msg.quan.size();
            for(int i = 0; i < count; i++) {
                MyIntegralBean.Msg.Quan quan = myIntegralBean.msg.quan.get(i);

                View view = View.inflate(Tab3SubMyIntegralActivity.this, R.layout.tab_3_sub_my_tntegral_list_item, null);

                LinearLayout linearLeftBg = (LinearLayout)view.findViewById(R.id.linear_left_bg);

                TextView textAount = (TextView)view.findViewById(R.id.text_aount);
                textAount.setText(quan.amount);

                TextView textTime = (TextView)view.findViewById(R.id.text_time);
                // start_time and end_time go through StringUtils.timestamp2DateTime to form the
                // validity range text.
                textTime.setText(String.format("有效期:%s至%s", StringUtils.timestamp2DateTime(quan.start_time), StringUtils.timestamp2DateTime(quan.end_time)));

                TextView textAction = (TextView)view.findViewById(R.id.text_action);
                textAction.setText("立即领取");

                MyLinearLayout linearAction = (MyLinearLayout)view.findViewById(R.id.linear_action);
                // An is_get value of "1" marks a claimed coupon: the row turns gray, the button
                // text changes and the button is disabled. Any other value gives an orange row
                // whose button claims the coupon.
                if("1".equals(quan.is_get)) {
                    linearLeftBg.setBackgroundResource(R.drawable.my_tntegral_list_item_left_bg_gray);
                    linearAction.setBackgroundResource(R.drawable.corners_bg_gray_solid_hollow_12);

                    textTime.setTextColor(Color.parseColor("#7e7e7e"));
                    textAction.setTextColor(Color.parseColor("#7e7e7e"));

                    textAction.setText("已领取");
                    linearAction.setEnabled(false);
                } else {
                    linearLeftBg.setBackgroundResource(R.drawable.my_tntegral_list_item_left_bg_orange);

                    // The loop index is stored as the tag and looked up in myIntegralBean when
                    // tapped. Because the rows are rebuilt from each new bean, index i matches
                    // coupon i of the current list.
                    linearAction.setTag(i);
                    linearAction.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            int position = (Integer) view.getTag();
                            getCoupon(myIntegralBean.msg.quan.get(position).quan_id);
                        }

                    });
                }

                linearIntegralList.addView(view);
            }
        }
    }

	private void getMyIntegralList() {
		showWaitingDialog(null);

		RequestManager.getInstance().doGet(RequestURL.getInstance().URL_MY_INTEGRAL, new Response.Listener<String>() {
				@Override
				public void onResponse(String returnStr) {
					DebugLog.systemOut("returnStr=" + returnStr);
					cancelWaitingDialog();
					if(isRefresh) {

					}
					if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
						try {
							JsonReader reader = new JsonReader(new StringReader(returnStr));
							reader.setLenient(true);
							// The bean is assigned even when msg is null, but the rows are rebuilt
							// only when msg is present. A parse error shows a toast instead.
							myIntegralBean = new Gson().fromJson(reader, MyIntegralBean.class);
							if(myIntegralBean.msg != null) {
                                initIntegralList();
                            }
						} catch(Exception e) {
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
			}, null);
	}

	/**
	 * Claims a coupon for points, then reloads the point total and the coupon rows.
	 */
	private void getCoupon(String quanId) {
		showWaitingDialog(null);

		Map<String, String> params = new HashMap<String, String>();
		// The server identifies the coupon by quan_id alone.
		params.put("quan_id", quanId);
		RequestManager.getInstance().doPost(RequestURL.getInstance().URL_GET_COUPON, new Response.Listener<String>() {
				@Override
				public void onResponse(String returnStr) {
					DebugLog.systemOut("returnStr=" + returnStr);
					cancelWaitingDialog();
					if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
						MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
						// The reload brings back the new point total and updated is_get flags.
						getMyIntegralList();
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
     * Dispatches on view id. The detail entry opens the point detail screen, and the rule entry
     * opens WebActivity on a help page under WEB_ROOT_URL.
     */
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.linear_tntegral_detail :
                // Passes the point total from the last loaded response; before one has arrived
                // none is passed and the detail screen shows its placeholder.
                Intent intent = new Intent(this, Tab3SubMyIntegralDetailActivity.class);
                intent.putExtra("point", myIntegralBean == null || myIntegralBean.msg == null ? null : myIntegralBean.msg.point);
                startActivity(intent);
                break;
            case R.id.linear_tntegral_rule :
                Intent mIntent = new Intent(this, WebActivity.class);
                mIntent.putExtra("name", "积分规则");
                mIntent.putExtra("url", RequestURL.getInstance().WEB_ROOT_URL + "help/jifen?refer=android");
                startActivity(mIntent);
                break;
        }
    }

    /**
     * Response shape that Gson fills by field name. All values arrive as strings, including the
     * point total, the coupon amount and the start/end timestamps.
     */
    class MyIntegralBean {

        public String code;

        public Msg msg;

        class Msg {

            public String point;

            List<Quan> quan;

            class Quan {
                String quan_id;

                String quan_name;

                String require;

                String quantity;

                String total;

                String amount;

                String start_time;

                String end_time;

                String is_get;

            }

        }

    }

}

/*
 * Shows one inn's detail page. onCreate reads the innId extra, and getInnDetail fetches the inn
 * with a GET request, parses the reply into InnDetailBean with Gson, then calls initView to fill
 * the header and the product list. The parsed mInnDetailBean is shared state: collectInn, the call
 * button and the share button all read it and do nothing while it or its msg.inn is null, so they
 * only act after a successful load. collectInn toggles the favourite on the server. On success it
 * flips the local is_fav and the heart icon, so the next tap sends the opposite action.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.bean.SpecialListBean;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.adapter.TabItem2Adapter;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.MyShareUtils;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 客栈详情页
 */
public class Tab3SubShopDetailActivity extends BaseActivity {
    /**
     * Inn id passed by the caller under the "innId" extra and sent as the sid parameter of the
     * detail request.
     */
    private String innId;
    /**
     * Null until the detail reply has a success code and parses; every handler below checks it
     * before use.
     */
    private InnDetailBean mInnDetailBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.tab_3_sub_shop_detail_activity);
        initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView("店铺详情"), null);

        // 获取上页传参数
        innId = this.getIntent().getStringExtra("innId");
        getInnDetail();
    }

    /**
     * 请求网络，获取客栈详情
     */
    private void getInnDetail() {
        // Both the success and the error callbacks cancel this dialog first, so it closes whatever
        // the outcome.
        showWaitingDialog(null);

        Map<String, String> params = new HashMap<String, String>();
        params.put("sid", innId);

        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_INN_DETAIL, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                DebugLog.systemOut("returnStr=" + returnStr);
                cancelWaitingDialog();

                JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
                // 对网络请求返回的状态码进行判断
                if ("1".equals(getReturnCode(jsonObj))) {
                    try {
                        // Parses the raw reply again with Gson in lenient mode, which accepts
                        // relaxed JSON syntax. An exception from parsing, or from initView inside
                        // the same try, is caught and shown as a data-parsing-error toast.
                        JsonReader json = new JsonReader(new StringReader(returnStr));
                        json.setLenient(true);
                        mInnDetailBean = new Gson().fromJson(json, InnDetailBean.class);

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
     * 初始化UI
     */
    private void initView() {
        // The header and the product list are filled independently, so a reply with inn but no
        // product, or the reverse, still shows the part it has.
        if (mInnDetailBean != null) {
            if (mInnDetailBean.msg != null && mInnDetailBean.msg.inn != null) {
                CircleImageView imgIcon = (CircleImageView) findViewById(R.id.img_icon);
                ImageUtils.loadImg(imgIcon, mInnDetailBean.msg.inn.inn_head, R.drawable.tab_3_head_icon);

                TextView textTitle = (TextView) findViewById(R.id.text_title);
                textTitle.setText(mInnDetailBean.msg.inn.inn_name);

                TextView textNote = (TextView) findViewById(R.id.text_title_0);
                textNote.setText(mInnDetailBean.msg.inn.inn_summary);

                TextView textLocation = (TextView) findViewById(R.id.text_location);
                textLocation.setText(mInnDetailBean.msg.inn.inn_address);


                TextView textLike = (TextView) findViewById(R.id.text_like);
                // An is_fav of "1" means favourited; any other value, null included, shows the
                // unfavourited icon.
                if ("1".equals(mInnDetailBean.msg.inn.is_fav)) {
                    Drawable drawable = getResources().getDrawable(R.drawable.shop_detail_icon_like);
                    // setCompoundDrawables draws with the drawable's current bounds, so they are
                    // set to its intrinsic size first. Without this the icon would have empty
                    // bounds and would not appear.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    textLike.setCompoundDrawables(drawable, null, null, null);
                } else {
                    Drawable drawable = getResources().getDrawable(R.drawable.shop_detail_icon_unlike);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    textLike.setCompoundDrawables(drawable, null, null, null);
                }
            }

            if (mInnDetailBean.msg != null && mInnDetailBean.msg.product != null) {
                ListView mListView = (ListView) findViewById(R.id.list_view);
                mListView.setAdapter(new TabItem2Adapter(this, mInnDetailBean.msg.product));

                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent mIntent = new Intent(Tab3SubShopDetailActivity.this, Tab2SubGoodsDetailsActivity.class);
                        // Integer division maps the clicked id to a product index, so ids 0 and 1
                        // pick product 0 and ids 4 and 5 pick product 2. The chosen product_id is
                        // sent to the goods detail page as "productId".
                        mIntent.putExtra("productId", mInnDetailBean.msg.product.get((int) id / 2).product_id);
                        startActivity(mIntent);
                    }
                });
            }
        }
    }

    /**
     * 请求网络，收藏客栈
     */
    private void collectInn() {
        // Needs a loaded inn; without one the tap is ignored, with no dialog or toast.
        if (mInnDetailBean != null && mInnDetailBean.msg != null && mInnDetailBean.msg.inn != null) {
            showWaitingDialog(null);

            Map<String, String> params = new HashMap<String, String>();
            // Uses inn_id from the loaded reply rather than the innId extra.
            params.put("sid", mInnDetailBean.msg.inn.inn_id);
            // The action follows the current local state: "unlike" when favourited, "like"
            // otherwise.
            if ("1".equals(mInnDetailBean.msg.inn.is_fav)) {
                params.put("act", "unlike");    // 取消收藏
            } else {
                params.put("act", "like");  // 收藏
            }

            RequestManager.getInstance().doGet(RequestURL.getInstance().URL_INN_LIKE, new Response.Listener<String>() {
                @Override
                public void onResponse(String returnStr) {
                    DebugLog.systemOut("returnStr=" + returnStr);
                    cancelWaitingDialog();

                    JSONObject jsonObj = JsonParser.asJSONObject(returnStr);
                    // 对网络请求返回的状态码进行判断
                    if ("1".equals(getReturnCode(jsonObj))) {
                        try {
                            // is_fav is flipped only after the server confirms, keeping local
                            // state in step with the server. A failure code or a network error
                            // leaves is_fav and the icon unchanged.
                            if ("1".equals(mInnDetailBean.msg.inn.is_fav)) {
                                mInnDetailBean.msg.inn.is_fav = "0";

                                // 收藏按钮显示为未收藏,
                                Drawable drawable = getResources().getDrawable(R.drawable.shop_detail_icon_unlike);
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                ((TextView) findViewById(R.id.text_like)).setCompoundDrawables(drawable, null, null, null);

                                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "取消收藏成功");
                            } else {
                                mInnDetailBean.msg.inn.is_fav = "1";

                                // 收藏按钮显示为已收藏,
                                Drawable drawable = getResources().getDrawable(R.drawable.shop_detail_icon_like);
                                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                                ((TextView) findViewById(R.id.text_like)).setCompoundDrawables(drawable, null, null, null);

                                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "收藏成功");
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
    }

    /**
     * Handles taps on the call, share and collect views by their id. Call and share need the
     * detail loaded first; collect checks login.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linear_action:    // 拨打电话

                if (mInnDetailBean != null && mInnDetailBean.msg != null && mInnDetailBean.msg.inn != null) {
                    // Prefers inner_telephone and falls back to inner_moblie_number. A number
                    // counts only when longer than 2 characters, so "12" is skipped while "123" is
                    // dialed. If neither qualifies, nothing happens. ACTION_CALL dials at once and
                    // needs the CALL_PHONE permission.
                    if (mInnDetailBean.msg.inn.inner_telephone != null && mInnDetailBean.msg.inn.inner_telephone.length() > 2) {
                        // 调用系统拨号功能
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mInnDetailBean.msg.inn.inner_telephone));
                        startActivity(intent);
                    } else if ((mInnDetailBean.msg.inn.inner_moblie_number != null && mInnDetailBean.msg.inn.inner_moblie_number.length() > 2)) {
                        // 调用系统拨号功能
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mInnDetailBean.msg.inn.inner_moblie_number));
                        startActivity(intent);
                    }
                }

                break;

            case R.id.linear_btn_share: // 分享
                if (mInnDetailBean != null && mInnDetailBean.msg != null && mInnDetailBean.msg.inn != null) {
                    MyShareUtils shareUtils = new MyShareUtils(this);
                    // Shares the inn name as title and the address as text, plus a page link built
                    // from inn_id and an image URL made of IMG_ROOT_URL followed by inn_head; the
                    // last two arguments are empty strings. addCustomPlatforms is called only
                    // after the content is set.
                    shareUtils.setShareContent(
                            mInnDetailBean.msg.inn.inn_name,
                            mInnDetailBean.msg.inn.inn_address,
                            "http://m.shop.example/special/inn?sid=" + mInnDetailBean.msg.inn.inn_id,
                            RequestURL.getInstance().IMG_ROOT_URL + mInnDetailBean.msg.inn.inn_head,
                            "",
                            ""
                    );
                    shareUtils.addCustomPlatforms();
                }
                break;

            case R.id.linear_btn_collect:   // 收藏
                // Favouriting needs a logged-in user. Otherwise the login screen opens, and the
                // favourite action is not repeated after login returns.
                if (MyApplication.getInstance().getUserInfo().isLogin) {
                    collectInn();
                } else {
                    startActivity(new Intent(this, AccountSubLoginActivity.class));
                }
                break;
        }
    }

    /*############################### 网络请求所需实体类 ###############################*/
    class InnDetailBean {
        // 返回码
        String code;
        // 返回内容
        Msg msg;
        // msg
        class Msg {
            /**
             * Gson fills these fields by matching JSON keys to the field names exactly as written,
             * so renaming a field leaves it null without any error.
             */
            Inn inn;
            /**
             * Product entries reuse SpecialListBean.ItemBean; initView hands the list straight to
             * TabItem2Adapter, and the click listener indexes into it.
             */
            List<SpecialListBean.ItemBean> product;
            // inn
            class Inn {
                // 客栈ID
                String inn_id;
                String local_id;
                String dest_id;
                // 客栈名字
                String inn_name;
                String create_time;
                String bdgps;
                String lat;
                String lon;
                // 地址
                String inn_address;
                // 描述
                String inn_summary;
                // 头像
                String inn_head;
                /**
                 * Phone fields read by onClick's call branch, the telephone number first and the
                 * mobile number as fallback.
                 */
                String inner_telephone;
                String inner_moblie_number;
                // 特色
                String features;
                // 是否已收藏
                String is_fav;
            }
        }
    }
}

/*
 * Shows one group's home page: a header filled from the server's group detail, a three-page
 * ViewPager of TribelIndexFragment, and a join button. onCreate reads the group id, builds the
 * tabs and pager, then requests the detail. The response is parsed by Gson into GroupIndexBean and
 * drawn by setHeadViewData. Tab clicks and page swipes both go through onClick, so the tab
 * highlight and the pager position stay in step. add2Group posts a join request and, on success,
 * changes the join fields of the held bean and redraws the header without fetching the detail
 * again.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.adapter.MyFragmentPagerAdapter;
import com.veltanex.qieyoustore.ui.fragment.TribelIndexFragment;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.MyTextView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 圈子中的主页面
 */
public class Tab1SubGroupIndexPageActivity extends BaseActivity implements View.OnClickListener {

    private CircleImageView imgIcon;
    /**
     * The three tab labels; onClick tells them apart by object identity, and onPageSelected passes
     * them in by page index 0, 1 and 2.
     */
    private MyTextView linearMenuItem0, linearMenuItem1, linearMenuItem2;
    private ViewPager mViewPager;

    /**
     * Null if the intent has no "groupId" extra; getTribeInfo and the edit screen send "" in that
     * case, while add2Group puts the field as it is.
     */
    private String groupId;//圈子id

    /**
     * Stays null until a detail response is parsed; the join button only gets its listener once
     * this and its msg are non-null.
     */
    private GroupIndexBean mGroupIndexBean;//圈子信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_1_sub_group_index_page_activity);

        // Must be read before initView, because every fragment copies it into its arguments.
        groupId = getIntent().getStringExtra("groupId");

        initView();
        // Runs after initView because the response handler writes into imgIcon and other views
        // found there.
        getTribeInfo();
    }

    private void initView() {
        imgIcon = (CircleImageView) findViewById(R.id.img_icon);
        imgIcon.setOnClickListener(this);

        linearMenuItem0 = (MyTextView) findViewById(R.id.linear_menu_item_0);
        linearMenuItem0.setOnClickListener(this);
        linearMenuItem1 = (MyTextView) findViewById(R.id.linear_menu_item_1);
        linearMenuItem1.setOnClickListener(this);
        linearMenuItem2 = (MyTextView) findViewById(R.id.linear_menu_item_2);
        linearMenuItem2.setOnClickListener(this);


        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        // 将要分页显示的Fragment装入列表中
        List<Fragment> listFragment = new ArrayList<Fragment>();
        // List order decides the page index: hot is page 0, near is page 1 and live is page 2,
        // matching linearMenuItem0 to linearMenuItem2 in onClick.
        TribelIndexFragment hotFragment = new TribelIndexFragment();
        Bundle b = new Bundle();
        b.putString("type", "hot");
        b.putString("groupId", groupId);
        hotFragment.setArguments(b);
        listFragment.add(hotFragment);

        TribelIndexFragment nearFragment = new TribelIndexFragment();
        // A fresh Bundle per fragment is needed because setArguments keeps the Bundle object
        // itself; reusing one would leave all three fragments with type "live".
        b = new Bundle();
        b.putString("type", "near");
        b.putString("groupId", groupId);
        nearFragment.setArguments(b);
        listFragment.add(nearFragment);

        TribelIndexFragment liveFragment = new TribelIndexFragment();
        b = new Bundle();
        b.putString("type", "live");
        b.putString("groupId", groupId);
        liveFragment.setArguments(b);
        listFragment.add(liveFragment);

        // 填充ViewPager的数据适配器
        PagerAdapter mPagerAdapter = new MyFragmentPagerAdapter(
                getSupportFragmentManager(), listFragment);
        mViewPager.setAdapter(mPagerAdapter);

        // Swiping raises onPageSelected, which replays the matching tab click so the highlight
        // follows the page.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only three pages exist, so positions 0 to 2 are the only cases; the replayed
                // click also calls setCurrentItem for the page that is already selected.
                switch (position) {
                    case 0:
                        onClick(linearMenuItem0);
                        break;
                    case 1:
                        onClick(linearMenuItem1);
                        break;
                    case 2:
                        onClick(linearMenuItem2);
                        break;
                }
            }
        });
    }

    private void setHeadViewData() {
        // setHeadViewData is safe to call before data arrives; it then changes nothing.
        if (mGroupIndexBean == null || mGroupIndexBean.msg == null) {//不允许空指针的存在
            return;
        }

        // One TextView variable is reused for four header views; the group name is written to both
        // text_title and text_title_1.
        TextView textTitle = (TextView) findViewById(R.id.text_title);
        textTitle.setText(mGroupIndexBean.msg.group_name);

        textTitle = (TextView) findViewById(R.id.text_title_1);
        textTitle.setText(mGroupIndexBean.msg.group_name);

        textTitle = (TextView) findViewById(R.id.text_sub_title);
        textTitle.setText("管理员:" + mGroupIndexBean.msg.admin);

        // The edit row is only made visible here and never hidden again, so for non-admins it
        // keeps the layout's own visibility.
        if ("1".equals(mGroupIndexBean.msg.is_admin)) {//是管理员
            findViewById(R.id.linear_edit).setVisibility(View.VISIBLE);
        }

        textTitle = (TextView) findViewById(R.id.text_sub_title_1);
        textTitle.setText(mGroupIndexBean.msg.note);

        LinearLayout linearAction = (LinearLayout) findViewById(R.id.linear_action);
        // The join listener is set again on every redraw, replacing the one set before, so only
        // one join handler exists at a time.
        linearAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                add2Group();
            }
        });
        // Only the exact value "noable" hides the join row; any other join_method, null included,
        // shows it.
        if ("noable".equals(mGroupIndexBean.msg.join_method)) {//不可添加
            linearAction.setVisibility(View.GONE);
        } else {
            linearAction.setVisibility(View.VISIBLE);

            TextView textAction = (TextView) findViewById(R.id.text_action);
            // An empty or "0" join_time means not joined: the row stays enabled and text_action
            // keeps whatever text it had. Any other value means joined or pending.
            if ("".equals(StringUtils.getStr(mGroupIndexBean.msg.join_time)) || "0".equals(StringUtils.getStr(mGroupIndexBean.msg.join_time))) {// 没加入,可以加入
                linearAction.setEnabled(true);
            } else {//已经加入
                // A join_time shorter than 5 characters, or waiting not equal to "1", shows
                // joined. Example: join_time "12" shows 已加入 even with waiting "1", while join_time
                // "1234567890" with waiting "1" shows 审核中. In both cases the row is disabled.
                if ((StringUtils.getStr(mGroupIndexBean.msg.join_time)).length() < 5 || !"1".equals(mGroupIndexBean.msg.waiting)) {//已加入
                    textAction.setText("已加入");
                    linearAction.setEnabled(false);
                } else {// 审核中
                    textAction.setText("审核中");
                    linearAction.setEnabled(false);
                }
            }
        }

        // Loads group_img into the round header icon, with tab_3_head_icon passed as the default
        // image resource.
        ImageUtils.loadImg(imgIcon, mGroupIndexBean.msg.group_img, R.drawable.tab_3_head_icon);

        TextView textLike = (TextView) findViewById(R.id.text_like);
        // Both counts are inserted as strings into the %s slots, for example group_topics "8" and
        // members "20" give "帖子8    关注20".
        textLike.setText(String.format("帖子%s    关注%s", mGroupIndexBean.msg.group_topics, mGroupIndexBean.msg.members));
    }


    @Override
    public void onClick(View v) {
        // Each tab branch paints the chosen tab's background #fe6464 with its "_r" icon, resets
        // the other two to white with "_g" icons, then scrolls the pager to that page with
        // animation.
        if (v == linearMenuItem0) {
            findViewById(R.id.linear_menu_item_bg_0).setBackgroundColor(Color.parseColor("#fe6464"));
            ((TextView) findViewById(R.id.linear_menu_item_0)).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.tribe_index_icon_hot_r), null, null, null);
            findViewById(R.id.linear_menu_item_bg_1).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.linear_menu_item_1)).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.tribe_index_icon_location_g), null, null, null);
            findViewById(R.id.linear_menu_item_bg_2).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.linear_menu_item_2)).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.tribe_index_icon_new_g), null, null, null);
            mViewPager.setCurrentItem(0, true);
        } else if (v == linearMenuItem1) {
            findViewById(R.id.linear_menu_item_bg_0).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.linear_menu_item_0)).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.tribe_index_icon_hot_g), null, null, null);
            findViewById(R.id.linear_menu_item_bg_1).setBackgroundColor(Color.parseColor("#fe6464"));
            ((TextView) findViewById(R.id.linear_menu_item_1)).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.tribe_index_icon_location_r), null, null, null);
            findViewById(R.id.linear_menu_item_bg_2).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.linear_menu_item_2)).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.tribe_index_icon_new_g), null, null, null);
            mViewPager.setCurrentItem(1, true);
        } else if (v == linearMenuItem2) {
            findViewById(R.id.linear_menu_item_bg_0).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.linear_menu_item_0)).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.tribe_index_icon_hot_g), null, null, null);
            findViewById(R.id.linear_menu_item_bg_1).setBackgroundColor(Color.WHITE);
            ((TextView) findViewById(R.id.linear_menu_item_1)).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.tribe_index_icon_location_g), null, null, null);
            findViewById(R.id.linear_menu_item_bg_2).setBackgroundColor(Color.parseColor("#fe6464"));
            ((TextView) findViewById(R.id.linear_menu_item_2)).setCompoundDrawablesWithIntrinsicBounds(getDrawable(R.drawable.tribe_index_icon_new_r), null, null, null);
            mViewPager.setCurrentItem(2, true);
        } else if (v.getId() == R.id.img_my_info) {
            // Profile and message screens need a login; without one the user is sent to the login
            // screen instead.
            if (MyApplication.getInstance().getUserInfo().isLogin) {
                // 设置中心
                startActivity(new Intent(this, AccountSubMyInfoActivity.class));
            } else {// 没有登陆
                startActivity(new Intent(this, AccountSubLoginActivity.class));
            }
        }
        // 圈子信息
        else if (v == imgIcon) {
            Intent mIntent = new Intent(this, Tab1SubGroupInfoActivity.class);
            mIntent.putExtra("groupId", groupId);
            startActivity(mIntent);
        } else if (v.getId() == R.id.img_msg) {// 站内
            if (MyApplication.getInstance().getUserInfo().isLogin) {
                startActivity(new Intent(this, AccountSubMyMsgActivity.class));
            } else {// 没有登陆
                startActivity(new Intent(this, AccountSubLoginActivity.class));
            }
        } else if (v.getId() == R.id.img_search) {// 圈子搜索
            Intent mIntent = new Intent(this, SearchActivity.class);
            mIntent.putExtra("searchType", "searchGroup");
            startActivity(mIntent);
        } else if (v.getId() == R.id.img_edit) {// 圈子管理
            Intent mIntent = new Intent(this, AccountSubMyTribeManageActivity.class);
            // A null groupId is sent as an empty string, so the manage screen always gets a
            // non-null extra.
            mIntent.putExtra("groupId", groupId == null ? "" : groupId);
            startActivity(mIntent);
        } else if (v.getId() == R.id.linear_back) {
            finish();
        }
    }

    /**
     * Descript:圈子详情
     */
    private void getTribeInfo() {
        // Both the success and error listeners cancel this dialog, so every finished request
        // closes it.
        showWaitingDialog(null);
        final Map<String, String> params = new HashMap<String, String>();
        // The detail endpoint takes the id under the key "group"; a missing id is sent as "".
        params.put("group", groupId == null ? "" : groupId);
        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_GROUP_DETAIL, new Response.Listener<String>() {

            @Override
            public void onResponse(String returnStr) {
                DebugLog.systemOut("returnStr=" + returnStr);
                cancelWaitingDialog();
                // A return code of "1" means success; any other code shows the server's message in
                // a failure toast.
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                    try {
                        // 宽松模式解析返回的数据
                        JsonReader reader = new JsonReader(new StringReader(returnStr));
                        reader.setLenient(true);
                        // Gson fills fields by matching names, so the field names in
                        // GroupIndexBean and Msg must equal the server's JSON keys exactly.
                        mGroupIndexBean = new Gson().fromJson(reader, GroupIndexBean.class);

                        if (mGroupIndexBean.msg != null) {
                            setHeadViewData();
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
                // Network and HTTP failures go to the error listener and show a message built from
                // the VolleyError.
                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
            }
        }, params);
    }

    /**
     * Descript:圈子加入
     */
    private void add2Group() {
        // The join request sends the group id with act=join; the waiting dialog is closed by both
        // listeners.
        showWaitingDialog("加入中...");
        final Map<String, String> params = new HashMap<String, String>();
        params.put("group", groupId);
        params.put("act", "join");
        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_GROUP_JOIN, new Response.Listener<String>() {

            @Override
            public void onResponse(String returnStr) {
                cancelWaitingDialog();
                DebugLog.systemOut("returnStr=" + returnStr);
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                    try {
                        if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
                            // mGroupIndexBean.msg is non-null here, because this method is only
                            // reachable from the listener set after setHeadViewData's null check.
                            // The current time in milliseconds is a string of well over 5
                            // characters, so the redraw takes the joined-or-pending branch instead
                            // of the not-joined one.
                            mGroupIndexBean.msg.join_time = String.valueOf(System.currentTimeMillis());//设置加入的时间
                            // With join_method "verify", waiting becomes "1" and the redraw shows
                            // 审核中; any other method leaves waiting unchanged, so the button reads
                            // 已加入 unless waiting was already "1".
                            if ("verify".equals(mGroupIndexBean.msg.join_method)) {//需审核
                                mGroupIndexBean.msg.waiting = "1";
                            }
                            setHeadViewData();
                        } else {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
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
     * 圈子首页信息
     */
    class GroupIndexBean {
        String code;
        Msg msg;

        /**
         * Holds the group itself; setHeadViewData reads its name, admin, note, image, counts and
         * the join fields join_method, join_time and waiting.
         */
        class Msg {
            String create_time;
            String group_name;
            String create_by;
            String group_id;
            String admins;
            String note;
            String group_topics;
            String members;
            String today_topics;
            String admin;
            String is_del;
            String join_time;
            String group_img;
            String is_fav;
            String is_admin;
            String join_method;
            String waiting_verify;
            String waiting;//等于1是审核中
        }
    }

}

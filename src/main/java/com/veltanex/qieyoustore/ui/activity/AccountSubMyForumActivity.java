/*
 * Two-tab screen listing the user's own posts and collected posts of one kind, chosen by the
 * intent's type extra (wenda, jianren or tour). The same type picks the action bar title and the
 * count URL. Two copies of AccountSubMyForumFragment fill the pager and differ only in their act
 * argument, post or collect. Tab labels start at zero until the reply from getMyForumCount or the
 * public setters overwrite them. Tapping a tab moves the pager, and the page listener recolors the
 * tabs.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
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
import com.veltanex.qieyoustore.ui.adapter.MyFragmentPagerAdapter;
import com.veltanex.qieyoustore.ui.fragment.AccountSubMyForumFragment;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class AccountSubMyForumActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_3_sub_mycollect_activity);
        // Any other or missing type leaves the title empty here and leaves the count URL empty in
        // getMyForumCount.
        type = getIntent().getStringExtra("type");
        String title = "";
        if("wenda".equals(type)){
            title = "我的问答";
        } else if("jianren".equals(type)){
            title = "我的捡人";
        } else if("tour".equals(type)){
            title = "我的游记";
        }
        TextView rightView = (TextView)getActionBarRightTextView("编辑");
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView(title), null);
        textTab0 = (TextView)findViewById(R.id.text_tab_0);
        textTab1 = (TextView)findViewById(R.id.text_tab_1);
        // Only starts the request. Its reply fills the labels later, and the zero labels set below
        // are what appears until then.
        getMyForumCount();
        textTab0.setText("我发表的(" + 0 + ")");
        textTab0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(0, true);
            }
        });
        textTab1.setText("我收藏的(" + 0 + ")");
        textTab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mViewPager.setCurrentItem(1, true);
            }
        });
        mViewPager = (ViewPager)findViewById(R.id.view_pager);
        List<Fragment> listFragment = new ArrayList<Fragment>();
        // Page 0 gets act post and page 1 gets act collect, matching tab 0 (published), tab 1
        // (collected) and the indices used by the tab click handlers.
        AccountSubMyForumFragment mFragment = new AccountSubMyForumFragment();
        Bundle mBundle = new Bundle();
        mBundle.putString("type", type);
        mBundle.putString("act", "post");
        mFragment.setArguments(mBundle);
        listFragment.add(mFragment);
        AccountSubMyForumFragment mFragment1 = new AccountSubMyForumFragment();
        Bundle mBundle1 = new Bundle();
        mBundle1.putString("type", type);
        mBundle1.putString("act", "collect");
        mFragment1.setArguments(mBundle1);
        listFragment.add(mFragment1);
        mViewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), listFragment));
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The selected tab turns green and the other grey. Before the first page change,
                // the colors come from the layout, since this listener runs only on selection.
                if(position == 0){
                    textTab0.setTextColor(Color.parseColor("#58be21"));
                    textTab1.setTextColor(Color.parseColor("#7e7e7e"));
                } else {
                    textTab0.setTextColor(Color.parseColor("#7e7e7e"));
                    textTab1.setTextColor(Color.parseColor("#58be21"));
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private ViewPager mViewPager;
    private TextView textTab0;
    private TextView textTab1;
    private String type;

    /**
     * Picks the count endpoint from type, then, on code 1, fills both tab labels from msg.count
     * and msg.shoucang.
     */
    private void getMyForumCount(){
        String url = "";
        if("wenda".equals(type)) {
            url = RequestURL.getInstance().URL_USER_MY_WD;
        } else if("jianren".equals(type)) {
            url = RequestURL.getInstance().URL_USER_MY_JR;
        } else if("tour".equals(type)) {
            url = RequestURL.getInstance().URL_USER_MY_YJ;
        }
        RequestManager.getInstance().doGet(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                cancelWaitingDialog();
                DebugLog.systemOut("returnStr=" + returnStr);
                String code = getReturnCode(JsonParser.asJSONObject(returnStr));
                if ("1".equals(code)) {
                    CountBean mCountBean;
                    try{
                        JsonReader reader = new JsonReader(new StringReader(returnStr));
                        reader.setLenient(true);
                        Gson gson = new Gson();
                        mCountBean = gson.fromJson(reader, CountBean.class);
                        // When the bean or its msg is missing, both labels keep their current
                        // values.
                        if(null!=mCountBean && null!=mCountBean.msg){
                            textTab0.setText(String.format("我发表的(%d)", mCountBean.msg.count));
                            textTab1.setText(String.format("我收藏的(%d)", mCountBean.msg.shoucang));
                        }
                    } catch (Exception e){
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
     * Overwrites the published count from outside this class. The null check covers calls made
     * before onCreate has found the tab views.
     */
    public void setMyForumNumber(int number){
        if(null!=textTab0){
            textTab0.setText(String.format("我发表的(%d)", number));
        }
    }

    /**
     * Same as setMyForumNumber but for the collected tab.
     */
    public void setMyCollectForumNumber(int number){
        if(null!=textTab1){
            textTab1.setText(String.format("我收藏的(%d)", number));
        }
    }

    /**
     * Gson fills these fields by name from the response:
     * {"code":"1","msg":{"count":3,"shoucang":5}} gives the labels 我发表的(3) and 我收藏的(5).
     */
    class CountBean{
        String code;
        Msg msg;

        class Msg{
            int count;
            int shoucang;
        }
    }
}

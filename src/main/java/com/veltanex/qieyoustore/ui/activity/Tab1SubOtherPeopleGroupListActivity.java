/*
 * Shows the groups tied to another user in a pull-to-refresh list fetched ten rows per page, and
 * lets the viewer join a group from a row action. Pull-down reloads page 1 and pull-up asks for
 * the next page, both through getGroupInfo, which appends parsed rows to listGroup. That list is
 * shared with the adapter, so every change is followed by notifyDataSetChanged. add2Group posts a
 * join request and then updates the tapped row's bean in place, so no reload is needed.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.adapter.RecommendTribalListAdapter;
import com.veltanex.qieyoustore.ui.fragment.Tab1SubItem4Fragment;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *设置page标签中其他人的部落list界面
 *
 */
public class Tab1SubOtherPeopleGroupListActivity extends BaseActivity {
    private String userId;
    /**
     * Passed to the server unchanged as the type parameter; unlike userId it gets no empty-string
     * default.
     */
    private String type;
    private PullToRefreshListView mListView;
    private RecommendTribalListAdapter mAdapter;
    /**
     * The very list instance handed to the adapter, so it is cleared and appended to in place and
     * never replaced.
     */
    private List<Tab1SubItem4Fragment.TribalBean.Msg> listGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_1_sub_other_people_forum);

        // Both extras may be null; getGroupInfo substitutes an empty string only for userId.
        userId = getIntent().getStringExtra("userId");
        type = getIntent().getStringExtra("type");

        initActionBar(getActionBarBackBtnView(),//左侧返回按钮
                getActionBarRightTextView("关注的部落"),//右侧关注按钮
                null);//中间title

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.systemOut("Tab1SubItem0Fragment-->onResume");
        // Starts a refresh only while nothing is shown, so returning to a filled list keeps its
        // rows and paging position.
        if(listGroup == null || listGroup.size() == 0){
            mListView.setRefreshing();
        }
    }

    private void initView() {
        mListView = (PullToRefreshListView) findViewById(R.id.list_view);
        // BOTH enables pull-down for reload and pull-up for the next page, routed to the two
        // callbacks below.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                DebugLog.systemOut("onPullDownToRefresh");
                // The inherited isRefresh flag is read in the response handler to decide whether
                // to clear old rows first.
                isRefresh = true;
                getGroupInfo(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                DebugLog.systemOut("onPullUpToRefresh");
                isRefresh = false;
                // currentPage only moves when a page brings rows, so if currentPage is 2 and page
                // 3 comes back empty, the next pull-up asks for page 3 again.
                getGroupInfo(currentPage + 1);
            }
        });

        // Created before the adapter so the adapter and this activity share one list object.
        listGroup = new ArrayList<>();
        mAdapter = new RecommendTribalListAdapter(this,listGroup,
                new RecommendTribalListAdapter.OnItemActionClickListener() {
            @Override
            public void onItemActionClick(Tab1SubItem4Fragment.TribalBean.Msg msg) {
                add2Group(msg);
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DebugLog.systemOut("onItemClick-->" + id/2);
                Intent mIntent = new Intent(Tab1SubOtherPeopleGroupListActivity.this, Tab1SubGroupIndexPageActivity.class);
                // The row id, not position, indexes listGroup; this relies on the adapter
                // returning the list index as item id, since position also counts the
                // pull-to-refresh header.
                mIntent.putExtra("groupId", listGroup.get((int)id).group_id);
                startActivity(mIntent);
            }
        });
    }

    private void getGroupInfo(final int page){
        Map<String, String> params = new HashMap<>();
        // A missing userId is sent as an empty string rather than leaving the parameter out.
        params.put("user", userId == null ? "" : userId);//查看用户标识
        params.put("type", type);//类型
        params.put("page", String.valueOf(page));
        // Page size is fixed at 10; the page number is one-based, with 1 used for a reload.
        params.put("limit", "10");//每页数据数
        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_USER_OTHER_PEPLE_FORUM,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String returnStr) {
                        // The refresh indicator is stopped first, so it ends whatever the body
                        // turns out to contain.
                        mListView.onRefreshComplete();
                        DebugLog.systemOut("returnStr=" + returnStr);
                        // The list is cleared before the return code is checked, so a pull-down
                        // answered with a code other than "1" still leaves the list empty; the adapter
                        // is told at once.
                        if(isRefresh){
                            listGroup.clear();
                            mAdapter.notifyDataSetChanged();
                        }
                        if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                            try {
                                JsonReader reader = new JsonReader(new StringReader(returnStr));
                                // Lenient mode lets Gson accept slightly malformed JSON instead of
                                // throwing at once.
                                reader.setLenient(true);
                                OtherPeopleJoinTribalBean mTribalBean = new Gson().fromJson(reader,OtherPeopleJoinTribalBean.class);
                                // An empty or absent group list adds nothing and leaves
                                // currentPage unchanged.
                                if(mTribalBean.msg != null && mTribalBean.msg.group != null && mTribalBean.msg.group.size() > 0){
                                    currentPage = page;
                                    listGroup.addAll(mTribalBean.msg.group);
                                }
                                // Called even when no rows were added, so a cleared list from a
                                // reload is redrawn.
                                mAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Any parse failure, including a null bean from an empty body,
                                // lands here and only shows a toast; rows already cleared stay
                                // cleared.
                                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,"数据解析错误");
                            }
                        } else {
                            // For a failure code the server's own message is shown.
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,getReturnMsg(JsonParser.asJSONObject(returnStr)));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the list is left exactly as it was; only the indicator stops
                // and a toast appears.
                mListView.onRefreshComplete();
                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,getVolleyErrorMsg(error));
            }
        }, params);
    }

    private void add2Group(final Tab1SubItem4Fragment.TribalBean.Msg msg){
        // The dialog blocks further taps until one of the two listeners below cancels it.
        showWaitingDialog("加入中...");
        Map<String, String> params = new HashMap<>();
        params.put("group", msg.group_id);//圈的id
        params.put("act", "join");
        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_GROUP_JOIN,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String returnStr) {
                        cancelWaitingDialog();
                        DebugLog.systemOut("returnStr=" + returnStr);
                        if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                            try {
                                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW,
                                            getReturnMsg(JsonParser.asJSONObject(returnStr)));
                                    // Setting join_time on the shared bean is what the adapter
                                    // sees on redraw; the value is the local clock in
                                    // milliseconds.
                                    msg.join_time = String.valueOf(System.currentTimeMillis());
                                    // Groups whose join method is verify are marked as waiting for
                                    // approval instead of joined outright.
                                    if("verify".equals(msg.join_method)){
                                        msg.waiting = "1";
                                    }
                                    mAdapter.notifyDataSetChanged();
                                } else
                                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                                            getReturnMsg(JsonParser.asJSONObject(returnStr)));
                            } catch (Exception e) {
                                e.printStackTrace();
                                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,"数据解析错误");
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
                // A failed request leaves the bean untouched, so the row keeps its previous state.
                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,getVolleyErrorMsg(error));
            }
        }, params);
    }


    /**
     * Gson target for the list response: code holds the return code and msg.group the rows
     * appended to listGroup.
     */
    class OtherPeopleJoinTribalBean{
        String code;
        Msg msg;
        class Msg{
            List<Tab1SubItem4Fragment.TribalBean.Msg> group;
        }
    }
}

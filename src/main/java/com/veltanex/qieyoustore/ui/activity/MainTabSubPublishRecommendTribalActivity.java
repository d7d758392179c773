/*
 * Shows a pull-to-refresh list of ranked groups, fetched ten per page, and lets the user join one
 * group or every group not yet joined. Loading starts in onResume: an empty list triggers
 * setRefreshing, which runs the pull-down listener and so getGroupInfo(1). Pulling up asks for
 * currentPage + 1 instead. The isRefresh flag, set just before each request, decides whether the
 * response replaces listGroup or is appended to it. listGroup is the list the adapter draws from,
 * and every change to it is followed by notifyDataSetChanged.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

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
import com.veltanex.qieyoustore.ui.fragment.Tab1SubItem4Fragment.TribalBean;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName MainTabSubPublishRecommendTribalActivity
 * @Description 发帖推荐部落
 */
public class MainTabSubPublishRecommendTribalActivity extends BaseActivity {

    private PullToRefreshListView mListView;

    private RecommendTribalListAdapter mAdapter;
    /**
     * Backing list for mAdapter and the index source for row clicks. getGroupInfo clears and fills
     * it, and add2Group(msg) changes its items in place.
     */
    private List<TribalBean.Msg> listGroup;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab_sub_publish_recommend_tribal_activity);

        // This button only closes the screen. Joining happens per row or through the one-key-add
        // button.
        TextView rightView = (TextView) getActionBarRightTextView("  完成  ");
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initActionBar(getActionBarBackBtnView(), getActionBarTitleTextView("推荐部落"), rightView);

        mListView = (PullToRefreshListView) findViewById(R.id.list_view);
        mListView.setAdapter(new RecommendTribalListAdapter(this, null, null));
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                DebugLog.systemOut("onPullDownToRefresh");
                // Tells the pending response to clear listGroup before adding page 1, so a refresh
                // replaces the rows.
                isRefresh = true;
                getGroupInfo(1);

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                DebugLog.systemOut("onPullUpToRefresh");
                // Appends the next page. currentPage advances only when a page returns items, so
                // after an empty page 4 with currentPage at 3, the next pull asks for page 4
                // again.
                isRefresh = false;
                getGroupInfo(currentPage + 1);
            }
        });
        listGroup = new ArrayList<TribalBean.Msg>();
        // The adapter is given the same list instance, so the clear and addAll in getGroupInfo
        // reach it once notifyDataSetChanged runs. The row's action button joins that single
        // group.
        mAdapter = new RecommendTribalListAdapter(getBaseContext(), listGroup, new RecommendTribalListAdapter.OnItemActionClickListener() {
            @Override
            public void onItemActionClick(TribalBean.Msg item) {
                add2Group(item);
            }
        });
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DebugLog.systemOut("onItemClick-->" + id / 2);
                Intent mIntent = new Intent(getBaseContext(), Tab1SubGroupIndexPageActivity.class);
                // The clicked row's id is used as the index into listGroup to pick the group_id
                // passed to the group page.
                mIntent.putExtra("groupId", listGroup.get((int) id).group_id);
                startActivity(mIntent);
            }
        });
    }

    /**
     * Dispatches by view id. The one-key-add button starts the bulk join over every loaded group.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_one_key_add:
                add2Group();
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only an empty list reloads, so coming back to a filled screen keeps its rows and scroll
        // position.
        if (listGroup == null || listGroup.size() == 0) {
            mListView.setRefreshing();
        }
    }

    /**
     * Sends a GET with type "rank", the page number and a limit of 10. On success it either
     * replaces or extends listGroup, depending on isRefresh at the time the response arrives.
     */
    private void getGroupInfo(final int page) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "rank");
        params.put("page", String.valueOf(page));
        params.put("limit", "10");
        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_GROUP, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                // The refresh indicator stops before the body is checked, so it ends whether
                // parsing succeeds or not.
                mListView.onRefreshComplete();
                DebugLog.systemOut("returnStr=" + returnStr);
                // The clear runs before the return code is checked. A refresh whose response fails
                // or cannot be parsed leaves the list empty, and the adapter is told so at once.
                if (isRefresh) {
                    listGroup.clear();
                    mAdapter.notifyDataSetChanged();
                }
                // A return code of "1" means success; any other code shows the server's message as
                // a failure toast.
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                    try {
                        JsonReader reader = new JsonReader(new StringReader(returnStr));
                        // Lenient mode lets Gson accept JSON that strict parsing would reject, and
                        // fromJson reads from this reader.
                        reader.setLenient(true);
                        TribalBean mTribalBean = new Gson().fromJson(reader,TribalBean.class);
                        // A page with a null or empty msg leaves currentPage where it was, so the
                        // next pull-up asks for the same page.
                        if (mTribalBean.msg != null && mTribalBean.msg.size() > 0) {
                            currentPage = page;
                            listGroup.addAll(mTribalBean.msg);
                        }
                        mAdapter.notifyDataSetChanged();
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
            public void onErrorResponse(VolleyError volleyError) {
                mListView.onRefreshComplete();
                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(volleyError));
            }
        }, params);
    }

    /**
     * Posts a join for one group. On success it updates that item locally rather than reloading,
     * so the row redraws with its new state.
     */
    private void add2Group(final TribalBean.Msg msg) {
        showWaitingDialog("加入中...");
        Map<String, String> params = new HashMap<String, String>();
        params.put("group", msg.group_id);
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
                            // A non-empty, non-"0" join_time makes the bulk join's filter skip
                            // this group from now on.
                            msg.join_time = String.valueOf(System.currentTimeMillis());
                            // For groups whose join_method is "verify", the item is marked as
                            // waiting.
                            if ("verify".equals(msg.join_method)) {
                                msg.waiting = "1";
                            }
                            mAdapter.notifyDataSetChanged();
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
            public void onErrorResponse(VolleyError volleyError) {
                cancelWaitingDialog();
                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(volleyError));
            }
        }, params);
    }

    /**
     * Joins, in one POST, every loaded group whose join_time is empty or "0", sending their ids
     * comma-separated in the "group" parameter.
     */
    private void add2Group() {
        StringBuilder groupIds = new StringBuilder();
        for (TribalBean.Msg msg : listGroup) {
            if ("".equals(StringUtils.getStr(msg.join_time)) || "0".equals(StringUtils.getStr(msg.join_time))) {
                // Each id is prefixed with a comma. For groups 5 and 9 the builder holds ",5,9",
                // and the leading comma is removed below.
                groupIds.append(",").append(msg.group_id);
            }
        }
        // With nothing to join, the method returns before any dialog or request.
        if (groupIds.length() <= 0) {
            return;
        }
        showWaitingDialog("加入中...");
        Map<String, String> params = new HashMap<String, String>();
        // Turns ",5,9" into "5,9". This is only reached when at least one id was appended.
        groupIds.deleteCharAt(0);
        params.put("group", groupIds.toString());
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
                            // Reloads page 1 in place of the list so each row shows its joined
                            // state from the server.
                            isRefresh = true;
                            getGroupInfo(1);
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
            public void onErrorResponse(VolleyError volleyError) {
                cancelWaitingDialog();
                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(volleyError));
            }
        }, params);
    }

}

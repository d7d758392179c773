/*
 * Shows a pull-to-refresh list of groups fetched page by page from the server for one "type", and
 * lets the user join a group from a row or open a group's page by tapping it. onCreate reads the
 * type, onCreateView inflates the layout, and onActivityCreated keeps the root view and calls
 * initView, which wires the listeners and an adapter around the shared listGroup. onResume starts
 * a refresh when that list is empty. getGroupInfo requests a page, parses it with Gson into
 * TribalBean and fills listGroup, using the inherited isRefresh and currentPage fields to decide
 * whether to replace or append.
 */
package com.veltanex.qieyoustore.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.BaseFragment;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.Tab1SubGroupIndexPageActivity;
import com.veltanex.qieyoustore.ui.adapter.RecommendTribalListAdapter;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 部落推荐
 */
public class Tab1SubItem4Fragment extends BaseFragment {

    /**
     * Runs in Mode.BOTH: pulling down reloads page 1 and pulling up loads the next page.
     */
    private PullToRefreshListView mListView;
    private RecommendTribalListAdapter mAdapter;
    /**
     * The same list instance is handed to the adapter, so changes here show once
     * notifyDataSetChanged is called; it stays null until initView runs.
     */
    private List<TribalBean.Msg> listGroup;

    /**
     * Sent as the "type" request parameter; it is "live" only when the fragment has no arguments
     * Bundle, and null when a Bundle exists without a "type" key.
     */
    private String type;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mBundle = getArguments();
        type = mBundle == null ? "live" : mBundle.getString("type");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView looks up views through mFragmentView, so it must be set first; onResume relies
        // on initView having already created mListView.
        mFragmentView = getView();
        initView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_1_sub_item_0_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.systemOut("Tab1SubItem0Fragment-->onResume");
        // An empty list, as on first show, triggers a refresh; with the pull-to-refresh library
        // this also calls the pull-down callback, which loads page 1.
        if (this.listGroup == null || this.listGroup.size() == 0) {
            mListView.setRefreshing();
        }
    }

    private void initView() {
        //下拉刷新列表
        mListView = (PullToRefreshListView) mFragmentView.findViewById(R.id.list_view);
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                DebugLog.systemOut("onPullDownToRefresh");
                // Set before the request so the response knows to clear the list rather than
                // append.
                isRefresh = true;
                getGroupInfo(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                DebugLog.systemOut("onPullUpToRefresh");
                isRefresh = false;
                // currentPage advances only when a page returns items, so after an empty page the
                // same page is asked for again, e.g. currentPage 2 requests 3; if 3 is empty, the
                // next pull-up requests 3 again.
                getGroupInfo(currentPage + 1);
            }
        });

        // Created here rather than at declaration, so the adapter below and the rest of the
        // fragment share this one instance.
        this.listGroup = new ArrayList<TribalBean.Msg>();
        mAdapter = new RecommendTribalListAdapter(getActivity(), listGroup,
                new RecommendTribalListAdapter.OnItemActionClickListener() {
            @Override
            public void onItemActionClick(TribalBean.Msg msg) {
                add2Group(msg);
            }
        });
        mListView.setAdapter(this.mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DebugLog.systemOut("onItemClick-->" + id / 2);
                // The row id is the index into listGroup; ids outside 0..size-1 are ignored, so no
                // detail page opens for them.
                if ((int) id >= 0 && (int) id < listGroup.size()) {
                    Intent mIntent = new Intent(getActivity(), Tab1SubGroupIndexPageActivity.class);
                    // The tapped group's id is passed to the detail activity under the "groupId"
                    // extra.
                    mIntent.putExtra("groupId", listGroup.get((int) id).group_id);
                    startActivity(mIntent);
                }
            }
        });
    }

    /**
     * 获取部落信息接口
     *
     * @param page 第几页
     */
    private void getGroupInfo(final int page) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", this.type);
        params.put("page", String.valueOf(page));
        // Each page holds at most 10 groups.
        params.put("limit", "10");

        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_GROUP, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                // Ends the refresh animation first, so the header hides on every response,
                // whatever its content.
                mListView.onRefreshComplete();

                DebugLog.systemOut("returnStr=" + returnStr);
                // A pull-down replaces the list and a pull-up appends to it; the clear runs as
                // soon as any response arrives, before the code is checked, and the list and the
                // empty view show so at once.
                if (isRefresh) {
                    listGroup.clear();
                    mAdapter.notifyDataSetChanged();
                    mFragmentView.findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
                }

                // A code of "1" means success; any other code shows the server's message and
                // leaves the list as it is after any clear above.
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {//说明成功
                    try {
                        JsonReader reader = new JsonReader(new StringReader(returnStr));
                        // Lenient mode lets Gson accept slightly malformed JSON; a parse failure
                        // still falls into the catch and shows a parse-error toast.
                        reader.setLenient(true);

                        TribalBean mTribalBean = new Gson().fromJson(reader, TribalBean.class);

                        // Only a non-empty page is added and counted as loaded.
                        if (mTribalBean.msg != null && mTribalBean.msg.size() > 0) {
                            currentPage = page;
                            listGroup.addAll(mTribalBean.msg);
                        }
                        // The empty view follows the whole list size, not just the new page, so an
                        // empty later page keeps earlier rows shown.
                        if (listGroup.size() > 0) {
                            mFragmentView.findViewById(R.id.no_data_view).setVisibility(View.GONE);
                        } else {
                            mFragmentView.findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
                        }
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
                    }
                } else {
                    MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                            getReturnMsg(JsonParser.asJSONObject(returnStr)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error only the animation stops; the list is not cleared because the
                // clear happens only in onResponse.
                mListView.onRefreshComplete();

                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
            }
        }, params);
    }

    /**
     * 加入部落<br>
     */
    private void add2Group(final TribalBean.Msg msg) {
        // The waiting dialog is cancelled as the first step of both the success and the error
        // callbacks.
        showWaitingDialog("加入中...");

        Map<String, String> params = new HashMap<String, String>();
        params.put("group", msg.group_id);
        // The server reads "group" as the group id and "act" as the action to perform.
        params.put("act", "join");

        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_GROUP_JOIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                cancelWaitingDialog();

                DebugLog.systemOut("returnStr=" + returnStr);
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {//说明成功
                    try {
                        if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW,
                                    getReturnMsg(JsonParser.asJSONObject(returnStr)));
                            // The row object is updated in place instead of reloading the list;
                            // join_time gets the current time in milliseconds and, for groups
                            // whose join_method is "verify", waiting becomes "1", then
                            // notifyDataSetChanged redraws the rows.
                            msg.join_time = String.valueOf(System.currentTimeMillis());
                            if ("verify".equals(msg.join_method)) {
                                msg.waiting = "1";
                            }
                            mAdapter.notifyDataSetChanged();
                        } else {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW,
                                    getReturnMsg(JsonParser.asJSONObject(returnStr)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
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

                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
            }
        }, params);
    }

    /**
     * 部落对象
     *
     */
    public class TribalBean {

        /**
         * Gson fills these fields by matching JSON keys to field names; all are strings except
         * is_fav and is_like, which are booleans.
         */
        public class Msg {
            public String admins;//部落管理员
            public String create_by;//创建者ID
            public String create_time;//创建时间
            public String group_id;//部落ID
            public String group_img;//部落图片路径
            public String group_name;//部落名称
            public String group_topics;//部落动态总数
            public String is_del;//是否删除
            public boolean is_fav;//是否收藏
            public boolean is_like;//是否点赞
            public String join_method;//加入方式
            public String join_time;//加入时间
            public String members;//成员数
            public String note;//说明
            public String today_topics;//今天的动态总数
            public String waiting;//是否等待审核
            public String waiting_verify;//待审核的成员数
        }

        /**
         * The success check does not use this field: the code is read again from the raw response
         * through getReturnCode.
         */
        public String code;
        public List<Msg> msg;
    }
}

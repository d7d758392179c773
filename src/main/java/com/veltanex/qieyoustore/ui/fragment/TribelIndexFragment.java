/*
 * Shows a paged, pull-to-refresh list of forum posts for either a group or the nearby feed, chosen
 * by the "type" argument. onCreate reads groupId and type from the arguments, and for "near" it
 * registers this fragment as a location listener that runs between onStart and onStop.
 * onReceiveLocation writes coordinates into the shared user info, and getGroupInfo later sends
 * them with each request. Pull gestures call getGroupInfo with page 1 or currentPage + 1, and its
 * response either replaces or extends listGroup, which the adapter displays. Taps on a row open
 * photos, details, replies or the poster's profile, while like and favourite taps go through
 * forumFav, which updates that row's counts locally on success.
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
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.BaseFragment;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.AccountSubLoginActivity;
import com.veltanex.qieyoustore.ui.activity.ShowPhotosActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumDetailActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumReplyActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubOtherPeopleInfoActivity;
import com.veltanex.qieyoustore.ui.adapter.AccountSubMyYJListAdapter;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.MyLocation;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//群和附近动态公用的
public class TribelIndexFragment extends BaseFragment implements BDLocationListener {

    /**
     * Shares the listGroup instance, so every change to listGroup is followed by
     * notifyDataSetChanged to redraw the rows.
     */
    private AccountSubMyYJListAdapter mAdapter;
    /**
     * forumFav sets this before posting, and its success callback reads it again to decide which
     * counter and flag to change on the row.
     */
    private String act;//喜欢,收藏参数
    private String groupId;
    /**
     * "near" turns on location tracking and adds lat/lon to the list request; any other value only
     * passes through as the request's type.
     */
    private String type;//是附近还是 群

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle mBundle = getArguments();
        // With no arguments the fragment falls back to an empty group id and the "live" type, so
        // no location work is done.
        groupId = mBundle != null ? mBundle.getString("groupId") : "";
        type = mBundle != null ? mBundle.getString("type") : "live";

        // Location is only initialised for the nearby feed; starting and stopping it are tied to
        // onStart and onStop below.
        if("near".equals(type)){//判断是否是附近
            //先定位
            MyLocation.getInstance().initLocation(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mFragmentView is only available once onCreateView has returned the inflated layout, so
        // initView, which looks up views through it, must run here and not in onCreate.
        mFragmentView = getView();
        initView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.tab_1_sub_item_0_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.systemOut("Tab1SubItem0Fragment-->onResume");

        //第一次进本页面,自动刷新数据
        if (listGroup == null || listGroup.size() == 0) {
            // Puts the list into its refreshing state so the first visit loads data; because it
            // only runs while listGroup is empty, returning to the page keeps the rows already
            // loaded.
            mListView.setRefreshing();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 开始定位
        if("near".equals(type)){
            // Location updates run only while the fragment is visible, and onReceiveLocation can
            // also stop them earlier once a usable fix arrives.
            MyLocation.getInstance().start();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // 停止定位
        if("near".equals(type)){
            MyLocation.getInstance().stop();
        }
    }

    private PullToRefreshListView mListView;
    private List<Tab1SubItem0Fragment.ForumBean.Msg> listGroup;
    private void initView() {
        mListView = (PullToRefreshListView) mFragmentView.findViewById(R.id.list_view);
        // BOTH enables pull-down to reload from page 1 and pull-up to load the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                DebugLog.systemOut("onPullDownToRefresh");
                isRefresh = true;
                // isRefresh tells the response handler to drop the old rows before adding page 1.
                getGroupInfo(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                DebugLog.systemOut("onPullUpToRefresh");
                isRefresh = false;
                // currentPage only advances when a page returns rows, so an empty page is asked
                // for again. For example, with currentPage 2 a pull-up asks for page 3, and if
                // page 3 comes back empty currentPage stays 2.
                getGroupInfo(currentPage + 1);
            }
        });

        listGroup = new ArrayList<>();
        mAdapter = new AccountSubMyYJListAdapter(getActivity(), listGroup, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The image grid carries its row index as the parent's tag, while id is the tapped
                // picture's position within that post. For pictures "a,b,c", the split gives three
                // entries and id 1 selects the second; the extra is stored as a long.
                int tag = (int) parent.getTag();
                Intent mIntent = new Intent(getActivity(), ShowPhotosActivity.class);
                mIntent.putExtra("imgs", listGroup.get(tag).pictures.split(","));
                mIntent.putExtra("selectImg", id);
                startActivity(mIntent);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every clickable child view carries its row index as its tag, which each branch
                // uses to find the post in listGroup.
                if (v.getId() == R.id.text_reply_0 || v.getId() == R.id.text_reply_4 ||
                        v.getId() == R.id.linear_reply_0 || v.getId() == R.id.linear_reply_4) {//点赞,收藏
                    forumFav(v);
                } else if (v.getId() == R.id.text_reply_1 || v.getId() == R.id.linear_reply_1) {//不处理
                } else if (v.getId() == R.id.text_reply_2 || v.getId() == R.id.linear_reply_2) {//去评论
                    Intent mIntent = new Intent(getActivity(), Tab1SubForumReplyActivity.class);
                    mIntent.putExtra("forumId", listGroup.get((int) v.getTag()).forum_id);
                    startActivityForResult(mIntent, 20);

                } else if (v.getId() == R.id.img_icon || v.getId() == R.id.text_name || v.getId() == R.id.text_from) {//查看 发帖人的信息
                    gotoOtherPepleInfoActivity(v);
                }
            }
        });
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DebugLog.systemOut("onItemClick-->" + id / 2);

                Intent mIntent = new Intent(getActivity(), Tab1SubForumDetailActivity.class);
                // The adapter's item id is the row index into listGroup.
                mIntent.putExtra("forumId", listGroup.get((int) id).forum_id);
                startActivity(mIntent);
            }
        });
    }

    //获取数据
    private void getGroupInfo(final int page) {

        /**
         * @param group: 群组
         * @param type: live
         * @param lat: 纬度(如果是live表示全部)
         * @param lon: 经度(如果是live表示全部)
         * @param lastid: 分页参数
         * @param limit: 分页参数
         */

        Map<String, String> params = new HashMap<String, String>();
        params.put("group", groupId);
        params.put("type", type);
        params.put("page", String.valueOf(page));
        params.put("limit", "10");
        if (listGroup != null && listGroup.size() > 0) {
            // The paging cursor is the last loaded row's forum_id. A pull-down still sends it,
            // because the list is cleared only when the response arrives.
            params.put("lastid", listGroup.get(listGroup.size() - 1).forum_id);
        } else {
            // An empty lastid marks a request made while nothing is loaded yet.
            params.put("lastid", "");
        }

        if ("near".equals(type)) {//如果 是附近的动态
            // The coordinates come from the shared user info that onReceiveLocation fills in;
            // until a fix is accepted, whatever values the user info already holds are sent.
            params.put("lon", String.valueOf(MyApplication.getInstance().getUserInfo().longitude));
            params.put("lat", String.valueOf(MyApplication.getInstance().getUserInfo().latitude));
        }

        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_GROUP_POST_INFO,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String returnStr) {
                        // The refresh indicator is stopped first so it ends on every outcome,
                        // including a failed return code or a parse error.
                        mListView.onRefreshComplete();
                        DebugLog.systemOut("returnStr=" + returnStr);
                        // On a pull-down, the old rows are dropped as soon as any response
                        // arrives, before the return code is checked, and the adapter is told.
                        if (isRefresh) {
                            listGroup.clear();
                            mAdapter.notifyDataSetChanged();
                        }
                        // Only the return code "1" counts as success; any other code shows the
                        // server's message and leaves the rows unchanged, apart from the clearing
                        // above on a pull-down.
                        String code = getReturnCode(JsonParser.asJSONObject(returnStr));
                        if ("1".equals(code)) {
                            try {
                                JsonReader reader = new JsonReader(new StringReader(returnStr));
                                // Lenient mode lets Gson accept loosely formed JSON. Any exception
                                // in parsing or display goes to the catch and shows a parse-error
                                // toast.
                                reader.setLenient(true);
                                Tab1SubItem0Fragment.ForumBean mGroupBean = new Gson().fromJson(reader, Tab1SubItem0Fragment.ForumBean.class);

                                if (mGroupBean.msg != null && mGroupBean.msg.size() > 0) {
                                    // currentPage is only set when rows arrive, which keeps the
                                    // next pull-up pointing at the first page not yet loaded.
                                    currentPage = page;
                                    listGroup.addAll(mGroupBean.msg);
                                }
                                // The empty-state view follows the list size after each successful
                                // response, so a pull-down that returns nothing shows it.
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
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error only ends the refresh and shows a message. Because
                        // clearing happens in the success listener, the old rows stay even on a
                        // failed pull-down.
                        mListView.onRefreshComplete();
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
                    }
                }, params);
    }

    //点赞,收藏
    private void forumFav(final View mView) {
        // The waiting dialog is closed in both the success and the error listener.
        showWaitingDialog(null);
        /**
         *  @param forum: 主题id
         *  @param act: like/fav/unfav
         */

        Map<String, String> params = new HashMap<String, String>();

        // The row index is captured as a final local, so the callback updates the same position in
        // listGroup that was tapped.
        final int tag = (int) mView.getTag();
        // This is reached only for the like and favourite views. Like always sends "like", while
        // the favourite button toggles based on the row's current is_fav.
        if (mView.getId() == R.id.text_reply_0 || mView.getId() == R.id.linear_reply_0) {
            act = "like";
        } else if (mView.getId() == R.id.text_reply_4 || mView.getId() == R.id.linear_reply_4) {
            // A post the viewer has favoured selects unfav; any other selects fav.
            if (listGroup.get(tag).is_fav) {
                act = "unfav";
            } else {
                act = "fav";
            }
        }

        params.put("forum", listGroup.get(tag).forum_id);
        params.put("act", act);

        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_FORUM_FAV,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String returnStr) {
                        cancelWaitingDialog();
                        DebugLog.systemOut("returnStr=" + returnStr);
                        String code = getReturnCode(JsonParser.asJSONObject(returnStr));
                        if ("1".equals(code)) {
                            try {
                                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
                                if ("like".equals(act)) {
                                    // Counts are kept as strings, so they are parsed, incremented
                                    // and written back; for example, likes "7" becomes "8" and
                                    // is_like is set.
                                    int likes = StringUtils.str2Int(listGroup.get(tag).likes);
                                    listGroup.get(tag).likes = String.valueOf(likes + 1);
                                    listGroup.get(tag).is_like = true;

                                } else if ("unfav".equals(act)) {
                                    int fav = StringUtils.str2Int(listGroup.get(tag).favorites);
                                    // The guard keeps the favourite count from going below zero:
                                    // "0" stays "0", while "3" becomes "2".
                                    if(fav > 0){
                                        listGroup.get(tag).favorites = String.valueOf(fav - 1);
                                    }
                                    listGroup.get(tag).is_fav = false;
                                } else if ("fav".equals(act)) {
                                    int fav = StringUtils.str2Int(listGroup.get(tag).favorites);
                                    // A successful fav raises the count by one, for example "0" to
                                    // "1", and marks the row as favoured so the next tap sends
                                    // unfav.
                                    listGroup.get(tag).favorites = String.valueOf(fav + 1);
                                    listGroup.get(tag).is_fav = true;
                                }
                                // One notify redraws the changed counts and flags for whichever
                                // action ran.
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
                    public void onErrorResponse(VolleyError error) {
                        cancelWaitingDialog();
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
                    }
                }, params);
    }

    private void gotoOtherPepleInfoActivity(View mView) {

        Intent mIntent;
        // Without a login the tap goes to the login screen instead, and no user id is passed.
        if (MyApplication.getInstance().getUserInfo().isLogin) {
            mIntent = new Intent(getActivity(), Tab1SubOtherPeopleInfoActivity.class);
            mIntent.putExtra("userId", listGroup.get((int) mView.getTag()).create_user);
        } else {
            mIntent = new Intent(getActivity(), AccountSubLoginActivity.class);
        }
        startActivity(mIntent);
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        DebugLog.systemOut("TribelIndexFragment当前位置信息-->" + location.getAddrStr());
        // Only fixes where both latitude and longitude are above zero are stored; any other fix
        // leaves the saved coordinates as they were and keeps listening.
        if (location.getLatitude() > 0 && location.getLongitude() > 0) {
            MyApplication.getInstance().getUserInfo().latitude = location.getLatitude();
            MyApplication.getInstance().getUserInfo().longitude = location.getLongitude();
            // Updates stop after the first accepted fix, and the next onStart starts them again.
            MyLocation.getInstance().stop();
        }
    }
}

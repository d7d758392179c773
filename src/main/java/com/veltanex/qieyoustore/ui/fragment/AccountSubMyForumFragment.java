/*
 * Shows the signed-in user's own forum posts, or the posts they have favourited when the "act"
 * argument is "collect", in a pull-to-refresh list that pages ten posts per request. Arguments are
 * read in onCreate, the view is wired in onActivityCreated, and onResume starts the first load
 * only while the list is empty. Each reply from getGroupInfo appends to listGroup, the list shared
 * with the adapter, and every row action uses the index stored in a view's tag to find its post
 * there. Like, favourite, delete and un-favourite go through POST requests, and only a reply with
 * return code "1" changes the local row data. After a load, delete or favourite change, the post
 * count is passed on to the host activity's title.
 */
package com.veltanex.qieyoustore.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.activity.AccountSubLoginActivity;
import com.veltanex.qieyoustore.ui.activity.AccountSubMyForumActivity;
import com.veltanex.qieyoustore.ui.activity.ShowPhotosActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumDetailActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubForumReplyActivity;
import com.veltanex.qieyoustore.ui.activity.Tab1SubOtherPeopleInfoActivity;
import com.veltanex.qieyoustore.ui.adapter.AccountSubMyForumListAdapter;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.MyShareUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的帖子
 */
public class AccountSubMyForumFragment extends BaseFragment {

    /**
     * Built once in initView over listGroup, so changes to that list show only after
     * notifyDataSetChanged.
     */
    private AccountSubMyForumListAdapter mAdapter;
    /**
     * Row data shared with the adapter. A row's view tag holds its index in this list, so indices
     * must stay stable between a click and the reply it triggers.
     */
    private List<Tab1SubItem0Fragment.ForumBean.Msg> listGroup;
    private PullToRefreshListView mListView;

    /**
     * Both are sent unchanged as query parameters on each list request. When act is "collect", the
     * dialog text, the confirm action and the title counter all switch to the favourites case.
     */
    private String type,act;
    /**
     * Set just before each favourite request, and read again by that request's success handler to
     * choose which counter to change.
     */
    private String favAct;//like / fav / unfav

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments bundle both fields become empty strings; with a bundle that lacks a
        // key, getString returns null and the parameter map stores null.
        Bundle mBundle = getArguments();
        this.type = mBundle != null ? mBundle.getString("type") : "";
        this.act = mBundle != null ? mBundle.getString("act") : "";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView returns the inflated view without storing it, so the inherited
        // mFragmentView is filled from getView() here, before initView looks up views through it.
        mFragmentView = getView();
        initView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain list_view and no_data_view, which initView and getGroupInfo look
        // up by id.
        return inflater.inflate(R.layout.tab_1_sub_item_0_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.systemOut("Tab1SubItem0Fragment-->onResume");

        // onActivityCreated has already run initView by now, so mListView and listGroup are set; a
        // list that is already filled is not reloaded on each return to the screen.
        if(listGroup == null || listGroup.size() == 0){
            mListView.setRefreshing();
        }
    }


    private void initView() {
        mListView = (PullToRefreshListView) mFragmentView.findViewById(R.id.list_view);
        mListView.setBackgroundColor(Color.WHITE);
        // BOTH turns on the pull-down and pull-up callbacks below, one for reloading and one for
        // paging.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //下拉刷新
                DebugLog.systemOut("onPullDownToRefresh");
                // The inherited isRefresh flag tells the reply handler to clear the old rows
                // before adding page 1.
                isRefresh = true;
                getGroupInfo(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //上拉加载下一页
                DebugLog.systemOut("onPullUpToRefresh");
                isRefresh = false;
                // currentPage moves forward only when a page brings rows, so if page 3 comes back
                // empty, currentPage stays at 2 and the next pull-up asks for page 3 again.
                getGroupInfo(currentPage + 1);
            }
        });
        // Created before the adapter so both hold the same list instance.
        listGroup = new ArrayList<Tab1SubItem0Fragment.ForumBean.Msg>();
        mAdapter = new AccountSubMyForumListAdapter(getActivity(), listGroup, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //图片查看器
                final int tag = (Integer) parent.getTag();
                // The adapter puts the post's index in the parent's tag and passes the chosen
                // picture as the item id, which goes on as "selectImg".
                Intent mIntent = new Intent(getActivity(), ShowPhotosActivity.class);
                // pictures is a comma-separated list of image names, passed on as an array.
                mIntent.putExtra("imgs", listGroup.get(tag).pictures.split(","));
                mIntent.putExtra("selectImg", id);
                startActivity(mIntent);
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like and favourite share forumFav, which checks the view id again to pick the
                // action; share also goes there but returns before any request.
                if (v.getId() == R.id.text_reply_0 || v.getId() == R.id.text_reply_4
                        || v.getId() == R.id.linear_reply_0 || v.getId() == R.id.linear_reply_4) {
                    //收藏或赞
                    forumFav(v);
                } else if (v.getId() == R.id.text_reply_1||v.getId() == R.id.linear_reply_1) {
                    //分享
                    forumFav(v);
                } else if (v.getId() == R.id.text_reply_2||v.getId() == R.id.linear_reply_2) {
                    //评论
                    Intent mIntent = new Intent(getActivity(), Tab1SubForumReplyActivity.class);
                    // The tag on the reply button is the post's index in listGroup.
                    mIntent.putExtra("forumId", listGroup.get((Integer) v.getTag()).forum_id);
                    startActivityForResult(mIntent, 20);

                } else if (v.getId() == R.id.img_icon||v.getId() == R.id.text_name||v.getId() == R.id.text_from) {
                    //查看发帖用户信息
                    gotoOtherPepleInfoActivity(v);
                } else if (v.getId() == R.id.linear_action) {
                    //取消收藏或者删除
                    showAffirmDialog(v);
                }
            }
        },act);
        mListView.setAdapter(mAdapter);
        // This listener opens the post detail screen; the row's id is used directly as the
        // listGroup index.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DebugLog.systemOut(("onItemClick-->" +(id / 2)));
                Intent mIntent = new Intent(getActivity(), Tab1SubForumDetailActivity.class);
                // The adapter has one row per post and its row id is the listGroup index. This
                // must stay in step with the adapter's row layout.
                mIntent.putExtra("forumId", listGroup.get((int) id).forum_id);
                startActivity(mIntent);
            }
        });

    }

    /**
     * Loads one page for the current type and act. With page 1 after a pull-down, the reply
     * replaces the list; any other page is appended after the current rows.
     */
    private void getGroupInfo(final int page) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        params.put("act", act);
        params.put("page", String.valueOf(page));
        // The page size is fixed at ten, and the pull-up paging counts in pages of this size.
        params.put("perpage", "10");

        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_USER_MY_FORUM, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                // Called first in both the reply and the error path, so the pull indicator always
                // stops whatever the result.
                mListView.onRefreshComplete();
                DebugLog.systemOut("returnStr=" + returnStr);
                // The list is cleared only when the reply arrives, so old rows stay on screen
                // while a pull-down is in flight. This happens before the return code is checked, and
                // the adapter is told of it at once.
                if (isRefresh) {
                    listGroup.clear();
                    mAdapter.notifyDataSetChanged();
                }
                // Return code "1" means success; any other code shows the server's own message and
                // leaves the list as it is.
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                    try {
                        JsonReader reader = new JsonReader(new StringReader(returnStr));
                        // Lenient parsing lets Gson accept replies that are not strictly valid
                        // JSON.
                        reader.setLenient(true);
                        Tab1SubItem0Fragment.ForumBean mGroupBean = new Gson().fromJson(reader, Tab1SubItem0Fragment.ForumBean.class);
                        // currentPage is recorded only when rows arrived, which keeps pull-up
                        // paging on the last page that had data.
                        if (mGroupBean.msg != null && mGroupBean.msg.size() > 0) {
                            currentPage = page;
                            listGroup.addAll(mGroupBean.msg);
                        }
                        // The empty-data view is judged on the whole list, not this page, so an
                        // empty later page leaves loaded rows showing.
                        if (listGroup.size() > 0) {
                            mFragmentView.findViewById(R.id.no_data_view).setVisibility(View.GONE);
                        } else {
                            mFragmentView.findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
                        }
                        mAdapter.notifyDataSetChanged();
                        // The title shows the adapter count, one row per loaded post.
                        updateTitleNumber(mAdapter.getCount());
                    } catch (Exception e) {
                        // A parse failure keeps whatever rows were already in the list and shows a
                        // generic error toast.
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
                // Network errors keep the rows already in the list and show Volley's error text.
                mListView.onRefreshComplete();
                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
            }
        }, params);

    }

    /**
     * The cast means this fragment must be hosted by AccountSubMyForumActivity; "collect" updates
     * the favourites counter and any other act updates the own-posts counter.
     */
    private void updateTitleNumber(int number) {
        if ("collect".equals(act)) {
            ((AccountSubMyForumActivity) getActivity()).setMyCollectForumNumber(number);
        } else {
            ((AccountSubMyForumActivity) getActivity()).setMyForumNumber(number);
        }
    }

    /**
     * 帖子喜欢、分享、收藏
     */
    private void forumFav(View v) {
        // The view's tag holds the post's index in listGroup.
        final int tag = (Integer) v.getTag();
        final Tab1SubItem0Fragment.ForumBean.Msg msg = listGroup.get(tag);
        // The like button always sends "like", even when is_like is already true.
        if (v.getId() == R.id.text_reply_0 || v.getId() == R.id.linear_reply_0) {
            favAct = "like";
        } else if (v.getId() == R.id.text_reply_1 || v.getId() == R.id.linear_reply_1) {
            // Sharing uses the post's name, note and id, plus the first picture if there is one,
            // and makes no server request.
            MyShareUtils shareUtils = new MyShareUtils(getActivity());
            String imgUrl = "";
            // Only the first name in the comma-separated pictures string is shared, joined to the
            // image root URL.
            if (msg.pictures != null && msg.pictures.split(",") != null && msg.pictures.split(",").length > 0) {
                imgUrl = RequestURL.getInstance().IMG_ROOT_URL + msg.pictures.split(",")[0];
            }
            shareUtils.setShareContent(msg.forum_name, msg.note, "http://m.travel.example/forum/" + msg.forum_id, imgUrl, "", "", msg.forum_id);
            shareUtils.addCustomPlatforms();
            // The return skips the waiting dialog and the favourite request below.
            return;
        } else if (v.getId() == R.id.text_reply_4 || v.getId() == R.id.linear_reply_4) {
            // A post the viewer has favourited (is_fav) toggles to unfav. Any other sends fav.
            if (listGroup.get(tag).is_fav) {
                favAct = "unfav";
            } else {
                favAct = "fav";
            }
        }
        // Every path that gets here has set favAct: like, fav or unfav.
        showWaitingDialog(null);
        Map<String, String> params = new HashMap<String, String>();
        params.put("forum", msg.forum_id);
        params.put("act", favAct);// 操作,like:喜欢 ,fav：收藏，unfav：取消收藏
        // The same endpoint serves like, fav and unfav, told apart only by the act parameter.
        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_FORUM_FAV, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                cancelWaitingDialog();
                DebugLog.systemOut("returnStr=" + returnStr);
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                    try {
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
                        // The counters are changed locally rather than reloaded: likes "7" becomes
                        // "8" and is_like is set true.
                        if ("like".equals(favAct)) {
                            //喜欢
                            int likes = StringUtils.str2Int(listGroup.get(tag).likes);
                            listGroup.get(tag).likes = String.valueOf(likes + 1);
                            listGroup.get(tag).is_like = true;
                        } else if ("unfav".equals(favAct)) {
                            //取消收藏
                            int fav = StringUtils.str2Int(listGroup.get(tag).favorites);
                            // An unfav on a count of "0" leaves it at "0", so the counter never
                            // goes below zero.
                            if (fav > 0) {
                                listGroup.get(tag).favorites = String.valueOf(fav - 1);
                            }
                            listGroup.get(tag).is_fav = false;
                        } else if ("fav".equals(favAct)) {
                            //收藏
                            int fav = StringUtils.str2Int(listGroup.get(tag).favorites);
                            // fav adds one, so favorites "4" becomes "5", and sets is_fav so the
                            // next tap on this button sends unfav.
                            listGroup.get(tag).favorites = String.valueOf(fav + 1);
                            listGroup.get(tag).is_fav = true;
                        }
                        // The row count is unchanged here, so the title is updated again with the
                        // same number.
                        mAdapter.notifyDataSetChanged();
                        updateTitleNumber(mAdapter.getCount());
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
     * The positive button carries the cancel label and only dismisses; the confirm action sits on
     * the negative button.
     */
    private void showAffirmDialog(final View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("提示");
        builder.setMessage("collect".equals(act) ? "您确定要取消收藏该帖子吗？" : "您确定要删除该帖子吗？");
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
                if ("collect".equals(act)) {
                    discollectMyForum(v);
                } else {
                    deleteMyForum(v);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Deletes the post in the tapped row and removes that row once the server replies with code
     * "1".
     */
    private void deleteMyForum(final View v) {
        showWaitingDialog("删除中...");
        Map<String, String> params = new HashMap<String, String>();
        // tag is an int, so remove(tag) later removes by position, not by matching an Integer
        // value.
        final int tag = (Integer) v.getTag();
        // typeid carries the post id and type names the kind of object to delete.
        params.put("typeid", listGroup.get(tag).forum_id);// 要删除内容的 id
        params.put("type", "forum");// 要删除的对象
        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_USER_DEL_FORUM, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                cancelWaitingDialog();
                DebugLog.systemOut("returnStr=" + returnStr);
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                    try {
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
                        // The row at the index taken before the request is removed, and the title
                        // count drops by one.
                        listGroup.remove(tag);
                        mAdapter.notifyDataSetChanged();
                        updateTitleNumber(mAdapter.getCount());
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
     * Used on the favourites list instead of deleting: it sends unfav for the tapped post and then
     * drops that row, since the post is no longer a favourite.
     */
    private void discollectMyForum(final View v) {
        showWaitingDialog("取消收藏中...");
        Map<String, String> params = new HashMap<String, String>();
        final int tag = (Integer) v.getTag();
        params.put("forum", listGroup.get(tag).forum_id);
        // The same request forumFav sends for unfav, but here the row is removed instead of having
        // its counter changed.
        params.put("act", "unfav");// 操作,like:喜欢 ,fav：收藏，unfav：取消收藏
        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_FORUM_FAV, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                cancelWaitingDialog();
                DebugLog.systemOut("returnStr=" + returnStr);
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                    try {
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
                        // The adapter count after removal becomes the new favourites counter in
                        // the title.
                        listGroup.remove(tag);
                        mAdapter.notifyDataSetChanged();
                        updateTitleNumber(mAdapter.getCount());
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

    /**查看发帖用户信息*/
    private void gotoOtherPepleInfoActivity(View v){
        Intent mIntent;
        // Only a signed-in user goes to the poster's profile, found by the post's create_user
        // field.
        if (MyApplication.getInstance().getUserInfo().isLogin) {
            mIntent = new Intent(getActivity(), Tab1SubOtherPeopleInfoActivity.class);
            mIntent.putExtra("userId", listGroup.get((Integer) v.getTag()).create_user);
        }else{
            // Signed-out users are sent to the login screen, and no user id is passed.
            mIntent = new Intent(getActivity(), AccountSubLoginActivity.class);
        }
        startActivity(mIntent);
    }
}

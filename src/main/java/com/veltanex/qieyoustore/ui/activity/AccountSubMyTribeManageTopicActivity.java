/*
 * Shows a paged, pull-to-refresh list of a group's posts for managing them, and sends per-post
 * actions (hide, pin or unpin, like, favourite, share) to the server. Each post takes two adapter
 * rows, a separator at even positions and the post at odd ones, so an adapter position divided by
 * two is the index into listGroup, and clickable row views carry that index as their tag for the
 * activity's click handler. getGroupInfo fills listGroup, which the activity and its adapter hold
 * as one shared list; action callbacks change entries or reload, then call notifyDataSetChanged.
 * The adapter binds rows through a Handler message after getView returns, keeps each built row by
 * position for a slide-out action menu, and fades that menu out from dispatchTouchEvent when a
 * touch ends away from it.
 */
package com.veltanex.qieyoustore.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltanex.qieyoustore.BaseActivity;
import com.veltanex.qieyoustore.MyApplication;
import com.veltanex.qieyoustore.R;
import com.veltanex.qieyoustore.parse.json.JsonParser;
import com.veltanex.qieyoustore.request.RequestManager;
import com.veltanex.qieyoustore.request.RequestURL;
import com.veltanex.qieyoustore.ui.adapter.PhotoGridAdapterForPost;
import com.veltanex.qieyoustore.ui.fragment.Tab1SubItem0Fragment;
import com.veltanex.qieyoustore.ui.widget.CircleImageView;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.ui.widget.NoScrollGridView;
import com.veltanex.qieyoustore.ui.widget.TagsLinearLayout;
import com.veltanex.qieyoustore.utils.AnimationUtil;
import com.veltanex.qieyoustore.utils.DebugLog;
import com.veltanex.qieyoustore.utils.ImageUtils;
import com.veltanex.qieyoustore.utils.MyShareUtils;
import com.veltanex.qieyoustore.utils.StringUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountSubMyTribeManageTopicActivity extends BaseActivity {

    //列表view
    private PullToRefreshListView mListView;

    //主贴列表
    private List<Tab1SubItem0Fragment.ForumBean.Msg> listGroup;
    /**
     * Holds the same list object as listGroup; every change to the list is followed by a notify
     * call on this adapter, which also resets its open-menu bookkeeping.
     */
    private MyTribeTopicListAdapter mAdapter;
    /**
     * Action chosen by forumFav and sent as the "act" parameter. It is a field, not a local, so
     * the response handler reads whatever value it holds when the reply arrives.
     */
    private String act;
    /**
     * Group whose posts are listed, read once from the intent and sent as the "group" parameter on
     * every page request.
     */
    private String groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_1_sub_other_people_forum);
        initActionBarTitle("帖子管理");
        initActionBarBackBtn();

        groupId = getIntent().getStringExtra("groupId");

        mListView = (PullToRefreshListView) findViewById(R.id.list_view);
        // BOTH enables pull-down to reload from the top and pull-up to append the next page.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                DebugLog.systemOut("onPullDownToRefresh");
                // Tells the response handler to clear listGroup before adding the returned posts,
                // so a pull-down replaces the list instead of appending to it.
                isRefresh = true;
                getGroupInfo(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                DebugLog.systemOut("onPullUpToRefresh");
                // The page number itself is never sent; getGroupInfo only checks whether it is 1
                // to decide whether a cursor goes with the request.
                isRefresh = false;
                getGroupInfo(currentPage + 1);
            }
        });

        //主贴列表数据源
        listGroup = new ArrayList<>();
        // Two listeners are passed in: the first handles taps inside a post's photo grid, the
        // second handles every tagged button of a post row and dispatches on the view id.
        mAdapter = new MyTribeTopicListAdapter(AccountSubMyTribeManageTopicActivity.this, listGroup, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The photo grid is tagged with the post's listGroup index, and id is the tapped
                // photo's position within that post.
                int tag = (int) parent.getTag();
                Intent mIntent = new Intent(AccountSubMyTribeManageTopicActivity.this, ShowPhotosActivity.class);
                // The post's comma-separated pictures string becomes the image array, and the
                // tapped photo's id is passed as a long.
                mIntent.putExtra("imgs", listGroup.get(tag).pictures.split(","));
                mIntent.putExtra("selectImg", id);
                startActivity(mIntent);
            }

        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like (reply_0) and favourite (reply_4) go to forumFav, which picks like, fav or
                // unfav from the same view id; share (reply_1) also goes there but only opens the
                // share panel.
                if (v.getId() == R.id.text_reply_0 || v.getId() == R.id.text_reply_4
                        || v.getId() == R.id.linear_reply_0 || v.getId() == R.id.linear_reply_4) {
                    forumFav(v);
                } else if (v.getId() == R.id.text_reply_1 || v.getId() == R.id.linear_reply_1) {
                    forumFav(v);
                } else if (v.getId() == R.id.text_reply_2 || v.getId() == R.id.linear_reply_2) {
                    // The comments button opens the reply screen for the tagged post's forum_id.
                    Intent mIntent = new Intent(AccountSubMyTribeManageTopicActivity.this, Tab1SubForumReplyActivity.class);
                    mIntent.putExtra("forumId", listGroup.get((Integer) v.getTag()).forum_id);
                    startActivityForResult(mIntent, 20);
                } else if (v.getId() == R.id.img_icon || v.getId() == R.id.text_name || v.getId() == R.id.text_from) {
                    gotoOtherPepleInfoActivity(v);
                } else if (v.getId() == R.id.text_ignore) {
                    DebugLog.systemOut("view.getId() == R.id.text_action_delete");
                    showAffirmDialog("delete", listGroup.get((int) v.getTag()));
                } else if (v.getId() == R.id.text_agreement) {
                    Tab1SubItem0Fragment.ForumBean.Msg msg = listGroup.get((int) v.getTag());
                    if("1".equals(msg.is_top))
                    {
                        forumManage("unset_top", msg);
                    } else {
                        forumManage("set_top", msg);
                    }

                }
            }
        });
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DebugLog.systemOut("onItemClick-->" + id / 2);
                Intent mIntent = new Intent(AccountSubMyTribeManageTopicActivity.this, Tab1SubForumDetailActivity.class);
                // Row ids equal adapter positions, so id / 2 is the post index; for example id 5
                // (a post row) opens post 2, and a tap on the separator row with id 4 also maps to
                // post 2.
                mIntent.putExtra("forumId", listGroup.get((int) id / 2).forum_id);
                startActivity(mIntent);
            }
        });

        // Starts the first load through the refresh listener above without waiting for a user
        // pull.
        mListView.setRefreshing();
    }

    /**
     * Runs for every touch in the activity; on ACTION_UP the adapter may fade out an open action
     * menu before the event is dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (MotionEvent.ACTION_UP == ev.getAction()) {
            if (mAdapter != null) {
                mAdapter.invalidateRect(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Requests ten posts of the group in manage mode. Paging uses a cursor rather than a page
     * number, so the argument only decides whether lastid is empty.
     */
    private void getGroupInfo(int page) {
        Map<String, String> params = new HashMap<>();
        params.put("group", groupId);
        params.put("type", "manage");
        params.put("perpage", "10");
        // Page 1 or an empty list sends an empty lastid. Later pages use the forum_id of the last
        // loaded post as the cursor.
        if (page == 1 || listGroup == null || listGroup.size() == 0) {
            params.put("lastid", "");
        } else {
            params.put("lastid", listGroup.get(listGroup.size() - 1).forum_id);
        }

        // Both callbacks end the pull state; the success path parses and adds posts, the error
        // path shows the Volley error message.
        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_GROUP_POST_INFO, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                // Called first so the pull indicator stops on every reply, whatever the return
                // code.
                mListView.onRefreshComplete();
                DebugLog.systemOut("returnStr=" + returnStr);
                // The list is cleared before the return code is checked, so a refresh that the
                // server rejects still empties the backing list; the adapter is told at once.
                if (isRefresh) {
                    listGroup.clear();
                    mAdapter.notifyDataSetChanged();
                }
                // A return code of "1" means success; any other code shows the server's own
                // message.
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                    try {
                        JsonReader reader = new JsonReader(new StringReader(returnStr));
                        // Lenient mode lets Gson accept JSON that strict parsing would reject.
                        reader.setLenient(true);
                        Tab1SubItem0Fragment.ForumBean mGroupBean = new Gson().fromJson(reader, Tab1SubItem0Fragment.ForumBean.class);
                        // An empty or missing msg array adds nothing and leaves currentPage as it
                        // was: with currentPage 2 a pull-up asks for page 3, and if that returns
                        // nothing currentPage stays 2, so the next pull-up asks for 3 again.
                        if (mGroupBean.msg != null && mGroupBean.msg.size() > 0) {
                            currentPage = page;
                            listGroup.addAll(mGroupBean.msg);
                        }

                        // Parse failures fall to the catch and show a generic error toast; on a
                        // refresh the list has already been cleared by then.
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
     * Builds the confirmation for hiding a post. The positive button is labelled as cancel and
     * only dismisses; the negative button confirms and runs forumManage with the given act and
     * post.
     */
    private void showAffirmDialog(final String act,final Tab1SubItem0Fragment.ForumBean.Msg msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("您确定要屏蔽该帖子吗？");
        builder.setPositiveButton("取消",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                forumManage(act, msg);
            }
        });
        builder.create().show();
    }

    /**
     * Posts one management action for a post: "delete" hides it, "set_top" and "unset_top" pin or
     * unpin it. A waiting dialog covers the request and both callbacks close it.
     */
    private void forumManage(final String act, final Tab1SubItem0Fragment.ForumBean.Msg msg) {
        if("delete".equals(act))
        {
            showWaitingDialog("删除中...");
        } else {
            showWaitingDialog("操作中...");
        }

        Map<String, String> params = new HashMap<>();
        params.put("forum", msg.forum_id);
        params.put("act", act);

        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_GROUP_FORUM_MANAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                DebugLog.systemOut("returnStr=" + returnStr);
                cancelWaitingDialog();
                // On success a hidden post is taken out of the list at once, and for every act the
                // list is then reloaded so pin state and order come from the server.
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                    try {
                        if("delete".equals(act))
                        {
                            // Dropping the post before the reload makes it disappear even while
                            // the refresh is still running.
                            listGroup.remove(msg);
                            mAdapter.notifyDataSetChanged();
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "屏蔽成功");
                        } else if ("unset_top".equals(act)) {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "取消置顶成功");
                        } else {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, "置顶成功");
                        }

                        // Reload through the refresh listener; pinning switches a row between the
                        // short and the full layout, so rows are rebuilt from fresh data.
                        mListView.setRefreshing();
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
     * Handles the like, share and favourite buttons of a post; the view's tag is the post's index
     * in listGroup. Share works locally and returns early; the other actions post act to the
     * favourite endpoint and update the post's counters in place on success.
     */
    private void forumFav(View v) {
        final int tag = (int) v.getTag();

        final Tab1SubItem0Fragment.ForumBean.Msg msg = listGroup.get(tag);
        if (v.getId() == R.id.text_reply_0 || v.getId() == R.id.linear_reply_0) {
            act = "like";
        } else if (v.getId() == R.id.text_reply_1 || v.getId() == R.id.linear_reply_1) {
            // The share content is the post's name and note, a web link built from forum_id, and
            // the first picture as image when pictures is set.
            MyShareUtils shareUtils = new MyShareUtils(this);
            String imgUrl = "";
            if (msg.pictures != null &&
                    msg.pictures.split(",") != null &&
                    msg.pictures.split(",").length > 0) {
                // Only the first comma-separated picture is used: for pictures "a.jpg,b.jpg" the
                // image URL is IMG_ROOT_URL followed by "a.jpg".
                imgUrl = RequestURL.getInstance().IMG_ROOT_URL + msg.pictures.split(",")[0];
            }
            shareUtils.setShareContent(msg.forum_name, msg.note, "http://m.sample-site.example/forum/" + msg.forum_id, imgUrl, "", "", msg.forum_id);
            shareUtils.addCustomPlatforms();
            // Returns before the waiting dialog and request, so sharing sends nothing to the
            // favourite endpoint.
            return;
        } else if (v.getId() == R.id.text_reply_4 || v.getId() == R.id.linear_reply_4) {
            // is_fav decides whether to send "fav" or "unfav".
            if (listGroup.get(tag).is_fav) {
                act = "unfav";
            } else {
                act = "fav";
            }
        }

        showWaitingDialog(null);
        Map<String, String> params = new HashMap<>();
        params.put("forum", msg.forum_id);
        params.put("act", act);

        // Success shows the server's message and adjusts the local counters; failure shows the
        // server's message or the Volley error, leaving counters unchanged.
        RequestManager.getInstance().doPost(RequestURL.getInstance().URL_FORUM_FAV, new Response.Listener<String>() {
            @Override
            public void onResponse(String returnStr) {
                cancelWaitingDialog();
                DebugLog.systemOut("returnStr=" + returnStr);
                if ("1".equals(getReturnCode(JsonParser.asJSONObject(returnStr)))) {
                    try {
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_SUCCESS_VIEW, getReturnMsg(JsonParser.asJSONObject(returnStr)));
                        // Counters are stored as strings: each is read with str2Int, changed and
                        // written back, so likes "7" becomes "8" and is_like turns true.
                        if ("like".equals(act)) {
                            int likes = StringUtils.str2Int(listGroup.get(tag).likes);
                            listGroup.get(tag).likes = String.valueOf(likes + 1);
                            listGroup.get(tag).is_like = true;
                        } else if ("unfav".equals(act)) {
                            int fav = StringUtils.str2Int(listGroup.get(tag).favorites);
                            // unfav never takes favorites below zero: "0" stays "0", while is_fav
                            // still becomes false.
                            if (fav > 0) {
                                listGroup.get(tag).favorites = String.valueOf(fav - 1);
                            }
                            listGroup.get(tag).is_fav = false;
                        } else if ("fav".equals(act)) {
                            int fav = StringUtils.str2Int(listGroup.get(tag).favorites);
                            listGroup.get(tag).favorites = String.valueOf(fav + 1);
                            listGroup.get(tag).is_fav = true;
                        }

                        // Redraws rows with the new counts; this also resets the adapter's
                        // open-menu index to 0.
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
                cancelWaitingDialog();
                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(volleyError));
            }
        }, params);
    }

    /**
     * Opens the profile of the post's creator: the user's own info screen when the creator id
     * equals the logged-in user's id, otherwise the other-people screen with userId; without a
     * login it opens the login screen instead.
     */
    private void gotoOtherPepleInfoActivity(View v) {

        String user_id = listGroup.get((int) v.getTag()).create_user;
        Intent mIntent = null;
        if (MyApplication.getInstance().getUserInfo().isLogin) {
            mIntent = new Intent(this, MyApplication.getInstance().getUserInfo().user_id.equals(user_id) ? AccountSubMyInfoActivity.class : Tab1SubOtherPeopleInfoActivity.class);
            mIntent.putExtra("userId", listGroup.get((int) v.getTag()).create_user);
        } else {
            mIntent = new Intent(this, AccountSubLoginActivity.class);
        }

        startActivity(mIntent);
    }

    /***
     * 动态创建listView每项Item
     * ***/
    public class MyTribeTopicListAdapter extends BaseAdapter {
        /**
         * Builds two rows per post. The list passed in is the activity's own list object, so
         * changes made there show after a notify call; listener goes to each photo grid and
         * mOnClickListener to the tagged buttons of each post row.
         */
        private Context mContext;
        private AdapterView.OnItemClickListener listener;
        private View.OnClickListener mOnClickListener;
        /**
         * 主贴列表数据源
         */
        private List<Tab1SubItem0Fragment.ForumBean.Msg> listGroup;
        /**
         * Adapter position of the row whose action menu was last opened; starts at 0 and both
         * notify methods set it back to 0.
         */
        private int menuShowedIndex;

        /**
         * With this constructor both listeners stay null, so rows it builds get no photo or button
         * click handling from the activity.
         */
        public MyTribeTopicListAdapter(Context mContext, List<Tab1SubItem0Fragment.ForumBean.Msg> listGroup) {
            this.mContext = mContext;
            this.listGroup = listGroup;
        }

        public MyTribeTopicListAdapter(Context mContext, List<Tab1SubItem0Fragment.ForumBean.Msg> listGroup, AdapterView.OnItemClickListener listener, View.OnClickListener mOnClickListener) {
            this.mContext = mContext;
            this.listGroup = listGroup;
            this.listener = listener;
            this.mOnClickListener = mOnClickListener;
        }

        /**
         * Last view returned by getView for each adapter position, separators included; entries
         * are overwritten when a position is rebuilt, and size() counts the stored positions that
         * the menu code compares against.
         */
        private SparseArray<View> views = new SparseArray<>();

        /**
         * Closes the menu that is currently open, if any, then opens the menu of the row at
         * position. Both values are adapter positions.
         */
        private void itemMenuClicked(int position) {
            DebugLog.systemOut("itemMenuClicked  " + position);
            // When the stored index fails this guard nothing happens, not even opening the new
            // menu. Tapping the button of the row whose menu is open closes it in the first block
            // and reopens it in the second, so it stays open: index 3, tap 3, flag true to false,
            // then false to true.
            if (menuShowedIndex < views.size() && (menuShowedIndex / 2) < listGroup.size()) {
                View view = views.get(menuShowedIndex);
                Tab1SubItem0Fragment.ForumBean.Msg tempMsg = listGroup.get(menuShowedIndex / 2);
                if (view != null && tempMsg != null && tempMsg.showTopicMenu) {
                    tempMsg.showTopicMenu = false;
                    AnimationUtil.startFadeOutAnimation(view.findViewById(R.id.linear_action), R.anim.pop_out_left_to_right);
                }
                View curView = views.get(position);
                Tab1SubItem0Fragment.ForumBean.Msg msg = listGroup.get(position / 2);
                if (curView != null && msg != null && !msg.showTopicMenu) {
                    msg.showTopicMenu = true;
                    AnimationUtil.startFadeInAnimation(curView.findViewById(R.id.linear_action), R.anim.pop_in_right_to_left);
                    menuShowedIndex = position;
                }
            }
        }

        /**
         * Called on every ACTION_UP. Fades out the open menu unless the touch lies inside that
         * menu or inside the column spanned by the img_action buttons; only the animation runs
         * here, showTopicMenu and menuShowedIndex keep their values.
         */
        public void invalidateRect(MotionEvent ev) {
            if (menuShowedIndex < views.size() && (menuShowedIndex / 2) < listGroup.size()) {
                DebugLog.systemOut("invalidateRect  goon menuShowedIndex  " + menuShowedIndex);
                boolean isInvalidate = true;
                Rect rect = new Rect();
                Tab1SubItem0Fragment.ForumBean.Msg tempMsg = listGroup.get(menuShowedIndex / 2);
                // Only a menu whose flag is on adds its own bounds; a touch inside it keeps it
                // open.
                if (tempMsg.showTopicMenu) {
                    View view = views.get(menuShowedIndex);
                    view.findViewById(R.id.linear_action).getGlobalVisibleRect(rect);
                    if (rect.contains((int) ev.getX(), (int) ev.getY())) {
                        isInvalidate = false;
                    }
                }

                // Area spanned by the menu buttons, from the first item row to the last stored view
                int totalCount = views.size();
                // Position 1 is the first post row. With 3 posts, positions 0 to 5 are stored, so
                // the box runs from the top, left and right of row 1's img_action to the bottom of
                // row 5's img_action, in screen coordinates.
                int topIndex = 1;
                // With no stored views this falls back to 0, and the separator view at 0 has no
                // img_action to measure.
                int bottomIndex = totalCount - 1 >= 0 ? totalCount - 1 : 0;
                int leftMost = 0;
                int topMost = 0;
                int rightMost = 0;
                int bottomMost = 0;
                if (topIndex < totalCount) {
                    View view = views.get(topIndex);
                    if (view != null) {
                        view.findViewById(R.id.img_action).getGlobalVisibleRect(rect);
                        leftMost = rect.left;
                        topMost = rect.top;
                        rightMost = rect.right;
                    }
                }
                View bottomView = views.get(bottomIndex);
                if (bottomView != null) {
                    bottomView.findViewById(R.id.img_action).getGlobalVisibleRect(rect);
                    bottomMost = rect.bottom;
                }
                // If a view was missing its edges stay 0; a box with all edges 0 contains no
                // point, so only the menu test above can then keep the menu open.
                rect = new Rect(leftMost, topMost, rightMost, bottomMost);
                if (rect.contains((int) ev.getX(), (int) ev.getY())) {
                    isInvalidate = false;
                }

                if (isInvalidate) {
                    View view = views.get(menuShowedIndex);
                    if (view != null)
                        AnimationUtil.startFadeOutAnimation(view.findViewById(R.id.linear_action), R.anim.pop_out_left_to_right);
                }
            }
        }

        /**
         * Holds the child views of one post row; fields the chosen layout doesn't provide stay
         * null, and the pinned layout fills only title, menu and its two buttons.
         */
        class ViewHolder {
            public CircleImageView imgIcon;
            public TextView textName;
            public TextView textFrom;
            public TextView textAge;
            public TextView textTime;
            public TextView textContent;
            public TextView textSubContent;
            public TagsLinearLayout linearTags;
            public TextView textLocation;
            public TextView textReply0;
            public TextView textReply1;
            public TextView textReply2;
            public TextView textReply3;
            public TextView textReply4;
            public LinearLayout imgAction;
            public TextView textTitle;
            public TextView textType;
            public TextView textDelete, textSetTop;
            public LinearLayout linearAction;
            public NoScrollGridView gridView;
        }

        /**
         * Binds a row after getView has returned: getView posts the holder with the adapter
         * position in arg1, and this runs later on the thread that created the adapter. The list
         * lookup sits in a try block, so a position beyond the current list leaves the row
         * unbound.
         */
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final ViewHolder mViewHolder = (ViewHolder) msg.obj;
                final int position = msg.arg1;
                if (mViewHolder != null) {
                    Tab1SubItem0Fragment.ForumBean.Msg tempMsg = null;
                    try {
                        tempMsg = listGroup.get(position / 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (tempMsg != null) {
                        final Tab1SubItem0Fragment.ForumBean.Msg mMsg = tempMsg;

                        // Pinned posts (is_top "1") use the short layout: only the title, the menu
                        // toggle and the menu buttons are bound, and the pin button offers
                        // unpinning.
                        if ("1".equals(mMsg.is_top)) {
                            mViewHolder.textSetTop.setText("取消置顶");

                            //菜单
                            mViewHolder.imgAction.setTag(msg.arg1 / 2);
                            // The toggle captures the adapter position, while tags carry arg1 / 2,
                            // the list index, for the activity's handlers; itemMenuClicked works
                            // in adapter positions.
                            mViewHolder.imgAction.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    itemMenuClicked(position);
                                }
                            });
                            // Visibility follows showTopicMenu, so a rebuilt row keeps its menu
                            // open or closed as the post's flag says.
                            mViewHolder.linearAction.setVisibility(mMsg.showTopicMenu ? View.VISIBLE : View.GONE);

                            //菜单里面的按钮
                            mViewHolder.textDelete.setTag(msg.arg1 / 2);
                            mViewHolder.textDelete.setOnClickListener(mOnClickListener);
                            mViewHolder.textSetTop.setTag(msg.arg1 / 2);
                            mViewHolder.textSetTop.setOnClickListener(mOnClickListener);

                            mViewHolder.textTitle.setText(mMsg.forum_name);
                        } else {
                            // Unpinned posts fill the full layout: author, group, counters,
                            // content, tags, distance and photos, each clickable view tagged with
                            // the list index.
                            mViewHolder.textSetTop.setText("置顶");
                            mViewHolder.textName.setText(mMsg.nick_name);
                            mViewHolder.textName.setTag(msg.arg1 / 2);
                            mViewHolder.textName.setOnClickListener(mOnClickListener);

                            mViewHolder.textFrom.setText(mMsg.group_name);
                            mViewHolder.textFrom.setTag(msg.arg1 / 2);
                            mViewHolder.textFrom.setOnClickListener(mOnClickListener);
                            mViewHolder.textAge.setText(mMsg.age + "岁");
                            mViewHolder.textTime.setText(mMsg.create_time);
                            mViewHolder.textReply0.setText(mMsg.likes);
                            mViewHolder.textReply0.setTag(msg.arg1 / 2);
                            mViewHolder.textReply0.setOnClickListener(mOnClickListener);
                            mViewHolder.textReply1.setText(mMsg.shares);
                            mViewHolder.textReply1.setTag(msg.arg1 / 2);
                            mViewHolder.textReply1.setOnClickListener(mOnClickListener);
                            mViewHolder.textReply2.setText(mMsg.comments);
                            mViewHolder.textReply2.setTag(msg.arg1 / 2);
                            mViewHolder.textReply2.setOnClickListener(mOnClickListener);
                            mViewHolder.textReply3.setText(mMsg.points);
                            // textReply3 is tagged but gets no listener, so the points count does
                            // not react to taps.
                            mViewHolder.textReply3.setTag(msg.arg1 / 2);
                            mViewHolder.textReply4.setText(mMsg.favorites);
                            mViewHolder.textReply4.setTag(msg.arg1 / 2);
                            mViewHolder.textReply4.setOnClickListener(mOnClickListener);

                            //用户头像
                            ImageUtils.loadImg(mViewHolder.imgIcon, mMsg.headimg, R.drawable.tab_3_head_icon);
                            mViewHolder.imgIcon.setTag(msg.arg1 / 2);
                            mViewHolder.imgIcon.setOnClickListener(mOnClickListener);

                            //菜单
                            mViewHolder.imgAction.setTag(msg.arg1 / 2);
                            mViewHolder.imgAction.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    itemMenuClicked(position);
                                }
                            });
                            mViewHolder.linearAction.setVisibility(mMsg.showTopicMenu ? View.VISIBLE : View.GONE);

                            //菜单里面的按钮
                            mViewHolder.textDelete.setTag(msg.arg1 / 2);
                            mViewHolder.textDelete.setOnClickListener(mOnClickListener);
                            mViewHolder.textSetTop.setTag(msg.arg1 / 2);
                            mViewHolder.textSetTop.setOnClickListener(mOnClickListener);

                            mViewHolder.textTitle.setText(mMsg.forum_name);
                            // Only "jianren" posts get the route-and-time block; posts of other
                            // types hide textContent.
                            if ("jianren".equals(mMsg.type)) {
                                StringBuilder sb = new StringBuilder();
                                if (!"wenda".equals(mMsg.type)) {
                                    sb.append("[路线]");
                                    sb.append(StringUtils.getStr(mMsg.line));
                                    sb.append("\n");
                                }
                                sb.append("[时间]");
                                // The range is added only when the formatted start date is neither
                                // empty nor the literal compared here. The end is start_time plus
                                // day × 86400 seconds: start 1000000 with day 3 gives 1259200.
                                if (!"1970-01-01".equals(StringUtils.timestamp2Date(mMsg.start_time)) && !"".equals(StringUtils.timestamp2Date(mMsg.start_time))) {
                                    sb.append(StringUtils.timestamp2Date(mMsg.start_time));
                                    sb.append("至");
                                    sb.append(StringUtils.timestamp2Date(String.valueOf(StringUtils.str2Int(mMsg.start_time) + StringUtils.str2Int(mMsg.day) * 86400)));
                                }


                                mViewHolder.textContent.setText(sb.toString());
                            } else {
                                mViewHolder.textContent.setVisibility(View.GONE);
                            }
                            mViewHolder.textSubContent.setText(mMsg.note);
                            mViewHolder.linearTags.setTags(mMsg.tags.split(","));
                            // If the user's position or the post's lat and lon can't be used,
                            // distance stays 0 and "0.0m" is shown.
                            double distance = 0;
                            try {
                                distance = StringUtils.gps2m(MyApplication.getInstance().getUserInfo().latitude, MyApplication.getInstance().getUserInfo().longitude,
                                        Double.valueOf(mMsg.lat), Double.valueOf(mMsg.lon));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Above 1000 the value is divided by 1000 and truncated, so 2500 shows
                            // "2km"; otherwise the raw double is shown, for example "350.0m".
                            if (distance > 1000.0) {
                                mViewHolder.textLocation.setText((int) (distance / 1000) + "km");
                            } else {
                                mViewHolder.textLocation.setText(distance + "m");
                            }

                            //添加图片
                            if (mMsg.pictures != null) {
                                // The grid is tagged with the list index so the activity's photo
                                // listener can find the post; a new photo adapter is set on each
                                // bind, and without pictures the grid is left as inflated.
                                String[] picPath = mMsg.pictures.split(",");

                                mViewHolder.gridView.setTag(msg.arg1 / 2);
                                mViewHolder.gridView.setAdapter(new PhotoGridAdapterForPost(mContext, picPath));
                                mViewHolder.gridView.setOnItemClickListener(listener);
                                // Keeps the grid from taking focus, which would stop the row's own
                                // item click from firing.
                                mViewHolder.gridView.setFocusable(false);
                            }
                        }
                    }
                }
            }
        };

        /**
         * Every data change resets the menu bookkeeping: index back to 0 and running animations
         * cleared before rows are rebuilt.
         */
        @Override
        public void notifyDataSetChanged() {
            menuShowedIndex = 0;
            AnimationUtil.clearAnimation();
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            menuShowedIndex = 0;
            AnimationUtil.clearAnimation();
            super.notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            // Two rows per post, so 4 posts give 8 rows; a null list counts as empty.
            return listGroup == null ? 0 : listGroup.size() * 2;
        }

        @Override
        public Object getItem(int position) {
            return listGroup.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are adapter positions; the activity's row click relies on this when it divides
            // the id by two.
            return position;
        }

        /**
         * Inflates a new view on every call and never reuses convertView. Even positions get the
         * separator layout; odd positions get the short or full post layout, chosen by is_top of
         * post position / 2.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            if ((position % 2) == 0) {
                view = View.inflate(mContext, R.layout.simple_group_list_item_tag, null);
            } else {
                    // Fields are not filled here: a message carrying the holder and position goes
                    // to mHandler, which binds them after this view is returned.
                    if ("1".equals(listGroup.get(position / 2).is_top)) {
                        view = View.inflate(mContext, R.layout.account_sub_my_tribe_topic_list_item_0, null);
                        ViewHolder mViewHolder = (ViewHolder) view.getTag();
                        if (mViewHolder == null) {
                            mViewHolder = new ViewHolder();

                            mViewHolder.textTitle = (TextView) view.findViewById(R.id.text_title);
                            mViewHolder.textDelete = (TextView) view.findViewById(R.id.text_ignore);
                            mViewHolder.textSetTop = (TextView) view.findViewById(R.id.text_agreement);
                            mViewHolder.imgAction = (LinearLayout) view.findViewById(R.id.img_action);
                            mViewHolder.linearAction = (LinearLayout) view.findViewById(R.id.linear_action);
                        }

                        Message msg = mHandler.obtainMessage();
                        msg.obj = mViewHolder;
                        msg.arg1 = position;
                        mHandler.sendMessage(msg);
                    } else {
                        view = View.inflate(mContext, R.layout.account_sub_my_tribe_topic_list_item_1, null);
                        ViewHolder mViewHolder = (ViewHolder) view.getTag();
                        if (mViewHolder == null) {
                            mViewHolder = new ViewHolder();
                            mViewHolder.imgIcon = (CircleImageView) view.findViewById(R.id.img_icon);
                            mViewHolder.textName = (TextView) view.findViewById(R.id.text_name);
                            mViewHolder.textAge = (TextView) view.findViewById(R.id.text_age);
                            mViewHolder.textType = (TextView) view.findViewById(R.id.text_type);
                            mViewHolder.textTitle = (TextView) view.findViewById(R.id.text_title);
                            mViewHolder.textDelete = (TextView) view.findViewById(R.id.text_ignore);
                            mViewHolder.textSetTop = (TextView) view.findViewById(R.id.text_agreement);
                            mViewHolder.textTime = (TextView) view.findViewById(R.id.text_time);
                            mViewHolder.textFrom = (TextView) view.findViewById(R.id.text_from);
                            mViewHolder.textLocation = (TextView) view.findViewById(R.id.text_location);
                            mViewHolder.textContent = (TextView) view.findViewById(R.id.text_content);
                            mViewHolder.textSubContent = (TextView) view.findViewById(R.id.text_sub_content);
                            mViewHolder.linearTags = (TagsLinearLayout) view.findViewById(R.id.linear_tag);
                            mViewHolder.imgAction = (LinearLayout) view.findViewById(R.id.img_action);
                            mViewHolder.linearAction = (LinearLayout) view.findViewById(R.id.linear_action);
                            mViewHolder.gridView = (NoScrollGridView) view.findViewById(R.id.grid_view);

                            mViewHolder.textReply0 = (TextView) view.findViewById(R.id.text_reply_0);
                            mViewHolder.textReply1 = (TextView) view.findViewById(R.id.text_reply_1);
                            mViewHolder.textReply2 = (TextView) view.findViewById(R.id.text_reply_2);
                            mViewHolder.textReply3 = (TextView) view.findViewById(R.id.text_reply_3);
                            mViewHolder.textReply4 = (TextView) view.findViewById(R.id.text_reply_4);

                            // Only the full layout stores its holder as the view's tag.
                            view.setTag(mViewHolder);
                        }

                        Message msg = mHandler.obtainMessage();
                        msg.obj = mViewHolder;
                        msg.arg1 = position;
                        mHandler.sendMessage(msg);

                    }
            }

            // Recorded so the menu code can reach this row's linear_action and img_action by
            // adapter position.
            views.put(position, view);
            return view;
        }
    }
}

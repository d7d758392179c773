/*
 * Shows one category of the user's group messages as a paged pull-to-refresh list, with a delete
 * button on each row. The category comes from the fragment arguments and is sent with every list
 * and delete request. Pulling down reloads page 1 and pulling up asks for the page after the
 * inherited currentPage; both go through getMyMsg, whose reply handler fills listMsg and tells the
 * adapter. Each row's delete icon opens a confirm dialog, and deleteMsg removes that row by index
 * once the server answers code "1". After a load or a delete, updateTitleNumber toggles the empty
 * view and reports the row count to the host activity.
 */
package com.veltanex.qieyoustore.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
import com.veltanex.qieyoustore.ui.activity.AccountSubMyMsgActivity;
import com.veltanex.qieyoustore.ui.widget.MyToast;
import com.veltanex.qieyoustore.utils.DateHelper;
import com.veltanex.qieyoustore.utils.DebugLog;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyGroupMsgFragment extends BaseFragment {

    /**
     * Set in onActivityCreated, so onResume and the request callbacks that use it depend on that
     * having run first.
     */
    private PullToRefreshListView mListView;

    private MyMsgListAdapter mAdapter;
    /**
     * Message category from the "type" argument, or an empty string when there are no arguments;
     * it is sent unchanged in both list and delete requests.
     */
    private String type;

    /**
     * Rows shown by the adapter, in server order across all loaded pages. It is created in
     * onActivityCreated, and deletes remove rows from it by index.
     */
    private List<MyMsgBean.Msg> listMsg;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle mBundle = getArguments();
        type = mBundle != null ? mBundle.getString("type") : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.msy_msg_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView = (PullToRefreshListView) getView().findViewById(R.id.list_view);
        // BOTH enables pull-down from the top and pull-up from the bottom, and each gesture goes
        // to one of the two callbacks below.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // currentPage is reset before the request, so later pull-ups count from page 1
                // even if this refresh fails.
                currentPage = 1;
                getMyMsg(currentPage);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // currentPage is not changed here. The reply handler moves it only when the page
                // brings items, so after an empty or failed page the next pull-up asks for the
                // same page again.
                getMyMsg(currentPage + 1);
            }
        });

        // The list and adapter exist before onResume, which runs later and reads listMsg.
        listMsg = new ArrayList<>();
        mAdapter = new MyMsgListAdapter();
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts the widget into its refreshing state whenever nothing is loaded, for example on
        // first show or after every row was deleted. A filled list is kept as it is when the user
        // returns to the fragment.
        if (null == listMsg || listMsg.size() == 0) {
            mListView.setRefreshing();
        }
    }

    /**
     * Fetches one page of 10 messages of this fragment's type. Page 1 replaces the list and any
     * higher page appends to it.
     */
    private void getMyMsg(final int page) {
        Map<String, String> params = new HashMap();
        params.put("type", type);
        params.put("page", String.valueOf(page));
        params.put("perpage", "10");
        // lastId is left out while the list is empty, sent as "" for page 1, and otherwise set to
        // the last loaded row's id. With 20 rows loaded and page 3 requested, it is
        // listMsg.get(19).id.
        if (listMsg.size() != 0) {
            params.put("lastId", 1 == page ? "" : listMsg.get(listMsg.size() - 1).id);
        }
        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_USER_MY_MSG,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DebugLog.systemOut("returnStr=" + response);
                        // The refresh indicator is stopped first, so it ends whether the reply
                        // succeeds, fails to parse or carries an error code.
                        mListView.onRefreshComplete();
                        // A first-page reply replaces the list, and the list is emptied here
                        // before the return code is checked; the adapter is told at once.
                        if (page == 1) {
                            listMsg.clear();
                            mAdapter.notifyDataSetChanged();
                        }

                        // Only return code "1" counts as success. Any other code shows the
                        // server's message in a toast and adds nothing to the list.
                        if ("1".equals(getReturnCode(JsonParser.asJSONObject(response)))) {
                            try {
                                // A lenient reader lets Gson accept JSON that strict parsing would
                                // reject. The whole reply maps onto MyMsgBean, and its msg array
                                // becomes the new rows.
                                JsonReader reader = new JsonReader(new StringReader(response));
                                reader.setLenient(true);
                                MyMsgBean myMsgBean = new Gson().fromJson(
                                        reader, MyMsgBean.class);

                                // A reply with no items adds nothing and leaves currentPage where
                                // it was.
                                if (myMsgBean != null && myMsgBean.msg != null && myMsgBean.msg.size() > 0) {
                                    listMsg.addAll(myMsgBean.msg);
                                    currentPage = page;
                                    mAdapter.notifyDataSetChanged();
                                }
                                // Runs even when the page was empty, so the no-data view and the
                                // activity's count also follow a page-1 list that came back empty.
                                updateTitleNumber();
                            } catch (Exception e) {
                                e.printStackTrace();
                                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
                            }
                        } else {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(response)));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or server error only the indicator stops. The list is left
                        // as it is, so a failed page-1 refresh keeps its old rows.
                        mListView.onRefreshComplete();
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
                    }
                }, params);
    }

    /**
     * Shows no_data_view when there are no rows and hides it otherwise.
     */
    private void processResultNotify() {
        if (listMsg == null || listMsg.size() == 0) {
            getView().findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.no_data_view).setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the empty view and the host activity's group-message count in step with listMsg. The
     * cast requires the host to be AccountSubMyMsgActivity.
     */
    private void updateTitleNumber() {
        processResultNotify();
        ((AccountSubMyMsgActivity) getActivity()).initGroupInfoNumbers(listMsg.size());
    }


    /**
     * Asks the server to delete the row at position, identified by its id and this fragment's
     * type. The row leaves listMsg only after a code "1" reply.
     */
    private void deleteMsg(final int position) {
        Map<String, String> params = new HashMap();
        params.put("msg_id", listMsg.get(position).id);
        params.put("type", type);

        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_USER_MY_MSG_DELETE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The waiting dialog is closed on every outcome, both here and in the
                        // error listener.
                        cancelWaitingDialog();
                        DebugLog.systemOut("returnStr=" + response);

                        if ("1".equals(getReturnCode(JsonParser.asJSONObject(response)))) {
                            try {
                                // Removal uses the index captured when the delete began, so it
                                // relies on listMsg not shifting while the request is in flight.
                                listMsg.remove(position);
                                mAdapter.notifyDataSetChanged();
                                updateTitleNumber();
                            } catch (Exception e) {
                                e.printStackTrace();
                                MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, "数据解析错误");
                            }
                        } else {
                            MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getReturnMsg(JsonParser.asJSONObject(response)));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cancelWaitingDialog();
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
                    }
                }, params);
    }

    /**
     * Binds listMsg to rows and also serves as the click listener for every row's delete icon.
     */
    class MyMsgListAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater mLayoutInflater;

        public MyMsgListAdapter() {
            mLayoutInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            return listMsg == null ? 0 : listMsg.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId both return the position itself; getView reads rows straight
            // from listMsg.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are disabled, so the delete icon is the only part of a row that responds to a
            // tap.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Every call inflates a new row from the layout and never reuses convertView.
            final MyMsgBean.Msg msg = listMsg.get(position);
            View view;
            view = mLayoutInflater.inflate(R.layout.account_sub_my_msg_list_item_1, parent, false);
            TextView forum_type = (TextView) view.findViewById(R.id.forum_type);
            // Three known note types each pick a label prefix. Any other type keeps the layout's
            // own text.
            if ("tour".equals(msg.note.type)) {
                forum_type.setText("我发表的游记: ");
            } else if ("wenda".equals(msg.note.type)) {
                forum_type.setText("我提的问题: ");
            } else if ("jianren".equals(msg.note.type)) {
                forum_type.setText("我发布的捡人: ");
            }

            TextView forum_be_reply = (TextView) view.findViewById(R.id.forum_be_reply);
            forum_be_reply.setText(msg.note.forum_name);
            TextView text_name = (TextView) view.findViewById(R.id.text_name);
            text_name.setText(msg.note.nick_name);
            TextView text_from = (TextView) view.findViewById(R.id.text_from);
            text_from.setText(msg.note.post_detail);
            TextView text_time = (TextView) view.findViewById(R.id.text_time);
            Date date = new Date();
            // create_time holds seconds since the epoch and is scaled to milliseconds, so
            // "1500000000" becomes 1500000000000.
            date.setTime(Long.valueOf(msg.create_time) * 1000);
            text_time.setText(DateHelper.formatDateTime(date));
            // The position is stored as the icon's tag so the shared onClick knows which row was
            // tapped.
            view.findViewById(R.id.img_delete).setTag(position);
            view.findViewById(R.id.img_delete).setOnClickListener(this);

            return view;
        }

        @Override
        public void onClick(View v) {
            // The confirm handler checks the position against the current size again. The list may
            // have shrunk between binding the row and confirming, for example through a page-1
            // refresh.
            final int position = (int) v.getTag();
            new AlertDialog.Builder(getActivity())
                    .setMessage("确定删除吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listMsg == null || listMsg.size() <= 0) {
                                return;
                            }
                            if (position < listMsg.size()) {
                                deleteMsg( position);
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * Gson target for the list reply: a code plus the msg array. Each Msg holds a nested Note,
     * from which the adapter reads the type, forum name, nickname and post detail.
     */
    class MyMsgBean {

        String code;

        List<Msg> msg;

        class Msg {

            String id;
            String member_id;
            String create_time;
            String message_id;
            String sender;
            String receiver_del;
            String receive_time;
            String msg_id;
            String type;
            String receiver_read;
            String message_type;
            String receiver;

            /**
             * Only create_time and id are read from Msg itself; every other text on a row comes
             * from this nested object.
             */
            Note note;
        }

        class Note {
            String content;
            String user_name;
            String type;
            String user_id;
            String nick_name;
            String forum_id;

            String post_detail;

            /**
             * 发表的帖子
             */
            String forum_name;
        }

    }



}

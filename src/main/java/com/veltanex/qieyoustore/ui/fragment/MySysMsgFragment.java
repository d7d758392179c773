/*
 * Shows one category of the user's system messages as a paged pull-to-refresh list, with a delete
 * button on each row. The category comes from the fragment arguments and goes into both the list
 * request and the delete request. Pull-down loads page 1 afresh and pull-up asks for currentPage +
 * 1; getMyMsg parses each reply into listMsg and notifies the adapter. A confirmed tap on a row's
 * delete icon calls deleteMsg, which drops the row by index after a code "1" reply.
 * updateTitleNumber then toggles the empty view and sends the row count to the host activity.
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

public class MySysMsgFragment extends BaseFragment {

    private PullToRefreshListView mListView;

    private MyMsgListAdapter mAdapter;
    /**
     * Read from the "type" argument in onCreate, or set to an empty string when there are no
     * arguments; it goes into every request.
     */
    private String type;

    /**
     * Loaded rows in server order, appended page by page. It is created in onActivityCreated and
     * shrinks by index on delete.
     */
    private List<MySysBean.Msg> listMsg;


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
        // Both pull directions are enabled: pulling down reloads and pulling up pages forward.
        mListView.setMode(PullToRefreshBase.Mode.BOTH);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // currentPage is set to 1 before the request, so even a failed reload makes the
                // next pull-up ask for page 2.
                currentPage = 1;
                getMyMsg(currentPage);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // currentPage only moves in the reply handler, and only when items arrive, so a
                // pull-up that returns nothing asks for the same page again next time.
                getMyMsg(currentPage + 1);
            }
        });

        listMsg = new ArrayList<>();
        mAdapter = new MyMsgListAdapter();
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty list, on first show or after all rows were deleted, puts the widget into
        // refreshing; a loaded list is kept as is.
        if (null == listMsg || listMsg.size() == 0) {
            mListView.setRefreshing();
        }
    }

    /**
     * Requests one page of 10 system messages. Page 1 replaces listMsg and later pages append to
     * it.
     */
    private void getMyMsg(final int page) {
        Map<String, String> params = new HashMap();
        params.put("type", type);
        params.put("page", String.valueOf(page));
        params.put("perpage", "10");
        // With rows loaded, lastId is "" for page 1 and otherwise the last row's id. With 10 rows
        // loaded and page 2 requested, it is listMsg.get(9).id.
        if (listMsg.size() != 0) {
            params.put("lastId", 1 == page ? "" : listMsg.get(listMsg.size() - 1).id);
        }
        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_USER_MY_MSG,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DebugLog.systemOut("returnStr=" + response);
                        // The indicator is stopped before anything else, so it ends on success, on
                        // an error code and on a parse failure.
                        mListView.onRefreshComplete();
                        // A page-1 reply replaces the list, and the list is cleared here before
                        // the return code is checked; the adapter is told at once.
                        if (page == 1) {
                            listMsg.clear();
                            mAdapter.notifyDataSetChanged();
                        }

                        // A code other than "1" shows the server's own message and adds no rows.
                        if ("1".equals(getReturnCode(JsonParser.asJSONObject(response)))) {
                            try {
                                // The reply is parsed leniently into MySysBean; its msg array
                                // supplies the rows.
                                JsonReader reader = new JsonReader(new StringReader(response));
                                reader.setLenient(true);
                                MySysBean myMsgBean = new Gson().fromJson(
                                        reader, MySysBean.class);

                                // An empty msg array adds nothing and leaves currentPage
                                // unchanged.
                                if (myMsgBean != null && myMsgBean.msg != null && myMsgBean.msg.size() > 0) {
                                    listMsg.addAll(myMsgBean.msg);
                                    currentPage = page;
                                    mAdapter.notifyDataSetChanged();
                                    updateTitleNumber();
                                }
                                // Also runs when no items arrived, so a page-1 reply that comes
                                // back empty shows the no-data view and a zero count.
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
                        // Errors only stop the indicator and show a toast; listMsg keeps its
                        // previous contents.
                        mListView.onRefreshComplete();
                        MyToast.getInstance().showFaceViewInCenter(MyToast.TOAST_FAILED_VIEW, getVolleyErrorMsg(error));
                    }
                }, params);
    }

    /**
     * no_data_view is visible exactly when listMsg is empty.
     */
    private void processResultNotify() {
        if (listMsg == null || listMsg.size() == 0) {
            getView().findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.no_data_view).setVisibility(View.GONE);
        }
    }

    /**
     * Updates the empty view and passes the row count to the host's system-message counter. The
     * host must be AccountSubMyMsgActivity for the cast to succeed.
     */
    private void updateTitleNumber() {
        processResultNotify();
        ((AccountSubMyMsgActivity) getActivity()).initSystemInfoNumbers(listMsg.size());
    }

    /**
     * Sends the row's id and this fragment's type to the delete URL. The local row is removed only
     * after a code "1" reply.
     */
    private void deleteMsg(final int position) {
        Map<String, String> params = new HashMap();
        params.put("msg_id", listMsg.get(position).id);
        params.put("type", type);

        RequestManager.getInstance().doGet(RequestURL.getInstance().URL_USER_MY_MSG_DELETE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Both listeners close the waiting dialog first, so it ends on every
                        // outcome.
                        cancelWaitingDialog();
                        DebugLog.systemOut("returnStr=" + response);

                        if ("1".equals(getReturnCode(JsonParser.asJSONObject(response)))) {
                            try {
                                // The index was captured when the delete started, so this assumes
                                // listMsg did not change while the request was pending.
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
     * Turns listMsg into rows and handles taps on each row's delete icon.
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
            // Position doubles as item and id; getView reads rows directly from listMsg.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Whole rows ignore taps; only the delete icon responds.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row view is inflated on each call and convertView is not reused.
            final MySysBean.Msg msg = listMsg.get(position);
            View view;
            view = mLayoutInflater.inflate(R.layout.account_sub_my_sys_msg_list_item, parent, false);
            TextView text_name = (TextView) view.findViewById(R.id.text_name);
            // The message type is shown in brackets: a msgtype of "abc" shows as "[abc]".
            text_name.setText("[" + msg.msgtype + "]");
            TextView text_from = (TextView) view.findViewById(R.id.text_from);
            text_from.setText(msg.note);
            TextView text_time = (TextView) view.findViewById(R.id.text_time);
            Date date = new Date();
            // create_time is in seconds and is multiplied by 1000 for Date: "1600000000" becomes
            // 1600000000000 ms.
            date.setTime(Long.valueOf(msg.create_time) * 1000);
            text_time.setText(DateHelper.formatDateTime(date));
            // The tag holds the row's position for the shared onClick below.
            view.findViewById(R.id.img_delete).setTag(position);
            view.findViewById(R.id.img_delete).setOnClickListener(this);

            return view;
        }

        @Override
        public void onClick(View v) {
            // Before deleting, the dialog handler checks the position against the current size,
            // since the list may have shrunk after the row was bound.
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
                                deleteMsg(position);
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * Gson target for the list reply: a code and an array of Msg rows.
     */
    class MySysBean {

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
            String msgtype;
            String type;
            String receiver_read;
            String receiver;
            /**
             * Unlike group messages, the note here is a plain string, shown directly as the row's
             * body text.
             */
            String note;
        }

    }

}
